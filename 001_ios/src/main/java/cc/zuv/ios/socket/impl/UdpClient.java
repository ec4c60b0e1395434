/*
 * Sends datagrams from one socket that open creates through the SocketFactory and close releases.
 * _isOpen_ mirrors whether that socket exists, so isOpen answers without touching the socket. send
 * needs open first because it uses _socket_ directly.
 */
package cc.zuv.ios.socket.impl;

import cc.zuv.ios.socket.SocketFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpClient {
	protected boolean _isOpen_ = false;
	protected DatagramSocket _socket_ = null;
	protected SocketFactory _socketFactory_ = new SocketFactory();

	/**
	 * Opens on any free local port.
	 */
	public void open() throws SocketException {
		_socket_ = _socketFactory_.createDatagramSocket();
		_isOpen_ = true;
	}

	/**
	 * Requires open; a call before open or a second call throws NullPointerException.
	 */
	public void close() {
		_socket_.close();
		_socket_ = null;
		_isOpen_ = false;
	}

	/**
	 * Sends the whole buffer as one datagram; the host name is resolved on every send.
	 */
	public void send(byte[] buff, String host, int port) throws IOException {
		// getByName throws UnknownHostException, an IOException, when the host cannot be resolved,
		// and in that case nothing is sent.
		DatagramPacket packet = new DatagramPacket(buff, buff.length, InetAddress.getByName(host), port);
		_socket_.send(packet);
	}

	public boolean isOpen() {
		return _isOpen_;
	}
}
