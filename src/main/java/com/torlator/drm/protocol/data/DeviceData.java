/*
 * Holds a device's id, username and password, built either from an activation response or from
 * stored byte arrays, and exposes them as bytes or as an Authenticate message.
 */
package com.torlator.drm.protocol.data;

import com.torlator.drm.protocol.messages.ActivateResponse;
import com.torlator.drm.protocol.messages.Authenticate;

public class DeviceData {
    private final long device;
    private final String password;
    private final String username;

    public DeviceData(String user, String pass, ActivateResponse response) {
        device = response.deviceId;
        password = pass;
        username = user;
    }

    public DeviceData(byte[] deviceBytes, byte[] usernameBytes, byte[] passwordBytes) {
        // Expects the hex text that getDeviceId produces, so 255 stored as "ff" parses back to
        // 255.
        device = Long.parseLong(new String(deviceBytes), 16);
        username = new String(usernameBytes);
        password = new String(passwordBytes);
    }

    /**
     * Bytes use the platform default charset, matching the String decoding in the byte-array
     * constructor.
     */
    public byte[] getDeviceId() {
        return Long.toHexString(device).getBytes();
    }

    public byte[] getPassword() {
        return password.getBytes();
    }

    public byte[] getUsername() {
        return username.getBytes();
    }

    public Authenticate createAuthenticateMessage() {
        final Authenticate.AuthenticationDataV4 data = new Authenticate.AuthenticationDataV4(device, username, password);
        return Authenticate.createMessage(data);
    }
}
