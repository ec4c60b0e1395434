/*
 * Shared I/O constants: file kind and encoding enums, charset names, buffer sizes, page rows,
 * platform separators, socket class flags and socket timeouts.
 */
package cc.zuv.ios.support;

import java.io.File;

public interface IOState {

	public enum FILETYPE {
		FOLDER, FILECHAR, FILEBYTE;
	}

	public enum FILEENCODE {
		ANSI, UTF8, GBK;
	}

	public static final String ENC_UTF8 = "UTF-8";
	public static final String ENC_GBK = "GBK";
	public static final int UNIT_BUFF_SIZE = 1 * 1024;
	public static final int FLIP_BUFF_SIZE = 3 * 1024 * 1024;
	public static final int FLIP_PAGE_ROWS = 20;
	/**
	 * This is File.pathSeparator, which goes between entries of a path list, not File.separator,
	 * which goes between directory names.
	 */
	public static final String PATH_SEP = File.pathSeparator;
	public static final String LINE_SEP = System.getProperty("line.separator");

	public static final int SOCKET_CLASS_01 = 2;
	public static final int SOCKET_CLASS_02 = 4;
	public static final int SOCKET_CLASS_03 = 8;
	public static final int SOCKET_CLASS_04 = 16;

	public static final int SOCKET_CONN_TIMEOUT = 3000;
	public static final int SOCKET_READ_TIMEOUT = 3000;
}
