/*
 * Implements PlatformServices over one HttpConnection. Each call builds its request message, sends
 * it through sendMessage and turns the typed response into a data object. Login and logout also
 * set and clear the process-wide AuthenticatedSession.
 */
package com.torlator.drm.protocol;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.Loggers;
import com.torlator.drm.protocol.data.DeviceData;
import com.torlator.drm.protocol.data.DocumentData;
import com.torlator.drm.protocol.data.DocumentFilter;
import com.torlator.drm.protocol.data.FilesBundle;
import com.torlator.drm.protocol.messages.Activate;
import com.torlator.drm.protocol.messages.ActivateResponse;
import com.torlator.drm.protocol.messages.Authenticate;
import com.torlator.drm.protocol.messages.AuthenticateResponse;
import com.torlator.drm.protocol.messages.ListDocuments;
import com.torlator.drm.protocol.messages.ListDocumentsResponse;
import com.torlator.drm.protocol.messages.Logout;
import com.torlator.drm.protocol.messages.RequestDocument;
import com.torlator.drm.protocol.messages.RequestDocumentResponse;
import com.torlator.drm.protocol.messages.UpdateDocument;

import java.util.ArrayList;
import java.util.List;

public class PlatformServicesStub implements PlatformServices {

	private final HttpConnection connection;

	public PlatformServicesStub(HttpConnection connection) {
		this.connection = connection;
	}

	public DeviceData activateDevice(String email, String password,
			String activationCodeUpperCased) throws TorlatorSecurityException,
			TorlatorProtocolException {
		Authenticate.AuthenticationDataV4 data = new Authenticate.AuthenticationDataV4(
				email, password);
		Activate message = Activate.createMessage(data,
				activationCodeUpperCased);
		try {
			ActivateResponse response = connection.sendMessage(message);
			return new DeviceData(email, password, response);
		} catch (TorlatorSubscriptionException e) {
			Loggers.logUnexpectedException(e);
			throw new TorlatorProtocolException();
		}
	}

	public void login(DeviceData device) throws TorlatorSecurityException,
			TorlatorProtocolException {
		Authenticate message = device.createAuthenticateMessage();
		// Clearing first means a failed login leaves no earlier session in place; the assertion
		// below checks for a stored session only when assertions are enabled.
		AuthenticatedSession.distroySession();
		try {
			AuthenticateResponse response = connection.sendMessage(message);
			response.createSession();
			assert AuthenticatedSession.isSessionAvailable();
		} catch (TorlatorSubscriptionException e) {
			Loggers.logUnexpectedException(e);
			throw new TorlatorProtocolException();
		}
	}

	public void logout() {
		Logout message = Logout.createMessage();
		// Any failure of the logout request is logged and swallowed, and the finally block clears
		// the local session either way.
		try {
			connection.sendMessage(message);
		} catch (Exception e) {
			Loggers.logEatedException(e);
		} finally {
			AuthenticatedSession.distroySession();
		}
	}

	public void updateDocument(long documentId, long metadataVersion,
			long updateMajorVersion) throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorProtocolException {
		UpdateDocument message = new UpdateDocument(documentId,
				metadataVersion, updateMajorVersion);
		// The reply is discarded, so only an exception reports a failed update.
		connection.sendMessage(message);
	}

	public List<DocumentData> getDocumentsList()
			throws TorlatorSecurityException, TorlatorProtocolException {
		List<DocumentFilter<?>> filterData = new ArrayList<DocumentFilter<?>>();
		ListDocuments message = ListDocuments.createMessage(filterData);
		ListDocumentsResponse response;
		try {
			response = connection.sendMessage(message);
		} catch (TorlatorSubscriptionException e) {
			Loggers.logUnexpectedException(e);
			throw new TorlatorProtocolException();
		}
		return response.getDocuments();
	}

	public FilesBundle requestDocument(long documentId, long version)
			throws TorlatorSubscriptionException, TorlatorSecurityException,
			TorlatorProtocolException {
		// createMessage takes the version before the document id, the reverse of this method's
		// parameter order.
		RequestDocument message = RequestDocument.createMessage(version,
				documentId);
		// If this is a streamed response, its body is still open when it is handed to FilesBundle,
		// since tryCloseIfRequired skips closing streamed responses.
		RequestDocumentResponse response = connection.sendMessage(message);
		return new FilesBundle(response);
	}

	public void close() {
		// Shuts down the HttpConnection, so this stub cannot send after close.
		connection.close();
	}
}
