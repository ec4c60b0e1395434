package cc.zuv.ios.socket.impl;

import static org.testng.Assert.*;

import java.net.DatagramSocket;

import org.testng.annotations.Test;

/** needs a network namespace whose lo carries 239.0.0.0/8: run with -Dnetns */
public class MulticastTest {

	@Test(groups = "netns", timeOut = 10000)
	public void multicast_datagram_arrives_whole() throws Exception {
		int port;
		// Opening and closing a socket picks a free UDP port for both ends.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		McpServer server = new McpServer();
		server.setDefaultPort(port);
		server.setGroupAddr("239.1.2.3");
		server.setReuseAddr(true);
		server.open();
		// A receive that gets nothing fails after five seconds instead of hanging.
		server._socket_.setSoTimeout(5000);
		McpClient client = new McpClient();
		client.setDefaultPort(port);
		client.setGroupAddr("239.1.2.3");
		client.open();
		byte[] data = new byte[1200];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		client.send(data);
		assertEquals(server.receive(), data);
		client.close();
		server.close();
		assertFalse(client.isOpen() || server.isOpen());
	}
}
