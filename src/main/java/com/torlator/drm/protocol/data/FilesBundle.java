/*
 * Writes the files of a RequestDocumentResponse into a content directory and reports progress to
 * registered listeners. createBundle or setBundlePath must set the directory first. storeContent
 * then walks the response with next(), hands each current file to StorageManager under its
 * metadata name, and turns the response's read callbacks into percentages. close releases only the
 * response.
 */
package com.torlator.drm.protocol.data;

import android.util.Log;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorStorageException;
import com.torlator.drm.StorageManager;
import com.torlator.drm.protocol.messages.IDataReadListener;
import com.torlator.drm.protocol.messages.RequestDocumentResponse;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedList;

public class FilesBundle implements Closeable {
    private File contentDir;
    private RequestDocumentResponse document;
    private LinkedList<IDataStoreProgressListener> listeners = new LinkedList<IDataStoreProgressListener>();

    public FilesBundle(RequestDocumentResponse document) {
        this.document = document;
    }

    public void createBundle(StorageManager storage) throws TorlatorStorageException {
        contentDir = storage.createContentDirectory();
    }

    public void storeContent(StorageManager storage) throws TorlatorStorageException, TorlatorProtocolException {
        final IDataReadListener listener = new IDataReadListener() {
            @Override
            public void onBytesRead(int read, int total) {
                // Reading 512 of 2048 bytes gives 25. A total of 0 gives NaN or Infinity, which
                // the int cast turns into 0 or Integer.MAX_VALUE, and fireProgressEvent then
                // clamps that to 100.
                double progress = 100.0 * read / total;
                fireProgressEvent((int) progress);
            }
        };
        try {
            fireProgressEvent(0);
            document.addDataReadListener(listener);
            while (document.next()) {
                final FileMetaData meta = document.getCurrentFileMetaData();
                storage.storeCurrentResponseFile(document, contentDir, meta.fileName);
                if (Log.isLoggable("torlator.drm", Log.VERBOSE)) {
                    Log.v("torlator.drm", "Storing file: " + meta.fileName + meta.fileLength);
                }
            }
            fireProgressEvent(100);
        } finally {
            // Removed in finally, so a failed store does not leave this bundle's listener attached
            // to the response.
            document.removeDataReadListener(listener);
        }

    }

    public String getBundlePath() {
        // Throws NullPointerException if neither createBundle nor setBundlePath has run.
        return contentDir.getAbsolutePath();
    }

    public void setBundlePath(String path) {
        contentDir = new File(path);
    }

    @Override
    public void close() {
        if (document != null) {
            document.close();
        }
    }

    public void addDataStoreListener(IDataStoreProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeDataStoreListener(IDataStoreProgressListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Clamps to 0 through 100, then notifies listeners in the order they were added.
     */
    private void fireProgressEvent(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        for (final IDataStoreProgressListener listener : listeners) {
            listener.onDataStoreProgress(percent);
        }
    }
}
