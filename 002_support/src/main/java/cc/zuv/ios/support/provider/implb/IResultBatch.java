/*
 * Result type that also records the File its upload came from, through a paired getter and setter.
 */
package cc.zuv.ios.support.provider.implb;

import java.io.File;

import cc.zuv.ios.support.provider.ProviderResult;

/**
 * A result that carries the file it was uploaded from, for ProviderCallerBatch.
 */
public interface IResultBatch extends ProviderResult {
	File file();

	void file(File file);
}
