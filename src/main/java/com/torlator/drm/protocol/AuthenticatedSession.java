/*
 * Holds the current session id as one static, process-wide byte array. createSession stores it,
 * currentSession writes its raw bytes to the output or writes nothing if there is none, and
 * distroySession clears it.
 */
package com.torlator.drm.protocol;

import java.io.DataOutput;
import java.io.IOException;

public class AuthenticatedSession {
	private static byte[] session;

	public static void createSession(byte[] sessionId) {
		session = sessionId;
	}

	public static void currentSession(DataOutput output) throws IOException {
		if (session != null) {
			output.write(session);
		}
	}

	public static boolean isSessionAvailable() {
		return session != null;
	}

	public static void distroySession() {
		session = null;
	}

}
