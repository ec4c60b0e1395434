/*
 * Receives unicast datagrams on a local port. open creates the socket through the factory,
 * optionally on a given local address, and _openAction_ applies the reuse-address flag and marks
 * the server open. receive then returns one datagram per call until close clears _socket_. The
 * no-argument open uses the port from setDefaultPort. The buffer size is read at each receive and
 * the reuse flag at each open.
 */
package cc.zuv.ios.socket.impl;

import cc.zuv.ios.socket.SocketFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpServer {
	protected int _buffSize_ = 4096;
	protected boolean _reuseaddr_ = false;
	protected boolean _isOpen_ = false;
	protected int _defaultPort_ = 0;
	protected DatagramSocket _socket_ = null;
	protected SocketFactory _socketFactory_ = new SocketFactory();

	protected void _openAction_() throws SocketException {
		_socket_.setReuseAddress(_reuseaddr_);
		_isOpen_ = true;
	}

	public void open() throws SocketException {
		open(_defaultPort_);
	}

	public void open(int port) throws SocketException {
		_socket_ = _socketFactory_.createDatagramSocket(port);
		_openAction_();
	}

	public void open(int port, InetAddress laddr) throws SocketException {
		_socket_ = _socketFactory_.createDatagramSocket(port, laddr);
		_openAction_();
	}

	/**
	 * After this, any method that touches _socket_ needs another open first.
	 */
	public void close() {
		_socket_.close();
		_socket_ = null;
		_isOpen_ = false;
	}

	/**
	 * A fresh _buffSize_ array on each call means returned arrays are never shared between calls.
	 * The result is trimmed to the datagram length, and a larger datagram is cut to the buffer
	 * size: 5000 bytes in with the default gives 4096 bytes out.
	 */
	public byte[] receive() throws IOException {
		byte[] buff = new byte[_buffSize_];
		DatagramPacket packet = new DatagramPacket(buff, buff.length);
		_socket_.receive(packet);
		int length = packet.getLength();
		byte[] data = new byte[length];
		System.arraycopy(packet.getData(), 0, data, 0, length);
		return data;
	}

	public boolean isOpen() {
		return _isOpen_;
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

	public void setBufferSize(int buffsize) {
		_buffSize_ = buffsize;
	}

	public int getBufferSize() {
		return _buffSize_;
	}

	public int getLocalPort() {
		return _socket_.getLocalPort();
	}

	public InetAddress getLocalAddress() {
		return _socket_.getLocalAddress();
	}
}
