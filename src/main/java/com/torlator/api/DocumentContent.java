package com.torlator.api;

import com.torlator.drm.exceptions.CryptographicException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Interface representing single Document (Issue).
 */
public interface DocumentContent {

	/**
	 * Provides list of file names contained in document.
	 * @return
	 */
	Collection<String> getFilenames();

	/**
	 * Checks if document contains/provide miniature/preview image.
	 * @return {@code true} if miniature/preview image is available
	 */
	boolean hasMiniature();

	/**
	 * Provides access to miniature image stream if it's available.
	 *
	 * @return image stream ready to read or null if image is not available
	 */
	InputStream getMiniature();

	/**
	 * Provides access to any file contained in document.
	 *
	 * @param entryName short name of file inside Document
	 * @return file ready to read
	 */
	InputStream openFile(String entryName);

	/**
	 * Provides access to any file inside document.
	 *
	 * @param entryName short name of file inside Document
	 * @return file stream ready to read
	 */
	InputStream openFile(String entryName, boolean decrypt);

	/**
	 * Provides access to any file inside document.
	 *
	 * @param entryName short name of file inside Document
	 * @return file stream ready to read
	 */
	InputStream openFile(String entryName, boolean decrypt, int readBuffer);

	/**
	 * Provides length of the content of given file inside document.
	 */
    long getContentLength(String filename) throws IOException, CryptographicException;
}
