package cc.zuv.ios;

import cc.zuv.ios.enums.FileEncoding;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.utility.OsEnvUtils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源实用器
 */
public class Resourcer {

    /** log */
    private static final Logger log = LoggerFactory.getLogger(Resourcer.class);

    /**
     * Subfolder name placed under USER_DIR by getUserTempDir when the system temp directory is not
     * chosen.
     */
    public static final String TEMP_FOLDER = "tmp";

    /**
     * 取得输入的文本文件编码格式
     * @param file
     * @return
     * @throws IOException
     */
    public static String get_encoding(File file) throws IOException {
        // The whole file is read into memory for detection, and try-with-resources closes the
        // stream even if reading throws.
        try (InputStream is = new FileInputStream(file)) {
            return get_encoding(to_bytes(is));
        }
    }

    /**
     * 取得输入的文本文件编码格式
     * @param url
     * @return
     * @throws IOException
     */
    public static String get_encoding(URL url) throws IOException {
        // The whole resource behind the URL is downloaded into memory before detection.
        return get_encoding(to_bytes(url));
    }

    /**
     * 取得输入流编码
     * @param bytes
     * @return
     */
    private static String get_encoding(byte[] bytes) {
        // The detector returns its best guess plus a confidence from 0 to 100.
        CharsetDetector detector = new CharsetDetector();
        detector.setText(bytes);
        CharsetMatch match = detector.detect();
        int confidence = match.getConfidence();
        String name = match.getName();
        log.debug("{} {}", name, confidence);
        // Weak guesses fall back to UTF-8 rather than trusting an unlikely charset. For example, a
        // confidence of 25 gives UTF-8, while 40 or more keeps the detected name.
        if (confidence < 40) {
            name = FileEncoding.UTF8.encoding();
            log.debug("auto switch utf8");
        }
        return name;
    }

    /**
     * 读取文本文件并自识别解析编码方式
     * @param file
     * @return
     * @throws IOException
     */
    public static String read_string(File file) throws IOException {
        // The file is read twice, once to detect the encoding and once to decode it.
        return read_string(file, get_encoding(file));
    }

    /**
     * 按编码方式读取文本文件
     * @param file
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String read_string(File file, String encoding) throws IOException {
        return FileUtils.readFileToString(file, encoding);
    }

    /**
     * 读取数据至byte数组
     * @param file
     * @return
     * @throws IOException
     */
    public static byte[] read_bytes(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }

    /**
     * 按行读取数据至字符串列表
     * @param file
     * @return
     * @throws IOException
     */
    public static List<String> read_lines(File file) throws IOException {
        // Same double read as read_string(File): detection first, then a full decode.
        return read_lines(file, get_encoding(file));
    }

    /**
     * 按行读取数据至字符串列表
     * @param file
     * @param encoding
     * @return
     * @throws IOException
     */
    public static List<String> read_lines(File file, String encoding) throws IOException {
        return FileUtils.readLines(file, encoding);
    }

    /**
     * 按行读取文件迭代器
     * @param file
     * @return
     * @throws IOException
     */
    public static LineIterator read_line_iterator(File file) throws IOException {
        // Detection reads the whole file before the iterator starts streaming it again.
        return read_line_iterator(file, get_encoding(file));
    }

    /**
     * 按行读取文件迭代器
     * @param file
     * @param encoding
     * @return
     * @throws IOException
     */
    public static LineIterator read_line_iterator(File file, String encoding) throws IOException {
        // The returned LineIterator keeps the file open until the caller closes it.
        return FileUtils.lineIterator(file, encoding);
    }

    /**
     * 字符串写入至文件,默认进行utf-8编码
     * @param file
     * @param data
     * @param append
     * @throws IOException
     */
    public static void write_string(File file, String data, boolean append) throws IOException {
        // Always writes UTF-8, whatever the platform default charset is. This differs from
        // read_string(File), which detects the encoding.
        write_string(file, data, FileEncoding.UTF8.encoding(), append);
    }

    /**
     * 字符串按编码方式写入至文件
     * @param file
     * @param data
     * @param encoding
     * @param append
     * @throws IOException
     */
    public static void write_string(File file, String data, String encoding, boolean append) throws IOException {
        FileUtils.writeStringToFile(file, data, encoding, append);
    }

    /**
     * byte数组写入至文件
     * @param file
     * @param data
     * @param append
     * @throws IOException
     */
    public static void write_bytes(File file, byte[] data, boolean append) throws IOException {
        FileUtils.writeByteArrayToFile(file, data, append);
    }

    /**
     * 从网络地址下载数据存储至文件
     * @param file
     * @param url
     * @param conntimeout
     * @param readtimeout
     * @throws IOException
     */
    public static void write_url(File file, String url, int conntimeout, int readtimeout) throws IOException {
        // Both timeouts are in milliseconds. A malformed url string throws MalformedURLException,
        // which is an IOException.
        FileUtils.copyURLToFile(new URL(url), file, conntimeout, readtimeout);
    }

    /**
     * 将输入流InputStream写入至文件,自动关闭InputStream
     * @param file
     * @param is
     * @throws IOException
     */
    public static void write_stream(File file, InputStream is) throws IOException {
        // The stream is closed here, so callers must not reuse it.
        FileUtils.copyInputStreamToFile(is, file);
    }

    /**
     * 从InputStream读取数据
     * @param is
     * @return
     * @throws IOException
     */
    public static byte[] to_bytes(InputStream is) throws IOException {
        // Reads to end of stream and leaves the stream open for the caller to close.
        return IOUtils.toByteArray(is);
    }

    /**
     * 从InputStream读取数据
     * @param is
     * @param size
     * @return
     * @throws IOException
     */
    public static byte[] to_bytes(InputStream is, long size) throws IOException {
        // Expects exactly size bytes. A stream that ends early throws IOException.
        return IOUtils.toByteArray(is, size);
    }

    /**
     * 从Reader读取数据
     * @param reader
     * @return
     * @throws IOException
     */
    public static byte[] to_bytes(Reader reader) throws IOException {
        // Chars are encoded with the platform default charset, so results can differ between
        // machines.
        return IOUtils.toByteArray(reader);
    }

    /**
     * 从URL读取数据
     * @param url
     * @return
     * @throws IOException
     */
    public static byte[] to_bytes(URL url) throws IOException {
        return IOUtils.toByteArray(url);
    }

    /**
     * byte数组转换为字符串
     * @param bytes
     * @return
     * @throws IOException
     */
    public static String to_string(byte[] bytes) throws IOException {
        // Always decodes as UTF-8, with no detection.
        return to_string(bytes, FileEncoding.UTF8.encoding());
    }

    /**
     * byte数组转换为字符串
     * @param bytes
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String to_string(byte[] bytes, String encoding) throws IOException {
        return IOUtils.toString(bytes, encoding);
    }

    /**
     * 从InputStream读取数据
     * @param is
     * @return
     * @throws IOException
     */
    public static String to_string(InputStream is) throws IOException {
        // Always decodes as UTF-8, and the stream is left open.
        return to_string(is, FileEncoding.UTF8.encoding());
    }

    /**
     * 从InputStream读取数据
     * @param is
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String to_string(InputStream is, String encoding) throws IOException {
        return IOUtils.toString(is, encoding);
    }

    /**
     * 从Reader读取数据
     * @param reader
     * @return
     * @throws IOException
     */
    public static String to_string(Reader reader) throws IOException {
        // A Reader already yields chars, so no charset is involved.
        return IOUtils.toString(reader);
    }

    /**
     * 从URL读取数据
     * @param url
     * @return
     * @throws IOException
     */
    public static String to_string(URL url) throws IOException {
        return to_string(url, FileEncoding.UTF8.encoding());
    }

    /**
     * 从URL读取数据
     * @param url
     * @param encoding
     * @return
     * @throws IOException
     */
    public static String to_string(URL url, String encoding) throws IOException {
        return IOUtils.toString(url, encoding);
    }

    /**
     * 文件拷贝
     * @param sourcefile
     * @param targetfile
     */
    public static void copy_file_to_file(File sourcefile, File targetfile) {
        // IOException is rewrapped as ResourceException, so callers of the copy and move helpers
        // need no throws clause.
        try {
            FileUtils.copyFile(sourcefile, targetfile);
        } catch (IOException e) {
            throw new ResourceException("文件拷贝失败", e);
        }
    }

    /**
     * 文件拷贝至目录
     * @param sourcefile
     * @param targetfold
     */
    public static void copy_file_to_folder(File sourcefile, File targetfold) {
        try {
            FileUtils.copyFileToDirectory(sourcefile, targetfold);
        } catch (IOException e) {
            throw new ResourceException("文件拷贝失败", e);
        }
    }

    /**
     * 拷贝目录至目录
     * @param sourcefold
     * @param targetfold
     */
    public static void copy_folder_to_folder(File sourcefold, File targetfold) {
        try {
            FileUtils.copyDirectoryToDirectory(sourcefold, targetfold);
        } catch (IOException e) {
            throw new ResourceException("目录拷贝失败", e);
        }
    }

    /**
     * 文件移动至目录
     * @param sourcefile
     * @param targetfold
     */
    public static void move_file_to_folder(File sourcefile, File targetfold) {
        try {
            // true creates the target folder when it is missing.
            FileUtils.moveFileToDirectory(sourcefile, targetfold, true);
        } catch (IOException e) {
            throw new ResourceException("文件移动失败", e);
        }
    }

    /**
     * 目录移动至目录
     * @param sourcefold
     * @param targetfold
     */
    public static void move_folder_to_folder(File sourcefold, File targetfold) {
        try {
            // true creates the target folder when it is missing.
            FileUtils.moveDirectoryToDirectory(sourcefold, targetfold, true);
        } catch (IOException e) {
            throw new ResourceException("目录移动失败", e);
        }
    }

    /**
     * 删除文件或目录
     * @param file
     * @return
     */
    public static boolean delete(File file) {
        // Returns false instead of throwing when the file cannot be deleted or is null.
        return FileUtils.deleteQuietly(file);
    }

    /**
     * 清空目录
     * @param fold
     * @return
     */
    public static boolean clean_folder(File fold) {
        // Never returns false: it either returns true or throws ResourceException.
        try {
            FileUtils.cleanDirectory(fold);
            return true;
        } catch (IOException e) {
            throw new ResourceException("目录清除失败", e);
        }
    }

    /**
     * 创建目录
     * @param fold
     * @return
     */
    public static boolean mkdir_folder(File fold) {
        // Never returns false. An existing folder succeeds, and a failure throws
        // ResourceException.
        try {
            FileUtils.forceMkdir(fold);
            return true;
        } catch (IOException e) {
            throw new ResourceException("目录创建失败", e);
        }
    }

    /**
     * buffered clone InputStream copy
     * @param source
     * @return
     * @throws IOException
     */
    public static InputStream clone(InputStream source) throws IOException {
        // Consumes the whole source into memory. The returned stream can be read independently of
        // the source.
        return IOUtils.toBufferedInputStream(source);
    }

    /**
     * Copy file to outputstream.
     * @param source
     * @param output
     * @return
     * @throws IOException
     */
    public static long copy(File source, OutputStream output) throws IOException {
        return FileUtils.copyFile(source, output);
    }

    /**
     * Copy and convert bytes from a Reader to chars on a OutputStream using the
     * specifiled encoding.
     * @param input
     * @param output
     * @param encoding
     * @throws IOException
     */
    public static void copy(Reader input, OutputStream output, String encoding) throws IOException {
        IOUtils.copy(input, output, encoding);
    }

    /**
     * 字节流拷贝
     * @param input
     * @param output
     * @return
     * @throws IOException
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        // Returns -1 when more than Integer.MAX_VALUE bytes were copied. Use copy_large for big
        // streams.
        return IOUtils.copy(input, output);
    }

    /**
     *字节流大流量拷贝
     * @param input
     * @param output
     * @return
     * @throws IOException
     */
    public static long copy_large(InputStream input, OutputStream output) throws IOException {
        return IOUtils.copyLarge(input, output);
    }

    /**
     * 字节流大流量拷贝
     * @param input
     * @param output
     * @param offset
     * @param length
     * @return
     * @throws IOException
     */
    public static long copy_large(InputStream input, OutputStream output, long offset,
            long length) throws IOException {
        // offset bytes are skipped from input first. A negative length copies everything that
        // remains.
        return IOUtils.copyLarge(input, output, offset, length);
    }

    /**
     * 获取程序运行目录
     * @return
     */
    public static String getUserRootDir() {
        return OsEnvUtils.USER_DIR;
    }

    /**
     * 获取程序运行目录文件
     * @return
     */
    public static File getUserRootFile() {
        return new File(getUserRootDir());
    }

    /**
     * 获取临时目录
     * @param usesys
     * @return
     */
    public static String getUserTempDir(boolean usesys) {
        String systmpdir = OsEnvUtils.JAVA_IO_TMPDIR;
        // Both paths are built on every call. For example, USER_DIR "/app" gives "/app/tmp".
        String usertmpdir = OsEnvUtils.USER_DIR + OsEnvUtils.FILE_SEPARATOR + Resourcer.TEMP_FOLDER;
        return usesys ? systmpdir : usertmpdir;
    }

    /**
     * 获取临时目录文件
     * @param usesys
     * @return
     */
    public static File getUserTempFile(boolean usesys) {
        File file = new File(getUserTempDir(usesys));
        // Creates the folder when it is missing, and throws ResourceException if that fails.
        mkdir_folder(file);
        return file;
    }

    /**
     * 产生临时文件
     * @param prefix
     * @param suffix
     * @param usesys
     *            是否使用系统临时目录
     * @return
     * @throws IOException
     */
    public static File createTempFile(String prefix, String suffix, boolean usesys) throws IOException {
        // A null dir makes File.createTempFile use the system temp directory. Otherwise
        // <USER_DIR>/tmp is created first.
        File dir = usesys ? null : Resourcer.getUserTempFile(false);
        return File.createTempFile(prefix, suffix, dir);
    }

    /**
     * 安静(忽略异常)关闭closeable
     * @param closeable
     */
    public static void closeQuietly(Closeable closeable) {
        // Close failures are swallowed, and a null argument is ignored.
        IOUtils.closeQuietly(closeable);
    }

    /**
     * 安静(忽略异常)关闭InputStream
     * @param is
     */
    public static void closeQuietly(InputStream is) {
        IOUtils.closeQuietly(is);
    }

    /**
     * 安静(忽略异常)关闭OutputStream
     * @param os
     */
    public static void closeQuietly(OutputStream os) {
        IOUtils.closeQuietly(os);
    }
}
