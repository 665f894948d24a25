/*
 * Builds licence-protocol byte streams for the tests and turns them into the library's own parsed
 * objects. Out writes little-endian integers and length-prefixed strings. packet wraps a body in a
 * header and reads it back through an endian-reversing input, and response hands that packet to
 * ResponseFactory. documentList, document and bundle build and parse a document list and a file
 * bundle. encrypt yields the stored-file form the tests read back with KEY and IV. seed writes a
 * document, and optionally its files, into the data database of a platform directory on external
 * storage.
 */
package com.torlator.drm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.torlator.drm.database.DeviceInstance;
import com.torlator.drm.database.DocumentDataLogic;
import com.torlator.drm.database.SqlDocumentData;
import com.torlator.drm.protocol.data.DocumentData;
import com.torlator.drm.protocol.data.FilesBundle;
import com.torlator.drm.protocol.messages.AbstractResponse;
import com.torlator.drm.protocol.messages.ListDocumentsResponse;
import com.torlator.drm.protocol.messages.Packet;
import com.torlator.drm.protocol.messages.RequestDocumentResponse;
import com.torlator.drm.protocol.messages.ResponseFactory;
import com.torlator.drm.protocol.streams.EndianReversingDataInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Made-up licence-server data for the tests: packets as the server would send them (little-endian),
 * a DRM document with its key, its files encrypted the way the library decrypts them.
 */
public final class DrmTestData {
	/**
	 * Both are 16 ASCII bytes, so KEY makes an AES-128 key and IV fills exactly one 16-byte CBC
	 * block.
	 */
	public static final byte[] KEY = "0123456789abcdef".getBytes(), IV = "fedcba9876543210".getBytes();

	/** A little-endian byte writer. */
	public static class Out extends ByteArrayOutputStream {
		/**
		 * write(int) keeps only the low 8 bits of v.
		 */
		public Out i8(int v) { write(v); return this; }
		public Out i16(int v) { return put(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) v)); }
		public Out i32(int v) { return put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v)); }
		public Out i64(long v) { return put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v)); }
		public Out bytes(byte[] b) { write(b, 0, b.length); return this; }
		/**
		 * The int32 prefix counts UTF-16LE bytes, two per BMP char, so "Opis" is written as 8 and
		 * then 8 bytes.
		 */
		public Out ustr(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_16LE); return i32(b.length).bytes(b); }
		/**
		 * Here the prefix is the char count, which equals the byte count because US_ASCII encodes
		 * one byte per char.
		 */
		public Out astr(String s) { return i32(s.length()).bytes(s.getBytes(StandardCharsets.US_ASCII)); }
		private Out put(ByteBuffer b) { return bytes(b.array()); }
	}

	public static Packet packet(int type, byte[] body) throws Exception {
		// The header is int32 5, int16 type and int32 body length, so a 32-byte body gives 10 + 32
		// bytes in all.
		byte[] all = new Out().i32(5).i16(type).i32(body.length).bytes(body).toByteArray();
		return new Packet(new EndianReversingDataInput(new DataInputStream(new ByteArrayInputStream(all))));
	}

	public static AbstractResponse response(int type, byte[] body) throws Exception {
		return ResponseFactory.createResponse(null, packet(type, body));
	}

	/** LIST_DOCS_OK with one DRM document (type 3) carrying KEY and IV. */
	public static byte[] documentList(long id, String title, long version) {
		// An int16 count of 1 comes first, then the document's fields in the order the list parser
		// reads them.
		Out o = new Out().i16(1).i8(3).i32(0).i64(id).ustr(title).i32(1000).i64(version).ustr("Opis");
		o.ustr("Wydawca").ustr("pl").i64(12).ustr("Poradniki").ustr("Porady").i64(1700000000000L).ustr("Numer 1").ustr("http://x/");
		// Each array is written with an int16 length; MessageCodecTest checks that the parser
		// keeps them as the document's iVector and key.
		return o.i32(0).i16(IV.length).bytes(IV).i16(KEY.length).bytes(KEY).toByteArray();
	}

	public static DocumentData document(long id, String title, long version) throws Exception {
		// The list is parsed as a 0x1c response and its only document is returned; the cast fails
		// if the factory builds another response class.
		return ((ListDocumentsResponse) response(0x1c, documentList(id, title, version))).getDocuments().get(0);
	}

	/** A stored DRM file: int16 algorithm version, int64 length, then AES/CBC/PKCS5 with KEY and IV. */
	public static byte[] encrypt(byte[] plain, int algVer) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		byte[] crypted = c.doFinal(plain);
		// The length field holds the plain length for algorithm version 1 and the ciphertext
		// length otherwise; e.g. 5000 plain bytes pad to 5008 encrypted, and 77 pad to 80.
		return new Out().i16(algVer).i64(algVer == 1 ? plain.length : crypted.length).bytes(crypted).toByteArray();
	}

	/** DOC_REQ_OK carrying the given files. */
	public static RequestDocumentResponse bundle(String[] names, byte[][] bodies) throws Exception {
		// The prefix is i8 0 and i32 1, then the file count; each entry has four zero bytes, its
		// body length and an ASCII name.
		Out o = new Out().i8(0).i32(1).i32(names.length);
		for (int i = 0; i < names.length; i++)
			o.i8(0).i8(0).i8(0).i8(0).i32(bodies[i].length).astr(names[i]);
		// Zero-valued fields sit between the entries and the bodies.
		o.i32(0).i64(0).i32(0);
		// The bodies follow in entry order, each exactly as long as its entry says.
		for (byte[] b : bodies)
			o.bytes(b);
		return (RequestDocumentResponse) response(0x18, o.toByteArray());
	}

	/**
	 * Records the document in the data db of a platform opened on dir and, with a bundle, stores
	 * its files as a download does.
	 */
	public static void seed(Context ctx, String dir, DocumentData doc, RequestDocumentResponse files) throws Exception {
		// Flags 0 open the .config file read-write without creating it, so the platform must
		// already have made it under dir.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				new File(Environment.getExternalStorageDirectory(), dir + "/.config").getPath(), null, 0);
		try {
			DocumentDataLogic logic = new DocumentDataLogic(new SqlDocumentData(DeviceInstance.create(null, ctx), db, doc));
			// The order follows a download: the remote data is recorded first, the files are
			// stored next, and then the download is marked ended.
			logic.updateAvailableRemoteData();
			if (files != null) {
				StorageManager storage = new StorageManager();
				storage.init(dir);
				logic.storeBundle(storage, new FilesBundle(files));
			}
			logic.downloadEnded();
		} finally {
			// Closed in finally, so a failed store still releases the database file.
			db.close();
		}
	}
}
