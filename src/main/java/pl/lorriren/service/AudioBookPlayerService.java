package pl.lorriren.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.activities.AudioActivity;
import pl.lorriren.audio.AudioBookPlayer;
import pl.lorriren.audio.AudioStartStopListener;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.Skin;

/**
 * Keeps the audiobook player alive while no player screen is shown, and shows the ongoing
 * playback notification, which brings the player screen back.
 */
public class AudioBookPlayerService extends Service implements AudioStartStopListener {

	private static final String NOTIFICATION_TAG = "AudioBookPlayer";
	private static final int NOTIFICATION_ID = 1;

	private static boolean running = false;
	/**
	 * Outlives a service instance, so a new service can give back the product that was playing.
	 */
	private static Product product = null;

	private final IBinder binder = new AudioLocalBinder();
	private AudioBookPlayer player;
	private NotificationManager mNM;

	public class AudioLocalBinder extends Binder {
		public AudioBookPlayerService getService() {
			return AudioBookPlayerService.this;
		}
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		player = new AudioBookPlayer();
		player.addNewPlayListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		player.Dispose();
		RemoveNotification();
		running = false;
		super.onDestroy();
	}

	public AudioBookPlayer getPlayer() {
		return player;
	}

	/**
	 * Loads the product's album into the player; another product than the one held stops the
	 * playback first. False when there is no product or its album can't be read.
	 */
	public boolean LoadAlbum(Product p) {
		if (p == null)
			return false;
		if (product != null && p != product && !p.equals(product)) {
			player.Dispose();
			RemoveNotification();
		}
		String folder = p.isUserFile() ? p.getName() : DownloadManager.MD5(String.valueOf(p.getId()));
		boolean re = player.setAlbum(folder, p.isUserFile(), this);
		if (re)
			product = p;
		return re;
	}

	public boolean isReady() {
		return player != null && player.isReady();
	}

	public boolean canRestoreProduct() {
		return product != null;
	}

	public Product restoreProduct() {
		return product;
	}

	public void ClearProduct() {
		product = null;
	}

	public void RemoveNotification() {
		mNM.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
	}

	/***********************************************************
	 * AudioStartStopListener
	 ***********************************************************/
	public void OnNewPlaing(int index, int count, CharSequence title) {
		int iconRid = Skin.getSkin() == Skin.SKIN_WP ? R.drawable.icon_wp : R.drawable.icon;
		Notification notification = new Notification(iconRid, title, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// No extras: the player screen then takes the product this service holds.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, AudioActivity.class), PendingIntent.FLAG_IMMUTABLE);
		notification.setLatestEventInfo(this, title, "fragment " + (index + 1) + " / " + count, contentIntent);
		mNM.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
	}

	public void onNewState(int state) {
	}
}
