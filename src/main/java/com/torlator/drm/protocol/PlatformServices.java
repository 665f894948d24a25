/*
 * Client-side operations against the document server: activating a device, which returns the
 * DeviceData that login takes, logging in and out, listing, updating and requesting documents, and
 * releasing the connection. Failures surface as security, protocol or subscription exceptions,
 * while logout and close declare none.
 */
package com.torlator.drm.protocol;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.protocol.data.DeviceData;
import com.torlator.drm.protocol.data.DocumentData;
import com.torlator.drm.protocol.data.FilesBundle;

import java.util.List;

public interface PlatformServices {

	public abstract DeviceData activateDevice(String email, String password,
			String activationCode) throws TorlatorSecurityException,
			TorlatorProtocolException;

	public abstract void login(DeviceData data) throws TorlatorSecurityException,
			TorlatorProtocolException;

	public abstract void logout();

	public abstract void updateDocument(long documentId, long metadataVersion,
			long updateMajorVersion) throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorProtocolException;

	public abstract List<DocumentData> getDocumentsList()
			throws TorlatorSecurityException, TorlatorProtocolException;

	public abstract FilesBundle requestDocument(long documentId,
			long version) throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorProtocolException;

	public abstract void close();

}
