package cc.zuv.ios.listener;

/**
 * file change listener interface
 * 
 */
public interface IFileChangeListener {
	/**
	 * Callbacks carry no arguments, so a listener learns only which kind of change occurred.
	 */
	public void fileCreated();

	public void fileDeleted();

	public void fileChanged();
}
