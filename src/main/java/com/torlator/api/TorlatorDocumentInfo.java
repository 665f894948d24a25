package com.torlator.api;

import java.util.Date;

/**
 * <h1>Document (Issue) description interface</h1>
 * <p>
 * Objects implementing this interface represents availability of Publication to
 * be downloaded. It's a container for all received metadata gathered from LIDL.
 * </p>
 */
public interface TorlatorDocumentInfo {

	/**
	 * Provides this document (issue) unique identifier.
	 *
	 * @return
	 */
	long getId();

	/**
	 * Title of the document.
	 * 
	 * @return
	 */
	String getTitle();

	/**
	 * Name of category of this document.
	 * 
	 * @return
	 */
	String getCategoryName();

	/**
	 * Description of document category.
	 * 
	 * @return
	 */
	String getCategoryDescription();

	/**
	 * Short description of document content.
	 * 
	 * @return
	 */
	String getDescription();

	/**
	 * Denotes current issue title.
	 * 
	 * @return
	 */
	String getIssueTitle();

	/**
	 * Publisher of the document.
	 * 
	 * @return
	 */
	String getPublisher();

	/**
	 * Date when this document has been published.
	 * 
	 * @return
	 */
	Date getPublicationDate();

	/**
	 * Language of the document.
	 * 
	 * @return
	 */
	String getLanguage();

	/**
	 * Checks if this document has been downloaded.
	 * 
	 * @return
	 */
	boolean isDownloaded();

	/**
	 * Checks if new update is available for this publication.
	 * 
	 * @return {@code true} if current version is not the latest one
	 */
	boolean isUpdateAvailable();

	/**
	 * Identifies version of this document stored on device. It's version of
	 * downloaded document, or simply the newest version, if it hasn't been
	 * downloaded yet.
	 * 
	 * @return
	 */
	Long getCurrentVersion();

	/**
	 * Identifies available newest version of this document published in LIDL
	 * server. It may differrentiate from current if document is not downloaded
	 * or older version has been downloaded yet.
	 * 
	 * @return
	 */
	long getAvailableVersion();

	/**
	 * Checks if this document is in progress of downloading now.
	 * 
	 * @return
	 */
	boolean isDownloading();

	/**
	 * Representation of document content. One class holding all internal documents from 
	 * localized scripts (with document transformation scripts), separate epub files.
	 * 
	 * Even it's single document for the client, it can use url schema to address single file
	 * from this document to be displayed.
	 *
	 * @return
	 */
	DocumentContent getContent() throws DeviceConfigurationException;

	/**
	 * <b>WARNING:</b> do not use this method, it's useful only for deep integration
	 * with LIDL protocol based stores.
	 *
	 * @return type of document to know whether it's pdf or epub
	 */
	FileType getFileType () throws DeviceConfigurationException;

	@Override
	String toString();

}
