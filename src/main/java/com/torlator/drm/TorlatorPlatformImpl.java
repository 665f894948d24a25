/*
 * Public face of the platform: most API methods check that the manager is open, delegate to the
 * matching do* method inherited from PlatformManager, and narrow the exceptions to those the
 * interface declares. RuntimeExceptions are logged through Loggers and swallowed, so callers get a
 * normal return instead. The two list getters also swallow configuration and cryptographic errors
 * and return their list rather than throwing.
 */
package com.torlator.drm;

import android.content.Context;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.api.TorlatorCredentialProvider;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.api.TorlatorPlatform;
import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorStorageException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.api.ManagerClosedException;
import com.torlator.drm.database.SqlDocumentData;
import com.torlator.drm.exceptions.CryptographicException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class TorlatorPlatformImpl extends PlatformManager implements TorlatorPlatform {

	public TorlatorPlatformImpl(Context ctx, String epubDir) throws TorlatorStorageException {
        super(ctx, epubDir);
	}

    public void init(int certStoreId) throws TorlatorStorageException, DeviceConfigurationException{
        // Without an explicit directory, a fixed name is passed to doInit as the epub directory.
        doInit(certStoreId, "com.torlator.andrew");

    }

    public void init(int certStoreId, String epubDir) throws TorlatorStorageException, DeviceConfigurationException{
        doInit(certStoreId, epubDir);

    }

	@Override
	public void activateDevice(TorlatorCredentialProvider credentialProvider)
			throws TorlatorSecurityException, TorlatorProtocolException, DeviceConfigurationException, ManagerClosedException {
		checkIfClosed();
		try {
			// The username is requested before the password. A RuntimeException from either is the
			// provider's cancel signal and is caught below, so a cancelled activation returns
			// normally without activating.
			activateDevice(credentialProvider.requestUsername(), credentialProvider.requestPassword());
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		}
	}

	@Override
	public Collection<TorlatorDocumentInfo> getPublications() {

		// If doGetPublications throws, this list is still returned; no closed check is made here.
		List<TorlatorDocumentInfo> result = new LinkedList<TorlatorDocumentInfo>();

		try {
			result = doGetPublications(result);
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		} catch (DeviceConfigurationException e) {
			Loggers.logEatedException(e);
		} catch (CryptographicException e) {
			Loggers.logEatedException(e);
		}

		return result;
	}

	@Override
	public Collection<TorlatorDocumentInfo> getUpdatablePublications() {

		List<TorlatorDocumentInfo> result = new LinkedList<TorlatorDocumentInfo>();
        try {
            result = doGetUpdatablePublications(result);
        } catch (RuntimeException e) {
            Loggers.logEatedException(e);
        } catch (DeviceConfigurationException e) {
            Loggers.logEatedException(e);
        } catch (CryptographicException e) {
            Loggers.logEatedException(e);
        }

		return result;
	}

	@Override
	public void downloadSelected(Collection<TorlatorDocumentInfo> docs)
            throws TorlatorSubscriptionException, TorlatorSecurityException,
            TorlatorStorageException, TorlatorProtocolException, ManagerClosedException   {
		checkIfClosed();
		// Every doc must be a SqlDocumentData; another implementation fails the cast here, outside
		// the try, so its ClassCastException reaches the caller.
		List<SqlDocumentData> impls = new LinkedList<SqlDocumentData>();
		for (TorlatorDocumentInfo info : docs) {
			impls.add((SqlDocumentData) info);
		}
		try {
			doDownloadSelected(impls);
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		}
	}

    @Override
    public void downloadSelectedIds(Collection<Long> ids) throws TorlatorSubscriptionException, TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException, ManagerClosedException {
        checkIfClosed();
        try {
            doDownloadSelectedIds(ids);
        } catch (RuntimeException e) {
            Loggers.logEatedException(e);
        } catch (DeviceConfigurationException e) {
            Loggers.logEatedException(e);
        }
    }

    @Override
	public void downloadAll() throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException, ManagerClosedException {
		checkIfClosed();
		List<SqlDocumentData> docs = new LinkedList<SqlDocumentData>();
		try {
            // The return value is ignored; doDownloadSelected receives the docs list that was
            // passed in.
            doGetUpdatablePublications(docs);
            doDownloadSelected(docs);
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		} catch (DeviceConfigurationException e) {
			// the stored list could not be read, so nothing was downloaded
			throw new TorlatorStorageException(e);
		} catch (CryptographicException e) {
			// Here configuration and cryptographic failures surface as storage errors, whereas
			// refreshAvailablePublications and the list getters swallow them.
			throw new TorlatorStorageException(e);
		}
	}

    @Override
    public String getVersion() {
        // Constant inherited from PlatformManager.
        return VERSION_SIGNATURE;
    }

    @Override
	public void activateDevice(String username, String password)
			throws TorlatorSecurityException, TorlatorProtocolException, DeviceConfigurationException, ManagerClosedException {
		checkIfClosed();
		try {
			doActivateDevice(username, password);
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		}
	}

	@Override
	public void deactivateDevice() throws TorlatorSecurityException, ManagerClosedException {
		checkIfClosed();
		try {
			doDeactivateDevice();
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		}
	}

	@Override
	public void refreshAvailablePublications() throws TorlatorSecurityException, TorlatorProtocolException, ManagerClosedException {
		checkIfClosed();
		try {
			// Cryptographic and configuration failures are logged and swallowed; only security,
			// protocol and closed-manager errors reach the caller.
			doRefreshAvailablePublications();
		} catch (RuntimeException e) {
			Loggers.logEatedException(e);
		} catch (CryptographicException e) {
			Loggers.logEatedException(e);
		} catch (DeviceConfigurationException e) {
			Loggers.logEatedException(e);
		}
	}
	
	@Override
	public boolean removeDocument(long id) throws TorlatorStorageException, DeviceConfigurationException, ManagerClosedException, IOException {
		checkIfClosed();
		// No RuntimeException handling here, so every failure of doRemoveDocument propagates.
		return doRemoveDocument(id);
	}

}
