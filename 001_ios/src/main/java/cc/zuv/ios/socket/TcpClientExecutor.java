/*
 * A controlled task connects a TCP client to localhost:7100, where TcpServerExecutor listens, and
 * logs what it reads from the connection. TCPClientTest exposes the inherited _input_ stream so
 * oper can read it as a string. initial connects, oper reads and destroy disconnects, sharing the
 * client through a field of the anonymous Operation.
 */
package cc.zuv.ios.socket;

import cc.zuv.ZuvException;
import cc.zuv.ios.Resourcer;
import cc.zuv.ios.socket.impl.TcpClient;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * TcpClientExecutor
 * 
 * 
 */
public class TcpClientExecutor {

	private static final Logger log = LoggerFactory.getLogger(TcpClientExecutor.class);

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
	 * TCP客户端
	 * 
	 */
	class TCPClientTest extends TcpClient {

		public TCPClientTest() {
			// 7100 matches the port TcpServerExecutor binds, and keep-alive is set here, before
			// connect is called.
			setDefaultPort(7100);
			setKeepAlive(true);
		}

		/**
		 * get the inputstream
		 * 
		 * @return
		 */
		public InputStream getInputStream() {
			// Gives oper access to the inherited _input_ field.
			return _input_;
		}
	}

	/**
	 * startup
	 */
	@Test
	public void startup() {
		log.info("[startup]");

		ControlledTask.Operation oper = new ControlledTask.Operation() {

			TCPClientTest client = null;

			@Override
			public void initial() throws ZuvException {
				log.info("initial ");
				client = new TCPClientTest();
				try {
					client.connect("localhost", 7100);
				}
				catch (IOException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}

			@Override
			public void oper() throws ZuvException {
				log.info("operate ");
				if (client.isConnected()) {
					try {
						// The stream is read into a string. Against TcpServerExecutor, each
						// accepted connection gets the two bytes 12 and 0 and is then closed.
						String data = Resourcer.to_string(client.getInputStream());
						log.info(data);
					}
					catch (IOException e) {
						// Read failures are only logged, so the task is not stopped. Failures in
						// initial and destroy are wrapped and thrown instead.
						log.error("{}", e.getMessage());
					}
				}
			}

			@Override
			public void destroy() throws ZuvException {
				log.info("destroy ");
				try {
					client.disconn();
				}
				catch (IOException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}
		};

		ControlledTask task = new ControlledTask("task-tcp-client", oper);
		task.startup();
	}
}
