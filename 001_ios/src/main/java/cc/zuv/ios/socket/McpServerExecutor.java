package cc.zuv.ios.socket;

import cc.zuv.ZuvException;
import cc.zuv.ios.socket.impl.McpServer;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * McpServerExecutor
 * 
 * 
 */
public class McpServerExecutor {

	private static final Logger log = LoggerFactory.getLogger(McpServerExecutor.class);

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

	// ===============================================================================

	/**
	 * 多播
	 */
	public static final String HOST_MULTICAST_ADDRESS = "239.255.8.0";
	/**
	 * 广播
	 */
	public static final String HOST_BROADCAST_ADDRESS = "255.255.255.255";

	/**
	 * startup
	 */
	@Test
	public void startup() {
		log.info("[startup]");

		ControlledTask.Operation oper = new ControlledTask.Operation() {

			McpServer server = null;

			@Override
			public void initial() throws ZuvException {
				log.info("initial ");
				server = new McpServer();
				// These settings are made before open(). The port and group match the client in
				// McpClientExecutor.
				server.setDefaultPort(7101);
				server.setGroupAddr(HOST_MULTICAST_ADDRESS);
				server.setReuseAddr(true);

				try {
					server.open();
				}
				catch (IOException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}

			@Override
			public void oper() throws ZuvException {
				log.info("operate ");
				// Nothing is read if the server is not open.
				if (server.isOpen()) {
					try {
						// Each oper call makes one receive. Only the packet length is logged, and
						// the content is ignored.
						byte[] data = server.receive();
						log.info("receive : " + data.length);
					}
					catch (IOException e) {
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

		ControlledTask task = new ControlledTask("task-mcp-server", oper);
		task.startup();
	}
}
