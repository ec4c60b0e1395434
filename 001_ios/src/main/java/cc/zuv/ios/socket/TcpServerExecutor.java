/*
 * A controlled task runs a TCP server on port 7100: initial binds, each oper call accepts one
 * connection and hands it to a new ClientProcessor thread, and destroy unbinds. Each
 * ClientProcessor writes a two-byte reply, 12 then 0, and closes the connection. The task thread
 * can therefore go back to accepting while earlier clients are still being served.
 */
package cc.zuv.ios.socket;

import cc.zuv.ZuvException;
import cc.zuv.ios.Resourcer;
import cc.zuv.ios.socket.impl.TcpServer;
import cc.zuv.work.support.worktask.ControlledTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * TcpServerExecutor
 * 
 * 
 */
public class TcpServerExecutor {

	private static final Logger log = LoggerFactory.getLogger(TcpServerExecutor.class);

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
	 * processore for client socket
	 * 
	 * 
	 */
	class ClientProcessor extends Thread {

		/**
		 * The accepted connection; this thread writes the reply and closes it.
		 */
		private Socket m_client;

		/**
		 * initial processor
		 * 
		 * @param socket
		 *            连接
		 */
		public ClientProcessor(Socket socket) {
			m_client = socket;
		}

		@Override
		public void run() {
			// A null or unconnected socket is skipped with no reply.
			if (m_client != null && m_client.isConnected()) {
				String clientip = m_client.getInetAddress().getHostAddress();
				int clientport = m_client.getPort();
				log.info("Client: " + clientip + ":" + clientport);
				// A new byte array is zero-filled, so the reply is 12 followed by 0.
				byte buff[] = new byte[2];
				buff[0] = 12;

				try {
					DataOutputStream out = new DataOutputStream(m_client.getOutputStream());
					out.write(buff);
					out.flush();
					// Closing a socket's output stream also closes the socket. The finally block
					// closes it again so that the write-failure path is covered too.
					out.close();
				}
				catch (IOException e) {
					log.error("读写错误", e);
				}
				finally {
					// Runs on both success and failure, so the connection is released on either
					// path.
					Resourcer.closeQuietly(m_client);
				}
			}
		}
	}

	/**
	 * startup
	 */
	@Test
	public void startup() {
		log.info("[startup]");

		ControlledTask.Operation oper = new ControlledTask.Operation() {

			TcpServer server = null;
			// Holds only the most recently accepted socket; each socket is owned by its
			// ClientProcessor.
			Socket socket = null;

			@Override
			public void initial() throws ZuvException {
				log.info("initial ");
				server = new TcpServer();
				// Port and address reuse are set before bind so they apply to the listening
				// socket.
				server.setDefaultPort(7100);
				server.setReuseAddr(true);

				try {
					server.bind();
				}
				catch (IOException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}

			@Override
			public void oper() throws ZuvException {
				log.info("operate ");
				if (server.isBind()) {
					try {
						socket = server.accept();
						log.info("new client : " + socket.getRemoteSocketAddress());
						// A separate thread handles the reply, so oper returns without waiting for
						// the client.
						new ClientProcessor(socket).start();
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
				try {
					server.unbind();
				}
				catch (IOException e) {
					log.error("读写错误", e);
					throw new ZuvException("读写错误: ", e);
				}
			}
		};

		ControlledTask task = new ControlledTask("task-tcp-server", oper);
		task.startup();
	}
}
