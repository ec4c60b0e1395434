package cc.zuv.ios.proxy;

import cc.zuv.utility.CodecUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * ProxyClientExecutor
 * 
 * 
 */
public class ProxyClientExecutor {

	private static final Logger log = LoggerFactory.getLogger(ProxyClientExecutor.class);

	/**
	 * initial
	 */
	@BeforeMethod
	public void initial() {
		log.info("[initial]");
	}

	/**
	 * out of service
	 */
	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	/**
	 * test
	 */
	@Test
	public void test() {
		log.info("[test]");
	}

	/**
	 * Host and port start empty and zero, and the username and password start empty, so real
	 * values must be filled in before these tests can reach a proxy.
	 */
	private String http_proxy_host = "";
	private int http_proxy_port = 0;
	private String http_proxy_username = "";
	private String http_proxy_password = "";

	/**
	 * http proxy using system property
	 * 
	 * @throws IOException
	 */
	@Test
	public void http_system_property() throws IOException {

		log.info("[http_system_property]");

		// These are JVM-wide system properties, so they stay in force for every later HTTP
		// connection in this JVM, including connections made by other tests.
		System.setProperty("http.proxySet", "true");
		System.setProperty("http.proxyHost", http_proxy_host);
		System.setProperty("http.proxyPort", "" + http_proxy_port);

		System.setProperty("http.proxyUser", http_proxy_username);
		System.setProperty("http.proxyPassword", http_proxy_password);

		URL url = new URL("http://www.baidu.com");
		// openConnection only creates the connection object and does not connect, so no request
		// reaches the proxy here.
		url.openConnection();

	}

	/**
	 * http proxy using object property
	 * 
	 * @throws IOException
	 */
	@Test
	public void http_object_property() throws IOException {

		log.info("[http_object_property]");

		// setDefault replaces the process-wide Authenticator, so these credentials also answer
		// proxy authentication requests from any other connection in the JVM; servers get none.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				if (getRequestorType() != RequestorType.PROXY) {
					return null;
				}
				return new PasswordAuthentication(http_proxy_username, http_proxy_password.toCharArray());
			}
		});

		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(http_proxy_host, http_proxy_port));

		URL url = new URL("http://www.baidu.com");
		URLConnection connection = url.openConnection(proxy);

		// The Basic credential is base64 of "username:password". It goes only into the header read
		// by the proxy, never to the target server.
		String auth = CodecUtils.base64_encode(http_proxy_username + ":" + http_proxy_password);
		connection.setRequestProperty("Proxy-Authorization", "Basic " + auth);
	}

	private String socket_proxy_host = "";
	private int socket_proxy_port = 0;
	private String socket_proxy_username = "";
	private String socket_proxy_password = "";

	private String socket_real_host = "";
	private int socket_real_port = 0;

	/**
	 * socket proxy using system property
	 * 
	 * @throws IOException
	 */
	@Test
	public void socket_system_property() throws IOException {

		log.info("[socket_system_property]");

		// From here on in this JVM, plain Socket connects are routed through the SOCKS proxy named
		// by these properties.
		System.setProperty("socksProxySet", "true");
		System.setProperty("socksProxyHost", socket_proxy_host);
		System.setProperty("socksProxyPort", "" + socket_proxy_port);

		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(socket_real_host, socket_real_port));

	}

	/**
	 * socket proxy using java.net.Socket
	 * 
	 * @throws IOException
	 */
	@Test
	public void socket_http_proxy() throws IOException {

		log.info("[socket_system_property]");

		Socket socket = new Socket(socket_proxy_host, socket_proxy_port);

		new DataInputStream(socket.getInputStream());
		OutputStream out = new DataOutputStream(socket.getOutputStream());

		String auth = CodecUtils.base64_encode(socket_proxy_username + ":" + socket_proxy_password);

		String protocal = "CONNECT " + socket_real_host + ":" + socket_real_port +

		" HTTP/1.1\r\nProxy-Authorization: Basic " + auth + "\r\n\r\n";

		out.write(protocal.getBytes());
	}

	/**
	 * socket proxy using java.net.Proxy
	 * 
	 * @throws IOException
	 */
	@Test
	public void socket_socket_proxy() throws IOException {

		log.info("[socket_socket_proxy]");

		// A Proxy passed to the Socket constructor applies to this socket only, unlike the
		// JVM-wide socksProxy properties.
		Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socket_proxy_host, socket_proxy_port));

		Socket socket = new Socket(proxy);
		socket.connect(new InetSocketAddress(socket_real_host, socket_real_port));

	}

	/**
	 * https proxy using system property
	 * 
	 * @throws IOException
	 */
	@Test
	public void https_system_property() throws IOException {

		log.info("[https_system_property]");

		System.setProperty("https.proxyHost", "proxyHost");
		System.setProperty("https.proxyPort", "proxyPort");
	}

	/**
	 * ftp proxy using system property
	 * 
	 * @throws IOException
	 */
	@Test
	public void ftp_system_property() throws IOException {

		log.info("[ftp_system_property]");

		System.setProperty("ftp.proxyHost", "proxyHost");
		System.setProperty("ftp.proxyPort", "proxyPort");
		// Hosts in nonProxyHosts are separated by '|' and may use '*' as a wildcard. Matching
		// hosts are reached directly, not through the proxy.
		System.setProperty("ftp.nonProxyHosts", "localhost|192.168.0.*");
	}

}
