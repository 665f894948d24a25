/*
 * Drives one document record through a download. Constructing it marks the SqlDocumentData as
 * downloading, updateAvailableRemoteData syncs server metadata into its row, storeBundle writes
 * the files and records the new local version, and downloadEnded clears the downloading flag.
 */
package com.torlator.drm.database;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorStorageException;
import com.torlator.drm.StorageManager;
import com.torlator.drm.exceptions.CryptographicException;
import com.torlator.drm.protocol.data.FilesBundle;

public class DocumentDataLogic {

	private SqlDocumentData subject;

	public DocumentDataLogic(SqlDocumentData subject) {
		this.subject = subject;
		subject.setDownloadingNow(true);
	}
	
	public void downloadEnded() {
		subject.setDownloadingNow(false);
	}

	/**
	 * Inserts a row for an unknown document. For a known one with a newer version, a downloaded
	 * copy gets only its available version updated so its local data stays, while a
	 * never-downloaded one has all remote columns rewritten.
	 */
	public void updateAvailableRemoteData() throws CryptographicException {
		if (!subject.exists()) {
			subject.insertRemoteData();
		} else if (subject.isUpdateAvailable()) {
			if (subject.isDownloaded()) {
				subject.updateAvailableVersion();
			} else {
				subject.updateRemoteData();
			}
		}
	}

	/**
	 * The first store creates the bundle and records its path; later stores reuse the saved path.
	 * currentVersion is set before updateLocalData writes it.
	 */
	public void storeBundle(StorageManager storage, FilesBundle bundle)
			throws TorlatorStorageException, TorlatorProtocolException {
		boolean wasDownloaded = subject.isDownloaded();
		if (!wasDownloaded) {
			bundle.createBundle(storage);
			subject.setRootPath(bundle.getBundlePath());
		} else {
			bundle.setBundlePath(subject.getRootPath());
		}
		bundle.storeContent(storage);
		subject.updateCurrentVersion();
		subject.updateLocalData();
	}
}
