/*
 * Read-only holder pairing a file path with its FILEENCODE, both set once in the constructor.
 */
package cc.zuv.ios.support.iostream;

import cc.zuv.ios.support.IOState;

public class FileObject implements IOState {

	private String path;
	private FILEENCODE encode;

	public FileObject(String path, FILEENCODE encode) {
		this.path = path;
		this.encode = encode;
	}

	public String getPath() {
		return path;
	}

	public FILEENCODE getEncode() {
		return encode;
	}
}
