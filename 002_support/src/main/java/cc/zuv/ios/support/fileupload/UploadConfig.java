/*
 * Upload constants: signal levels, byte size units, and the MD5 digest name and map file suffix
 * used by UploadUtility.
 */
package cc.zuv.ios.support.fileupload;

/**
 * The Interface UploadConfig.
 */
public interface UploadConfig {
	public static final int SIGNAL_BEST = 16;
	/**
	 * The shifts give FINE 2, WEAK 4 and WORST 8, all below BEST at 16.
	 */
	public static final int SIGNAL_FINE = SIGNAL_BEST >> 3;
	public static final int SIGNAL_WEAK = SIGNAL_BEST >> 2;
	public static final int SIGNAL_WORST = SIGNAL_BEST >> 1;

	public static final int SIZE_B_LEVEL = 1;
	public static final int SIZE_K_LEVEL = 1 << 10;
	public static final int SIZE_M_LEVEL = 1 << 20;
	public static final int SIZE_G_LEVEL = 1 << 30;
	public static final int SIZE_COMMON = 200 * SIZE_K_LEVEL;

	public static final int DIGEST_SIZE = 0x20;
	public static final String DIGEST_NAME = "MD5";
	public static final String FILEUPLOAD_MAPFILE_EXT = ".map";
}
