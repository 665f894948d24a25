/*
 * Represents one row of the available_document table as a document whose files live on external
 * storage. The static select methods run a query, build one StoredDocumentData per cursor row and
 * append each to the caller's list, closing the cursor afterwards. getContent asks the
 * StorageManager for a DocumentContent on the row's root path, key and iv, but only once the
 * document is downloaded, and it caches the result. getFileType inspects that content's file
 * names.
 */
package com.torlator.drm;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.api.DocumentContent;
import com.torlator.api.FileType;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.drm.database.DeviceInstance;
import com.torlator.drm.database.SqlDocumentData;
import com.torlator.drm.exceptions.CryptographicException;

import java.util.Collection;
import java.util.List;

/**
 * Document data:
 * - read from SQLite,
 * - provide file access from DRM drive,
 * - obtain type information from downloaded files.
 */
class StoredDocumentData extends SqlDocumentData {
  /**
   * Cached after the first getContent call on a downloaded document and reused afterwards.
   */
  private DocumentContent content;
  private final StorageManager storage;

  protected StoredDocumentData(DeviceInstance di, StorageManager storage, SQLiteDatabase db, Cursor c)
      throws DeviceConfigurationException, CryptographicException {
    super(di, db, c);
    this.storage = storage;
  }

  /**
   * Used to access document content.
   *
   * @return null if document is not downloaded.
   */
  public DocumentContent getContent() throws DeviceConfigurationException {
    DocumentContent ret = null;
    // A document that is not downloaded returns null without touching storage or the cache.
    if (isDownloaded()) {
      if (content == null) {
        content = storage.getContent(this.rootPath, remoteData.key, remoteData.iv);
      }
      ret = content;
    }

    return ret;
  }

  /**
   * Used to get file type for the stored document.
   *
   * @return file type
   * @throws UnsupportedOperationException if content is not downloaded
   * @throws DeviceConfigurationException  if 'weird' things happened
   */
  public FileType getFileType()
      throws DeviceConfigurationException {
    if (!isDownloaded()) {
      throw new UnsupportedOperationException("unable to get file type while item is not downloaded");
    }
    FileType ret = null;

    DocumentContent dc = getContent();

    Collection<String> files = dc.getFilenames();
    // Throws if the directory holds no regular files other than the miniature.
    if (files.size() == 0) {
      throw new DeviceConfigurationException("no files found");
    }

    // The first name ending in .epub or .pdf wins; File.list guarantees no order, so a directory
    // holding both types may give either.
    for (String fileName : files) {
      if (fileName.endsWith(".epub")) {
        ret = FileType.EPUB;
        break;
      } else if (fileName.endsWith(".pdf")) {
        ret = FileType.PDF;
        break;
      }
    }

    // for now this is the error
    if (ret == null) {
      throw new DeviceConfigurationException("unable to retrieve file type");
    }

    return ret;
  }

  public String toString() {
    StringBuilder sb = prepareStringRepresentation();
    if (isDownloaded()) {
      // A type lookup failure is swallowed so that toString still returns the base representation.
      try {
        sb.append("type: ").append(getFileType().toString());
      } catch (DeviceConfigurationException ignored) {
      }
    }
    return sb.toString();
  }

  public static void selectAllDocuments(DeviceInstance di, StorageManager store, SQLiteDatabase db,
                                        List<? extends TorlatorDocumentInfo> ret)
      throws DeviceConfigurationException, CryptographicException {
    String q = "select * from available_document";
    processManySelect(di, store, db, q, ret);
  }

  public static void selectUpdateableDocuments(DeviceInstance di, StorageManager store, SQLiteDatabase db,
                                               List<? extends TorlatorDocumentInfo> ret)
      throws DeviceConfigurationException, CryptographicException {
    // Matches rows with a null current version or an available version that differs; a row with a
    // null available version and a non-null current version is not matched, because <> with null
    // is not true in SQL.
    String q = "select * from available_document "
        + "where (doc_current_version is null) or (doc_available_version <> doc_current_version)";
    processManySelect(di, store, db, q, ret);
  }

  @Override
  public boolean isDownloading() {
    // Stored documents always report false here.
    return false;
  }

  private static <T extends TorlatorDocumentInfo> void processManySelect(DeviceInstance di, StorageManager store,
                                                                       SQLiteDatabase db, String q, List<T> ret)
      throws DeviceConfigurationException, CryptographicException {
    Cursor c = null;
    try {
      c = createCursor(db, q, null);
      if (Log.isLoggable("torlator.drm", Log.VERBOSE)) {
        DatabaseUtils.dumpCursor(c);
      }
      // An empty result returns early; the finally block still closes the cursor.
      if (c.getCount() == 0) {
        return;
      }
      while (c.moveToNext()) {
        StoredDocumentData item = new StoredDocumentData(di, store, db, c);
        // Unchecked cast: each item is appended to the caller's list, which is not cleared first.
        ret.add((T) item);
      }
    } finally {
      close(c);
    }
  }
}
