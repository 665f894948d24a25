package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.AuthenticatedSession;
import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.data.DocumentFilter;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Asks for the documents the account may download: the int16 filter count, the filters, then the
 * session.
 */
public class ListDocuments extends AbstractMessage {

	private final List<DocumentFilter<?>> filters;

	protected ListDocuments(final List<DocumentFilter<?>> filters) {
		super(PacketType.LIST_DOCS_REQ);
		this.filters = filters;
	}

	public static ListDocuments createMessage(final List<DocumentFilter<?>> filters) {
		return new ListDocuments(filters);
	}

	@Override
	public void serializeMessage(final DataOutput output) throws IOException {
		output.writeShort(filters.size());
		for (DocumentFilter<?> filter : filters) {
			filter.serialize(output);
		}
		AuthenticatedSession.currentSession(output);
	}

	@Override
	public int getLength() {
		int length = 2 + 32;
		for (DocumentFilter<?> filter : filters) {
			length += filter.getLength();
		}
		return length;
	}

	@Override
	public Class<? extends AbstractResponse> getResponseType() {
		return ListDocumentsResponse.class;
	}
}
