/*
 * A run-once action that clears the ImageDownloader cache, recorded under the key
 * "clearImageCacheAction".
 */
package pl.lorriren.runonce;

import pl.lorriren.covers.ImageDownloader;

public class ClearImageCacheAction implements RunOnceAction {
	private static final String KEY = "clearImageCacheAction";

	@Override
	public void RunOnce() {
		ImageDownloader.clearCache();
	}

	@Override
	public String getKey() {
		return KEY;
	}

}
