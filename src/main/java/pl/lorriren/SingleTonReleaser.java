/*
 * Tears down the app's singletons in one static call, invoking each one's ReleaseResources and
 * hiding the download notification.
 */
package pl.lorriren;

import pl.lorriren.actions.Runner;
import pl.lorriren.audio.AudioMarkManager;
import pl.lorriren.covers.CoverGenerator;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.downloadmgr.DownloadNotification;
import pl.lorriren.drm.DRM;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.statistics.GoogleAnalytics;

public class SingleTonReleaser {

	private SingleTonReleaser() {
	}

	/**
	 * For SessionVar and Runner, getInstance builds an instance when none exists, so releasing
	 * twice creates a fresh instance and then drops it.
	 */
	public static void ReleaseAll() {
		ImageDownloader.getInstance().ReleaseResources();
		DRM.getInstance().ReleaseResources();
		ServerAPI.getInstance().ReleaseResources();
		DownloadManager.getInastnce().ReleaseResources();
		DownloadNotification.getInstance().hideNotification();
		SessionVar.getInstance().ReleaseResources();
		Runner.getInstance().ReleaseResources();
		AudioMarkManager.getInstance().ReleaseResources();
		GoogleAnalytics.ReleaseResources();
		CoverGenerator.getInstance().ReleaseResources();
	}
}
