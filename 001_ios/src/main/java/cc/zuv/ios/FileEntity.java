/*
 * Wraps a file that existed when the object was built and reports on it: modification time, size
 * in bytes and in readable form, line count, whether it is a directory, symbolic link or plain
 * file, and a guess at its text encoding from its first bytes. Each query reads the file system
 * again, so results reflect the file at call time. Read failures surface as ResourceException.
 */
package cc.zuv.ios;

import cc.zuv.ios.enums.FileEncoding;
import cc.zuv.ios.enums.FileType;
import cc.zuv.ios.exception.ResourceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import org.apache.commons.io.FileUtils;

/**
 * 文件实体类
 */
public class FileEntity {

	private File file;

	/**
	 * Existence is checked only here, so a file deleted afterwards is not rejected by the later
	 * queries.
	 */
	public FileEntity(File file) {
		if (file.exists() == false) {
			throw new ResourceException("文件不存在");
		}
		this.file = file;
	}

	public long stamp() {
		return file.lastModified();
	}

	public long length() {
		return file.length();
	}

	public String lenstr() {
		return FileUtils.byteCountToDisplaySize(length());
	}

	/**
	 * Skipping the whole length drives the reader to the end of the file, and getLineNumber then
	 * counts the line terminators passed. Adding one counts the final line: an empty file gives 1,
	 * "a\nb" gives 2 and "a\nb\n" gives 3.
	 */
	public int linenum() {
		LineNumberReader reader = null;
		int linenum = 0;
		try {
			reader = new LineNumberReader(new FileReader(file));
			reader.skip(file.length());
			linenum = reader.getLineNumber();
		} catch (IOException e) {
			throw new ResourceException("读取文件行数失败", e);
		} finally {
			Resourcer.closeQuietly(reader);
		}
		return linenum + 1;
	}

	/**
	 * The directory test runs first, so a symbolic link that points at a directory reports FOLD,
	 * not LINK.
	 */
	public FileType filetype() {
		if (file.isDirectory()) {
			return FileType.FOLD;
		} else if (isSymlink()) {
			return FileType.LINK;
		}
		return FileType.FILE;
	}

	@Deprecated
	public FileEncoding encoding() {
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			int len = 4;
			byte[] buf = new byte[len];
			// Files shorter than four bytes skip every test and fall through to GBK, as do files
			// whose start matches none of the byte-order marks below.
			if (is.read(buf) == len) {
				if (buf[0] == (byte) 0xFE && buf[1] == (byte) 0xFF) {
					return FileEncoding.UTF16BE;
				} else if (buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE && (buf[2] != 0 || buf[3] != 0)) {
					return FileEncoding.UTF16LE;
				} else if (buf[0] == (byte) 0x00 && buf[1] == (byte) 0x00 && buf[2] == (byte) 0xFE && buf[3] == (byte) 0xFF) {
					return FileEncoding.UTF32BE;
				} else if (buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE && buf[2] == (byte) 0x00 && buf[3] == (byte) 0x00) {
					return FileEncoding.UTF32LE;
				} else if (buf[0] == (byte) 0xEF && buf[1] == (byte) 0xBB && buf[2] == (byte) 0xBF) {
					return FileEncoding.UTF8;
				}
			}
		} catch (IOException e) {
			throw new ResourceException("读取文件信息失败", e);
		} finally {
			Resourcer.closeQuietly(is);
		}
		return FileEncoding.GBK;
	}

	private boolean isSymlink() {
		try {
			return FileUtils.isSymlink(file);
		} catch (IOException e) {
			throw new ResourceException("读取文件信息失败", e);
		}
	}

}
