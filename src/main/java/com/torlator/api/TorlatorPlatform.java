package com.torlator.api;

import java.io.IOException;
import java.util.Collection;

/**
 * Interface declaring functionality of LIDL IDP protocol implementation in Android
 * environment.
 * 
 */
public interface TorlatorPlatform {

	/**
	 * <b>Be advised - this method must be called before any other and
	 * implementation should insure, that any other method call should fail with
	 * {@link IllegalStateException}.</b>
	 * <br/><br/>
	 * Setup platform functionality and fasten its implementation with access to
	 * file system to store internal data structures.
	 * 
	 * @throws TorlatorStorageException
	 *             thrown by default storage implementation (e.g. database)
	 * @throws DeviceConfigurationException
	 */
    public void init(int certStoreId) throws TorlatorStorageException, DeviceConfigurationException;


    public void init(int certStoreId, String epubDir) throws TorlatorStorageException, DeviceConfigurationException;

	/**
	 * Initializes and configures LIDL platform. After method call, functionality
	 * is ready to use (e.g. user can now query for available documents).<br/>
	 * 
	 * <p>
	 * Method synchronously processes user credentials obtained by given
	 * implementer's implementation. When credentials are valid and does not
	 * suspect problems, device authorization with LIDL store is invoked.
	 * Platform after successful activation bounds this device with given
	 * account.
	 * </p>
	 * <p>
	 * To changed account, the lidl library must be removed from this device
	 * (data and configuration) and installed again and activate device with new
	 * account.
	 * </p>
	 * 
	 * @throws TorlatorSecurityException
	 *             when security problem in connection (certificate, etc.)
	 *             occurs during authentication protocol
	 * @throws TorlatorProtocolException
	 * @throws DeviceConfigurationException
	 * @throws ManagerClosedException
	 *             when manager was closed earlier
	 */
	void activateDevice(TorlatorCredentialProvider credentialProvider)
			throws TorlatorSecurityException, TorlatorProtocolException,
			DeviceConfigurationException, ManagerClosedException;

	/**
	 * See {@link #activateDevice(TorlatorCredentialProvider)}.
	 */
	void activateDevice(String username, String password)
			throws TorlatorProtocolException, TorlatorSecurityException,
			DeviceConfigurationException, ManagerClosedException;

	/**
	 * Deactivates any acquired authentication at LIDL service.
	 * 
	 * @throws TorlatorSecurityException
	 * 
	 * @throws ManagerClosedException
	 *             when manager was closed earlier
	 */
	void deactivateDevice() throws TorlatorSecurityException, ManagerClosedException;

	/**
	 * Provides device activation state. When {@code true}, platform can be used
	 * to download publications using account defined during device
	 * activation.
	 * 
	 * @return
	 */
	boolean isDeviceActivated();

	/**
	 * Simple method invoking of requests for catalog to LIDL server. The
	 * implementation of request is in form of synchronous call. If invocation
	 * fails with problem occurrence during request processing, exception is
	 * thrown with fine description.<br/>
	 * After that multiple call of this method produces no protocol traffic, but
	 * alternatively, any access to available publication's list will return
	 * fresh information holded in library inner structures.
	 * <p>
	 * 
	 * @throws TorlatorProtocolException
	 *             when there's any problem with LIDL communication (no result
	 *             from the server, garbage messages from server, unexpected
	 *             messages)
	 * @throws TorlatorSecurityException
	 * @throws {@link ManagerClosedException}
	 */
	void refreshAvailablePublications() throws TorlatorSecurityException,
			TorlatorProtocolException, ManagerClosedException;

	/**
	 * Returns list of publications available to download. Refreshing of this
	 * list can be done by explicit call of
	 * {@link #refreshAvailablePublications()} method. Activation of
	 * library also updates the catalog.<br/>
	 * During download interruption, this method should return some publications,
	 * if some catalog refresh was done (explicitly or using activation) since
	 * last complete download. When there was no complete download from last
	 * catalog, calling this method should give empty result.
	 * 
	 * @return
	 */
	Collection<TorlatorDocumentInfo> getPublications();

	/**
	 * Returns list of publications which can be updated to new version using
	 * {@link #downloadSelected(Collection)}.
	 * 
	 * @return
	 */
	Collection<TorlatorDocumentInfo> getUpdatablePublications();

	/**
	 * Starts and continues download of all publications which are detected as
	 * not actual. This is the simplest to use and synchronous way of doing all
	 * what's a job of {@link TorlatorPlatform} manager for client.<br/>
	 * During call of this method, listeners are called to indicate progress.
	 * 
	 * @throws TorlatorSubscriptionException
	 *             indicates problems with current subscription for given
	 *             account. Possibly a document could not be downloaded because
	 *             of limitations.
	 * @throws TorlatorSecurityException
	 * @throws TorlatorStorageException 
	 * @throws TorlatorProtocolException
	 * @throws ManagerClosedException
	 */
	void downloadAll() throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException, ManagerClosedException;

	/**
	 * Starts and continues download of selected explicitly publications. This
	 * is the simplest to use and synchronous way of doing all what's a job of
	 * {@link TorlatorPlatform} manager for client.<br/>
	 * During call of this method, listeners are called to indicate progress.
	 * 
	 * @throws TorlatorStorageException 
	 * @throws ManagerClosedException
	 */
	void downloadSelected(Collection<TorlatorDocumentInfo> docs)
			throws TorlatorSubscriptionException, TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException, ManagerClosedException;

	/**
	 * Lets download by document id.
	 *
	 * See {@link #downloadSelected(Collection)}
	 *
	 * @throws TorlatorSubscriptionException
	 * @throws TorlatorSecurityException
	 * @throws TorlatorStorageException
	 * @throws TorlatorProtocolException
	 * @throws ManagerClosedException
	 */
	void downloadSelectedIds(Collection<Long> id)
			throws TorlatorSubscriptionException, TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException, ManagerClosedException;

	
	/**
	 * Remove document (issues) from the database and files.
	 * @param id database id of document to remove. To know which id is associated to document use {@see TorlatorDocumentInfo#getId()}
	 * @return true when document was removed, false otherwise.
	 * @throws TorlatorStorageException
	 * @throws DeviceConfigurationException
	 * @throws ManagerClosedException
	 * @throws IOException
	 */
	boolean removeDocument(long id) throws TorlatorStorageException, DeviceConfigurationException, ManagerClosedException, IOException;
	
	/**
	 * Allows to register listeners notified about download progress.
	 * 
	 * @param listener
	 */
	void registerDownloadListener(DownloadListener listener);

	void close();

    /**
     * Return a version of the implementation.
     * @return The version of this library implementation.
     */
    String getVersion();


}
