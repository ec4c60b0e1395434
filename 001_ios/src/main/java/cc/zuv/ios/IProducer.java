/*
 * Supplies content along with its length and last-modified time, either as an InputStream or by
 * producing it into a destination File.
 */
package cc.zuv.ios;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IProducer {

	public long contentLength() throws IOException;

	public long lastModified() throws IOException;

	public InputStream stream() throws IOException;

	public int produce(File dest) throws IOException;

}
