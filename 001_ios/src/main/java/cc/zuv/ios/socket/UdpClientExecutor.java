/*
 * A controlled task opens a UDP client and sends the current Date, serialized and framed, to
 * localhost:7101. Each frame is the byte 12 followed by the serialized bytes. The client is opened
 * in initial, used in oper and closed in destroy through one field of the anonymous Operation.
 */
package cc.zuv.ios.socket;

import cc.zuv.ZuvException;
import cc.zuv.ios.Producer;
import cc.zuv.ios.socket.impl.UdpClient;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * UdpClientExecutor
 * 
 * 
 */
public class UdpClientExecutor {

	private static final Logger log = LoggerFactory.getLogger(UdpClientExecutor.class);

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
	 * UDPClient used by the startup test
	 * 
	 * 
	 */
	class UDPClientTest extends UdpClient {

		/**
		 * initial UDPClient
		 */
		public UDPClientTest() {
		}
	}

	/**
	 * startup
	 */
	@Test
	public void startup() {
		log.info("[starup]");
		ControlledTask.Operation oper = new ControlledTask.Operation() {

			UDPClientTest client = null;

			@Override
			public void initial() throws ZuvException {
				log.info("initial ");
				client = new UDPClientTest();

				try {
					// Only SocketException is caught here; it is wrapped so the task sees a
					// ZuvException.
					client.open();
				}
				catch (SocketException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}

			@Override
			public void oper() throws ZuvException {
				log.info("operate ");
				if (client.isOpen()) {
					// A new Date is taken on every oper call, so each datagram carries a fresh
					// timestamp.
					byte[] data = Producer.bytes_consume(new Date());
					int bufflen = data.length;
					// If serialization gives 50 bytes, buff is 51 bytes, with byte 0 set to 12 and
					// the data copied into bytes 1 to 50.
					byte buff[] = new byte[bufflen + 1];
					buff[0] = 12;
					System.arraycopy(data, 0, buff, 1, bufflen);
					try {
						// The destination is passed on each send. 7101 is also the port
						// McpServerExecutor opens.
						client.send(buff, "localhost", 7101);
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
		ControlledTask task = new ControlledTask("task-udp-client", oper);
		task.startup();
	}
}
