/*
 * Derives typed facts about an HTTP response from header and cookie lookups, and saves its body
 * stream to a file. Subclasses supply header, cookie and stream. Header readers return null, false
 * or 0 when the header is absent. Each file variant reads stream once, hands it to Producer with
 * the target file, and brackets the copy with start and finish calls on an optional progress
 * listener.
 */
package cc.zuv.ios.httpconn;

import cc.zuv.ios.Producer;
import cc.zuv.ios.listener.IFileProgressListener;
import cc.zuv.lang.NumberUtils;
import cc.zuv.lang.StringUtils;
import cc.zuv.utility.DateUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络连接抽象响应封装
 */
public abstract class AbstractHttpRes implements IHttpRes {

	public AbstractHttpRes() {

	}

	@Override
	public long content_length() {
		// The default "0" makes a missing Content-Length come out as 0.
		return NumberUtils.toLong(header("Content-Length", "0"), 0);
	}

	@Override
	public String content_dispositon() {
		return header("Content-Disposition");
	}

	@Override
	public String content_disfilename() {
		String cd = header("Content-Disposition");
		if (cd != null && cd.contains("=")) {
			// Takes everything after the first '=', without quotes. For example,
			// attachment; filename="a.txt" gives a.txt. No '=' gives null.
			return cd.substring(cd.indexOf("=")+1).replace("\"", "");
		}
		return null;
	}

	@Override
	public String content_range() {
		return header("Content-Range");
	}

	@Override
	public boolean support_range() {
		String ar = header("Accept-Ranges");
		String cr = header("Content-Range");
		// Matching is a case-insensitive substring test; "Accept-Ranges: none" with no
		// Content-Range gives false.
		return (ar != null && ar.toLowerCase().contains("bytes"))
				|| (cr != null && cr.toLowerCase().contains("bytes"));
	}

	@Override
	public boolean support_gzip() {
		String ae = header("Accept-Encoding");
		String ce = header("Content-Encoding");
		// Either header counts, so a gzip Accept-Encoding echoed in the response is enough to
		// return true.
		return (ae != null && ae.toLowerCase().contains("gzip"))
				|| (ce != null && ce.toLowerCase().contains("gzip"));
	}
	
	@Override
	public boolean is_chunked() {
		String te = header("Transfer-Encoding");
		return (te != null && te.toLowerCase().contains("chunked"));
	}

	@Override
	public String etag() {
		return header("ETag");
	}

	@Override
	public String location() {
		return header("Location");
	}

	@Override
	public long last_modified() {
		return getDateTime(header("Last-Modified", null));
	}
	
	@Override
	public long expires() {
		return getDateTime(header("Expires", null));
	}
	
	@Override
	public long date() {
		return getDateTime(header("Date", null));
	}

	@Override
	public String charset() {
		String ct = header("Content-Type");
		if (null == ct)
			return null;
		
		// Captures the value after charset=, skipping an optional quote and stopping at
		// whitespace, comma, semicolon or quote. "text/html; Charset=\"utf-8\"" yields utf-8.
		Pattern charsetPattern = Pattern.compile("(?i)\\bcharset=\\s*(?:\"|')?([^\\s,;\"']*)");
		Matcher m = charsetPattern.matcher(ct);
		if (m.find()) {
			String charset = m.group(1).trim();
			charset = charset.replace("charset=", "");
			if (charset.length() == 0) {
				return null;
			}
			try {
				// Tries the name as given, then upper-cased. An unsupported name returns null, and
				// a syntactically illegal one is caught and also returns null.
				if (Charset.isSupported(charset))
					return charset;
				charset = charset.toUpperCase(Locale.ENGLISH);
				if (Charset.isSupported(charset))
					return charset;
			} catch (IllegalCharsetNameException e) {
				return null;
			}
		}
		return null;
	}

	private long getDateTime(String val) {
		String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
		// A missing or empty header returns 0 without parsing. Otherwise the value is read as an
		// English-locale date such as "Tue, 15 Nov 1994 08:12:31 +0000".
		if (StringUtils.NotEmpty(val)) {
			Date date = DateUtils.format(val, pattern, Locale.ENGLISH);
			return date.getTime();
		}
		return 0;
	}

	@Override
	public boolean header_exist(String key) {
		return header(key) != null;
	}

	@Override
	public boolean cookie_exist(String key) {
		return cookie(key) != null;
	}

	protected static void on_start(IFileProgressListener listener,long length) {
		if (listener != null) {
			listener.start(length);
		}
	}

	protected static void on_finish(IFileProgressListener listener) {
		if (listener != null) {
			listener.finish();
		}
	}

	protected static void on_error(IFileProgressListener listener,String message, Throwable throwable) {
		if (listener != null) {
			listener.error(message, throwable);
		}
	}
	
	@Override
	public File file(File file,IFileProgressListener listener) {
		InputStream stream=stream();
		// A null body returns null before any listener call.
		if(stream==null) return null;
		// The listener's start receives content_length, which is 0 when the header is absent.
		// finish runs only if stream_produce returns normally.
		on_start(listener,content_length());
		Producer.stream_produce(stream,file,listener);
		on_finish(listener);
		return file;
	}

	@Override
	public File file(File file,IFileProgressListener listener, byte[] marks) {
		InputStream stream=stream();
		if(stream==null) return null;
		on_start(listener,content_length());
		Producer.stream_produce(stream, file, listener, marks);
		on_finish(listener);
		return file;
	}

	@Override
	public File file(File file,IFileProgressListener listener, long offset, long length) {
		InputStream stream=stream();
		if(stream==null) return null;
		on_start(listener,content_length());
		Producer.stream_produce(stream, file, offset, length, listener);
		on_finish(listener);
		return file;
	}

	@Override
	public File file(File file,IFileProgressListener listener, File mapfile,int workid, long offset, long length){
		InputStream stream=stream();
		if(stream==null) return null;
		on_start(listener,content_length());
		Producer.stream_produce(stream, file, mapfile, workid, offset, length, listener);
		on_finish(listener);
		return file;
	}
}
