/*
 * Builds the logout request, whose body is only the current session written by
 * AuthenticatedSession, and names LogoutResponse as the reply class to decode.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.AuthenticatedSession;
import com.torlator.drm.protocol.PacketType;

import java.io.DataOutput;
import java.io.IOException;

public class Logout extends AbstractMessage {
    protected Logout() {
        super(PacketType.LOGOUT);
    }

    @Override
    public void serializeMessage(final DataOutput output) throws IOException {
        AuthenticatedSession.currentSession(output);
    }

    @Override
    public int getLength() {
        // Fixed body length that toStream writes into the packet header.
        return 32;
    }

    public static Logout createMessage() {
        return new Logout();
    }

    @Override
    public Class<? extends AbstractResponse> getResponseType() {
        return LogoutResponse.class;
    }
}
