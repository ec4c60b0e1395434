/*
 * Shared HTTP constants: numeric parse modes and request kinds, URL schemes, method names, result
 * and authorization type labels, common status codes and two timeouts. Classes that implement the
 * interface can use all of them unqualified.
 */
package cc.zuv.ios.support;

/**
 * The Interface HttpState.
 */
public interface HttpState {
	
	public enum ERRCODE {
		SUCCESS, FAULURE;
	}
	
	/**
	 * Parse codes 1 to 4 match the four PARSER_RESULT labels below by meaning, while 0 has no
	 * label.
	 */
	public static final int HTTP_PARSE_DEBUG = 0;
	public static final int HTTP_PARSE_STRING = 1;
	public static final int HTTP_PARSE_BYTES = 2;
	public static final int HTTP_PARSE_FILE = 3;
	public static final int HTTP_PARSE_OBJECT = 4;

	/**
	 * Only GET and POST get numeric kinds here, while the METHOD_ strings below name seven verbs.
	 */
	public static final int HTTP_GET = 1;
	public static final int HTTP_POST = 2;

	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";
	
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_TRACE = "TRACE";
	/**
	 * The value is the plural "OPTIONS", which is the standard method token, even though the
	 * constant name is singular.
	 */
	public static final String METHOD_OPTION = "OPTIONS";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";

	public static final String PARSER_RESULT_STRING = "STRING";
	public static final String PARSER_RESULT_BYTES = "BYTES";
	public static final String PARSER_RESULT_OBJECT = "OBJECT";
	public static final String PARSER_RESULT_FILE = "FILE";

	public static final String AUTH_TYPE_BASIC = "Basic";
	public static final String AUTH_TYPE_DIGEST = "Digest";
	public static final String AUTH_TYPE_WSSE = "WSSE";
	public static final String AUTH_TYPE_NTLM = "NTLM";

	/**
	 * These are the standard HTTP status codes, and 206 and 416 are the replies to byte-range
	 * requests.
	 */
	public static final int SC_CONTINUE = 100;
	public static final int SC_OK = 200;
	public static final int SC_PARTIAL = 206;
	public static final int SC_MOVED_PERM = 301;
	public static final int SC_MOVED_TEMP = 302;
	public static final int SC_SEE_OTHER = 303;
	public static final int SC_TEMP_REDIRECT = 307;
	public static final int SC_BAD_REQUEST = 400;
	public static final int SC_UNAUTHORIZED = 401;
	public static final int SC_FORBIDDEN = 403;
	public static final int SC_NOT_FOUND = 404;
	public static final int SC_UNSUPPORTED_TYPE = 415;
	public static final int SC_RANGE_NOT_SATISFIABLE = 416;
	public static final int SC_INTERNAL_ERROR = 500;

	/**
	 * These are 10 and 30 seconds if read as milliseconds, the unit that java.net timeouts take.
	 */
	public static final int CONN_TIMEOUT = 10 * 1000;
	public static final int RESP_TIMEOUT = 30 * 1000;
}
