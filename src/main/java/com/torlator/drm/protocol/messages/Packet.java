/*
 * Holds the header every message shares: a protocol version and packet type, plus, for packets
 * read off the wire, the input positioned at the body. Outgoing messages use the type-only
 * constructors and toStream; incoming ones use the stream constructor, and responses copy that
 * header through the preamble constructor.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.ProtocolVersion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public class Packet implements Cloneable {
    public static final ProtocolVersion CURRENT_PROTOCOL_VERSION = ProtocolVersion.VERSION_DRM_SERVICES;

    protected final ProtocolVersion protocolVersion;
    protected final PacketType type;
    protected final DataInput payload;

    protected Packet(final PacketType type) {
        this(CURRENT_PROTOCOL_VERSION, type);
    }

    protected Packet(final ProtocolVersion version, final PacketType type) {
        this.protocolVersion = version;
        this.type = type;
        this.payload = null;
    }

    protected Packet(final Packet preamble) {
        this.protocolVersion = preamble.protocolVersion;
        this.type = preamble.type;
        this.payload = preamble.payload;
    }

    /**
     * Reads the int version and short type, then keeps the stream itself as payload so subclasses
     * go on reading the body in order; running out of input mid-header becomes
     * MalformedResponseException.
     */
    public Packet(final DataInput stream) throws IOException, TorlatorProtocolException {
        try {
            this.protocolVersion = ProtocolVersion.valueOf(stream.readInt());
            this.type = PacketType.valueOf(stream.readShort());
            this.payload = stream;
        } catch (final EOFException ex) {
            throw new MalformedResponseException();
        }
    }

    public void toStream(final DataOutput stream) throws IOException {
        stream.writeInt(protocolVersion.toIntValue());
        stream.writeShort(type.toShortValue());
        // The header is 10 bytes: 4 for the version, 2 for the type and 4 for the body length
        // subclasses report through getLength.
        stream.writeInt(getLength());
    }

    protected int getLength() {
        return 0;
    }

    @Override
    public Packet clone() {
        // The copy keeps version and type but never the payload.
        return new Packet(protocolVersion, type);
    }
}
