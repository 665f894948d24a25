/*
 * Accepts a logout acknowledgement that carries nothing beyond what the base response reads from
 * the preamble.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;

public class LogoutResponse extends AbstractResponse {
    protected LogoutResponse(final Packet preamble) throws IOException, MalformedResponseException {
        super(preamble);
    }

    @Override
    protected PacketType getPacketType() {
        return PacketType.LOGOUT_OK;
    }
}
