/*
 * Checks StorageManager against a three-file bundle built by DrmTestData: two files encrypted with
 * different algorithm versions and an unencrypted cover. Before each test the bundle is created in
 * storage under storetest on mounted external storage. Each test then stores the content and
 * either records the progress reports or reads the files back through getContent with KEY and IV.
 */
package com.torlator.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torlator.api.DocumentContent;
import com.torlator.drm.protocol.data.FilesBundle;
import com.torlator.drm.protocol.data.IDataStoreProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A downloaded bundle stored file by file with its progress, then read back decrypted. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

	/**
	 * 5000 bytes span many 16-byte AES blocks while 77 ends inside one, so both padded endings are
	 * read back.
	 */
	private final byte[] book = new byte[5000], old = new byte[77], cover = { 1, 2, 3 };
	private final StorageManager storage = new StorageManager();
	private FilesBundle bundle;

	@Before
	public void storeBundle() throws Exception {
		// Fixed seeds give the same random contents on every run.
		new Random(1).nextBytes(book);
		new Random(2).nextBytes(old);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage.init("storetest");
		bundle = new FilesBundle(DrmTestData.bundle(new String[] { "book.epub", "old.pdf", "miniature.jpg" },
				new byte[][] { DrmTestData.encrypt(book, 1), DrmTestData.encrypt(old, 0), cover }));
		bundle.createBundle(storage);
	}

	/**
	 * Reads with a chunk-sized buffer until total bytes have arrived and fails on an early end;
	 * then both read forms must report end of stream before the stream is closed.
	 */
	private static byte[] read(InputStream in, int total, int chunk) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[chunk];
		while (out.size() < total) {
			int n = in.read(buf);
			assertTrue("no data before the end", n > 0);
			out.write(buf, 0, n);
		}
		assertEquals("end of stream", -1, in.read(buf));
		assertEquals(-1, in.read());
		in.close();
		return out.toByteArray();
	}

	@Test
	public void storingReportsRisingProgressUpTo100() throws Exception {
		final List<Integer> progress = new ArrayList<Integer>();
		bundle.addDataStoreListener(new IDataStoreProgressListener() {
			@Override
			public void onDataStoreProgress(int p) {
				progress.add(p);
			}
		});
		bundle.storeContent(storage);
		List<Integer> sorted = new ArrayList<Integer>(progress);
		Collections.sort(sorted);
		// Being equal to its sorted copy means the reported values never went down.
		assertEquals(sorted, progress);
		assertEquals(0, (int) progress.get(0));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// More than 20 reports means progress also arrives during the stores, not only at the
		// start and the end.
		assertTrue(progress.size() > 20);
	}

	@Test
	public void storedFilesAreDecryptedWholeAndFromAnyOffset() throws Exception {
		bundle.storeContent(storage);
		DocumentContent content = storage.getContent(bundle.getBundlePath(), DrmTestData.KEY, DrmTestData.IV);
		// Only the two book files are listed; sorting makes the check independent of listing
		// order.
		assertEquals(Arrays.asList("book.epub", "old.pdf"), sortedNames(content));
		assertEquals(5000, content.getContentLength("book.epub"));
		assertArrayEquals(book, read(content.openFile("book.epub"), 5000, 1000));
		InputStream in = content.openFile("book.epub", true, 333);
		// Skipping 4001 of 5000 bytes leaves 999 to read, and 4001 is not a multiple of 16, so the
		// skip ends inside an AES block.
		assertEquals(4001, in.skip(4001));
		assertArrayEquals(Arrays.copyOfRange(book, 4001, 5000), read(in, 999, 100));
		assertEquals(77, content.getContentLength("old.pdf"));
		assertArrayEquals(old, read(content.openFile("old.pdf"), 77, 50));
		assertTrue(content.hasMiniature());
		assertArrayEquals(cover, read(content.getMiniature(), 3, 8));

		File dir = new File(bundle.getBundlePath());
		// Removing the bundle directory and then the storage root must leave neither on disk.
		storage.removeDir(dir.getPath());
		assertFalse(dir.exists());
		storage.remove();
		assertFalse(dir.getParentFile().exists());
	}

	private static List<String> sortedNames(DocumentContent content) {
		List<String> names = new ArrayList<String>(content.getFilenames());
		Collections.sort(names);
		return names;
	}
}
