/*
 * Lets code set and read the HTTP status code kept on a result object.
 */
package cc.zuv.ios.support.provider;

public interface ProviderResult {
	int status();

	void status(int status);
}
