/*
 * Serializes an object once, in the constructor, and serves the resulting bytes as a producer: the
 * length is the byte count, each stream() starts a new reader over the bytes, and produce writes
 * them to a file. Static helpers convert objects to and from bytes, streams and files, and show
 * DataOutputStream encoding. IO and class lookup failures are logged and rethrown as ZuvException.
 */
package cc.zuv.ios.producer;

import cc.zuv.ZuvException;
import cc.zuv.ios.IProducer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据流创建器
 */
public class ObjectSerializeProducer implements IProducer {

	// LOG
	private static final Logger log = LoggerFactory.getLogger(ObjectSerializeProducer.class);

	private Object object;
	private byte[] bytes;

	public ObjectSerializeProducer(Object object) {

		this.object = object;
		// Serialization happens here, so an object that cannot be serialized fails at construction
		// with ZuvException, and later changes to the object do not reach the bytes.
		this.bytes = serialize(this.object);
	}

	public long contentLength() throws IOException {

		return bytes.length;
	}

	public long lastModified() throws IOException {

		return -1;
	}

	public InputStream stream() throws IOException {
		return new ByteArrayInputStream(bytes);
	}

	public int produce(File file) throws IOException {

		try (FileOutputStream output = new FileOutputStream(file)) {
			IOUtils.write(bytes, output);
		}
		return bytes.length;
	}

	/**
	 * 对象的序列化传输
	 */
	public static byte[] serialize(Object object) {

		ObjectOutputStream oout = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			oout = new ObjectOutputStream(bout);
			oout.writeObject(object);
			oout.flush();
			// The flush pushes the ObjectOutputStream block buffer into bout; without it the array
			// could come out incomplete.
			return bout.toByteArray();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(oout);
		}
	}

	public static Object unserialize(byte[] data) {

		ObjectInputStream oint = null;
		try {
			// Reads exactly one object, and any bytes after it are ignored.
			oint = new ObjectInputStream(new ByteArrayInputStream(data));
			return oint.readObject();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} catch (ClassNotFoundException e) {
			log.error("类转换错误 {}", e.getMessage());
			throw new ZuvException("类转换错误: ", e);
		} finally {
			IOUtils.closeQuietly(oint);
		}
	}

	public static byte[] serialize_data() {

		DataOutputStream dos = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			dos = new DataOutputStream(bout);
			byte[] test = { 11, 12 };
			// writeUTF writes a two-byte length and then the characters, here 2+4 bytes, followed
			// by a four-byte int and the 2 raw bytes, 12 bytes in total.
			dos.writeUTF("test");
			dos.writeInt(test.length);
			dos.write(test);
			dos.flush();
			return bout.toByteArray();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(dos);
		}
	}

	public static void unserialize_data(byte[] bytes) {

		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(bytes));
			String str = dis.readUTF();
			log.info(str);
			// Reads must follow the order in which serialize_data wrote; the int sets the array
			// size for the trailing bytes.
			int readlen = dis.readInt();
			byte[] test = new byte[readlen];
			int len;
			// A single read may return fewer than readlen bytes, and the count actually read is
			// what gets logged.
			if ((len = dis.read(test)) != -1) {
				log.info("{}", len);
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(dis);
		}
	}

	public static Object readObject(InputStream instream) {

		ObjectInputStream oint = null;
		try {
			// Closing oint in finally also closes instream, so the caller cannot read from it
			// afterwards.
			oint = new ObjectInputStream(new DataInputStream(instream));
			return oint.readObject();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} catch (ClassNotFoundException e) {
			log.error("类转换错误 {}", e.getMessage());
			throw new ZuvException("类转换错误: ", e);
		} finally {
			IOUtils.closeQuietly(oint);
		}
	}

	public static void writeObject(OutputStream outstream, Object object) {

		ObjectOutputStream oout = null;
		try {
			// As with readObject, outstream is closed after the one object is written.
			oout = new ObjectOutputStream(new DataOutputStream(outstream));
			oout.writeObject(object);
			oout.flush();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(oout);
		}
	}

	public static Object readObjectFile(String filepath) {

		ObjectInputStream oint = null;
		try {
			oint = new ObjectInputStream(new FileInputStream(filepath));
			// Skips the int that writeObjectFile writes ahead of the object; the two methods must
			// agree on this layout.
			oint.readInt();// 个性化读取 非必须
			return oint.readObject();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} catch (ClassNotFoundException e) {
			log.error("类转换错误 {}", e.getMessage());
			throw new ZuvException("类转换错误: ", e);
		} finally {
			IOUtils.closeQuietly(oint);
		}
	}

	public static void writeObjectFile(String filepath, Object object) {

		ObjectOutputStream oout = null;
		try {
			oout = new ObjectOutputStream(new FileOutputStream(filepath));
			// A leading int goes before the object, and readObjectFile reads and discards it.
			oout.writeInt(123);
			oout.writeObject(object);
			oout.flush();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(oout);
		}
	}
}
