package cc.zuv.ios.enums;

/**
 * 文件类型.
 *
 */
public enum FileType {


	/**
	 * plain file
	 */
	FILE,

	/**
	 * folder file
	 */
	FOLD,

	/**
	 * link file
	 */
	LINK;
}
