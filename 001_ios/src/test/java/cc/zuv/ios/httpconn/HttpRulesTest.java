/*
 * Each test pairs a table of inputs with expected outputs, so adding a case means extending both.
 */
package cc.zuv.ios.httpconn;

import static org.testng.Assert.*;

import cc.zuv.ios.IHttpClient;
import cc.zuv.ios.httpconn.IHttpConn.Method;
import cc.zuv.ios.httpconn.httpco.HttpConn;
import cc.zuv.ios.httpconn.httpok.OkHttpRes;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.testng.annotations.Test;

/** The rules the HTTP jobs rest on: Range header forms, charset parsing, method flags. */
public class HttpRulesTest {

	@Test
	public void range_forms() {
		IHttpConn c = HttpConn.conn("http://127.0.0.1/");
		long[][] in = { { 0, 499 }, { 500, -1 }, { -1, 500 }, { 500, 100 }, { -1, -1 } };
		// -1 marks a missing bound, so {500,-1} gives the open form and {-1,500} the suffix form.
		// {500,100}, whose end lies before its begin, loses the end. With both bounds -1 the
		// header reads as it did after the previous row, since c is reused across rows.
		String[] out = { "bytes=0-499", "bytes=500-", "bytes=-500", "bytes=500-", "bytes=500-" };
		for (int i = 0; i < in.length; i++) {
			c.range(in[i][0], in[i][1]);
			assertEquals(c.getHeader("Range"), out[i]);
		}
	}

	@Test
	public void charset() {
		// Single or double quotes and any case of the parameter name are accepted, and a trailing
		// parameter is ignored; an empty or unknown charset, or none at all, gives null.
		String[][] cases = { { "text/html; Charset='gbk'", "gbk" }, { "text/plain;charset=\"UTF-8\"", "UTF-8" },
				{ "text/plain; charset=utf-8; q=1", "utf-8" }, { "text/plain; charset=", null },
				{ "text/plain; charset=nonesuch", null }, { "text/plain", null } };
		for (String[] c : cases) {
			Response r = new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
					.protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Content-Type", c[0]).build();
			assertEquals(new OkHttpRes(r).charset(), c[1], c[0]);
		}
	}

	@Test
	public void method_flags() {
		StringBuilder sb = new StringBuilder();
		for (Method m : Method.values())
			sb.append(m).append(':').append(m.getAction()).append(m.hasReqBody() ? "+" : "-").append(m.hasResBody() ? "+ " : "- ");
		// PATCH's action is POST, OPTION's action is OPTIONS, and MGET is a GET with no response
		// body.
		assertEquals(sb.toString(), "GET:GET-+ POST:POST++ PUT:PUT++ PATCH:POST++ OPTION:OPTIONS+- DELETE:DELETE-+ HEAD:HEAD-- MGET:GET-- ");
		sb.setLength(0);
		for (IHttpClient.Method m : IHttpClient.Method.values())
			sb.append(m).append(m.hasReqBody() ? "+" : "-").append(m.hasResBody() ? "+ " : "- ");
		// IHttpClient.Method has no actions and no MGET, but its body flags match
		// IHttpConn.Method's for the names both enums share.
		assertEquals(sb.toString(), "GET-+ POST++ PUT++ PATCH++ OPTION+- DELETE-+ HEAD-- ");
	}
}
