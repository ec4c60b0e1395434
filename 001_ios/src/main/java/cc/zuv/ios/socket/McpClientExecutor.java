/*
 * A controlled task opens a multicast client on a fixed group and port and sends it one framed
 * payload per oper call. The anonymous Operation keeps the client in a field that initial creates
 * and that oper and destroy then use, so those two depend on initial having run first. Each frame
 * is the byte 12 followed by the serialized map.
 */
package cc.zuv.ios.socket;

import cc.zuv.ZuvException;
import cc.zuv.ios.Producer;
import cc.zuv.ios.socket.impl.McpClient;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * McpClientExecutor
 * 
 * 
 */
public class McpClientExecutor {

	private static final Logger log = LoggerFactory.getLogger(McpClientExecutor.class);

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
	 * MPClient for multicast ability
	 * 
	 * 
	 */
	class MCPClientTest extends McpClient {

		/**
		 * initial MPClient
		 */
		public MCPClientTest() {
			// set default multicast-group-address
			setGroupAddr(HOST_MULTICAST_ADDRESS);
			// Group and port match McpServerExecutor, which opens the same group on 7101.
			setDefaultPort(7101);
		}
	}

	/**
	 * startup
	 */
	@Test
	public void startup() {
		log.info("[startup]");

		ControlledTask.Operation oper = new ControlledTask.Operation() {

			// Created in initial and shared by oper and destroy.
			MCPClientTest client = null;

			@Override
			public void initial() throws ZuvException {
				log.info("initial ");
				client = new MCPClientTest();

				try {
					client.open();

				}
				catch (IOException e) {
					log.error("读写错误", e);
					// The IOException is wrapped so the failure reaches the task as a
					// ZuvException.
					throw new ZuvException("读写错误: ", e);
				}
			}

			@Override
			public void oper() throws ZuvException {
				log.info("operate ");
				// When the client is not open, oper sends nothing and returns quietly.
				if (client.isOpen()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", "Nora");
					byte[] data = Producer.bytes_consume(map);
					int bufflen = data.length;
					// The frame is one byte longer than the payload. For a 20-byte serialized map,
					// buff is 21 bytes: byte 0 is 12 and bytes 1 to 20 hold the data.
					byte buff[] = new byte[bufflen + 1];
					buff[0] = 12;
					System.arraycopy(data, 0, buff, 1, bufflen);

					try {
						client.send(buff);
						log.info("send : " + buff.length);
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
				client.close();
			}
		};

		ControlledTask task = new ControlledTask("task-mcp-client", oper);
		task.startup();
	}
}
