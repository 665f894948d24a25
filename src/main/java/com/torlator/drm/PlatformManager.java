/*
 * Keeps a device's DRM state on Android in two places: an instance database for the device
 * identity and its activation, and a data database of document records next to a storage area for
 * downloaded files. After construction, doInit must run to create the server connection and the
 * device instance before any network call. Refresh and download methods log in with the stored
 * activation data, sync records through SqlDocumentData and DocumentDataLogic, report through the
 * inherited events, and log out. Deactivation wipes both databases and storage and reopens an
 * empty data database, and close releases everything and sets the flag read by checkIfClosed.
 */
package com.torlator.drm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorStorageException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.api.ManagerClosedException;
import com.torlator.drm.database.DeviceInstance;
import com.torlator.drm.database.DocumentDataLogic;
import com.torlator.drm.database.TorlatorDataDatabase;
import com.torlator.drm.database.TorlatorInstanceDatabase;
import com.torlator.drm.database.SqlDocumentData;
import com.torlator.drm.exceptions.CryptographicException;
import com.torlator.drm.protocol.HttpConnection;
import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.PlatformServices;
import com.torlator.drm.protocol.PlatformServicesStub;
import com.torlator.drm.protocol.SecuredHttpConnection;
import com.torlator.drm.protocol.data.DeviceData;
import com.torlator.drm.protocol.data.DocumentData;
import com.torlator.drm.protocol.data.FilesBundle;
import com.torlator.drm.protocol.data.IDataStoreProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class PlatformManager extends EventsProvider {
	public static final String VERSION_SIGNATURE = "1.15";

	/**
	 * The data name is also used for the internal fallback path in createDataDb and for the
	 * deletion in deleteDatabase.
	 */
	private static final String DATABASE_DATA_NAME = ".config";
	private static final String DATABASE_INSTANCE_NAME = ".instance";
	/**
	 * Subdirectory of external storage used when the constructor gets a null epubDir.
	 */
	protected static final String DEFAULT_EPUB_DIRECTORY = "com.torlator.andrew";
	
	/**
	 * Set by close and cleared by doInit; both, and checkIfClosed, hold the same lock.
	 */
	private boolean isClosed;

	private final Context context;
	private final String epubDir;
	private final SQLiteDatabase instanceDb;
	private final StorageManager storage;
	
	/**
	 * Not final because doDeactivateDevice closes it and opens a new one.
	 */
	private SQLiteDatabase database;
	private PlatformServices platformServices;
	/**
	 * Null until doInit or doActivateDevice creates it, and again after deactivation.
	 */
	private DeviceInstance device;
	
	/**
	 * epubDir and context are assigned first because createDataDb reads both; the services and
	 * device stay null until doInit.
	 */
	protected PlatformManager(Context ctx, String epubDir) throws TorlatorStorageException {
		this.epubDir = epubDir;
		context = ctx;
		
		TorlatorInstanceDatabase config = new TorlatorInstanceDatabase(ctx, DATABASE_INSTANCE_NAME);
		this.database = createDataDb();
		this.instanceDb = config.getWritableDatabase();
		this.storage = new StorageManager();
	}

	/**
	 * Places the data file under external storage, so with a null epubDir the path is
	 * <external>/com.torlator.andrew/.config; without external storage a bare relative file name
	 * is used.
	 */
	protected SQLiteDatabase createDataDb() throws TorlatorStorageException {
		File db;
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard != null) {
			File dir;
			if (epubDir != null) {
				dir = new File(sdCard, epubDir);
			} else {
				dir = new File(sdCard, DEFAULT_EPUB_DIRECTORY);
			}
			if (!dir.exists() && !dir.mkdirs()) {
				throw new TorlatorStorageException("failed to create directory " + dir.getAbsolutePath());
			}
			db = new File(dir, DATABASE_DATA_NAME);			
		} else {
			db = new File(DATABASE_DATA_NAME);
		}
		
		SQLiteDatabase writableDatabase;
		try {
			TorlatorDataDatabase documents = new TorlatorDataDatabase(context, db.getAbsolutePath());
			writableDatabase = documents.getWritableDatabase();
		} catch (IllegalArgumentException e) {
			File internalDbPath = context.getDatabasePath(DATABASE_DATA_NAME);			
			if (internalDbPath.getAbsolutePath() == db.getAbsolutePath())
			{
				throw e;
			}
			if (db.exists()) {
				// Opens the existing file read-write without going through the helper.
				writableDatabase = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			} else {
				// create the database internally, then copy it to the target location
				TorlatorDataDatabase temp = new TorlatorDataDatabase(context, DATABASE_DATA_NAME);
				// Opening and closing the helper leaves a complete file at internalDbPath for the
				// copy to read.
				temp.getWritableDatabase();
				temp.close();

				try {
					copyFile(internalDbPath, db);
					writableDatabase = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
				} catch (IOException io) {
					throw new TorlatorStorageException("failed to create data database", io);
				}
			}
		}
		return writableDatabase;
	}

	/**
	 * Creates dest when absent, then copies in 8192-byte chunks; a 20000-byte file is written as
	 * 8192, 8192 and 3616 bytes before read signals the end.
	 */
	private void copyFile(File src, File dest) throws IOException {
		if (!dest.exists() && !dest.createNewFile()) {
			throw new IOException("failed to create file " + dest.getAbsolutePath());
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);	        

		try {
			byte[] buf = new byte[8192];
			int len;
			for(;;)
			{
				len = in.read(buf);
				// read returns -1 at end of stream; a zero count also ends the loop.
				if (!(len > 0))
				{
					break;
				}			
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
	
	/**
	 * The data database is closed last, after isClosed is set, and a failure there is only logged.
	 */
	public synchronized void close() {
		this.instanceDb.close();
		this.platformServices.close();
		// null after deactivation, which already released it
		if (this.device != null) {
			this.device.close();
		}
		this.isClosed = true;
		
		try
		{
			database.close();
		}
		catch (Exception e)
		{
			Log.w(Loggers.TORLATOR_DRM_LOGGER, "failed to remove data db");
		}
	}
	
	protected synchronized void checkIfClosed() throws ManagerClosedException {
		if(this.isClosed) {
			throw new ManagerClosedException();
		}
	}
	
	/**
	 * True when a device instance exists and holds activation data; doInit creates one without it,
	 * and doDeactivateDevice sets it to null.
	 */
	public boolean isDeviceActivated() {
		try {
			return device != null && device.getActivationData() != null;
		} catch (DeviceConfigurationException e) {
			// A configuration error is logged and counted as not activated instead of being
			// thrown.
			Loggers.logEatedException(e);
			return false;
		}
	}

	/**
	 * The epubDir parameter only reaches storage; the data database was already placed with the
	 * constructor's value. Clearing isClosed lets a closed manager be used again.
	 */
	protected synchronized void doInit(int certStore, String epubDir) throws TorlatorStorageException, DeviceConfigurationException {
		
		HttpConnection connection = new SecuredHttpConnection(this.context, certStore);
		this.platformServices = new PlatformServicesStub(connection);
		
		device = DeviceInstance.create(instanceDb, context);
		storage.init(epubDir);
		
		isClosed = false;
	}

	/**
	 * Recreates the device after a deactivation; if the server call throws, no activation data is
	 * stored.
	 */
	protected void doActivateDevice(String username, String password) throws TorlatorSecurityException, TorlatorProtocolException, DeviceConfigurationException {
		if (device == null) {
			device = DeviceInstance.create(instanceDb, context);
		}
		
		String code = device.getUniqueCode();
		DeviceData newDevice = this.platformServices.activateDevice(username, password, code);
		
		device.updateActivationData(newDevice);
		Log.v(Loggers.TORLATOR_DRM_LOGGER, "device activated");
	}

	/**
	 * Any exception in these steps is logged and not thrown, and the steps after it are skipped.
	 */
	protected void doDeactivateDevice() {
		try
		{
			Log.v(Loggers.TORLATOR_DRM_LOGGER, String.format("[%d] platform deactivate", Thread.currentThread().getId()));
			// released, so that a later create does not return it with the old account cached
			if (device != null) {
				device.close();
			}
			device = null;
			deleteDatabase();
			storage.remove();
			// Gives later queries an open handle on an empty data database.
			database = createDataDb();
		}
		catch (Exception excps)
		{
			Log.w(Loggers.TORLATOR_DRM_LOGGER, excps);
		}
		Log.v(Loggers.TORLATOR_DRM_LOGGER, String.format("[%d] platform deactivate end", Thread.currentThread().getId()));
	}

	/**
	 * Rows are deleted before the file is removed; context.deleteDatabase looks the name up in the
	 * app's internal database directory.
	 */
	private void deleteDatabase() {
		SqlDocumentData.deleteAllRows(database);
		DeviceInstance.deleteAllRows(instanceDb);
		database.close();
		
		boolean deleted = this.context.deleteDatabase(DATABASE_DATA_NAME);
		if(!deleted) {
			Log.w(Loggers.TORLATOR_DRM_LOGGER, "Unable to remove db file");
		}
	}

	/**
	 * Requires activation, since getActivatedDevice throws IllegalStateException otherwise. With
	 * server ids {1,3}, a cached record 2 that is not downloaded is removed, while a downloaded
	 * record 4 is kept.
	 */
	protected void doRefreshAvailablePublications() throws TorlatorSecurityException,
			TorlatorProtocolException, CryptographicException, DeviceConfigurationException {

		Log.v(Loggers.TORLATOR_DRM_LOGGER, String.format("[%d] refresh publications", Thread.currentThread().getId()));

		platformServices.login(getActivatedDevice());
		List<DocumentData> documentsList = platformServices.getDocumentsList();
		for (DocumentData document : documentsList) {
			updateDocument(document);
		}
		platformServices.logout();
		
		// The local records are read after logout, so they include the updates just written.
		List<TorlatorDocumentInfo> cachedList = new ArrayList<TorlatorDocumentInfo>();
		StoredDocumentData.selectAllDocuments(device, storage, database, cachedList);
		for (TorlatorDocumentInfo cachedDocument : cachedList) {
			if(!cachedDocument.isDownloaded()) {
				boolean isStillAvailable = false;
				for (DocumentData availableDocument : documentsList) {
					if(availableDocument.id == cachedDocument.getId()) {
						isStillAvailable = true;
						break;
					}
				}
				if(!isStillAvailable) {
					Log.v(Loggers.TORLATOR_DRM_LOGGER, "document id=" + cachedDocument.getId() + " is no longer available");
					removeDocument(cachedDocument);
				}
			}
		}

		Log.v(Loggers.TORLATOR_DRM_LOGGER, String.format("[%d] refresh publications end", Thread.currentThread().getId()));
	}

	/**
	 * count is the 1-based position; with three updates and the second failing on subscription,
	 * events go (1,3) progress, (2,3) failure, (3,3) progress. Other exceptions end the loop and
	 * skip logout.
	 */
	protected void doDownloadSelected(Collection<SqlDocumentData> updates) throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException {
		
		int total = updates.size();
		int count = 0;
		platformServices.login(getActivatedDevice());
		
		platformServices.getDocumentsList();
		
		for (final SqlDocumentData data : updates) {
			count++;
			DocumentDataLogic logic = null;
			try {
				logic = new DocumentDataLogic(data);

				// Asks for the version recorded as available, not the one the server just listed.
				FilesBundle bundle = platformServices.requestDocument(data.getId(), data.getAvailableVersion());
				bundle.addDataStoreListener(new IDataStoreProgressListener() {
					
					@Override
					public void onDataStoreProgress(int progress) {	
						fireDocumentDownloadProgress(progress, data);
					}
				});
				
				//stores the bundle into storage; closing it releases the streamed response, which the
				//next message needs
				try {
					logic.storeBundle(storage, bundle);
				} finally {
					bundle.close();
				}
				fireNextDocumentProgress(count, total, data);
			} catch (TorlatorSubscriptionException err) {
				fireDocumentDownloadFailure(count, total, err, data);
			} finally {
				// Runs on every exit from the try, including exceptions that end the loop.
				if(logic != null) {
					logic.downloadEnded();
				}
			}
		}
		platformServices.logout();
	}

	/**
	 * Ids are matched against the server's current list; a matching id with no local record gets
	 * one written first, and a cryptographic failure there becomes a TorlatorStorageException.
	 */
	protected void doDownloadSelectedIds(Collection<Long> updates) throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorStorageException, TorlatorProtocolException, DeviceConfigurationException {
		
		int total = updates.size();
		int count = 0;
		platformServices.login(getActivatedDevice());
		
		List<DocumentData> documentsList = platformServices.getDocumentsList();
		
		for (Long id : updates) {
			DocumentData data = selectDocument(documentsList, id);
			// Null when the id is absent from the server list.
			final SqlDocumentData sqlData = (data != null ? new SqlDocumentData(device, database, data) : null);
			if(sqlData != null && !sqlData.exists()) {
				try {
					updateDocument(data);
				} catch (CryptographicException e) {
					e.printStackTrace();
					throw new TorlatorStorageException(e);
				}
			}
			count++;
			try {
				// An id missing from the server list is reported as an expired subscription
				// through the failure event, with null document data, and the loop continues.
				if(data == null)
				{
					throw new TorlatorSubscriptionException(PacketType.ERR_SUBSCRIPTION_EXPIRED.getReason());
				}
				DocumentDataLogic logic = new DocumentDataLogic(sqlData);
				// Requests the server's listed version rather than a stored one.
				FilesBundle bundle = platformServices.requestDocument(data.id, data.version);
				bundle.addDataStoreListener(new IDataStoreProgressListener() {
					
					@Override
					public void onDataStoreProgress(int progress) {	
						fireDocumentDownloadProgress(progress, sqlData);
					}
				});
				
				//stores the bundle into storage; closing it releases the streamed response, which the
				//next message needs
				try {
					logic.storeBundle(storage, bundle);
				} finally {
					bundle.close();
				}
				fireNextDocumentProgress(count, total, sqlData);
			} catch (TorlatorSubscriptionException err) {
				fireDocumentDownloadFailure(count, total, err, sqlData);
			}
		}

		platformServices.logout();
	}

	/**
	 * Fills the caller's list inside a transaction and returns that same list; a failing select
	 * rolls the transaction back.
	 */
	protected <T extends TorlatorDocumentInfo> List<T> doGetUpdatablePublications(List<T> list) throws DeviceConfigurationException, CryptographicException {
		database.beginTransaction();
		try {
			StoredDocumentData.selectUpdateableDocuments(device, storage, database, list);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return list;
	}

	protected <T extends TorlatorDocumentInfo> List<T> doGetPublications(List<T> docs) throws DeviceConfigurationException, CryptographicException {
		database.beginTransaction();
		try {
			StoredDocumentData.selectAllDocuments(device, storage, database, docs);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return docs;
	}

	/**
	 * One transaction per document, rolled back if updateAvailableRemoteData throws. The
	 * isLoggable check skips building the message when verbose logging is off.
	 */
	protected void updateDocument(DocumentData data) throws CryptographicException, DeviceConfigurationException {
		if(Log.isLoggable(Loggers.TORLATOR_DRM_LOGGER, Log.VERBOSE)) {
			Log.v(Loggers.TORLATOR_DRM_LOGGER, data.title + " refreshing available ver: " + data.version);
		}
		
		database.beginTransaction();
		try {
			SqlDocumentData sqlData = new SqlDocumentData(device, database, data);
			DocumentDataLogic logic = new DocumentDataLogic(sqlData);
			logic.updateAvailableRemoteData();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns true only when a downloaded document's directory was removed; an undownloaded one
	 * gives false, and a cryptographic error is logged and gives false.
	 */
	protected boolean doRemoveDocument(long id) throws DeviceConfigurationException, TorlatorStorageException, IOException {
		boolean removed = false;
		try {
			SqlDocumentData data = new SqlDocumentData(device, database, id);
			if(data.isDownloaded()) {
				String path = data.getRootPath();
				if (path == null || path.length() == 0) {
					throw new DeviceConfigurationException("unspecified document path");
				}
				IOException removalFailure = null;
				try {
					storage.removeDir(path);
				} catch (IOException err) {
					removalFailure = err;
					/**
					 * continue to remove all document paths
					 */
				}
				// Runs even after a failed directory removal, so the record is marked locally
				// removed before the IOException is rethrown.
				data.notifyLocalRemoved();
				if (removalFailure != null) {
					throw removalFailure;
				} else {
					removed = true;
				}
			}
		} catch (IllegalArgumentException e) {
			//document info not present, nothing to remove
		} catch (CryptographicException e) {
			Loggers.logEatedException(e);
		}
		return removed;
	}
	
	/**
	 * Throws IllegalStateException when there is no device, no activation data, or a configuration
	 * error, which is logged first.
	 */
	private DeviceData getActivatedDevice() {
		if(this.device == null) {
			throw new IllegalStateException();
		}
		try {
			DeviceData activationData = this.device.getActivationData();
			if(activationData == null) {
				throw new IllegalStateException();
			}
			return activationData;
		} catch (DeviceConfigurationException e) {
			Loggers.logEatedException(e);
			throw new IllegalStateException();
		}
	}

	/**
	 * Linear search by id returning null when absent; a null id throws NullPointerException on
	 * unboxing.
	 */
	private DocumentData selectDocument(List<DocumentData> documentsList, Long id) {
		for (DocumentData documentData : documentsList) {
			if(id.longValue() == documentData.id) {
				return documentData;
			}
		}
		return null;
	}
	
	/**
	 * Deletes only the record in its own transaction; refresh calls it just for documents that are
	 * not downloaded, so no files are touched.
	 */
	private void removeDocument(TorlatorDocumentInfo doc) throws CryptographicException, DeviceConfigurationException {
		if(Log.isLoggable(Loggers.TORLATOR_DRM_LOGGER, Log.VERBOSE)) {
			Log.v(Loggers.TORLATOR_DRM_LOGGER, "removing " + doc.getTitle());
		}
		
		database.beginTransaction();
		try {
			SqlDocumentData.delete(database, doc.getId());
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}		
	}
}
