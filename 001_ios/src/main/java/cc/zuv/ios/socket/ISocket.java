/*
 * Shared constants for the socket classes: two 3000 timeout values and four single-bit flags,
 * OR-ed together for setTrafficClass in the multicast classes.
 */
package cc.zuv.ios.socket;

public interface ISocket {
	public static final int SOCKET_CONN_TIMEOUT = 3000;
	public static final int SOCKET_READ_TIMEOUT = 3000;
	public static final int SOCKET_CLASS_01 = 0x0002;
	public static final int SOCKET_CLASS_02 = 0x0004;
	public static final int SOCKET_CLASS_03 = 0x0008;
	public static final int SOCKET_CLASS_04 = 0x0010;
}
