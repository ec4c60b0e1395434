/*
 * Holds one TCP connection at a time. connect asks the SocketFactory for a connected socket, then
 * _connectAction_ applies the keep-alive flag and caches the socket's input and output streams for
 * subclasses such as WhoisClient. Settings kept in fields, the default port and keep-alive, take
 * effect only at the next connect, while setSoTimeout acts on the current socket. disconn closes
 * the socket and clears all three connection fields, so isConnected reports false afterwards.
 */
package cc.zuv.ios.socket.impl;

import cc.zuv.ios.socket.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class TcpClient {
	protected boolean _keepalive_ = false;
	protected int _defaultPort_ = 0;
	protected Socket _socket_ = null;
	protected InputStream _input_ = null;
	protected OutputStream _output_ = null;
	protected SocketFactory _socketFactory_ = new SocketFactory();

	/**
	 * Options are copied onto the socket only here, right after it connects.
	 */
	protected void _connectAction_() throws IOException {
		_socket_.setKeepAlive(_keepalive_);
		_input_ = _socket_.getInputStream();
		_output_ = _socket_.getOutputStream();
	}

	public void connect(String host, int port) throws IOException {
		_socket_ = _socketFactory_.createSocket(host, port);
		// Must run after _socket_ is assigned, since it reads the new socket.
		_connectAction_();
	}

	/**
	 * Uses _defaultPort_, which is 0 unless set beforehand.
	 */
	public void connect(String host) throws IOException {
		connect(host, _defaultPort_);
	}

	/**
	 * Requires connect; a call before connect or a second call throws NullPointerException.
	 */
	public void disconn() throws IOException {
		_socket_.close();
		_socket_ = null;
		_input_ = null;
		_output_ = null;
	}

	public boolean isConnected() {
		return _socket_ != null && _socket_.isConnected();
	}

	public void setDefaultPort(int port) {
		_defaultPort_ = port;
	}

	public int getDefaultPort() {
		return _defaultPort_;
	}

	public void setKeepAlive(boolean keepalive) {
		_keepalive_ = keepalive;
	}

	public boolean getKeepAlive() {
		return _keepalive_;
	}

	/**
	 * Acts on the live socket, so it needs connect first.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		_socket_.setSoTimeout(timeout);
	}
}
