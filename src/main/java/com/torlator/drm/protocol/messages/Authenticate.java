package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.PacketType;
import com.torlator.drm.protocol.Utils;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Logs a device in: the device id, then the user name and password, each with an int16 length.
 */
public class Authenticate extends AbstractMessage {

	public static class AuthenticationDataV4 {
		private final long deviceId;
		private final byte[] username;
		private final byte[] password;

		/**
		 * For a device not activated yet, which has no id.
		 */
		public AuthenticationDataV4(String email, String password) {
			this(0, email, password);
		}

		public AuthenticationDataV4(long deviceId, String username, String password) {
			this.deviceId = deviceId;
			this.username = username.getBytes();
			this.password = password.getBytes();
		}

		protected void serialize(DataOutput output) throws IOException {
			output.writeLong(deviceId);
			output.writeShort(Utils.getLength(username));
			output.write(username);
			output.writeShort(Utils.getLength(password));
			output.write(password);
		}

		protected int getLength() {
			return 8 + 2 + username.length + 2 + password.length;
		}
	}

	protected final AuthenticationDataV4 data;

	protected Authenticate(final PacketType type, final AuthenticationDataV4 data) {
		super(type);
		this.data = data;
	}

	public static Authenticate createMessage(final AuthenticationDataV4 data) {
		return new Authenticate(PacketType.AUTH_REQ, data);
	}

	@Override
	public void serializeMessage(final DataOutput output) throws IOException {
		data.serialize(output);
	}

	@Override
	public int getLength() {
		return data.getLength();
	}

	@Override
	public Class<? extends AbstractResponse> getResponseType() {
		return AuthenticateResponse.class;
	}
}
