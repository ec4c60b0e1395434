/*
 * Stream helpers: one reads a whole stream into a ByteBuffer through FileProcessor.toBytes, the
 * other copies a stream into a file while reporting progress.
 */
package cc.zuv.ios.support.iostream;

import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.IOState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils implements IOState {
	private static final Logger log = LoggerFactory.getLogger(IOUtils.class);

	public static ByteBuffer readToByteBuffer(InputStream in) {
		return ByteBuffer.wrap(FileProcessor.toBytes(in));
	}

	/**
	 * Copies until end of stream in UNIT_BUFF_SIZE chunks, overwriting any file at filepath and
	 * reporting the running byte total with an empty url. On IOException it logs and reports the
	 * error, skips onFinish and returns null. The input stream is left open for the caller.
	 */
	public static File readToFile(InputStream in, String filepath, HttpFileListener listener) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filepath);
			byte[] b = new byte[UNIT_BUFF_SIZE];
			int len = 0;
			long curr = 0L;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
				curr += len;
				if (listener != null) {
					listener.onProgess("", curr);
				}
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			log.error("读写错误", e);
			if (listener != null) {
				listener.onError("", e);
			}
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				log.error("close writer error", e);
			}
		}
		if (listener != null) {
			listener.onFinish("");
		}
		return new File(filepath);
	}
}
