/*
 * Decodes a document-download reply whose body streams file contents after a header. The
 * constructor reads a compression byte, the file metadata and the plugin data, leaving the payload
 * at the first file's bytes. Callers then step through files in metadata order with next and
 * readCurrentFile, or with getNextFile, and every read adds to a running count reported with the
 * bundle total to registered listeners.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.CloseableConnection;
import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.data.FileMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RequestDocumentResponse extends AbstractResponse {

    private static final int PLUGIN_DOCUMENT_META_DATA_TYPE = 1;
    private static final int PERMISSION_META_DATA_BYTES_LENGTH = 8;

    protected final byte compressionMode;
    protected FileMetaData[] metaData;

    private int fileCounter;
    private int totalBundleSize;
    private int bundleRead;
    private List<IDataReadListener> dataReadListeners;

    public RequestDocumentResponse(final CloseableConnection connection, final Packet preamble)
            throws IOException, MalformedResponseException {
        super(connection, preamble);
        // -1 means no file is selected yet, so the first next() or getNextFile() moves to index 0;
        // getCurrentFileMetaData returns null until then.
        this.fileCounter = -1;
        this.dataReadListeners = new LinkedList<>();
        this.compressionMode = this.payload.readByte();
        readMetadata();
    }

    public FileMetaData getCurrentFileMetaData() {
        return fileCounter < metaData.length && fileCounter >= 0 ? metaData[fileCounter] : null;
    }

    public boolean next() {
        // Pre-increments, so with two files it returns true, true, then false, leaving the counter
        // at 2.
        return ++fileCounter < metaData.length;
    }

    public int getCurrentFileLength() {
        if (fileCounter >= metaData.length) {
            throw new IndexOutOfBoundsException("already read all files");
        }
        return metaData[fileCounter].fileLength;
    }

    /**
     * Reads exactly max bytes into buf from offset 0; files follow each other in the stream, so
     * max must stay within the current file's remaining bytes or the read runs into the next file.
     */
    public int readCurrentFile(final byte[] buf, final int max, final int readSoFar) throws IOException {
        payload.readFully(buf, 0, max);
        bundleRead += max;
        fireProgressEvent(bundleRead, totalBundleSize);
        return max;
    }

    @Deprecated
    public byte[] getNextFile() throws IOException {
        final byte[] buf;
        if (++fileCounter >= metaData.length) {
            buf = null;
        } else {
            final FileMetaData file = metaData[fileCounter];
            buf = new byte[file.fileLength];
            // at least one byte per chunk so small files still make progress
            final int chunkSize = Math.max(1, file.fileLength / 20);
            int totalRead = 0;
            // A 100-byte file gives a chunk of 5, so 20 reads and 20 progress events; a 10-byte
            // file gives 10/20 = 0, raised to 1, so ten reads; a 0-byte file returns an empty
            // array with no reads.
            while (totalRead < file.fileLength) {
                int maxRead = chunkSize;
                // The last chunk is shortened so the read stops at the file's end.
                if (totalRead + chunkSize > file.fileLength) {
                    maxRead = file.fileLength - totalRead;
                }
                payload.readFully(buf, totalRead, maxRead);
                totalRead += maxRead;
                bundleRead += maxRead;
                fireProgressEvent(bundleRead, totalBundleSize);
            }
        }
        return buf;
    }

    protected void readMetadata() throws IOException, MalformedResponseException {
        // The block must start with the plugin type tag 1, and the item count and every file
        // length must be non-negative.
        if (payload.readInt() != PLUGIN_DOCUMENT_META_DATA_TYPE) {
            throw new MalformedResponseException();
        }
        final int itemCount = payload.readInt();
        if (itemCount < 0) {
            throw new MalformedResponseException();
        }
        final List<FileMetaData> items = new ArrayList<>();
        totalBundleSize = 0;
        for (int i = 0; i < itemCount; i++) {
            final FileMetaData item = new FileMetaData(payload);
            if (item.fileLength < 0) {
                throw new MalformedResponseException();
            }
            items.add(item);
            totalBundleSize += item.fileLength;
        }
        this.metaData = items.toArray(new FileMetaData[0]);
        // Skipping the plugin data here leaves the payload at the first byte of the first file.
        skipPluginData();
    }


    @Override
    public boolean isStreamedResponse() {
        return true;
    }

    @Override
    protected PacketType getPacketType() {
        return PacketType.DOC_REQ_OK;
    }

    /**
     * Null is ignored; a listener added twice gets each event twice, and remove drops one
     * occurrence.
     */
    public void addDataReadListener(final IDataReadListener listener) {
        if (listener != null) {
            dataReadListeners.add(listener);
        }
    }

    public void removeDataReadListener(final IDataReadListener listener) {
        if (listener != null) {
            dataReadListeners.remove(listener);
        }
    }

    private void fireProgressEvent(final int read, final int total) {
        for (IDataReadListener listener : dataReadListeners) {
            listener.onBytesRead(read, total);
        }
    }

    /**
     * Consumes a length-prefixed string, one long, and a count of 8-byte permission entries, for
     * example 24 bytes for 3 permissions.
     */
    private void skipPluginData() throws IOException {
        final int stringLength = payload.readInt();
        payload.skipBytes(stringLength);
        payload.readLong();
        final int permissionsCount = payload.readInt();
        payload.skipBytes(permissionsCount * PERMISSION_META_DATA_BYTES_LENGTH);
    }
}
