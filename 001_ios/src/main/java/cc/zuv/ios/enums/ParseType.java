package cc.zuv.ios.enums;

/**
 * From http responsed data. to files or strings 
 */
public enum ParseType{
	/**
	 * Ways response data can be taken: stream, chars or bytes.
	 */
	STREAM,
	CHAR,
	BYTE
}
