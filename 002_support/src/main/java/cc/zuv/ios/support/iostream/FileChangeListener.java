/*
 * Argument-free callbacks signalling that a file was created, deleted or changed.
 */
package cc.zuv.ios.support.iostream;

public interface FileChangeListener {
	public void fileCreated();

	public void fileDeleted();

	public void fileChanged();
}
