/*
 * Drives AudioActivity against a real AudioBookPlayerService created by Robolectric. Its binder is
 * registered with the shadow application, so the activity's bindService connects to the very
 * service whose getPlayer the tests inspect. Each test opens the activity with an intent, clicks
 * its buttons, menu items and list rows, and checks the player's part and position, the shown
 * texts, notifications, bookmarks in AudioMarkManager and the download manager's states. Time
 * moves by idling the main looper: idle runs what is posted, and idleFor also advances the clock
 * so that parts play to their end. tearDown clears and destroys the service and releases the
 * download manager.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.ralsalor.pdf.viewer.audio.Track;
import pl.lorriren.audio.AudioMarkManager;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadJobsTest;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.service.AudioBookPlayerService;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Part;

/**
 * The audiobook player on a two-part audiobook laid out as the download manager leaves it
 * (ini, parts and cover_xl in A/MD5(id)); the media player is Robolectric's, each part 60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
	/**
	 * Length of every part in milliseconds. The media info provider reports it for any data
	 * source, so each row reads 00:01:00, and idleFor(LENGTH) always carries playback past a
	 * part's end.
	 */
	private static final int LENGTH = 60000;
	private Application app;
	private Product product;
	private File folder;
	/**
	 * One instance serves every activity opened in a test; reopen destroys it and binds a new one.
	 */
	private AudioBookPlayerService service;
	/**
	 * Kept so tests can pause, stop and destroy the current activity, which reopen and the
	 * notification tests do.
	 */
	private ActivityController<AudioActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DownloadJobsTest.clean();
		// The second MediaInfo argument is the preparation delay. At 0, preparing a part completes
		// without waiting.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		product = new Product(202, 0, "", 0, 0, 2, 34.9f, 0, "", "", "pl", 0, "Ewa Tropiciel",
				"Śledztwo na dworcu", "", "", "", "", 0, 0, 0, 0);
		// The folder is named by MD5 of the id string, the same value the albumName extra in
		// open() carries.
		folder = new File(CompilationOwner.getAudioBookFolder() + "/" + DownloadManager.MD5("202"));
		folder.mkdirs();
		writeAlbum(true, true);
		try (FileOutputStream cover = new FileOutputStream(new File(folder, "cover_xl"))) {
			// A 20×30 JPEG, enough to decode. The first test checks that it ends up as the
			// player's background bitmap.
			Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
		}
		setUpService();
	}

	private void setUpService() {
		// Only create() is called: the service is never bound by the system. The next line makes
		// any bindService for this component return this service's onBind binder.
		service = Robolectric.buildService(AudioBookPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioBookPlayerService.class),
				service.onBind(null));
	}

	@After
	public void tearDown() {
		// The service is built by hand rather than through a running activity, so the test
		// destroys it itself.
		service.ClearProduct();
		service.onDestroy();
		DownloadJobsTest.release();
	}

	/**
	 * Writes one empty file per part, named MD5("202" + i), and serialises an Album into ini. Each
	 * Track carries its ready flag, which decides whether the player treats the part as
	 * downloaded. Tests call it again to overwrite ini, for example with the second part not
	 * ready.
	 */
	private void writeAlbum(boolean firstReady, boolean secondReady) throws Exception {
		Track[] tracks = new Track[2];
		boolean[] ready = { firstReady, secondReady };
		for (int i = 0; i < 2; i++) {
			File part = new File(folder, DownloadManager.MD5("202" + i));
			new FileOutputStream(part).close();
			tracks[i] = new Track("http://127.0.0.1/files/p" + i + ".mp3", ready[i], part.getPath());
		}
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(folder, "ini")));
		oos.writeObject(new Album("Śledztwo na dworcu", tracks, 202));
		oos.close();
	}

	private AudioActivity open(Intent intent) {
		// Binding happens during setup, but the service connection callbacks are posted, so the
		// idle is needed before the player shows part data.
		controller = Robolectric.buildActivity(AudioActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	private AudioActivity open() {
		return open(new Intent(app, AudioActivity.class).putExtra("product", product).putExtra("normalMode", true)
				.putExtra("userFile", false).putExtra("albumName", DownloadManager.MD5("202")));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times, 20 ms apart, so about 2 s, idling each round for results posted
		// by background threads. It then asserts the final state, so a timeout fails the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Depth-first search. A view that isn't VISIBLE hides its whole subtree from the match, even
	 * when a child's text is equal.
	 */
	private static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static String text(AudioActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String rowTime(AudioActivity a, int row) {
		ListView list = a.findViewById(R.id.PlayerViewList);
		// A fresh row view is built from the adapter each time, so it reflects durations filled in
		// after the list was first shown.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.PlayerListRowTime)).getText().toString();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void opensWithNameAuthorCoverAndPartLengths() throws Exception {
		AudioActivity a = open();
		View root = a.getWindow().getDecorView();
		assertTrue(shows(root, "Śledztwo na dworcu"));
		assertTrue(shows(root, "Ewa Tropiciel"));
		assertTrue(a.findViewById(R.id.Body).getBackground() instanceof BitmapDrawable);
		assertEquals("fragment 1 / 2", text(a, R.id.PlayerChapterName));
		// Durations are read after opening, so the test waits on the second row. Once that row is
		// filled the first one already is.
		waitFor(() -> "00:01:00".equals(rowTime(a, 1)));
		assertEquals("00:01:00", rowTime(a, 0));
	}

	@Test
	public void playPauseNextBackSeekAndMoveOn() throws Exception {
		AudioActivity a = open();
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		assertTrue(service.getPlayer().isPlaying());
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		assertFalse(service.getPlayer().isPlaying());

		a.findViewById(R.id.PlayerNext).performClick();
		idle();
		assertEquals(1, service.getPlayer().getCurPlaingNumber());
		assertEquals("fragment 2 / 2", text(a, R.id.PlayerChapterName));
		a.findViewById(R.id.PlayerBack).performClick();
		idle();
		assertEquals(0, service.getPlayer().getCurPlaingNumber());
		assertEquals("fragment 1 / 2", text(a, R.id.PlayerChapterName));

		SeekBar bar = a.findViewById(R.id.PlayerPasekPostepu);
		// The seek is applied on stopping the touch; the tolerance of 1000 ms allows for playback
		// moving on meanwhile.
		a.onStartTrackingTouch(bar);
		a.onProgressChanged(bar, 50000, true);
		a.onStopTrackingTouch(bar);
		idle();
		assertEquals(50000, service.getPlayer().getCurPosition(), 1000);

		// From 50000 ms, 60 s more runs past the end of part 1, so the player moves to part 2 and
		// keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
		assertEquals(1, service.getPlayer().getCurPlaingNumber());
		assertTrue(service.getPlayer().isPlaying());
		assertEquals("fragment 2 / 2", text(a, R.id.PlayerChapterName));

		// The last part's end stops playback, goes back to part 1 and removes the playback
		// notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
		assertFalse(service.getPlayer().isPlaying());
		assertEquals("fragment 1 / 2", text(a, R.id.PlayerChapterName));
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void playbackNotificationBringsThePlayerBack() throws Exception {
		AudioActivity a = open();
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Śledztwo na dworcu", shadowOf(n).getContentTitle().toString());
		assertEquals("fragment 1 / 2", shadowOf(n).getContentText().toString());
		Intent back = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AudioActivity.class.getName(), back.getComponent().getClassName());
		// The notification's intent has no extras, so reopening from it must get the product from
		// the running service.
		assertNull(back.getExtras());

		controller.pause().stop().destroy();
		AudioActivity again = open(back);
		assertTrue(shows(again.getWindow().getDecorView(), "Śledztwo na dworcu"));
		assertTrue(service.getPlayer().isPlaying());

		again.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		// Pausing removes the notification, so only playback keeps one shown.
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void tableOfContentsPanelOpensAndBackClosesIt() {
		AudioActivity a = open();
		View toc = a.findViewById(R.id.PlayerViewList);
		assertFalse(toc.getVisibility() == View.VISIBLE);
		shadowOf(a).clickMenuItem(R.id.PlayerMenuToc);
		assertEquals(View.VISIBLE, toc.getVisibility());
		// Back is consumed while the contents list is open: onKeyDown returns true and the
		// activity does not finish.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
		// The list is not hidden immediately; it disappears only after 2 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(toc.getVisibility() == View.VISIBLE);
	}

	@Test
	public void bookmarksAddListJumpDelete() throws Exception {
		AudioActivity a = open();
		a.findViewById(R.id.PlayerNext).performClick();
		idle();
		// The bookmark is taken on part 2 at 20000 ms. The test then moves to part 1, so choosing
		// the bookmark must switch parts as well as seek.
		service.getPlayer().setPosition(20000);

		shadowOf(a).clickMenuItem(R.id.PlayerMenuAddMark);
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.InputZakladka)).setText("Świadek");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_bookmark_added), ShadowToast.getTextOfLatestToast());
		assertEquals(1, AudioMarkManager.getInstance().Get(202).length);

		a.findViewById(R.id.PlayerBack).performClick();
		idle();
		shadowOf(a).clickMenuItem(R.id.PlayerMenuMarks);
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView marks = list.getListView();
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals("Świadek", ((TextView) row.findViewById(R.id.MarkName)).getText().toString());
		row.findViewById(R.id.MarkLay).performClick();
		idle();
		assertEquals(1, service.getPlayer().getCurPlaingNumber());
		assertEquals(20000, service.getPlayer().getCurPosition(), 1000);

		row.findViewById(R.id.MarkLay).performLongClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Once the last bookmark is deleted, Get answers null rather than an empty array.
		assertNull(AudioMarkManager.getInstance().Get(202));
	}

	@Test
	public void partNotDownloadedOffersItsDownload() throws Exception {
		writeAlbum(true, false);
		Part[] parts = { new Part("p0.mp3", "http://127.0.0.1:9/p0.mp3", 5184), new Part("p1.mp3", "http://127.0.0.1:9/p1.mp3", 5184) };
		// The download element for 202 marks part 0 ready and part 1 not working. The player's
		// offer for the missing part has to turn that part's work on.
		DownloadElement de = new DownloadElement("Śledztwo na dworcu", parts, 202, "", 2, false);
		de.setReady(0, true);
		de.setWorking(1, false);
		DownloadManager.getInastnce().addElement(de);
		AudioActivity a = open();

		ListView list = a.findViewById(R.id.PlayerViewList);
		// Row 1 is the part written as not ready, so tapping it offers its download instead of
		// playing.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(offer).getMessage().toString().equals(app.getString(R.string.msg_download_now)));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(DownloadManager.getInastnce().getWorkingState(202, 1));
	}

	/**
	 * No download element exists for 202, only one for another book (101). Accepting the download
	 * offer leads to a repair prompt, while book 101's part keeps working.
	 */
	@Test
	public void partOfABookNotQueuedIsOfferedForRepairWhileAnotherDownloads() throws Exception {
		writeAlbum(true, false);
		Part[] pdf = { new Part("a.pdf", "http://127.0.0.1:9/a.pdf", 1000) };
		DownloadManager.getInastnce().addElement(new DownloadElement("Ogród", pdf, 101, "", 1, true));
		AudioActivity a = open();

		ListView list = a.findViewById(R.id.PlayerViewList);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog repair = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.msg_player_download_this_failed_repair), shadowOf(repair).getMessage().toString());
		assertTrue(DownloadManager.getInastnce().getWorkingState(101, 0));
	}

	@Test
	public void aNewSessionResumesWherePlaybackWasLeft() throws Exception {
		AudioActivity a = open();
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		// Playback is at part 1, 40000 ms when the second click pauses it. Closing and reopening
		// both the activity and the service must come back to that spot.
		service.getPlayer().setPosition(40000);
		idle();
		a.findViewById(R.id.PlayerPlayPause).performClick();
		a = reopen();
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		assertEquals(0, service.getPlayer().getCurPlaingNumber());
		assertEquals(40000, service.getPlayer().getCurPosition(), 1000);

		a.findViewById(R.id.PlayerNext).performClick();
		idle();
		// Moving to part 2 without playing is still remembered: after reopening, part 2 is shown
		// and plays from its start.
		a = reopen();
		assertEquals("fragment 2 / 2", text(a, R.id.PlayerChapterName));
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		assertEquals(1, service.getPlayer().getCurPlaingNumber());
		assertEquals(0, service.getPlayer().getCurPosition(), 1000);
	}

	/** Closes the player and its service, then opens them again. */
	private AudioActivity reopen() {
		// The activity is destroyed before the service, so it unbinds from the old instance.
		// setUpService then registers the new one for the next bind.
		controller.pause().stop().destroy();
		service.onDestroy();
		setUpService();
		return open();
	}

	/**
	 * A bookmark needs running playback, and refusing it also closes the dialog. While playing, an
	 * empty name is refused with its own toast, and nothing is stored in either case.
	 */
	@Test
	public void bookmarkNeedsPlaybackAndAName() {
		AudioActivity a = open();
		shadowOf(a).clickMenuItem(R.id.PlayerMenuAddMark);
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.InputZakladka)).setText("Nic");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_not_paling), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		shadowOf(a).clickMenuItem(R.id.PlayerMenuAddMark);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_search_word_length_0), ShadowToast.getTextOfLatestToast());
		assertNull(AudioMarkManager.getInstance().Get(202));
	}

	@Test
	public void playingPastTheLastPartIsRefused() {
		open();
		// Parts are numbered 0 and 1, so 2 is past the end and play reports false.
		assertFalse(service.getPlayer().play(2));
	}

	@Test
	public void aStoppedPartPlaysAgain() throws Exception {
		AudioActivity a = open();
		a.findViewById(R.id.PlayerPlayPause).performClick();
		idle();
		service.getPlayer().stop();
		assertTrue(service.getPlayer().play(0));
		assertTrue(service.getPlayer().isPlaying());
		// An array, because the listener lambda needs an effectively final holder it can write to.
		// The listener is called from the seeker thread, so waitFor polls for the value.
		int[] seen = { -1 };
		service.getPlayer().addOnSeekChangedListener((poz, max) -> seen[0] = poz);
		service.getPlayer().setPosition(30000);
		waitFor(() -> seen[0] >= 30000);
	}

	/** Live seeker threads (AudioBookPlayer.run) in this JVM. */
	private static long seekers() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().equals("pl.lorriren.audio.AudioBookPlayer") && f.getMethodName().equals("run"))).count();
	}

	@Test
	public void movingBetweenPartsKeepsOneSeeker() throws Exception {
		AudioActivity a = open();
		// Play, next and back are clicked without idling between them. After that exactly one
		// seeker thread may remain; waitFor gives ended threads time to leave.
		a.findViewById(R.id.PlayerPlayPause).performClick();
		a.findViewById(R.id.PlayerNext).performClick();
		a.findViewById(R.id.PlayerBack).performClick();
		idle();
		waitFor(() -> seekers() == 1);
	}

	@Test
	public void aClosedPlayerGetsNoMoreCallbacks() throws Exception {
		// The download manager is created before the activity opens, so the activity's listener
		// registration goes to this instance. removeDownloadListener returning false after destroy
		// shows the activity already took itself off.
		DownloadManager.getInastnce();
		AudioActivity a = open();
		String time = text(a, R.id.cur_time);
		controller.pause().stop().destroy();
		assertFalse(DownloadManager.getInastnce().removeDownloadListener(a));

		int[] seen = { -1 };
		service.getPlayer().addOnSeekChangedListener((poz, max) -> seen[0] = poz);
		service.getPlayer().play(0);
		service.getPlayer().setPosition(30000);
		waitFor(() -> seen[0] >= 30000);
		// Playback events after destroy must change neither the time label nor the play/pause icon
		// of the closed activity.
		assertEquals(time, text(a, R.id.cur_time));
		assertEquals(R.drawable.player_play,
				shadowOf(((ImageButton) a.findViewById(R.id.PlayerPlayPause)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backBeforeAnyPartIsCurrentDoesNothing() {
		// Not idled: the service is not connected yet, so no part is current.
		controller = Robolectric.buildActivity(AudioActivity.class, new Intent(app, AudioActivity.class)
				.putExtra("product", product).putExtra("normalMode", true)).create().start().resume();
		controller.get().findViewById(R.id.PlayerBack).performClick();
		idle();
		// Back with no current part leaves the label at part 1 of 2 instead of moving or failing.
		assertEquals("fragment 1 / 2", text(controller.get(), R.id.PlayerChapterName));
	}

	@Test
	public void repairFromThePlaybackNotificationDeletesTheAlbumIni() throws Exception {
		writeAlbum(true, false);
		open();
		controller.pause().stop().destroy();
		// As from the playback notification: no extras, the service gives the product back.
		AudioActivity a = open(new Intent(app, AudioActivity.class));
		ListView list = a.findViewById(R.id.PlayerViewList);
		// Row 1 is not ready. The first OK accepts its download, and since no download element
		// exists the second OK accepts the repair, which deletes ini.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(folder, "ini").exists());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void playerHeaderKeepsItsTextSizeOnADenseScreen() {
		AudioActivity a = open();
		// Under xhdpi the header's text size in pixels must equal the dimension resource's pixel
		// value, within half a pixel.
		assertEquals(a.getResources().getDimension(R.dimen.player_navigation_header_text_size),
				((TextView) a.findViewById(R.id.HeaderText)).getTextSize(), 0.5f);
	}
}
