/*
 * Decodes a document-list reply: after the base response takes the preamble, it reads a count and
 * then that many entries, each tagged by a type byte that selects plain or DRM document data.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.data.DocumentData;
import com.torlator.drm.protocol.data.DrmDocumentData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListDocumentsResponse extends AbstractResponse {

    private static final byte RAW_DOCUMENT_TYPE = 0x01;
    private static final byte DRM_DOCUMENT_TYPE = 0x03;

    /**
     * Field initializers run after super(preamble) returns, so the payload is already set and this
     * short is read before the constructor's loop; a zero or negative count leaves the list empty.
     */
    protected final short documentsCount = payload.readShort();

    protected final List<DocumentData> documents = new ArrayList<>();

    public ListDocumentsResponse(final Packet preamble) throws IOException, MalformedResponseException {
        super(preamble);
        for (int i = 0; i < documentsCount; i++) {
            final DocumentData data = readDocumentData();
            documents.add(data);
        }
    }

    public List<DocumentData> getDocuments() {
        return documents;
    }

    @Override
    protected PacketType getPacketType() {
        return PacketType.LIST_DOCS_OK;
    }

    /**
     * Any type byte other than the two known tags aborts the whole list with
     * MalformedResponseException.
     */
    private DocumentData readDocumentData() throws IOException, MalformedResponseException {
        final byte type = this.payload.readByte();
        final DocumentData data;
        switch (type) {
            case RAW_DOCUMENT_TYPE:
                data = new DocumentData(this.payload);
                break;
            case DRM_DOCUMENT_TYPE:
                data = new DrmDocumentData(this.payload);
                break;
            default:
                throw new MalformedResponseException();
        }
        return data;
    }
}
