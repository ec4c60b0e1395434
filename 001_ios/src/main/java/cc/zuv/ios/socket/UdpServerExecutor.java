/*
 * Runs as a TestNG test class that logs around each test. Its startup test hands a ControlledTask
 * three callbacks: initial opens a UDP server on port 7101 with address reuse, oper receives one
 * datagram while the server is open, and destroy closes it. Socket and IO failures are logged,
 * then rethrown as ZuvException.
 */
package cc.zuv.ios.socket;

import cc.zuv.ZuvException;
import cc.zuv.ios.socket.impl.UdpServer;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.IOException;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class UdpServerExecutor {

	private static final Logger log = LoggerFactory.getLogger(UdpServerExecutor.class);

	@BeforeMethod
	public void initial() {
		log.info("[initial]");
	}

	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	@Test
	public void test() {
		log.info("[test]");
	}

	@Test
	public void startup() {
		log.info("[starup]");
		ControlledTask.Operation oper = new ControlledTask.Operation() {
			// Shared by all three callbacks and null until initial assigns it, so oper and destroy
			// rely on initial having run first.
			UdpServer server = null;

			@Override
			public void initial() throws ZuvException {
				log.info("initial ");
				server = new UdpServer();
				server.setDefaultPort(7101);
				server.setReuseAddr(true);
				try {
					server.open();
				} catch (SocketException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}

			@Override
			public void oper() throws ZuvException {
				log.info("operate ");
				if (server.isOpen()) {
					try {
						byte[] data = server.receive();
						log.info("receive : " + data.length);
					} catch (IOException e) {
						log.error("读写错误", e);
						throw new ZuvException("读写错误: ", e);
					}
				}
			}

			@Override
			public void destroy() throws ZuvException {
				log.info("destroy ");
				server.close();
			}
		};
		ControlledTask task = new ControlledTask("task-udp-server", oper);
		task.startup();
	}
}
