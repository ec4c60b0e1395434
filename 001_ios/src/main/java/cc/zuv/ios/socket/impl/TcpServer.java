/*
 * Listens for TCP connections. Each bind overload creates the server socket through the factory
 * from the given port, and optionally backlog and address; _bindAction_ then applies the
 * reuse-address flag and marks the server bound. accept hands out connected sockets until unbind
 * closes the listener and clears _socket_. bind() uses the stored default port, so setDefaultPort
 * must be called first to choose it.
 */
package cc.zuv.ios.socket.impl;

import cc.zuv.ios.socket.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class TcpServer {
	protected boolean _reuseaddr_ = true;
	protected boolean _isBind_ = false;
	protected int _defaultPort_ = 0;
	protected ServerSocket _socket_ = null;
	protected SocketFactory _socketFactory_ = new SocketFactory();

	/**
	 * Applied only after the socket has been created, so setReuseAddr affects the next bind, not
	 * the current listener.
	 */
	protected void _bindAction_() throws SocketException {
		_socket_.setReuseAddress(_reuseaddr_);
		_isBind_ = true;
	}

	public void bind(int port) throws IOException {
		_socket_ = _socketFactory_.createServerSocket(port);
		_bindAction_();
	}

	public void bind(int port, int backlog) throws IOException {
		_socket_ = _socketFactory_.createServerSocket(port, backlog);
		_bindAction_();
	}

	public void bind(int port, int backlog, InetAddress bindAddr)
			throws IOException {
		_socket_ = _socketFactory_.createServerSocket(port, backlog, bindAddr);
		_bindAction_();
	}

	public void bind() throws IOException {
		bind(_defaultPort_);
	}

	public void unbind() throws IOException {
		_socket_.close();
		_socket_ = null;
		_isBind_ = false;
	}

	public boolean isBind() {
		return _isBind_;
	}

	public void setDefaultPort(int port) {
		_defaultPort_ = port;
	}

	public int getDefaultPort() {
		return _defaultPort_;
	}

	public void setReuseAddr(boolean reuseaddr) {
		_reuseaddr_ = reuseaddr;
	}

	public boolean getReuseAddr() {
		return _reuseaddr_;
	}

	/**
	 * Blocks until a client connects; the returned socket belongs to the caller, which is left to
	 * close it.
	 */
	public Socket accept() throws IOException {
		return _socket_.accept();
	}
}
