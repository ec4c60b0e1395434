package cc.zuv.ios.socket.impl;

import cc.zuv.ios.socket.ISocket;
import cc.zuv.ios.socket.SocketFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class McpClient implements ISocket {
	protected int _time2live_ = 1;
	protected boolean _loopbackmode_ = true;
	protected boolean _boardcast_ = true;
	/**
	 * 0x0004 | 0x0010 gives 0x0014, the value applied by setTrafficClass on open.
	 */
	protected int _trafficclass_ = SOCKET_CLASS_02 | SOCKET_CLASS_04;
	protected boolean _reuseaddr_ = true;
	protected boolean _isOpen_ = false;
	protected int _defaultPort_ = 0;
	protected String _mcastaddr_ = null;
	protected MulticastSocket _socket_ = null;
	protected SocketFactory _socketFactory_ = new SocketFactory();
	/**
	 * Options are copied onto the socket only here, so setter calls made after open take effect at
	 * the next open. The group is joined first: if the address cannot be resolved, this throws
	 * before any option is set and _isOpen_ stays false; open then closes the created _socket_.
	 */
	protected void _openAction_() throws IOException {
		_socket_.joinGroup(InetAddress.getByName(_mcastaddr_));
		_socket_.setTimeToLive(_time2live_);
		_socket_.setLoopbackMode(_loopbackmode_);
		_socket_.setBroadcast(_boardcast_);
		_socket_.setTrafficClass(_trafficclass_);
		_socket_.setReuseAddress(_reuseaddr_);
		_isOpen_ = true;
	}
	/**
	 * Set the port and group address before calling this.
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
	/**
	 * Requires open; a call before open or a second call throws NullPointerException.
	 */
	public void close() {
		_socket_.close();
		_socket_ = null;
		_isOpen_ = false;
	}
	public void send(byte[] buff) throws IOException {
		// Targets the group on _defaultPort_, the same port used at open; the group name is
		// resolved again on every send.
		DatagramPacket packet = new DatagramPacket(buff, buff.length, InetAddress.getByName(_mcastaddr_), _defaultPort_);
		_socket_.send(packet);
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
	public void setLoopbackMode(boolean loopbackmode) {
		_loopbackmode_ = loopbackmode;
	}
	public boolean getLoopbackMode() {
		return _loopbackmode_;
	}
	public void setBoardcast(boolean boardcast) {
		_boardcast_ = boardcast;
	}
	public boolean getBoardcast() {
		return _boardcast_;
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
	 * Unlike the option setters, this acts on the live socket, so it needs open first.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		_socket_.setSoTimeout(timeout);
	}
	public int getSoTimeout() throws SocketException {
		return _socket_.getSoTimeout();
	}
	public int getLocalPort() {
		return _socket_.getLocalPort();
	}
	public InetAddress getLocalAddress() {
		return _socket_.getLocalAddress();
	}
}
