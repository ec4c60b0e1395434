/*
 * Describes a received HTTP response: success and redirect flags, status, message and URL,
 * metadata taken from headers such as content type, charset, length, disposition, range and gzip
 * support, and dates, lookups over headers and cookies, and ways to read the body as bytes, text,
 * a Gson-mapped object, a stream or a file. The file overloads take a target file and an
 * IFileProgressListener. Some also take byte marks, an offset and length, or a map file with a
 * worker id.
 */
package cc.zuv.ios.httpconn;

import cc.zuv.ios.listener.IFileProgressListener;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface IHttpRes {


    /* 是否成功连接 */
    boolean success();

    /* 是否重定向 */
    boolean redirect();

    int status();

    String message();

    String url();

    /* 请求响应信息 */
    String content_type();

    String charset();

    long content_length();

    String content_dispositon();

    String content_disfilename();

    String content_range();

    boolean support_range();

    boolean support_gzip();

    boolean is_chunked();

    /* charset headers cookies redirect url */
    String etag();

    String location();

    long last_modified();

    long expires();

    long date();

    String header(String name);

    String header(String name, String defaultValue);

    boolean header_exist(String name);

    Map<String, String> headers();

    Set<String> header_names();

    String cookie(String name);

    String cookie(String name, String defaultValue);

    boolean cookie_exist(String name);

    Map<String, String> cookies();

    Set<String> cookie_names();

    /* 响应body */
    byte[] bytes();

    String string();

    <T> T object(Class<T> classOfT);

    <T> T object(TypeToken typeToken);

    InputStream stream();

    /**
     * Returns a File after writing the body to the given file, with progress reported to the
     * listener.
     */
    File file(File file, IFileProgressListener iFileProgressListener);

    File file(File file, IFileProgressListener iFileProgressListener, byte[] marks);

    File file(File file, IFileProgressListener iFileProgressListener, long offset, long length);

    File file(File file, IFileProgressListener iFileProgressListener, File mapfile,
            int workid, long offset, long length);
}
