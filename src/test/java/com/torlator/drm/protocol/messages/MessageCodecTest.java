/*
 * Checks the message classes byte for byte against DrmTestData.Out. Each request, written through
 * an endian-reversing output, must equal the expected little-endian header and body. Each response
 * built from a DrmTestData packet must expose the decoded fields or throw the exception mapped to
 * its type. Requests built after createSession carry the session, and the @After hook destroys it
 * so none carries over into the next test.
 */
package com.torlator.drm.protocol.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.DrmTestData;
import com.torlator.drm.DrmTestData.Out;
import com.torlator.drm.exceptions.AuthorizationExpiredException;
import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.exceptions.ServerTooBusyException;
import com.torlator.drm.exceptions.UnsupportedMessageException;
import com.torlator.drm.exceptions.UnsupportedVersionException;
import com.torlator.drm.protocol.AuthenticatedSession;
import com.torlator.drm.protocol.FilterType;
import com.torlator.drm.protocol.data.DocumentFilter;
import com.torlator.drm.protocol.data.DrmDocumentData;
import com.torlator.drm.protocol.streams.EndianReversingDataOutput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The licence protocol as the library writes and reads it: little-endian packets with a body length. */
public class MessageCodecTest {

	/**
	 * A 32-byte session filled with 7s; every request that carries the session must end with these
	 * bytes.
	 */
	private static final byte[] SESSION = new byte[32];
	static {
		Arrays.fill(SESSION, (byte) 7);
	}

	@After
	public void dropSession() {
		AuthenticatedSession.distroySession();
	}

	private static byte[] bytes(AbstractMessage m) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		m.toStream(new EndianReversingDataOutput(new DataOutputStream(buf)));
		return buf.toByteArray();
	}

	private static byte[] header(int type, int length) {
		return new Out().i32(5).i16(type).i32(length).toByteArray();
	}

	@Test
	public void requestsCarryHeaderBodyLengthAndBody() throws Exception {
		Authenticate auth = Authenticate.createMessage(new Authenticate.AuthenticationDataV4(0x0102L, "ab", "xyz"));
		// Body length 17 is the int64 (8), then int16 2 with "ab" (4), then int16 3 with "xyz"
		// (5).
		assertArrayEquals(new Out().bytes(header(0x0a, 17)).i64(0x0102L).i16(2).bytes("ab".getBytes()).i16(3)
				.bytes("xyz".getBytes()).toByteArray(), bytes(auth));

		Activate activate = Activate.createMessage(new Authenticate.AuthenticationDataV4("ab", "xyz"), "NULL:ID");
		// 26 = 8 for the int64, 4 and 5 for the two strings, and 2 + 7 for "NULL:ID"; this
		// two-argument form writes 0 where the first wrote its id.
		assertArrayEquals(new Out().bytes(header(0x42, 26)).i64(0).i16(2).bytes("ab".getBytes()).i16(3)
				.bytes("xyz".getBytes()).i16(7).bytes("NULL:ID".getBytes()).toByteArray(), bytes(activate));

		// Every message built from here on ends its body with this session.
		AuthenticatedSession.createSession(SESSION);
		List<DocumentFilter<?>> filters = new ArrayList<DocumentFilter<?>>();
		filters.add(new DocumentFilter<Long>(FilterType.ID_EQUAL, 7001L));
		// 47 bytes: the int16 filter count, one 13-byte filter (i8, i16, i16, then the i64 id) and
		// the 32-byte session.
		assertArrayEquals(new Out().bytes(header(0x1a, 2 + 13 + 32)).i16(1).i8(2).i16(10).i16(8).i64(7001).bytes(SESSION)
				.toByteArray(), bytes(ListDocuments.createMessage(filters)));
		// With no filters only the zero count and the session remain, 2 + 32 = 34.
		assertArrayEquals(new Out().bytes(header(0x1a, 34)).i16(0).bytes(SESSION).toByteArray(),
				bytes(ListDocuments.createMessage(Collections.<DocumentFilter<?>>emptyList())));
		// 48 is two int64 values plus the session; the arguments come out in reverse order, 7001
		// before 3.
		assertArrayEquals(new Out().bytes(header(0x16, 48)).i64(7001).i64(3).bytes(SESSION).toByteArray(),
				bytes(RequestDocument.createMessage(3, 7001)));
		// Logout is the 10-byte header plus the 32-byte session; the UpdateDocument body is 56
		// bytes.
		assertEquals(10 + 32, bytes(Logout.createMessage()).length);
		assertEquals(10 + 56, bytes(new UpdateDocument(1, 2, 3)).length);
	}

	@Test
	public void responsesAreDecoded() throws Exception {
		((AuthenticateResponse) DrmTestData.response(0x0c, SESSION)).createSession();
		assertArrayEquals(new Out().bytes(header(0x0e, 32)).bytes(SESSION).toByteArray(), bytes(Logout.createMessage()));

		// The id is read as a signed int64, so -5 comes back unchanged.
		assertEquals(-5L, ((ActivateResponse) DrmTestData.response(0x44, new Out().i64(-5).toByteArray())).deviceId);

		ListDocumentsResponse list = (ListDocumentsResponse) DrmTestData.response(0x1c,
				DrmTestData.documentList(7001, "Zielnik ąę", 4));
		DrmDocumentData doc = (DrmDocumentData) list.getDocuments().get(0);
		assertEquals(7001, doc.id);
		assertEquals("Zielnik ąę", doc.title);
		assertEquals(4, doc.version);
		assertEquals("Poradniki", doc.categoryName);
		assertEquals("http://x/", doc.downloadUrl);
		assertArrayEquals(DrmTestData.KEY, doc.key);
		assertArrayEquals(DrmTestData.IV, doc.iVector);
	}

	@Test
	public void aTextTooLongToKeepIsPassedOverAndTheNextFieldsRead() throws Exception {
		// 10240 chars are 20480 UTF-16 bytes; the title comes back null, yet the fields after it
		// must still be read at the right offsets.
		char[] title = new char[10240];
		Arrays.fill(title, 'a');
		DrmDocumentData doc = (DrmDocumentData) ((ListDocumentsResponse) DrmTestData.response(0x1c,
				DrmTestData.documentList(7001, new String(title), 4))).getDocuments().get(0);
		assertNull(doc.title);
		assertEquals(4, doc.version);
		assertEquals("Poradniki", doc.categoryName);
		assertArrayEquals(DrmTestData.KEY, doc.key);
	}

	@Test
	public void errorPacketsBecomeTheirExceptions() throws Exception {
		// Each row gives the packet type, the exception class and its message; 0x77 falls to the
		// unknown-reason case.
		Object[][] cases = {
				{ 0x85, TorlatorSecurityException.class, "ERR_WRONG_PASS" },
				{ 0xa1, TorlatorSecurityException.class, "ERR_DEVICE_NOT_ACTIVATED" },
				{ 0x8b, TorlatorSubscriptionException.class, "ERR_SUBSCRIPTION_EXPIRED" },
				{ 0x87, TorlatorSubscriptionException.class, "ERR_UNKNOWN_DOC" },
				{ 0x07, ServerTooBusyException.class, "ERR_SERVER_TOO_BUSY" },
				{ 0x0101, AuthorizationExpiredException.class, "ERR_AUTH_EXPIRED" },
				{ 0x03, UnsupportedVersionException.class, "ERR_UNSUPPORTED_PROTOCOL_VER" },
				{ 0x05, UnsupportedMessageException.class, "ERR_INVALID_PACKET" },
				{ 0x09, TorlatorProtocolException.class, "ERR_GENERAL_ERROR" },
				{ 0x77, TorlatorProtocolException.class, "ERR_REASON_UNKNOWN" } };
		for (Object[] c : cases) {
			try {
				// An empty body is enough, since the packet type alone selects the exception.
				DrmTestData.response((Integer) c[0], new byte[0]);
				fail("no exception for " + c[2]);
			} catch (Exception e) {
				// assertSame on the class demands that exact class, not a subclass.
				assertSame(c[2] + "", c[1], e.getClass());
				assertEquals(c[2], e.getMessage());
			}
		}
	}

	@Test(expected = MalformedResponseException.class)
	public void aReplyOfAnotherTypeIsRejected() throws Exception {
		// Building a response class from a packet of another type throws.
		new ActivateResponse(DrmTestData.packet(0x0c, SESSION));
	}
}
