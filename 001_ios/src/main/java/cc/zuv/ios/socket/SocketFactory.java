/*
 * Turns arguments into new JDK sockets, so client classes such as TcpClient and UdpClient hold one
 * factory instead of calling socket constructors themselves. Server, datagram and multicast
 * sockets come back already bound. The stream socket is created unconnected and then connected
 * with the SOCKET_CONN_TIMEOUT constant from ISocket. Every call returns a fresh socket that the
 * caller owns and must close.
 */
package cc.zuv.ios.socket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Creates the sockets of the socket.impl classes.
 */
public class SocketFactory implements ISocket {

	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		return new ServerSocket(port, backlog, bindAddr);
	}

	/**
	 * Connects within SOCKET_CONN_TIMEOUT.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = new Socket();
		// The separate connect call is what carries the timeout, because the Socket(host, port)
		// constructor takes none.
		socket.connect(new InetSocketAddress(host, port), SOCKET_CONN_TIMEOUT);
		return socket;
	}

	/**
	 * Bound to any free port.
	 */
	public DatagramSocket createDatagramSocket() throws SocketException {
		return new DatagramSocket();
	}

	public DatagramSocket createDatagramSocket(int port) throws SocketException {
		return new DatagramSocket(port);
	}

	public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
		return new DatagramSocket(port, laddr);
	}

	public MulticastSocket createMulticastSocket(int port) throws IOException {
		return new MulticastSocket(port);
	}
}
