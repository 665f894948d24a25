/*
 * Sends one protocol message per HTTP POST and parses the reply. sendMessage writes the message in
 * reversed byte order, posts it and turns a non-200 status into an exception. It then reads a
 * Packet from the body and builds the typed response through ResponseFactory. httpResponse,
 * contentStream and dataInput hold the state of the latest exchange; a streamed response keeps its
 * body open until closeResponse, and others are released at once.
 */
package com.torlator.drm.protocol;

import android.util.Log;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.exceptions.ServerTooBusyException;
import com.torlator.drm.exceptions.UnsupportedMessageException;
import com.torlator.drm.protocol.messages.AbstractMessage;
import com.torlator.drm.protocol.messages.AbstractResponse;
import com.torlator.drm.protocol.messages.Packet;
import com.torlator.drm.protocol.messages.ResponseFactory;
import com.torlator.drm.protocol.streams.EndianReversingDataInput;
import com.torlator.drm.protocol.streams.EndianReversingDataOutput;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpConnection implements CloseableConnection {
	private static final String SYNC_SERVER_URL = "https://sync.example:8100/core.aspx";
	private static final int HTTP_STATUS_OK_200 = 200;
	private static final int MAX_RETRY_COUNTER = 3;
	protected HttpClient httpClient = new DefaultHttpClient();
	private InputStream contentStream;
	private HttpResponse httpResponse;
	protected DataInput dataInput;

	@SuppressWarnings("unchecked")
	protected <T extends AbstractResponse> T sendMessage(
			AbstractMessage message) throws TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorProtocolException {
		T response = null;
		// Only server-busy replies are retried, up to MAX_RETRY_COUNTER attempts. After the last
		// attempt, the most recent ServerTooBusyException is rethrown, and since caught only ever
		// holds that type, the cast at the end always holds.
		TorlatorProtocolException caught = new ServerTooBusyException();
		// Clearing the field means a streamed response still open from an earlier call can no
		// longer be released through closeResponse.
		this.httpResponse = null;
		int retryCounter = MAX_RETRY_COUNTER;
		while (retryCounter-- > 0) {
			try {
				HttpEntity entity = buildHttpEntity(message);
				// The pattern matches the scheme and host part. The shop.server system property
				// replaces it, and its default "$0" puts back the matched text, so the URL is
				// unchanged when the property is unset.
				HttpPost httpRequest = new HttpPost(SYNC_SERVER_URL.replaceFirst("^[a-z]+://[^/]+", System.getProperty("shop.server", "$0")));
				httpRequest.setEntity(entity);
				this.httpResponse = httpClient.execute(httpRequest);
				prepareHttpResponse(this.httpResponse);
				response = (T) readResponse(message.getResponseType());
				return response;
			} catch (IOException ioe) {
				// I/O failures are wrapped and thrown at once, without a retry.
				throw new TorlatorProtocolException(ioe);
			} catch (ServerTooBusyException e) {
				caught = e;
			} finally {
				// response is still null after any exception, so the body is released then; after
				// a success, a streamed response is left open for the caller.
				tryCloseIfRequired(response);
			}
		}
		throw (ServerTooBusyException) caught;
	}

	/**
	 * This method must be called after processing each response
	 */
	@Override
	public void closeResponse() {
		try {
			if (this.httpResponse != null) {
				// Consuming the entity reads the rest of the body so the client can reuse the
				// connection; a failure here is only logged.
				this.httpResponse.getEntity().consumeContent();
			}
		} catch (IOException e) {
			Log.w("torlator.drm", "Unable to purge http response", e);
		}
		this.httpResponse = null;
	}

	public void close() {
		// Shuts down the client's connection manager, after which this client cannot send again.
		httpClient.getConnectionManager().shutdown();
	}

	private <T extends AbstractResponse> void tryCloseIfRequired(T response) {
		boolean close = true;
		if (response != null) {
			close = (!response.isStreamedResponse());
		}
		if (close) {
			closeResponse();
		}
	}

	private HttpEntity buildHttpEntity(AbstractMessage message)
			throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutput stream = new EndianReversingDataOutput(
				new DataOutputStream(buffer));
		message.toStream(stream);
		ByteArrayEntity entity = new ByteArrayEntity(buffer.toByteArray());
		entity.setContentType("application/octet-stream");
		return entity;
	}

	private void prepareHttpResponse(HttpResponse response) throws IOException,
			TorlatorProtocolException {
		contentStream = response.getEntity().getContent();
		// Any non-200 status becomes a TorlatorProtocolException carrying the body text, and it is
		// not retried.
		if (response.getStatusLine().getStatusCode() != HTTP_STATUS_OK_200) {
			handleHttpNotOKCode(contentStream);
		}
		// Reached only for status 200, because the branch above always throws.
		dataInput = new EndianReversingDataInput(new DataInputStream(
				contentStream));
	}

	private void handleHttpNotOKCode(InputStream responseStream)
			throws IOException, TorlatorProtocolException {
		BufferedReader reader = Utils.createBufferedReader(responseStream);
		StringBuilder sb = new StringBuilder();
		while (true) {
			String tmp = reader.readLine();
			if (tmp == null) {
				break;
			}
			// Each line gets '\n' added back, so the exception text holds the whole body.
			sb.append(tmp).append('\n');
		}
		throw new TorlatorProtocolException(sb.toString());
	}

	private <T extends AbstractResponse> T readResponse(Class<T> clazz)
			throws IOException, TorlatorSubscriptionException,
			TorlatorSecurityException, TorlatorProtocolException {
		Packet packet = new Packet(dataInput);
		AbstractResponse response = ResponseFactory.createResponse(this, packet);
		// A reply of a different response class than the message expects fails here, not at the
		// caller's cast.
		if (!clazz.isInstance(response)) {
			throw new UnsupportedMessageException();
		}
		return clazz.cast(response);
	}
}
