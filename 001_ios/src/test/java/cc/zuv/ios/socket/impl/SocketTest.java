/*
 * Tests the socket classes over loopback: a TcpServer driven through a ControlledTask's initial,
 * oper and destroy steps with a TcpClient reading from it, a TcpClient task whose connect fails, a
 * UDP round trip, a WHOIS query to a one-shot local server, and the CONNECT request
 * ProxyClientExecutor writes to an HTTP proxy. Steps that run on task threads report through a
 * blocking queue, so the test thread waits for each one in order.
 */
package cc.zuv.ios.socket.impl;

import static org.testng.Assert.*;

import cc.zuv.ZuvException;
import cc.zuv.ios.Resourcer;
import cc.zuv.ios.proxy.ProxyClientExecutor;
import cc.zuv.ios.socket.executor.whois.WhoisClient;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;

import org.testng.annotations.Test;

public class SocketTest {

	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	/** a TcpServer run as the Executors run it: initial binds, oper serves a client, destroy unbinds; then a TcpClient task whose connect fails */
	@Test(timeOut = 10000)
	public void tcp_server_task_to_client() throws Exception {
		// Task threads add step names here, and take() blocks until the next one arrives.
		final BlockingQueue<String> steps = new LinkedBlockingQueue<>();
		final TcpServer server = new TcpServer();
		new ControlledTask("task-tcp-test", new ControlledTask.Operation() {
			public void initial() throws ZuvException {
				try {
					server.bind(0, 5, LOCAL);
					steps.add("initial");
				} catch (IOException e) {
					throw new ZuvException("读写错误: ", e);
				}
			}

			public void oper() throws ZuvException {
				// Closing the accepted socket at the end of the try ends the client's stream after
				// the three bytes.
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write(new byte[] { 12, 0, 7 });
					// Sets the task thread's interrupt flag once one client is served; the test
					// then expects destroy to run.
					Thread.currentThread().interrupt();
				} catch (IOException e) {
					throw new ZuvException("读写错误: ", e);
				}
			}

			public void destroy() throws ZuvException {
				try {
					server.unbind();
					steps.add("destroy");
				} catch (IOException e) {
					throw new ZuvException("读写错误: ", e);
				}
			}
		}).startup();
		assertEquals(steps.take(), "initial");
		TcpClient client = new TcpClient();
		client.setKeepAlive(true);
		final int port = server._socket_.getLocalPort();
		client.connect("127.0.0.1", port);
		assertTrue(client.isConnected() && client._socket_.getKeepAlive());
		// to_bytes reads until end of stream, which comes once oper closes its side.
		assertEquals(Resourcer.to_bytes(client._input_), new byte[] { 12, 0, 7 });
		client.disconn();
		assertFalse(client.isConnected());
		assertEquals(steps.take(), "destroy");
		assertFalse(server.isBind());
		final TcpClient failed = new TcpClient();
		// The server is unbound by now, so connecting to the same port fails inside initial.
		new ControlledTask("task-tcp-client", new ControlledTask.Operation() {
			public void initial() throws ZuvException {
				try {
					failed.connect("127.0.0.1", port);
				} catch (IOException e) {
					steps.add("failed");
					throw new ZuvException("读写错误: ", e);
				}
			}

			public void oper() {
			}

			public void destroy() throws ZuvException {
				steps.add("destroy"); // a destroy after the failed initial would throw NullPointerException
				try {
					failed.disconn();
				} catch (IOException e) {
					throw new ZuvException("读写错误: ", e);
				}
			}
		}).startup();
		assertEquals(steps.take(), "failed");
		// No destroy step arrives within a second after the failed initial.
		assertNull(steps.poll(1, TimeUnit.SECONDS));
	}

	@Test(timeOut = 10000)
	public void udp_datagram_arrives_whole() throws IOException {
		UdpServer server = new UdpServer();
		server.open(0, LOCAL);
		server._socket_.setSoTimeout(5000);
		UdpClient client = new UdpClient();
		client.open();
		// 3000 bytes go in one datagram and must come back whole from a single receive call.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		client.send(data, "127.0.0.1", server.getLocalPort());
		assertEquals(server.receive(), data);
		client.close();
		server.close();
		assertFalse(client.isOpen() || server.isOpen());
	}

	@Test(timeOut = 10000)
	public void whois_query() throws Exception {
		assertEquals(new WhoisClient().getDefaultPort(), 43);
		// A free loopback port with backlog 5; the FutureTask below accepts one client, answers it
		// and returns the line it read.
		final ServerSocket ss = new ServerSocket(0, 5, LOCAL);
		FutureTask<String> asked = new FutureTask<>(new Callable<String>() {
			public String call() throws IOException {
				try (Socket s = ss.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write(("Domain: " + line + "\r\nStatus: ok\r\n").getBytes(StandardCharsets.UTF_8));
					return line;
				}
			}
		});
		new Thread(asked).start();
		WhoisClient whois = new WhoisClient();
		whois.setDefaultPort(ss.getLocalPort());
		whois.connect("127.0.0.1");
		// query returns the reply text as received, line endings included.
		assertEquals(whois.query("example.test"), "Domain: example.test\r\nStatus: ok\r\n");
		whois.disconn();
		assertEquals(asked.get(), "example.test");
		ss.close();
	}

	/** ProxyClientExecutor.socket_http_proxy sends a CONNECT line with host:port and the version */
	@Test(timeOut = 10000)
	public void proxy_connect_line() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 5, LOCAL)) {
			ProxyClientExecutor executor = new ProxyClientExecutor();
			// Name and value pairs, set by reflection, which reaches the fields whatever their
			// access.
			Object[] fields = { "socket_proxy_host", "127.0.0.1", "socket_proxy_port", ss.getLocalPort(),
					"socket_real_host", "example.test", "socket_real_port", 443 };
			for (int i = 0; i < fields.length; i += 2) {
				Field f = ProxyClientExecutor.class.getDeclaredField((String) fields[i]);
				f.setAccessible(true);
				f.set(executor, fields[i + 1]);
			}
			// The proxy connection waits in the listen backlog, so accepting after the call still
			// gets it.
			executor.socket_http_proxy();
			try (Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertEquals(in.readLine(), "CONNECT example.test:443 HTTP/1.1");
				assertTrue(in.readLine().startsWith("Proxy-Authorization: Basic "));
			}
		}
	}
}
