package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.Utils;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Binds this device to an account: the authentication data, then the device's activation code
 * with an int16 length.
 */
public class Activate extends Authenticate {

	private final byte[] activationCode;

	protected Activate(final AuthenticationDataV4 data, final String activationCode) {
		super(PacketType.ACTIVATE_REQ, data);
		this.activationCode = activationCode.getBytes();
	}

	public static Activate createMessage(final AuthenticationDataV4 data, final String activationCode) {
		return new Activate(data, activationCode);
	}

	@Override
	public void serializeMessage(final DataOutput output) throws IOException {
		super.serializeMessage(output);
		output.writeShort(Utils.getLength(activationCode));
		output.write(activationCode);
	}

	@Override
	public int getLength() {
		return super.getLength() + 2 + activationCode.length;
	}

	@Override
	public Class<? extends AbstractResponse> getResponseType() {
		return ActivateResponse.class;
	}
}
