/*
 * Read access to a result's error code, message and payload.
 */
package cc.zuv.ios.support.provider.impl;

public interface IResult<T> {
	int getErrcode();

	String getMessage();

	T get_result();
}
