/*
 * Turns a received header into the matching response object: error packet types are handed off to
 * become a thrown exception before any decoding, and each supported success type maps to its
 * response class, which reads its own body from the packet's payload.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.exceptions.UnsupportedMessageException;
import com.torlator.drm.protocol.CloseableConnection;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;

public class ResponseFactory {

    private ResponseFactory() {
    }

    public static AbstractResponse createResponse(final CloseableConnection connection, final Packet packet)
            throws UnsupportedMessageException, IOException, TorlatorSubscriptionException, TorlatorSecurityException,
            TorlatorProtocolException {
        // Error packets go to ErrorResponse before the success mapping below.
        if (packet.type.isError()) {
            throwProtocolErrorException(packet);
        }
        final AbstractResponse response;
        switch (packet.type) {
            case AUTH_OK:
                response = new AuthenticateResponse(packet);
                break;
            case LOGOUT_OK:
                response = new LogoutResponse(packet);
                break;
            case ACTIVATE_OK:
                response = new ActivateResponse(packet);
                break;
            case DOC_UPD_OK:
                // Only the document update and request replies receive the connection alongside
                // the packet.
                response = new UpdateDocumentResponse(connection, packet);
                break;
            case DOC_REQ_OK:
                response = new RequestDocumentResponse(connection, packet);
                break;
            case LIST_DOCS_OK:
                response = new ListDocumentsResponse(packet);
                break;
            default:
                // Any type not listed here is rejected with UnsupportedMessageException.
                throw new UnsupportedMessageException();
        }
        return response;
    }

    private static void throwProtocolErrorException(final Packet packet) throws IOException,
            TorlatorSubscriptionException, TorlatorSecurityException, TorlatorProtocolException {
        final ErrorResponse response = new ErrorResponse(packet);
        response.throwException();
    }
}
