/*
 * Exercises TorlatorPlatform through its public calls under Robolectric. Each test starts the shop
 * server from ShopTesting and creates the default platform on platformtest, then closes both
 * afterwards. Against that server, activation and login fail with ERR_WRONG_PASS. Downloads
 * succeed only against a local HttpServer that answers every request type. Stored documents and
 * activation are written directly through DrmTestData.seed and storeActivation.
 */
package com.torlator.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import pl.lorriren.ShopTesting;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.torlator.api.DocumentContent;
import com.torlator.api.FileType;
import com.torlator.api.ManagerClosedException;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.api.TorlatorPlatform;
import com.torlator.api.TorlatorPlatformFactory;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.drm.database.DeviceInstance;
import com.torlator.drm.database.TorlatorInstanceDatabase;
import com.torlator.drm.protocol.data.DeviceData;
import com.torlator.drm.protocol.messages.ActivateResponse;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import pl.ralsalor.pdf.viewer.R;
import standin.StandInServer;

/** The library's public calls on a platform whose licence server is the always-refusing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TorlatorPlatformTest {

	private static final String DIR = "platformtest";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private TorlatorPlatform platform;

	@Before
	public void start() throws Exception {
		server = ShopTesting.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// DIR must match the directory given to DrmTestData.seed, since seed opens the data
		// database under the same path.
		platform = TorlatorPlatformFactory.createDefaultInstance(ctx, R.raw.store, DIR);
	}

	@After
	public void stop() {
		platform.close();
		ShopTesting.stopServer(server);
	}

	@Test
	public void theLicenceServerRefusesActivationSoNothingIsListedOrDownloaded() throws Exception {
		try {
			platform.activateDevice("test@example.com", "haslo123");
			fail("activated");
		} catch (TorlatorSecurityException e) {
			assertEquals("ERR_WRONG_PASS", e.getMessage());
		}
		// After the refusal these calls return without throwing, and no publication is recorded.
		platform.refreshAvailablePublications();
		platform.downloadSelectedIds(Collections.singletonList(7001L));
		assertTrue(platform.getPublications().isEmpty());
	}

	@Test
	public void anActivatedDeviceIsStillRefusedAtLogin() throws Exception {
		DeviceInstance device = DeviceInstance.create(null, ctx);
		// An activation reply is built from the int64 device id 0x7f01 and stored as the platform
		// would store an accepted activation.
		ActivateResponse activated = (ActivateResponse) DrmTestData.response(0x44, new DrmTestData.Out().i64(0x7f01).toByteArray());
		device.updateActivationData(new DeviceData("test@example.com", "haslo123", activated));
		device.close();
		// The instance database is reopened on its own to check what was stored.
		SQLiteDatabase db = new TorlatorInstanceDatabase(ctx, ".instance").getReadableDatabase();
		DeviceData stored = DeviceInstance.create(db, ctx).getActivationData();
		db.close();
		assertEquals("test@example.com", new String(stored.getUsername()));
		// The id is stored as the text of its hex value, so 0x7f01 becomes the bytes of "7f01".
		assertArrayEquals("7f01".getBytes(), stored.getDeviceId());
		try {
			// Even with activation stored, the login that the download makes is refused with the
			// same error.
			platform.downloadSelectedIds(Collections.singletonList(7001L));
			fail("logged in");
		} catch (TorlatorSecurityException e) {
			assertEquals("ERR_WRONG_PASS", e.getMessage());
		}
	}

	@Test
	public void aStoredDocumentIsListedOpenedUpdatedAndRemoved() throws Exception {
		byte[] text = "<html><body>Zielnik</body></html>".getBytes();
		// 7001 is recorded with its encrypted file and 7002 only as a listed document without
		// files.
		DrmTestData.seed(ctx, DIR, DrmTestData.document(7001, "Zielnik", 1),
				DrmTestData.bundle(new String[] { "zielnik.epub" }, new byte[][] { DrmTestData.encrypt(text, 1) }));
		DrmTestData.seed(ctx, DIR, DrmTestData.document(7002, "Ogród", 1), null);

		TorlatorDocumentInfo doc = find(platform.getPublications(), 7001);
		assertTrue(doc.isDownloaded());
		assertFalse(find(platform.getPublications(), 7002).isDownloaded());
		assertEquals(FileType.EPUB, doc.getFileType());
		DocumentContent content = doc.getContent();
		InputStream in = content.openFile("zielnik.epub");
		byte[] read = new byte[text.length];
		assertEquals(text.length, in.read(read));
		assertArrayEquals(text, read);
		in.close();
		assertEquals(1, platform.getUpdatablePublications().size());

		// Seeding 7001 again at version 2 with no bundle keeps it downloaded while marking an
		// update as available.
		DrmTestData.seed(ctx, DIR, DrmTestData.document(7001, "Zielnik", 2), null);
		doc = find(platform.getUpdatablePublications(), 7001);
		assertTrue(doc.isDownloaded() && doc.isUpdateAvailable());

		String path = new File(Environment.getExternalStorageDirectory(), DIR).getPath();
		// After removal the document is still listed, but it has no content and no subdirectory is
		// left under DIR.
		assertTrue(platform.removeDocument(7001));
		assertFalse(find(platform.getPublications(), 7001).isDownloaded());
		assertNull(find(platform.getPublications(), 7001).getContent());
		// DirectoriesOnlyFilter counts only subdirectories, so files such as .config may remain.
		assertEquals(0, new File(path).listFiles(new StorageManager.DirectoriesOnlyFilter()).length);
	}

	@Test
	public void onlyAStoredActivationCountsAndDeactivationForgetsIt() throws Exception {
		assertFalse(platform.isDeviceActivated());
		storeActivation();
		assertTrue(platform.isDeviceActivated());
		// Deactivation must forget the stored activation, so after the refused activation below
		// the device reads as not activated.
		platform.deactivateDevice();
		try {
			platform.activateDevice("inny@example.com", "haslo123");
			fail("activated");
		} catch (TorlatorSecurityException e) {
		}
		assertFalse(platform.isDeviceActivated());
	}

	@Test
	public void aDeactivatedPlatformCloses() throws Exception {
		// Close must still mark a deactivated platform closed, so a later call throws
		// ManagerClosedException.
		platform.deactivateDevice();
		platform.close();
		try {
			platform.refreshAvailablePublications();
			fail("still open");
		} catch (ManagerClosedException e) {
		}
	}

	/** A licence server that grants: the second document is asked for after the first was stored. */
	@Test
	public void twoDocumentsAreDownloadedInOneCall() throws Exception {
		byte[] a = DrmTestData.documentList(7001, "Zielnik", 1), b = DrmTestData.documentList(7002, "Ogród", 1);
		// Two one-document lists are joined by dropping each list's int16 count (its first two
		// bytes) and writing a count of 2.
		byte[] list = new DrmTestData.Out().i16(2).bytes(Arrays.copyOfRange(a, 2, a.length)).bytes(Arrays.copyOfRange(b, 2, b.length))
				.toByteArray();
		byte[] file = DrmTestData.encrypt("<html/>".getBytes(), 1);
		// Same layout as DrmTestData.bundle for one file named a.epub, written out as raw bytes
		// because the server sends bytes, not a parsed response.
		byte[] files = new DrmTestData.Out().i8(0).i32(1).i32(1).i8(0).i8(0).i8(0).i8(0).i32(file.length).astr("a.epub").i32(0)
				.i64(0).i32(0).bytes(file).toByteArray();
		HttpServer granting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		granting.createContext("/", ex -> {
			// Byte 4 is the low byte of the int16 type, which follows the int32 at the start of
			// the little-endian header.
			int type = ex.getRequestBody().readAllBytes()[4];
			// As MessageCodecTest shows, 0x0a is authenticate, 0x1a list documents and 0x16
			// request document; these get a 32-byte session, the two-document list and the file
			// bundle, and any other type gets an empty body.
			byte[] body = type == 0x0a ? new byte[32] : type == 0x1a ? list : type == 0x16 ? files : new byte[0];
			// Each reply's type is the request type + 2, e.g. 0x1a is answered with 0x1c.
			byte[] reply = new DrmTestData.Out().i32(5).i16(type + 2).i32(body.length).bytes(body).toByteArray();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		granting.start();
		// Port 0 above gave an ephemeral loopback port, and shop.server is set to it.
		System.setProperty("shop.server", "http://127.0.0.1:" + granting.getAddress().getPort());
		try {
			storeActivation();
			platform.downloadSelectedIds(Arrays.asList(7001L, 7002L));
			assertTrue(find(platform.getPublications(), 7001).isDownloaded());
			assertTrue(find(platform.getPublications(), 7002).isDownloaded());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the port bound.
			granting.stop(0);
		}
	}

	/** Activation data as an accepted activation stores it, in the platform's device instance. */
	private void storeActivation() throws Exception {
		ActivateResponse activated = (ActivateResponse) DrmTestData.response(0x44, new DrmTestData.Out().i64(0x7f01).toByteArray());
		DeviceInstance.create(null, ctx).updateActivationData(new DeviceData("test@example.com", "haslo123", activated));
	}

	/**
	 * Linear search by id that returns null when none matches, so a call on the result then throws
	 * NullPointerException.
	 */
	private static TorlatorDocumentInfo find(Collection<TorlatorDocumentInfo> docs, long id) {
		for (TorlatorDocumentInfo d : docs)
			if (d.getId() == id)
				return d;
		return null;
	}
}
