/*
 * Fans download events out to the registered listeners in registration order. Each listener call
 * is isolated, so an exception is logged and the next listener still runs, and a failing listener
 * cannot stop the download loop.
 */
package com.torlator.drm;

import android.util.Log;

import com.torlator.api.DownloadListener;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.api.TorlatorSubscriptionException;

import java.util.LinkedList;
import java.util.List;

class EventsProvider {

	/**
	 * No duplicate check is made; a listener registered twice is called twice.
	 */
	protected List<DownloadListener> downloadListeners = new LinkedList<DownloadListener>();

	public void registerDownloadListener(DownloadListener instance) {
		downloadListeners.add(instance);
	}

	public void fireNextDocumentProgress(int currentDoc, int totalDocs,
			TorlatorDocumentInfo doc) {
		for (DownloadListener listener : downloadListeners) {
			try {
				listener.onNextDocumentProgress(currentDoc, totalDocs, doc);
			} catch (Exception ex) {
				Log.w("torlator.drm",
						"Listener failed on NextDocumentProgress event", ex);
			}
		}
	}

	public void fireDocumentDownloadFailure(int currentDocIndex,
			int totalDocsToDownload, TorlatorSubscriptionException e,
			TorlatorDocumentInfo doc) throws TorlatorSubscriptionException {
		// Set only when a listener returns normally, so with no listeners, or with every listener
		// throwing, the subscription exception goes back to the caller.
		boolean wasHandled = false;
		for (DownloadListener listener : downloadListeners) {
			try {
				listener.onDocumentFailure(currentDocIndex, totalDocsToDownload,
						e, doc);
				wasHandled = true;
			} catch (Exception ex) {
				Log.w("torlator.drm",
						"Listener failed on DocumentDownloadFailure event", ex);
			}
		}
		if (!wasHandled) {
			// re-throw the exception, when no listener handled it
			throw e;
		}
	}

	public void fireDocumentDownloadProgress(int progress,
			TorlatorDocumentInfo doc) {
		for (DownloadListener listener : downloadListeners) {
			try {
				listener.onDocumentProgress(progress, doc);
			} catch (Exception ex) {
				Log.w("torlator.drm", "Listener failed on DocumentProgress event", ex);
			}
		}
	}
}
