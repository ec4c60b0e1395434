/*
 * WHOIS lookups over TcpClient: the constructor sets the default port, and query needs a prior
 * connect because it writes to and reads from the cached streams.
 */
package cc.zuv.ios.socket.executor.whois;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.socket.impl.TcpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * WHOIS client: connect(host) on port 43 unless another default port is set, then query.
 */
public class WhoisClient extends TcpClient {

	public static final int DEFAULT_PORT = 43;

	public WhoisClient() {
		setDefaultPort(DEFAULT_PORT);
	}

	/**
	 * Sends the text with CRLF and returns the whole reply, read until the server closes.
	 */
	public String query(String text) throws IOException {
		// CRLF ends the query line; the text goes out as UTF-8 and is flushed so the server has it
		// before the read blocks.
		_output_.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
		_output_.flush();
		return Resourcer.to_string(_input_);
	}
}
