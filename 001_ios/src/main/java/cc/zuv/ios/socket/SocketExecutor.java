/*
 * The test resolves three InetAddress values (a host name, a literal loopback IP and the local
 * host) and logs each one. A resolution failure is logged, not rethrown.
 */
package cc.zuv.ios.socket;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * socket
 * 
 * 
 */
public class SocketExecutor {

	private static final Logger log = LoggerFactory.getLogger(SocketExecutor.class);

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
		try {
			// A name that does not resolve throws UnknownHostException, which skips the two later
			// lookups.
			InetAddress inet1 = InetAddress.getByName("www.app-host.example");
			log.info(inet1.toString());

			// 使用getByName()创建InetAddress，可以有host表示也可以直接用IP表示
			// 如果直接使用IP表示，该操作不需要进行域名服务器查询。
			InetAddress inet2 = InetAddress.getByName("127.0.0.1");
			log.info(inet2.toString());

			// 使用InetAddress类的getLocalHost()方法来获得一个InetAddress对象，
			// 该对象包含本机信息，如IP地址，DNS名字等
			InetAddress inet3 = InetAddress.getLocalHost();
			log.info(inet3.getHostName() + ", " + inet3.getHostAddress());

		}
		catch (UnknownHostException e) {
			log.error("主机解析错误", e);
		}
	}
}
