/*
 * Unchecked exception for HTTP client failures; both constructors pass through to
 * RuntimeException, with or without a cause.
 */
package cc.zuv.ios.exception;

/**
 * unchecked: thrown without being declared
 */
public class HttpClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HttpClientException(String message) {
		super(message);
	}

	public HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
