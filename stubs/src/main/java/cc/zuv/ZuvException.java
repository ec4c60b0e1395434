/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv;

/**
 * 业务异常, 带错误码 (unchecked: the project throws it without declaring)
 */
public class ZuvException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ZuvException(String message) {
		this(message, 0, null);
	}

	public ZuvException(String message, int code) {
		this(message, code, null);
	}

	public ZuvException(String message, Throwable cause) {
		this(message, 0, cause);
	}

	public ZuvException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
