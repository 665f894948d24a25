/*
 * Extends the common header with publisher, language, category, publication date, issue title and
 * download URL, read in that wire order, then consumes the trailing records so the stream ends
 * just past this document.
 */
package com.torlator.drm.protocol.data;

import com.torlator.drm.protocol.Utils;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;

public class DocumentData extends AbstractDocumentData {
    public final  String publisher;
    public final  String language;
    public final long categoryId;
    public final String categoryName;
    public final String categoryDescription;
    public final Date publicationDate;
    public final String issueTitle;
    public final String downloadUrl;

    public DocumentData(DataInput stream) throws IOException {
        super(stream);
        publisher = Utils.readUnicodeString(stream);
        language = Utils.readUnicodeString(stream);
        categoryId = stream.readLong();
        categoryName = Utils.readUnicodeString(stream);
        categoryDescription = Utils.readUnicodeString(stream);
        // The long is taken as epoch milliseconds.
        publicationDate = new Date(stream.readLong());
        issueTitle = Utils.readUnicodeString(stream);
        downloadUrl = Utils.readUnicodeString(stream);
        // Each record counted by depCount is a byte, an int length and that many bytes; they are
        // skipped rather than kept, but must be consumed so that DrmDocumentData or the next read
        // starts at the right offset.
        final int depCount = stream.readInt();
        for (int i = 0; i < depCount; i++) {
            stream.readByte();
            final int len = stream.readInt();
            stream.skipBytes(len);
        }
    }

    /**
     * Tab-separated summary ending in a tab; null strings print as "null".
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(id).append('\t');
        sb.append(title).append('\t');
        sb.append(categoryName).append('\t');
        sb.append(version).append('\t');
        sb.append(issueTitle).append('\t');
        sb.append(downloadUrl).append('\t');
        return sb.toString();
    }

}
