package com.torlator.api;

/**
 * <p>
 * Download even listener declaration.
 * </p>
 * <p>
 * Implementing listener listener allows being notified about downloading status
 * of several documents and about specific document. Events maybe received from
 * other thread so it's client responsibility to handle that carefully.<br/>
 * Any interrupts, or other execution problems should not be thrown from listener
 * implementation.
 * </p>
 * 
 */
public interface DownloadListener {
	
	/**
	 * Download process for given document signaled a problem.
	 * 
	 * @param currentDocIndex
	 * @param totalDocsToDownload
	 * @param e
	 * @param doc
	 */
	void onDocumentFailure(int currentDocIndex, int totalDocsToDownload,
			TorlatorSubscriptionException e, TorlatorDocumentInfo doc);

	/**
	 * Event signals new progress of downloading documents.
	 * 
	 * @param totalDocs
	 * @param currentDoc
	 *            number of currently downloading document
	 * @param doc
	 */
	void onNextDocumentProgress(int totalDocs, int currentDoc,
			TorlatorDocumentInfo doc);

	/**
	 * Event signals new progress of downloading given document.
	 * 
	 * @param progressPercent
	 *            document download progress %
	 * @param doc
	 */
	void onDocumentProgress(int progressPercent, TorlatorDocumentInfo doc);
}
