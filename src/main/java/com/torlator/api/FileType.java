package com.torlator.api;

/**
 * IDP file type
 */
public enum FileType {

	/**
	 * Electronic Publication (EPUB)
	 */
	EPUB,
	/**
	 * Portable Document Format (PDF)
	 */
	PDF;

}
