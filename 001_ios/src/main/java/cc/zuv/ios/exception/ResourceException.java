/*
 * Unchecked exception for file and stream failures; the tests expect it when a source file is
 * missing.
 */
package cc.zuv.ios.exception;

/**
 * unchecked: thrown without being declared
 */
public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
