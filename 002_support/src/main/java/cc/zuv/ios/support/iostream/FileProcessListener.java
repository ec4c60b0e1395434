/*
 * Callbacks keyed by file path that report a file's length, a current position, or an exception.
 */
package cc.zuv.ios.support.iostream;

public interface FileProcessListener {
	public void OnFileLength(String filepath, long filelength);

	public void OnFileReceive(String filepath, long fileposition);

	public void OnFileException(String filepath, Throwable e);
}
