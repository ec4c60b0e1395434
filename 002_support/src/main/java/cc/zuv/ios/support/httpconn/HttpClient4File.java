/*
 * Downloads one URL with a plain GET into a destination file through Apache HttpClient 4,
 * reporting the length and progress to an optional HttpFileListener. Any status other than 200,
 * and any other IOException, is logged and passed to listener.onError, and the method then returns
 * null.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.HttpState;
import cc.zuv.ios.support.IOState;
import cc.zuv.ios.support.iostream.IOUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient4File implements HttpState, IOState {
	private static final Logger logger = LoggerFactory.getLogger(HttpClient4File.class);

	/**
	 * 根据URL获取网络文件
	 * @param url
	 * @param dstfile
	 * @param listener
	 * @return
	 */
	public File file(String url, File dstfile, HttpFileListener listener){
		String filepath = dstfile.getPath();
		HttpClient client = new DefaultHttpClient();
		// HttpGet(url) throws IllegalArgumentException on a malformed url, which neither catch
		// block handles.
		HttpGet get = new HttpGet(url);
		try{
			HttpResponse response = client.execute(get);
			// An error status is a failed download: its page is not saved, and the old file stays.
			if (response.getStatusLine().getStatusCode() != SC_OK) {
				throw new IOException("下载失败: " + response.getStatusLine());
			}
			HttpEntity entity = response.getEntity();
			// getContentLength gives a negative number when the server declares no length; that
			// number is passed to onLength unchanged.
			long length = entity.getContentLength();
			if(listener != null){
				listener.onLength("", length);
			}
			File file = new File(filepath);//判断文件是否存在，若存在则先删除文件
			if(file.exists()){
				file.delete();
			}
			// readToFile writes the stream to filepath, and its result is the method's result.
			return IOUtils.readToFile(entity.getContent(), filepath, listener);
		}catch (ClientProtocolException e) {
			logger.error(e.getMessage());
			if(listener != null){
				listener.onError("", e);
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
			if(listener != null){
				listener.onError("", e);
			}
		}
		return null;		
	}
}
