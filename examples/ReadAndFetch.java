/*
 * Command-line example taking a file and a URL: it prints the file decoded in the encoding
 * Resourcer detects, then GETs the URL with redirects followed and saves the response into a new
 * temp file, reporting status, size and path.
 */
import java.io.File;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.httpconn.IHttpRes;
import cc.zuv.ios.httpconn.httpco.HttpConn;

/**
 * Reads a text file with its detected encoding, then fetches a URL into a file.
 * Usage: ReadAndFetch FILE URL
 */
public class ReadAndFetch {

	public static void main(String[] args) throws Exception {
		File source = new File(args[0]);
		// The detected name is passed on to read_string, so the printed text is decoded with it.
		String encoding = Resourcer.get_encoding(source);
		String text = Resourcer.read_string(source, encoding);
		System.out.println("read " + source + " (" + encoding + "):");
		System.out.println(text);

		IHttpRes res = HttpConn.conn(args[1]).followRedirects(true).get();
		File target = File.createTempFile("fetched-", ".download");
		res.file(target, null);
		System.out.println("saved " + args[1] + " (HTTP " + res.status() + ", " + target.length() + " bytes) to " + target);
	}
}
