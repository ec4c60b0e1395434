/*
 * Receives datagrams sent to a multicast group. Callers set the group address, port and options,
 * then call open, which creates the socket through the factory and has _openAction_ join the group
 * and copy the options onto it. receive then returns one datagram per call until close. Options
 * set after open reach the socket only at the next open, and every method that reads _socket_
 * needs an open socket, since close sets it to null.
 */
package cc.zuv.ios.socket.impl;

import cc.zuv.ios.socket.ISocket;
import cc.zuv.ios.socket.SocketFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class McpServer implements ISocket {
	protected int _buffSize_ = 4096;
	protected int _time2live_ = 1;
	/**
	 * 0x0004 | 0x0010 gives 0x0014, the value _openAction_ passes to setTrafficClass.
	 */
	protected int _trafficclass_ = SOCKET_CLASS_02 | SOCKET_CLASS_04;
	protected boolean _reuseaddr_ = false;
	protected boolean _isOpen_ = false;
	protected int _defaultPort_ = 0;
	protected String _mcastaddr_ = null;
	protected MulticastSocket _socket_ = null;
	protected SocketFactory _socketFactory_ = new SocketFactory();
	/**
	 * Same ordering as the client, minus loopback and broadcast: a failed group lookup leaves
	 * _isOpen_ false, and open closes the created _socket_.
	 */
	protected void _openAction_() throws IOException {
		_socket_.joinGroup(InetAddress.getByName(_mcastaddr_));
		_socket_.setTimeToLive(_time2live_);
		_socket_.setTrafficClass(_trafficclass_);
		_socket_.setReuseAddress(_reuseaddr_);
		_isOpen_ = true;
	}
	/**
	 * If joining the group or setting an option throws, the catch closes the new socket and
	 * rethrows, so a failed open holds no socket and isOpen stays false.
	 */
	public void open() throws IOException {
		_socket_ = _socketFactory_.createMulticastSocket(_defaultPort_);
		try {
			_openAction_();
		} catch (IOException e) {
			close();
			throw e;
		}
	}
	public void close() {
		_socket_.close();
		_socket_ = null;
		_isOpen_ = false;
	}
	/**
	 * Blocks until a datagram arrives, using a fresh buffer of _buffSize_ bytes on each call. The
	 * copy trims the result to the received length: with the default 4096, a 100-byte datagram
	 * gives a 100-byte array. A datagram longer than the buffer loses its excess bytes.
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
	public void setGroupAddr(String addr) {
		_mcastaddr_ = addr;
	}
	public void setTime2Live(int time2live) {
		_time2live_ = time2live;
	}
	public int getTime2Live() {
		return _time2live_;
	}
	public void setTrafficClass(int trafficclass) {
		_trafficclass_ = trafficclass;
	}
	public int getTrafficClass() {
		return _trafficclass_;
	}
	public void setReuseAddr(boolean reuseaddr) {
		_reuseaddr_ = reuseaddr;
	}
	public boolean getReuseAddr() {
		return _reuseaddr_;
	}	
	/**
	 * Read at the start of each receive, so a change applies to the next call even while the
	 * socket is open.
	 */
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
