/*
 * Fluent contract for one HTTP file transfer: each setter returns the manager for chaining, submit
 * runs it and reports success, and cancel and futures expose the parallel block tasks.
 */
package cc.zuv.ios.httpconn.manager;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Future;

/**
 * <p>http(s) Manager</p>
 */
public interface IHttpManager {

	public IHttpManager url(String url);

	public IHttpManager url(URL url);

	public IHttpManager blocknum(int blocknum);

	public IHttpManager resumable(boolean resumable);

	public IHttpManager download(File file);

	public IHttpManager upload(File file);

	public boolean submit();

	public boolean cancel();

	public List<Future<Boolean>> futures();

}
