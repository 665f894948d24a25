/*
 * Tests book downloads from the library's list of undownloaded books against the server started by
 * ShopTesting. The tests check the stored files, notifications, the download screen and the status
 * line. Before each test, setUp empties the book folders, sets 1000 MB of free space and a Wi-Fi
 * connection, and tests change these through freeSpace, wifi, mobile and the shared preferences.
 * The undownloaded helper logs in and opens the list, then download taps a book and accepts the
 * offer. waitFor polls while idling the main looper until the background download manager reaches
 * the expected state. After each test, tearDown waits for app threads, releases the singletons and
 * folders, and stops the server.
 */
package pl.lorriren.downloadmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import pl.lorriren.ShopTesting;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.activities.AudioActivity;
import pl.lorriren.activities.DownloadActivity;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.PDF2Activity;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.protection.xor.XorFileInputStream;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.service.AudioBookPlayerService;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.views.DownloadProgress;
import pl.lorriren.views.DownloadToolBar;
import standin.StandInServer;

/**
 * Downloads from the stand-in server as a user starts them: logged in, from the library's list of
 * books not yet on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	/**
	 * The server is started in setUp and stopped in tearDown.
	 */
	private StandInServer server;
	private Application app;
	private ConnectivityManager cm;
	/**
	 * Set by undownloaded, so a test can later drive the library's lifecycle to its end.
	 */
	private ActivityController<LibraryActivity> library;

	@Before
	public void setUp() throws Exception {
		server = ShopTesting.startServer();
		app = RuntimeEnvironment.getApplication();
		clean();
		cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		freeSpace(1000);
		wifi();
	}

	@After
	public void tearDown() {
		ShopTesting.waitForAppThreads();
		release();
		ShopTesting.stopServer(server);
	}

	/**
	 * ShadowStatFs works in 4096-byte blocks, so 256 blocks make one MiB. For example, 1000 gives
	 * 256000 blocks, about 1 GB, for total, free and available space alike.
	 */
	private static void freeSpace(int mb) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
	}

	private void wifi() {
		// A connected Wi-Fi network is made the active one, the state in which downloads run
		// without further settings.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void mobile() {
		// A connected mobile network is made the active one. In the tests it holds downloads back
		// until networkPreference is set or Wi-Fi returns.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Drops the app's singletons and book folders, which outlive a test. */
	public static void release() {
		// Tasks already posted to the main looper run before the singletons are dropped.
		idle();
		SingleTonReleaser.ReleaseAll();
		ProductManager.getInstance().ReleaseResources();
		LocalLIBManager.getInstance().ReleaseResources();
		clean();
	}

	/** Removes the app's book folders (CompilationOwner keeps the first test's SD card). */
	public static void clean() {
		// The parent of the audiobook folder is removed along with everything under it.
		delete(new File(CompilationOwner.getAudioBookFolder()).getParentFile());
	}

	/**
	 * Deletes depth first, because a directory can be removed only once it is empty. listFiles is
	 * null for a plain or missing file, so the loop is skipped, and a failed delete is ignored.
	 */
	private static void delete(File f) {
		File[] inner = f.listFiles();
		for (int i = 0; inner != null && i < inner.length; i++)
			delete(inner[i]);
		f.delete();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 300 times, 50 ms apart, for about 15 seconds in all. It idles the main looper on
	 * each pass so that updates posted from background threads reach the views. The last assert
	 * fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Logs in and opens the library's list of books not downloaded yet. */
	private LibraryActivity undownloaded(String mail, String pass) throws Exception {
		// Status code 0 means the login succeeded. The list is opened only after synchronisation,
		// so it already holds the account's books.
		assertEquals(0, ServerAPI.getInstance().getSynchroManager().TryLogIn(mail, pass).getKodStatusu());
		waitFor(() -> ServerAPI.getInstance().getSynchroManager().isSynchronized());
		library = Robolectric.buildActivity(LibraryActivity.class,
				new Intent(app, LibraryActivity.class).putExtra("GoToUndownloaded", true)).setup();
		idle();
		return library.get();
	}

	/** Taps the book in the list (a series first opens to its parts) and accepts the download offer. */
	private void download(LibraryActivity lib, int id) throws Exception {
		// The book may show up only after the list has loaded, so it is polled for. A series
		// counts as a match because its parts are not listed until it is opened.
		AdapterView<?> list = lib.findViewById(R.id.GridViewList);
		waitFor(() -> position(list, id, true) >= 0);
		int pos = position(list, id, true);
		boolean series = ((Product) list.getAdapter().getItem(pos)).hasChildrens();
		// Tapping a series opens it, and the exact part is then looked up with orSeries false and
		// tapped as well.
		lib.onItemClick(list, null, pos, pos);
		if (series) {
			pos = position(list, id, false);
			lib.onItemClick(list, null, pos, pos);
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must be the download offer, so a tap that showed anything else fails
		// here instead of later.
		assertEquals(app.getString(R.string.dialog_not_downloaded_what_to_do), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Returns the position of the non-series product with the given id or, when orSeries is set,
	 * of a series containing it, and -1 if there is none. Since && binds tighter than ||, the id
	 * match needs a product without children.
	 */
	private static int position(AdapterView<?> list, int id, boolean orSeries) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Product p = (Product) list.getAdapter().getItem(i);
			if (p.getId() == id && !p.hasChildrens() || orSeries && p.containsChild(id))
				return i;
		}
		return -1;
	}

	/**
	 * A part's path is the ebook or audiobook folder, then MD5 of the id, then MD5 of the id
	 * followed by the part index. For example, id 202 and index 1 give MD5("202")/MD5("2021").
	 */
	private static File part(int id, int i, boolean audio) {
		String dir = audio ? CompilationOwner.getAudioBookFolder() : CompilationOwner.getEBookFolder();
		return new File(dir + "/" + DownloadManager.MD5(String.valueOf(id)) + "/" + DownloadManager.MD5(id + "" + i));
	}

	/**
	 * Reads the unchanged source file that the server sends, for comparing with what was stored.
	 */
	private static byte[] original(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/standin/data/" + name).toPath());
	}

	/** The player service, bound as the app binds it; Robolectric's media player gives each part 60 s. */
	private AudioBookPlayerService playerService() {
		// Every media source reports a duration of 60000 ms, so the player can prepare the parts.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioBookPlayerService service = Robolectric.buildService(AudioBookPlayerService.class).create().get();
		// Binding the service's component then hands the app this instance's binder, so the test
		// can query the same player the screen drives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioBookPlayerService.class),
				service.onBind(null));
		return service;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Searches the view and all its descendants depth first for a TextView whose text equals the
	 * given text exactly.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/**
	 * Collects every view in the tree with the given id, the root included and in layout order.
	 * Several rows of a list share one id.
	 */
	private static List<View> all(View v, int id) {
		List<View> found = new ArrayList<View>();
		if (v.getId() == id)
			found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found.addAll(all(((ViewGroup) v).getChildAt(i), id));
		return found;
	}

	private static String toolbar(Activity a) {
		return ((TextView) a.findViewById(R.id.ListDownloadToolBar)).getText().toString();
	}

	/**
	 * The PDF must be stored encrypted: its bytes differ from the original but read back equal
	 * through XorFileInputStream with the book's key. The epub is stored byte for byte.
	 */
	@Test
	public void downloadsPdfXorProtectedAndEpubPlain() throws Exception {
		LibraryActivity lib = undownloaded("test@example.com", "haslo123");
		download(lib, 101);
		download(lib, 102);
		waitFor(() -> !DownloadManager.getInastnce().isWorking());
		byte[] pdf = original("ogrod.pdf");
		assertFalse(Arrays.equals(pdf, Files.readAllBytes(part(101, 0, false).toPath())));
		try (InputStream in = new XorFileInputStream(part(101, 0, false), Product.getXorKey(101))) {
			assertArrayEquals(pdf, in.readAllBytes());
		}
		assertArrayEquals(original("wiatr1.epub"), Files.readAllBytes(part(102, 0, false).toPath()));

		// Each finished book's notification id is its product id. Its intent opens the matching
		// reader with the stored part's path as BookPath.
		Intent pdfReader = shadowOf(shadowOf(notifications()).getNotification(101).contentIntent).getSavedIntent();
		assertEquals(PDF2Activity.class.getName(), pdfReader.getComponent().getClassName());
		assertEquals(part(101, 0, false).getAbsolutePath(), pdfReader.getStringExtra("BookPath"));
		Intent epubReader = shadowOf(shadowOf(notifications()).getNotification(102).contentIntent).getSavedIntent();
		assertEquals(FBReader.class.getName(), epubReader.getComponent().getClassName());
		assertEquals(part(102, 0, false).getAbsolutePath(), epubReader.getStringExtra("BookPath"));
	}

	@Test
	public void resumesAPartWithRange() throws Exception {
		byte[] epub = original("wiatr1.epub");
		// The first 1000 bytes of the epub are already on disk, so the download has to resume at
		// byte 1000 and fill in the rest.
		part(102, 0, false).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(part(102, 0, false))) {
			out.write(epub, 0, 1000);
		}
		LibraryActivity lib = undownloaded("test@example.com", "haslo123");
		download(lib, 102);
		waitFor(() -> !DownloadManager.getInastnce().isWorking());
		assertArrayEquals(epub, Files.readAllBytes(part(102, 0, false).toPath()));
	}

	@Test
	public void aPartResumedFromAServerThatIgnoresTheRangeIsWrittenOnce() throws Exception {
		byte[] epub = original("wiatr1.epub");
		part(102, 0, false).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(part(102, 0, false))) {
			out.write(epub, 0, 1000);
		}
		// a file server that answers every request with the whole file
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		whole.createContext("/", ex -> {
			ex.sendResponseHeaders(200, epub.length);
			ex.getResponseBody().write(epub);
			ex.close();
		});
		whole.start();
		try {
			assertTrue(DownloadManager.getInastnce().getFile(
					"http://127.0.0.1:" + whole.getAddress().getPort() + "/wiatr1.epub", 102, 0, 3, false));
		} finally {
			whole.stop(0);
		}
		// The server ignored the range and sent the whole file, so the part must equal the file
		// exactly and not have the whole file added after the first 1000 bytes.
		assertArrayEquals(epub, Files.readAllBytes(part(102, 0, false).toPath()));
	}

	@Test
	public void progressNotificationThenDownloadedOneOpensThePlayer() throws Exception {
		// On a mobile network the download waits after being accepted. Switching to Wi-Fi with 2
		// MB free then makes it stop for lack of space.
		mobile();
		LibraryActivity lib = undownloaded("druga@example.com", "haslo456");
		download(lib, 202);
		freeSpace(2);
		wifi();
		waitFor(() -> toolbar(lib).equals(app.getString(R.string.msg_dwn_queue_out_off_space)));
		Notification progress = shadowOf(notifications()).getNotification(202);
		// While waiting, the notification is an ongoing one with the progress layout, and it opens
		// the download screen.
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.layout.progress_notif_lay, progress.contentView.getLayoutId());
		assertEquals(DownloadActivity.class.getName(),
				shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(part(202, 0, true).exists());

		// With space back, both audio parts download. The part at index 1 is compared with the
		// original second file.
		freeSpace(1000);
		waitFor(() -> !DownloadManager.getInastnce().isWorking());
		assertArrayEquals(original("sledztwo_02.mp3"), Files.readAllBytes(part(202, 1, true).toPath()));
		Notification done = shadowOf(notifications()).getNotification(202);
		// The finished notification cancels itself when tapped and opens the player for the album
		// named by MD5 of the id.
		assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(AudioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(DownloadManager.MD5("202"), open.getStringExtra("albumName"));
		AudioBookPlayerService service = playerService();
		AudioActivity player = Robolectric.buildActivity(AudioActivity.class, open).setup().get();
		idle();
		assertTrue(shows(player.findViewById(R.id.NavigationTopBar), "Śledztwo na dworcu"));
		// The player lists both parts and, after a tap on play, the bound service's player must be
		// playing.
		assertEquals(2, ((ListView) player.findViewById(R.id.PlayerViewList)).getAdapter().getCount());
		player.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		assertTrue(service.getPlayer().isPlaying());
		service.ClearProduct();
		service.onDestroy();
	}

	@Test
	public void downloadScreenStopsStartsAndPlaysParts() throws Exception {
		mobile();
		LibraryActivity lib = undownloaded("druga@example.com", "haslo456");
		download(lib, 202);
		// The download screen shows the book with 0 of its 2 parts downloaded.
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		View rows = screen.findViewById(R.id.DownloadKolejkaHolder);
		assertTrue(shows(rows, "Śledztwo na dworcu"));
		assertTrue(shows(rows, "Pobrano 0 z 2"));
		assertTrue(shows(rows, "2/2"));

		List<View> onOff = all(rows, R.id.ElementOnOff);
		// The second row's switch turns off downloading of the part at index 1.
		onOff.get(1).performClick();
		assertFalse(DownloadManager.getInastnce().getWorkingState(202, 1));

		AudioBookPlayerService service = playerService();
		wifi();
		View play = all(rows, R.id.ElementPlayPause).get(0);
		// On Wi-Fi the first part downloads while the switched-off second part holds the queue
		// waiting. The first part then becomes playable from its row.
		waitFor(() -> toolbar(lib).equals(app.getString(R.string.msg_waiting_to_resume)));
		assertEquals(View.VISIBLE, play.getVisibility());
		assertTrue(shows(rows, "Pobrano 1 z 2"));
		play.performClick();
		idle();
		assertTrue(service.getPlayer().isPlaying());
		service.ClearProduct();
		service.onDestroy();

		assertTrue(part(202, 0, true).exists());
		assertFalse(part(202, 1, true).exists());
		// Two clicks on the row's download button must leave the part at index 1 set to download
		// again. The screen finishes once nothing is left to download.
		all(rows, R.id.DownloadPlayPause).get(0).performClick();
		all(rows, R.id.DownloadPlayPause).get(0).performClick();
		assertTrue(DownloadManager.getInastnce().getWorkingState(202, 1));
		waitFor(() -> screen.isFinishing());
		assertTrue(part(202, 1, true).exists());
	}

	@Test
	public void downloadScreenDropsEachFinishedBookBesideAProgressBar() throws Exception {
		mobile();
		LibraryActivity lib = undownloaded("test@example.com", "haslo123");
		download(lib, 101);
		download(lib, 201);
		// A cover's bar of the audiobook, which stops listening on the first finished download.
		new DownloadProgress(lib).bindWithDownloadQueue(ProductManager.getInstance().getProduct(201, 201, true));
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		View rows = screen.findViewById(R.id.DownloadKolejkaHolder);
		assertTrue(shows(rows, "Ogród nad rzeką") && shows(rows, "Głos w ciemności"));
		wifi();
		waitFor(() -> !DownloadManager.getInastnce().isWorking());
		idle();
		// Once everything has downloaded, neither finished book is left among the screen's rows.
		assertFalse(shows(rows, "Ogród nad rzeką") || shows(rows, "Głos w ciemności"));
	}

	@Test
	public void statusLineTellsWhyItWaitsAndOpensTheDownloadScreen() throws Exception {
		mobile();
		LibraryActivity lib = undownloaded("test@example.com", "haslo123");
		download(lib, 101);
		// Each blocking cause shows its own status text: mobile data only, then the app set
		// offline, then no network at all.
		waitFor(() -> toolbar(lib).equals(app.getString(R.string.msg_dwn_queue_out_off_wifi)));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlinePreference", false).commit();
		waitFor(() -> toolbar(lib).equals(app.getString(R.string.msg_dwn_queue_out_off_online)));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlinePreference", true).commit();
		shadowOf(cm).setActiveNetworkInfo(null);
		waitFor(() -> toolbar(lib).equals(app.getString(R.string.msg_dwn_queue_out_off_any)));

		// Tapping the status line opens the download screen, and nothing has been downloaded yet.
		lib.findViewById(R.id.ListDownloadToolBar).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(lib).getNextStartedActivity().getComponent().getClassName());
		assertFalse(part(101, 0, false).exists());

		mobile();
		// With networkPreference set, the mobile network is enough for the download to finish.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("networkPreference", true).commit();
		waitFor(() -> part(101, 0, false).exists() && !DownloadManager.getInastnce().isWorking());

		DownloadToolBar bar = lib.findViewById(R.id.ToolBar);
		library.pause().stop().destroy();
		// Destroying the library must already have removed its toolbar from the download
		// listeners, so removing it again returns false.
		assertFalse(DownloadManager.getInastnce().removeDownloadListener(bar));
	}

	@Test
	public void tooLittleFreeSpaceRefusesTheOffer() throws Exception {
		LibraryActivity lib = undownloaded("test@example.com", "haslo123");
		// 5 MB free is too little, so tapping the first book shows the no-card toast instead of
		// the download offer.
		freeSpace(5);
		AdapterView<?> list = lib.findViewById(R.id.GridViewList);
		lib.onItemClick(list, null, 0, 0);
		idle();
		assertEquals(app.getString(R.string.msg_no_sc_card), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offeredOfflineItFetchesTheLinksOnceOnline() throws Exception {
		LibraryActivity lib = undownloaded("test@example.com", "haslo123");
		// The app is set offline before the offer is accepted. The download is queued with the
		// start toast and waits with the offline status text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlinePreference", false).commit();
		download(lib, 101);
		assertEquals(app.getString(R.string.msg_downloaded_element_start), ShadowToast.getTextOfLatestToast());
		waitFor(() -> toolbar(lib).equals(app.getString(R.string.msg_dwn_queue_out_off_online)));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlinePreference", true).commit();
		// Going online lets the download fetch its links and finish, and the stored PDF decrypts
		// to the original.
		waitFor(() -> !DownloadManager.getInastnce().isWorking());
		try (InputStream in = new XorFileInputStream(part(101, 0, false), Product.getXorKey(101))) {
			assertArrayEquals(original("ogrod.pdf"), in.readAllBytes());
		}
	}

	@Test
	public void aCoverBarFollowsItsBookAfterAnotherOneFinishes() {
		DownloadProgress bar = new DownloadProgress(app);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(bar);
		// The bar follows book 101. An update saying that book 102 is finished must not hide it
		// once book 101 reports progress.
		bar.bindWithDownloadQueue(new Product(101));
		bar.NewPosition(100, true, 0, 102, 1);
		bar.NewPosition(40, false, 0, 101, 0);
		idle();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.Progress).getVisibility());
	}
}
