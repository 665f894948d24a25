package com.torlator.api;

import java.io.IOException;

/**
 * Base class for storage exceptions. In some circumstaces such as disk full
 * disk is set to Read only. After disk storage is able to work again, new
 * upload/read can be done.
 * 
 */
public class TorlatorStorageException extends Exception {

	private static final long serialVersionUID = -8987139974969320874L;

	public TorlatorStorageException(Exception e) {
		super(e);
	}

	public TorlatorStorageException(String msg, IOException e) {
		super(msg, e);
	}
	
	public TorlatorStorageException(String msg) {
		super(msg);
	}
}
