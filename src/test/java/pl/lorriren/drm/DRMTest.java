/*
 * Robolectric tests of DRM books in the app, from the library's tap flow down to DRM's own
 * storage, stream and image calls. setUp gives each test a running shop server, mounted external
 * storage with free space and a connected Wi-Fi network, and clears the DRM singleton. tearDown
 * waits for app threads before it releases singletons and stops the server. The first two tests
 * log in and tap the DRM product in the not-downloaded list, once online and once offline. The
 * others build the Product themselves and open it through OpenBookAction, or seed DRM storage with
 * DrmTestData and read it back. waitFor polls while running the main looper, so results that
 * background threads post to the UI thread arrive.
 */
package pl.lorriren.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import pl.lorriren.ShopTesting;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torlator.drm.DrmTestData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pl.lorriren.SingleTonReleaser;
import pl.lorriren.actions.OpenBookAction;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.PDF2Activity;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CompilationOwner;
import pl.ralsalor.pdf.viewer.R;
import standin.StandInServer;

/**
 * DRM books in the app. The stand-in licence server refuses every request, so the user's DRM jobs
 * end at its refusal; behind that check a DRM book is stored as a download stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class DRMTest {
	/**
	 * DRM_PRODUCT is the product id searched for in the library list and DRM_ID the DRM id of that
	 * book; drmProduct and the seeded document both use DRM_ID, so they describe the same book.
	 */
	private static final int DRM_PRODUCT = 106, DRM_ID = 7001;
	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = ShopTesting.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the external storage directory block counts, so storage-size queries on it report
		// room for a download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 256000, 256000);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// Each test starts with DRM not logged in and without resources left by an earlier test;
		// the log-in tests assert isLogged() is false.
		DRM.getInstance().ReleaseResources();
	}

	@After
	public void tearDown() {
		// Waiting for app threads first keeps a background job from reaching a released singleton
		// or a stopped server.
		ShopTesting.waitForAppThreads();
		SingleTonReleaser.ReleaseAll();
		ShopTesting.stopServer(server);
	}

	/**
	 * Polls up to 300 times, 50 ms apart (about 15 s), running queued main-looper work each round;
	 * if the condition is still false after that, the test fails.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Logs in to the shop (which logs in to DRM too), then offers the DRM book from the not-downloaded list. */
	private LibraryActivity logInAndTapTheDrmBook(boolean online) throws Exception {
		// The shop log-in must answer status 0, and synchronisation must finish before the DRM
		// folder is checked.
		assertEquals(0, ServerAPI.getInstance().getSynchroManager().TryLogIn("test@example.com", "haslo123").getKodStatusu());
		waitFor(() -> ServerAPI.getInstance().getSynchroManager().isSynchronized());
		// Synchronisation has written the DRM folder's .config file, but DRM itself is still not
		// logged in.
		assertTrue(new File(Environment.getExternalStorageDirectory(), CompilationOwner.getDRMFolder() + "/.config").isFile());
		assertFalse(DRM.getInstance().isLogged());
		LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class,
				new Intent(app, LibraryActivity.class).putExtra("GoToUndownloaded", true)).setup().get();
		// Read when the tap is handled: true takes the download path of the first test, false the
		// queued path of the second.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlinePreference", online).commit();
		AdapterView<?> list = lib.findViewById(R.id.GridViewList);
		// There is no bound on pos, so the DRM product must be in the list the adapter shows.
		int pos = 0;
		while (((Product) list.getAdapter().getItem(pos)).getId() != DRM_PRODUCT)
			pos++;
		lib.onItemClick(list, null, pos, pos);
		// Confirms the dialog the tap opened, then runs the main looper so the work the
		// confirmation posts takes place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return lib;
	}

	@Test
	public void downloadingADrmBookIsRefusedWithTheErrorToast() throws Exception {
		logInAndTapTheDrmBook(true);
		// Online, the refusal ends the job at once: an error toast, DRM still unlogged, nothing in
		// getKolejka() and no local DRM ids.
		assertEquals(app.getString(R.string.msg_downloaded_add_error), ShadowToast.getTextOfLatestToast());
		assertFalse(DRM.getInstance().isLogged());
		assertEquals(0, DownloadManager.getInastnce().getKolejka().length);
		assertEquals(0, DRM.getInstance().getLocalDrmInts().length);
	}

	@Test
	public void aDrmBookQueuedOfflineIsDroppedOnceOnlineWithTheSubscriptionAlertNamingIt() throws Exception {
		logInAndTapTheDrmBook(false);
		// Offline, the tap only reports that the element started and leaves the job waiting.
		assertEquals(app.getString(R.string.msg_downloaded_element_start), ShadowToast.getTextOfLatestToast());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlinePreference", true).commit();
		// The expected alert fills the %1 placeholder with the product's title, the same title
		// drmProduct uses.
		String alert = app.getString(R.string.msg_dwn_queue_out_off_torlator_subscription).replace("%1", "Szyfr w bibliotece");
		// Switching onlinePreference to true lets the waiting job run; the test waits until the
		// latest dialog carries that alert, and the queue must then be empty.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& alert.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(0, DownloadManager.getInastnce().getKolejka().length);
	}

	/** A library product on the device (file status 2) that is the DRM book. */
	private static Product drmProduct(int fileType) {
		// The sixth constructor argument is the file type: the tests pass 3 for FBReader and 1 for
		// PDF2Activity.
		Product p = new Product(DRM_PRODUCT, DRM_ID, "", 0, 0, fileType, 0f, 0, "", "", "", 0, "", "Szyfr w bibliotece", "", "", "",
				"", 0, 0, 0, 0);
		p.setFileStatus(2);
		return p;
	}

	private static Activity open(Product p, Class<? extends Activity> reader) {
		// A bare Activity runs the action, and the reader is then built from the intent that the
		// action started.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new OpenBookAction(p, true, false, true).run(library);
		return Robolectric.buildActivity(reader, shadowOf(library).getNextStartedActivity()).setup().get();
	}

	/** The reader's title and text, "" while it reads. */
	private static String shown(Activity reader) {
		// Walks FBReader's layout: the content view holds its RelativeLayout root, whose first
		// child is the vertical page; child 0 of the page is the title, and child 1 is the
		// ScrollView holding the text.
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String title = ((TextView) page.getChildAt(0)).getText().toString();
		// FBReader sets the title only after its background read ends, so an empty title means
		// nothing has been shown yet.
		return title.isEmpty() ? "" : title + "|" + ((TextView) ((ViewGroup) page.getChildAt(1)).getChildAt(0)).getText();
	}

	@Test
	public void seekingPastTheEndOfABookStreamStopsAtItsEnd() throws Exception {
		// A 10-byte stream declared 10 bytes long; seeking to 20 is past its end.
		JNIInputStream in = new JNIInputStream(new ByteArrayInputStream(new byte[10]), 10, DRM_ID);
		int[] at = { -1 };
		// Runs the seek on a daemon thread joined for 2 s, so a hanging seek fails the assertion
		// with at[0] still -1 instead of blocking the run; a thrown exception also leaves -1.
		Thread seek = new Thread(() -> {
			try {
				at[0] = in.seek(20);
			} catch (Exception e) {
			}
		});
		seek.setDaemon(true);
		seek.start();
		seek.join(2000);
		// The seek stops at 10, the stream length, and a read from there returns an empty array.
		assertEquals(10, at[0]);
		assertEquals(0, in.read(JNIInputStream.BUFFER_SIZE_ARRAY).length);
	}

	@Test
	public void readersCannotOpenADrmBookThatWasNotDownloaded() throws Exception {
		// Nothing was seeded for DRM_ID, so the EPUB reader shows OPEN_ERROR as the title with
		// empty text, and shown gives OPEN_ERROR + "|".
		Activity epub = open(drmProduct(3), FBReader.class);
		waitFor(() -> !shown(epub).isEmpty());
		assertEquals(FBReader.OPEN_ERROR + "|", shown(epub));

		Activity pdf = open(drmProduct(1), PDF2Activity.class);
		// The PDF reader finishes instead and reports its read error in a toast.
		waitFor(() -> pdf.isFinishing());
		assertEquals(app.getString(R.string.msg_pdf_read_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoredDrmBookIsListedOpenedDecryptedAndShowsItsCover() throws Exception {
		// A minimal EPUB in memory: container.xml points to book.opf, whose title is Szyfr and
		// whose one spine item is c.xhtml.
		ByteArrayOutputStream epub = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(epub);
		String[][] entries = { { "mimetype", "application/epub+zip" },
				{ "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"book.opf\"/></rootfiles></container>" },
				{ "book.opf", "<package><metadata><dc:title>Szyfr</dc:title></metadata><manifest><item id=\"c\" href=\"c.xhtml\"/>"
						+ "</manifest><spine><itemref idref=\"c\"/></spine></package>" },
				{ "c.xhtml", "<html><body><p>Na marginesie.</p></body></html>" } };
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes("UTF-8"));
		}
		zip.close();
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		// A 40×60 PNG cover; its size gives the getImage result checked at the end.
		Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);

		DRM.getInstance();
		// Seeds the DRM folder with a document for DRM_ID and a bundle of the cover and the EPUB;
		// the EPUB is encrypted with the same value 1 that is given to document.
		DrmTestData.seed(app, CompilationOwner.getDRMFolder(), DrmTestData.document(DRM_ID, "Szyfr w bibliotece", 1),
				DrmTestData.bundle(new String[] { "miniature.jpg", "szyfr.epub" },
						new byte[][] { cover.toByteArray(), DrmTestData.encrypt(epub.toByteArray(), 1) }));

		assertArrayEquals(new int[] { DRM_ID }, DRM.getInstance().getLocalDrmInts());
		StreamLengthPair pair = DRM.getInstance().getStreamForId(DRM_ID);
		// The stream for DRM_ID has the EPUB's plain length and decrypts to its exact bytes; an id
		// with no data gives a pair whose IS is null.
		assertEquals(epub.size(), pair.LENGTH);
		assertArrayEquals(epub.toByteArray(), pair.IS.readAllBytes());
		assertNull(DRM.getInstance().getStreamForId(DRM_ID + 1).IS);

		Activity reader = open(drmProduct(3), FBReader.class);
		waitFor(() -> !shown(reader).isEmpty());
		// The reader opens the seeded book by its DRM id and shows the OPF title and the chapter
		// text without its HTML.
		assertEquals("Szyfr|Na marginesie.", shown(reader));

		// The 40×60 cover is fitted into a 20×20 box with its aspect kept: the height 60 becomes
		// 20, and the width 40 × 20 / 60 = 13.3 truncates to 13.
		Bitmap bmp = DRM.getImage(DRM_ID, 20, 20);
		assertEquals(13, bmp.getWidth());
		assertEquals(20, bmp.getHeight());
	}
}
