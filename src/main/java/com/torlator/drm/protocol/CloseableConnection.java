/*
 * Connection whose current response must be released by closeResponse.
 */
package com.torlator.drm.protocol;

import java.io.IOException;

public interface CloseableConnection {
	void closeResponse() throws IOException;
}
