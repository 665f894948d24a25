/*
 * Numbers the protocol versions 1 to 5 and converts between each constant and its integer;
 * versions 1 to 4 are deprecated.
 */
package com.torlator.drm.protocol;

import com.torlator.drm.exceptions.UnsupportedVersionException;

public enum ProtocolVersion {
    @Deprecated PRIMAL(1), @Deprecated VERSION_2(2), @Deprecated VERSION_3(3), @Deprecated VERSION_4(4), VERSION_DRM_SERVICES(5);;

    private final int version;

    private ProtocolVersion(int number) {
        version = number;
    }

    public int toIntValue() {
        return version;
    }

    public static ProtocolVersion valueOf(int value) throws UnsupportedVersionException {
        if (value < 1 || value > 5) {
            throw new UnsupportedVersionException();
        }
        // The index is value minus 1, so declaration order must match the numbers: 5 gives index
        // 4, VERSION_DRM_SERVICES.
        return values()[value - 1];
    }

}
