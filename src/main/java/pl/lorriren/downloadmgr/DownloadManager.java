/*
 * Keeps a persisted queue of publications to download and runs a background worker thread that,
 * about once a second, takes the head of the queue, checks network, preference, login and storage
 * conditions, and then downloads the parts marked as working, either over HTTP with resume support
 * or through the DRM library. The queue is a concurrent queue shared by the worker, the UI methods
 * and two watcher threads. It is written to app-private storage after most changes and restored in
 * the constructor, and a single instance is kept in a static field. Any thread can stop the
 * running transfer by setting a volatile flag that the copy loop polls. Listeners get status codes
 * delivered on the handler's thread, and progress observers get per-part percentages. After each
 * finished part, album or book metadata is serialized next to the downloaded files.
 */
package pl.lorriren.downloadmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;

import com.torlator.api.DownloadListener;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.api.TorlatorSubscriptionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.ralsalor.pdf.viewer.audio.Track;
import pl.ralsalor.pdf.viewer.reader.Book;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.activities.AudioActivity;
import pl.lorriren.drm.DRM;
import pl.lorriren.drm.NotDRMException;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.protection.xor.XorFileOutputStream;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Part;
import pl.lorriren.structs.TypeFile;

/**
 * Implements the DRM library's download callbacks so that DRM progress and subscription failures
 * flow into the same progress and error paths as HTTP parts; it can also be torn down as a static
 * resource.
 */
public class DownloadManager implements DownloadListener, StaticResourceReleaser {

	/**
	 * Set by the constructor, even when the constructor is called directly, and cleared in
	 * ReleaseResources so that getInastnce builds a fresh instance afterwards.
	 */
	private static DownloadManager manager = null;

	/**
	 * Loop condition for the worker and both watcher threads; only ReleaseResources sets it to
	 * false.
	 */
	private boolean worker_work = true;
	private Thread worker;
	private boolean showNotif = true;

	/**
	 * Polled once per buffer in the HTTP copy loop, where true aborts the part with
	 * StoptedCurentDownloadException; the worker sets it back to false when it handles that stop
	 * or when a forced part begins.
	 */
	private volatile boolean needToStopDownload = false;

	private List<ProgressChange> progress;
	private Queue<DownloadElement> kolejka;
	private DownloadElement curDownload;
	private List<NewMessageListener> listener;
	private Handler myHandler;

	/**
	 * The listener_start and listener_stoped pair makes QUEUE_START post once when the queue
	 * becomes non-empty and QUEUE_END post once when it drains again.
	 */
	private boolean listener_blocking = true;
	private boolean listener_start = true;
	private boolean listener_stoped = false;
	/**
	 * When true, a stopped part makes the worker abandon the whole pass instead of retrying the
	 * same part, so the next pass re-reads the queue from its head.
	 */
	private boolean listener_important = false;
	/**
	 * Set when a part does not fit on storage; until free space exceeds testSdMB megabytes, each
	 * pass posts DOWNLOAD_OUT_OFF_SPACE and waits.
	 */
	private boolean outOfSD = false;
	private final int testSdMB = 10;

	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Written by forceDownloadPart; on the next part iteration the worker jumps its index to
	 * forcePart and clears forceLock.
	 */
	private boolean forceLock = false;
	private int forcePart = -1;

	private ConnectivityManager cm;

	public static final String DOWNLOADFILENAME = "dwnmgr";

	/**
	 * Set by onDocumentFailure while DRM.Download runs and read by getFile(DownloadElement) right
	 * after the call returns.
	 */
	private boolean torlatorSubscriptionExceptionFlag = false;

	/**
	 * Last DRM percentage forwarded, so repeated callbacks with the same value are not passed on
	 * again.
	 */
	private int drm_last_prc = 0;

	/**
	 * Group ids whose EPUB files are written through the XOR stream; see isXorRequired.
	 */
	private static int[] XOR_GROUP_IDS = { 31961, 35168, 35169, 35170, 35171, 35172, 35173, 35220 };

	private static final int BUFFER_SIZE = 10240;

	/**
	 * Lazily creates a partial wake lock and a full Wi-Fi lock, then acquires each one that is not
	 * already held. The internal listener calls this on queue and fragment start when
	 * "suppweefeePreference" is on.
	 */
	public void acuWeeFeeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) ZLAndroidApplication.Instance().getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		}

		if (wifiLock == null) {
			WifiManager manager = (WifiManager) ZLAndroidApplication.Instance().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		}

		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	/**
	 * Releases only locks that are currently held and nulls them, so the next acuWeeFeeLock
	 * creates new ones; a lock that exists but is not held keeps its reference.
	 */
	public void acuWeeFeeUnLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	/**
	 * Reflects only the wake lock; the Wi-Fi lock state is not considered.
	 */
	public boolean isLock() {
		return (wakeLock != null) ? wakeLock.isHeld() : false;
	}

	public DownloadManager() {
		// The static field is assigned before any thread starts, so threads that go through the
		// static accessor or pass manager to the DRM library get this instance.
		manager = this;
		RunThread();

		progress = new CopyOnWriteArrayList<ProgressChange>();
		// Restores the queue saved by SerializeColection; a missing, empty or unreadable file
		// yields null and an empty queue is used instead.
		kolejka = DeSerializeColection();
		if (kolejka == null) {
			kolejka = new ConcurrentLinkedQueue<DownloadElement>();
		}
		listener = new CopyOnWriteArrayList<NewMessageListener>();
		// The no-argument Handler binds to the constructing thread's looper, so postMessage
		// callbacks run on that thread, and construction needs a thread that has a looper.
		myHandler = new Handler();

		cm = (ConnectivityManager) ZLAndroidApplication.Instance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Watcher thread: every 5 s it re-reads the online and network preferences and sets the
		// stop flag when downloading is not allowed, so a running HTTP part aborts. Its try wraps
		// the whole loop, so the first exception ends this thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (worker_work) {

						Thread.sleep(5 * 1000);

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication
								.Instance().getApplicationContext());
						boolean online = sp.getBoolean("onlinePreference", true);
						boolean network = sp.getBoolean("networkPreference", false);

						NetworkInfo ni = cm.getActiveNetworkInfo();
						// With "networkPreference" on, any network is allowed. With it off, the
						// active network type decides, and only TYPE_WIFI counts; if there is no
						// active network the value stays false.
						if (!network && ni != null) {
							switch (ni.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
								network = false;
								break;
							case ConnectivityManager.TYPE_WIFI:
								network = true;
								break;
							default:
								network = false;
							}
						}

						if (!online) {
							needToStopDownload = true;
							continue;
						}

						if (!network) {
							needToStopDownload = true;
							continue;
						}
					}
				} catch (Exception e) {
					if (LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
			}
		});
		t.setDaemon(true);
		t.start();

		// Does the same check as the thread above but also raises listener_important, so the
		// worker drops its whole pass rather than retrying the part. Its try sits inside the loop,
		// so an exception does not end the thread.
		Thread wifi_gpr_scaner = new Thread(new Runnable() {

			@Override
			public void run() {
				while (worker_work) {
					try {
						Thread.sleep(5 * 1000);
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication
								.Instance().getApplicationContext());
						boolean online = sp.getBoolean("onlinePreference", true);
						boolean network = sp.getBoolean("networkPreference", false);

						NetworkInfo ni = cm.getActiveNetworkInfo();
						if (!network && ni != null) {
							switch (ni.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
								network = false;
								break;
							case ConnectivityManager.TYPE_WIFI:
								network = true;
								break;
							default:
								network = false;
							}
						}

						if (!online || !network) {
							if (!listener_important)
								listener_important = true;
							if (!needToStopDownload)
								needToStopDownload = true;
							continue;
						}
					} catch (Exception e) {
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			}
		});
		wifi_gpr_scaner.setDaemon(true);
		wifi_gpr_scaner.start();

		// Built-in listener, registered first: it holds the wake and Wi-Fi locks while transfers
		// run (when the preference allows), releases them on every end, block or out-of-condition
		// code, and triggers ServerAPI.TestAsync on those same codes.
		addDownloadListener(new NewMessageListener() {

			@Override
			public void NewMessage(int code, String message, int total, int curent, int id) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance()
						.getApplicationContext());
				boolean sup = sp.getBoolean("suppweefeePreference", true);

				switch (code) {
				// start
				case NewMessageListener.DOWNLOAD_QUEUE_START:
				case NewMessageListener.DOWNLOAD_FRAGMENT_START:
					if (sup)
						acuWeeFeeLock();
					break;
				// stop
				case NewMessageListener.DOWNLOAD_QUEUE_END:
				case NewMessageListener.DOWNLOAD_BLOCKED:
				case NewMessageListener.DOWNLOAD_OUT_OFF_SPACE:
				case NewMessageListener.DOWNLOAD_OUT_OFF_ONLINE:
				case NewMessageListener.DOWNLOAD_OUT_OFF_WIFI:
				case NewMessageListener.DOWNLOAD_OUT_OFF_ANY:
				case NewMessageListener.DOWNLOAD_OUT_OFF_LOGIN:
					if (sup)
						acuWeeFeeUnLock();
					ServerAPI.getInstance().TestAsync();
					break;
				}
			}
		});
	}

	/**
	 * Aborts the running part and makes the worker restart from the queue head instead of
	 * continuing the current element.
	 */
	public void ImportantChange() {
		listener_important = true;
		needToStopDownload = true;
	}

	public int getCurDownloadPoz() {
		return (curDownload != null) ? curDownload.getCurDownload() : -1;
	}

	/**
	 * Holds the queue lock for the whole operation. It hides the notification, raises the stop
	 * flag and waits 500 ms so the copy loop, which sleeps 25 ms per buffer, can see the flag
	 * before the queue is emptied. Only EPUB and PDF entries lose their files; MP3 folders stay.
	 * Returns false only if an exception escapes before the end.
	 */
	public boolean delAll() {
		boolean re = false;
		synchronized (kolejka) {
			try {
				DownloadNotification.getInstance().hideNotification();
				needToStopDownload = true;
				curDownload = null;
				Thread.sleep(500);
				DownloadElement[] de = getKolejka();
				kolejka.clear();
				for (int j = 0; j < de.length; j++) {
					if (de[j].getTypPliku() != TypeFile.EPUB
							&& de[j].getTypPliku() != TypeFile.PDF)
						continue;
					// Same folder layout that getFile uses for e-books. Deletion removes only the
					// direct children and then the folder itself.
					File f = new File(CompilationOwner.getEBookFolder() + "/" + MD5(String.valueOf(de[j].getId())));
					if (f.exists() && f.isDirectory()) {
						try {
							File[] inner = f.listFiles();
							for (int i = 0; i < inner.length; i++) {
								inner[i].delete();
							}
							f.delete();
						} catch (Exception e) {
							if (LuncherActivity.DEBUG_MODE)
								e.printStackTrace();
						}
					}
				}
				SerializeColection();
				ImportantChange();
				re = true;
			} catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
		return re;
	}

	/**
	 * When the element is the current download and the only entry, the head is removed. Otherwise
	 * the queue is rebuilt without the element, keeping order; for example, deleting B from [A, B,
	 * C] gives [A, C]. The running transfer is interrupted only when the removed element was at
	 * position 0. Persisting happens after the lock is released.
	 */
	public void delIfCan(int id) {
		synchronized (kolejka) {
			if ((curDownload != null && curDownload.getId() == id) && kolejka.size() == 1) {
				kolejka.remove();
				curDownload = null;
				postMessage(NewMessageListener.DOWNLOAD_PUBLICATION_DELETED,
						ZLAndroidApplication.Instance().getApplicationContext()
								.getString(R.string.msg_dwn_queue_deleted), 0, 0, id);
				ImportantChange();
			} else {
				DownloadElement[] de = getKolejka();
				for (int i = 0; i < de.length; i++) {
					if (de[i].getId() == id) {
						kolejka.clear();
						for (int j = 0; j < de.length; j++) {
							if (i == j)
								continue;
							kolejka.add(de[j]);
						}
						if (i == 0) {
							curDownload = null;
							postMessage(NewMessageListener.DOWNLOAD_PUBLICATION_DELETED,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_deleted), 0, 0, id);
							ImportantChange();
						}
						break;
					}
				}
			}
		}
		SerializeColection();
	}

	/**
	 * Creates the instance on first use; because the constructor starts threads and creates a
	 * Handler, the first call must come from a thread with a looper.
	 */
	public static DownloadManager getInastnce() {
		if (manager == null) {
			manager = new DownloadManager();
		}
		return manager;
	}

	public static boolean isInstanceExist() {
		return (manager != null);
	}

	public DownloadElement getCurentDownload() {
		return curDownload;
	}

	public int countCurentDownloadredy() {
		DownloadElement de = getCurentDownload();
		// Returns 0 when nothing is being downloaded.
		return (de == null) ? 0 : de.countReady();
	}

	public void addDownloadListener(NewMessageListener list) {
		// Duplicates are detected with equals, so the same listener is not registered twice.
		if (!listener.contains(list))
			listener.add(list);
	}

	public boolean removeDownloadListener(NewMessageListener list) {
		boolean removed = false;
		for (int i = 0; i < listener.size(); i++) {
			if (listener.get(i).equals(list)) {
				listener.remove(i);
				removed = true;
				break;
			}
		}

		return removed;
	}

	/**
	 * Searches a snapshot from getKolejka and returns the first element with that id, or null.
	 */
	public DownloadElement findElementById(int id) {
		DownloadElement element = null;
		DownloadElement[] qe = getKolejka();

		if (qe == null || qe.length == 0)
			return element;

		for (int i = 0; i < qe.length; i++) {
			if (qe[i].getId() == id) {
				return qe[i];
			}
		}
		return element;
	}

	/**
	 * True whenever the queue has entries, even if every part is stopped.
	 */
	public boolean isWorking() {
		DownloadElement[] queue = getKolejka();
		return (queue != null && queue.length != 0);
	}

	public void StopAll() {
		DownloadElement[] queue = getKolejka();
		if (queue == null)
			return;

		for (int i = 0; i < queue.length; i++) {
			StopAll(queue[i].getId());
		}
	}

	/**
	 * Clears the working flag of every part from last to first. A failure on one part is caught so
	 * the others are still cleared. STOPED is posted only if no part is left working, but the stop
	 * flag is raised in either case.
	 */
	public void StopAll(int id) {
		DownloadElement de = findElementById(id);
		if (de == null) {
			return;
		}
		for (int i = (de.getCount() - 1); i >= 0; i--) {
			try {
				de.setWorking(i, false);
			} catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}

		if (!de.isSomeWorking()) {
			postMessage(NewMessageListener.DOWNLOAD_PUBLICATION_STOPED,
					ZLAndroidApplication.Instance().getApplicationContext()
							.getString(R.string.msg_dwn_queue_stopted), 0, 0, id);
		}

		needToStopDownload = true;

		NeedRefresh();
	}

	/**
	 * Marks every part as working without touching the stop flag; the worker picks these parts up
	 * on a later pass.
	 */
	public void StartAll(int id) {
		DownloadElement de = findElementById(id);
		if (de == null) {
			return;
		}

		for (int i = (de.getCount() - 1); i >= 0; i--) {
			try {
				de.setWorking(i, true);
			} catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}

		NeedRefresh();
	}

	/**
	 * main is a position in the queue, not an id: 0 is the head, and 2 is the third element. It
	 * must be an existing position.
	 */
	public void setReadyState(int main, int sub, boolean val) {
		int i = 0;
		DownloadElement temp;
		if (main != 0) {
			Iterator<DownloadElement> itr = kolejka.iterator();
			while ((temp = itr.next()) != null) {
				if (i == main) {
					temp.setReady(sub, val);
					break;
				}
				i++;
			}
		} else {
			temp = kolejka.peek();
			temp.setReady(sub, val);
		}

		NeedRefresh();
	}

	/**
	 * Updates one part. If setWorking throws, the running transfer is asked to stop. The
	 * element-level flag changes only at the extremes: it turns on when enabling leaves all parts
	 * working, and off when disabling leaves none working. For example, with 2 of 3 parts working
	 * after enabling one, the flag is left unchanged.
	 */
	public void setWorkingState(int id, int sub, boolean val) {
		DownloadElement de = findElementById(id);

		if (de == null) {
			return;
		}

		try {
			de.setWorking(sub, val);
		} catch (Exception e) {
			needToStopDownload = true;
		}

		if (!de.isSomeWorking()) {
			postMessage(NewMessageListener.DOWNLOAD_PUBLICATION_STOPED,
					ZLAndroidApplication.Instance().getApplicationContext()
							.getString(R.string.msg_dwn_queue_stopted), 0, 0, id);
		}

		int eWork = 0, eNWork = 0;
		for (int i = 0; i < de.getCount(); i++) {
			if (de.isWorking(i)) {
				eWork++;
			} else {
				eNWork++;
			}
		}

		if (val) {
			if (eWork == de.getCount()) {
				de.setMWorking(true);
			}
		} else {
			if (eNWork == de.getCount()) {
				de.setMWorking(false);
			}
		}

		NeedRefresh();
	}

	public boolean getWorkingState(int id, int sub) {
		DownloadElement de = findElementById(id);
		return (de == null) ? false : de.getWorking(sub);
	}

	/**
	 * True if any part of the element is marked working.
	 */
	public boolean getWorkingSate(int id) {
		DownloadElement de = findElementById(id);
		return (de == null) ? false : de.isSomeWorking();
	}

	public static long SDSpace() {
		long megAvailable;
		final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The casts make the multiplication run in long arithmetic. For example, 4096-byte blocks
		// × 1,000,000 blocks = 4,096,000,000 bytes, and dividing by 1048576 gives 3906 MB.
		megAvailable = ((long) stat.getBlockSize() * (long) stat.getBlockCount()) / 1048576;
		return megAvailable;
	}

	public static long SDFreeSpace() {
		long megAvailable;
		final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Counts only blocks available to the app, so the result can be below the free space
		// reported for the whole device.
		megAvailable = ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks()) / 1048576;
		return megAvailable;
	}

	/**
	 * Returns false when the id is not queued. Otherwise it marks the part as working and puts the
	 * element at the head; for example, forcing C in [A, B, C] gives [C, A, B], and the others
	 * keep their order. It then sets forcePart and forceLock and raises the stop flag, so the
	 * current copy aborts and the worker resumes at that part.
	 */
	public boolean forceDownloadPart(int id, int part) {
		if (findElementById(id) == null)
			return false;
		boolean re = true;
		synchronized (kolejka) {
			DownloadElement[] qe = getKolejka();
			if (qe == null || qe.length == 0)
				re = false;
			if (qe.length == 1) {
				if (!qe[0].isWorking(part)) {
					try {
						qe[0].setWorking(part, true);
					} catch (StoptedCurentDownloadException e) {
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
				forcePart = part;
				forceLock = true;
				needToStopDownload = true;
			} else if (qe.length > 1) {
				DownloadElement[] newOrder = new DownloadElement[qe.length];

				int j = 1;
				for (int i = 0; i < qe.length; i++) {
					if (qe[i].getId() == id) {
						newOrder[0] = qe[i];
						try {
							newOrder[0].setWorking(part, true);
						} catch (StoptedCurentDownloadException e) {
							if (LuncherActivity.DEBUG_MODE)
								e.printStackTrace();
						}
					} else {
						newOrder[j] = qe[i];
						j++;
					}
				}

				kolejka.clear();
				curDownload = null;

				for (DownloadElement el : newOrder) {
					kolejka.add(el);
				}

				forcePart = part;
				forceLock = true;
				needToStopDownload = true;
			}
		}

		return re;
	}

	/**
	 * Completes a queue entry that holds only an id: it looks up the product and asks the sync
	 * manager for part links. Returns null when the product is unknown or no links come back.
	 */
	private DownloadElement tryAddDownloadElements(int prdID) {
		DownloadElement de = null;
		Product downloadProdukt = ProductManager.getInstance().getProduct(prdID, -1, true);
		if (downloadProdukt != null) {
			Part[] parts = ServerAPI.getInstance().getSynchroManager()
					.GetDownloadLinks(downloadProdukt.getId(), downloadProdukt.getFileType());
			if (parts != null && parts.length > 0) {
				de = new DownloadElement(downloadProdukt.getName(), parts, downloadProdukt.getId(),
						downloadProdukt.getUrl(), downloadProdukt.getFileType(), isXorRequired(downloadProdukt));
			}
		}
		return de;
	}

	/**
	 * Worker loop. Each pass sleeps 1 s, takes a snapshot of the queue, posts the queue start and
	 * end messages, checks the conditions in a fixed order and then downloads the head element.
	 * Any exception, including the ones thrown on purpose below, is caught at the bottom, which
	 * ends the pass and starts the next one.
	 */
	private void RunThread() {
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				DownloadElement[] temp;
				boolean block;
				boolean workFound;
				int total = -1;
				while (worker_work) {
					try {
						Thread.sleep(1 * 1000);
						temp = getKolejka();

						// listener_stoped becomes true only after QUEUE_START, so QUEUE_END is
						// posted once per drain and not on every idle pass.
						if (temp.length == 0 && listener_stoped) {
							postMessage(NewMessageListener.DOWNLOAD_QUEUE_END,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_end), 0, 0, -1);
							listener_stoped = false;
							listener_start = true;
							SerializeColection();
						}

						if (temp == null || temp.length == 0) {
							Thread.sleep(2 * 1000);
							continue;
						}

						if (listener_start) {
							postMessage(NewMessageListener.DOWNLOAD_QUEUE_START,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_start), 0, total, -1);
							listener_start = false;
							listener_stoped = true;
						}

						// Registered again on every pass so that the DRM progress and failure
						// callbacks reach this manager.
						DRM.getInstance().registerListeners(manager);

						total = temp.length;
						workFound = false;
						// block stays true unless some element is DRM or some part is both not
						// ready and working; the scan stops at the first such hit. For example, a
						// single element whose parts are all stopped leads to DOWNLOAD_BLOCKED
						// every 2 s.
						block = true;
						for (int i = 0; i < temp.length && workFound == false; i++) {
							if (temp[i].isDRM()) {
								block = false;
								break;
							}
							for (int j = 0; j < temp[i].getCount(); j++) {
								if (!temp[i].isReady(j) && temp[i].isWorking(j)) {
									block = false;
									workFound = true;
									break;
								}
							}
						}

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());

						boolean online = sp.getBoolean("onlinePreference", true);
						boolean network = sp.getBoolean("networkPreference", false);
						boolean workNotLoged = sp.getBoolean("whenLogOutDWNPreference", true);

						NetworkInfo ni = cm.getActiveNetworkInfo();
						if (!network && ni != null) {
							switch (ni.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
								network = false;
								break;
							case ConnectivityManager.TYPE_WIFI:
								network = true;
								break;
							default:
								network = false;
							}
						}

						// The result is false only when the "download when logged out" preference
						// is off and the user is not logged in.
						if (!workNotLoged && !ServerAPI.getInstance().getSynchroManager().isLoged()) {
							workNotLoged = false;
						} else {
							workNotLoged = true;
						}

						// The order of these branches decides which message appears: no active
						// network first, then the online preference, Wi-Fi only, login, storage
						// and finally blocked. Each branch waits 2 s before the next pass.
						if (ni == null) {
							postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_ANY, ZLAndroidApplication.Instance()
									.getApplicationContext().getString(R.string.msg_dwn_queue_out_off_any), 0, total, -1);
							Thread.sleep(2000);
							continue;
						} else if (!online) {
							postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_ONLINE,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_out_off_online), 0, total, -1);
							Thread.sleep(2000);
							continue;
						} else if (!network) {
							postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_WIFI,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_out_off_wifi), 0, total, -1);
							Thread.sleep(2000);
							continue;
						} else if (!workNotLoged) {
							postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_LOGIN,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_out_off_login), 0, total, -1);
							Thread.sleep(2000);
							continue;
						} else if (outOfSD) {
							// Once free space is above the threshold, the flag is cleared and the
							// throw restarts the pass from the top.
							if (SDFreeSpace() > testSdMB) {
								outOfSD = false;
								throw new Exception("Oswiez sie");
							} else {
								postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_SPACE,
										ZLAndroidApplication.Instance().getApplicationContext()
												.getString(R.string.msg_dwn_queue_out_off_space), 0, total, -1);
								Thread.sleep(2000);
								continue;
							}
						} else if (block) {
							postMessage(NewMessageListener.DOWNLOAD_BLOCKED,
									ZLAndroidApplication.Instance().getApplicationContext()
											.getString(R.string.msg_dwn_queue_blocked), 0, total, -1);
							Thread.sleep(2000);
							continue;
						}

						if (kolejka.size() > 0)
							curDownload = kolejka.peek();

						if (curDownload != null) {
							// Entries added with only an id get their links once the user is
							// logged in. The throw then restarts the pass so the loop uses the
							// updated parts. While not logged in, the pass waits with one of two
							// messages depending on whether a login is in progress.
							if (!curDownload.isFullInfo() && !curDownload.isDRM()) {
								if (ServerAPI.getInstance().getSynchroManager().isLoged()) {
									DownloadElement new_element = tryAddDownloadElements(curDownload.getId());
									if (new_element != null) {
										curDownload.UpdateMe(new_element);
										throw new StoptedCurentDownloadException();
									}
								} else {
									if (ServerAPI.getInstance().getSynchroManager().isLoginNow()) {
										postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_LOGIN,
												ZLAndroidApplication.Instance().getApplicationContext()
														.getString(R.string.msg_dwn_queue_waiting_for_login), 0,
												total, -1);
										Thread.sleep(2000);
										continue;
									} else {
										postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_LOGIN,
												ZLAndroidApplication
														.Instance()
														.getApplicationContext()
														.getString(
																R.string.msg_dwn_queue_out_off_login_and_links),
												0, total, -1);
										Thread.sleep(2000);
										continue;
									}
								}
							}
							postMessage(NewMessageListener.DOWNLOAD_PUBLICATION_START, curDownload.getNazwa(), 0,
									curDownload.getCount(), curDownload.getId());
							// A pending force jumps straight to forcePart and clears the stop
							// flag. Otherwise only parts that are not ready and are working are
							// processed; a DRM element processes every index.
							for (int i = 0; i < curDownload.getCount(); i++) {
								if (forceLock) {
									i = forcePart;
									forceLock = false;
									needToStopDownload = false;
								} else if (!curDownload.isReady(i) && curDownload.isWorking(i)
										|| curDownload.isDRM()) {
								} else {
									continue;
								}

								int pobrane = 0;
								for (int k = 0; k < curDownload.getCount(); k++) {
									if (curDownload.isReady(k))
										pobrane++;
								}

								NeedRefresh();

								// Records the index being fetched so getCurDownloadPoz can report
								// it.
								curDownload.setCurDownload(i);

								try {
									postMessage(NewMessageListener.DOWNLOAD_FRAGMENT_START, curDownload.getNazwa(), i,
											curDownload.getCount(), curDownload.getId());
									boolean result;
									// A missing audio cover is fetched on a separate thread so it
									// does not delay the transfer.
									if (curDownload.getTypPliku() == TypeFile.MP3) {
										final Product p = curDownload.getProduct();
										if (p != null && !AudioActivity.isCoverExist(p)) {
											new Thread(new Runnable() {

												@Override
												public void run() {
													AudioActivity.organizeCover(p);
												}
											}).start();
										}
									}

									// A DRM element is fetched as a whole by the DRM library;
									// other elements are fetched part by part over HTTP, with the
									// XOR flag stored on the element.
									if (curDownload.isDRM()) {
										result = getFile(curDownload);
									} else {

										result = getFile(curDownload.getUrl(i), curDownload.getId(), i,
												curDownload.getTypPliku(), curDownload.isXOR());

									}

									// A failed HTTP or DRM fetch takes the same path as a user
									// stop, so the part is retried.
									if (!result)
										throw new StoptedCurentDownloadException();

									curDownload.setReady(i, true);

									// For non-DRM content, the metadata file is rewritten after
									// each part so its ready flags match the files on storage, and
									// the queue is saved.
									if (!curDownload.isDRM()) {
										if (curDownload.getTypPliku() == TypeFile.MP3) {
											Album alb = ConvertFromDownloadElementToAlbum(curDownload);
											SerializeElement(alb);
										} else {
											Book bk = ConvertFromDownloadElementToBook(curDownload);
											SerializeElement(bk);
										}
										SerializeColection();
									}

									postMessage(NewMessageListener.DOWNLOAD_FRAGMENT_END, curDownload.getNazwa(), i,
											curDownload.getCount(), curDownload.getId());
								} catch (TorlatorSubscriptionException e) {
									kolejka.remove();
									postMessage(17, curDownload.getNazwa(), i, curDownload.getCount(),
											curDownload.getId());
									curDownload = null;
									throw (e);
								} catch (Surface.OutOfResourcesException e) {
									outOfSD = true;
									curDownload.setCurDownload(-1);
									needToStopDownload = true;
									throw new Exception("Odswierz sie");
								} catch (StoptedCurentDownloadException e) {
									if (curDownload != null)
										curDownload.setCurDownload(-1);
									needToStopDownload = false;
									if (i > 0) {
										i--;
									}
									if (listener_important) {
										listener_important = false;
										throw new Exception("Odswieza cala kolejke");
									}
								}
							}
							// A fully ready element leaves the queue with PUBLICATION_END;
							// otherwise the head moves to the tail so other publications get a
							// turn.
							boolean allready = true;
							for (int i = 0; i < curDownload.getCount(); i++) {
								if (!curDownload.isReady(i)) {
									allready = false;
									break;
								}
							}
							if (allready) {
								kolejka.remove();
								postMessage(NewMessageListener.DOWNLOAD_PUBLICATION_END, curDownload.getNazwa(), 0,
										curDownload.getCount(), curDownload.getId());
							} else {
								kolejka.add(kolejka.remove());
							}
							curDownload = null;
							NeedRefresh();
						}
					} catch (Exception e) {
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * The interrupt wakes the worker from its sleep. The resulting exception is caught inside the
	 * loop, which then exits because worker_work is already false.
	 */
	private void ForceStopAll() {
		try {
			curDownload = null;
			if (worker != null) {
				worker.interrupt();
				worker = null;
				System.gc();
			}
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when the id is not in the queue.
	 */
	public int countDownloaded(int id) {
		DownloadElement[] queue = getKolejka();
		if (queue == null)
			return -1;
		for (int k = 0; k < queue.length; k++) {
			if (queue[k].getId() == id) {
				return queue[k].countReady();
			}
		}
		return -1;
	}

	public int countAll(int id) {
		DownloadElement[] queue = getKolejka();
		if (queue == null)
			return -1;
		for (int k = 0; k < queue.length; k++) {
			if (queue[k].getId() == id) {
				return queue[k].getCount();
			}
		}
		return -1;
	}

	/**
	 * Copies the queue into an array sized by size() before iterating; iteration ends when next()
	 * throws NoSuchElementException, which is swallowed. If the queue changes in between, trailing
	 * slots can stay null, or the result becomes an empty array when more elements appear than
	 * there are slots.
	 */
	public DownloadElement[] getKolejka() {
		DownloadElement[] re = new DownloadElement[kolejka.size()];
		try {
			if (re.length > 0) {
				int i = 0;
				DownloadElement temp;
				Iterator<DownloadElement> itr = kolejka.iterator();
				try {
					while ((temp = itr.next()) != null) {
						re[i] = temp;
						i++;
					}
				} catch (NoSuchElementException e) {

				}
			}
		} catch (Exception e) {
			re = new DownloadElement[0];
		}
		return re;
	}

	public boolean ContainsId(int id, int torlatorId) {
		boolean re = false;
		DownloadElement[] kolejka = getKolejka();

		for (int i = 0; i < kolejka.length; i++) {
			// Matches by product id, or by DRM id when that id is positive, so entries without a
			// DRM id never match on it.
			if (kolejka[i].getId() == id || (kolejka[i].getDrmID() == torlatorId && kolejka[i].getDrmID() > 0)) {
				re = true;
				break;
			}
		}

		return re;
	}

	public boolean ContainsId(int id) {
		boolean re = false;
		DownloadElement[] kolejka = getKolejka();

		for (int i = 0; i < kolejka.length; i++) {
			if (kolejka[i].getId() == id) {
				re = true;
				break;
			}
		}

		return re;
	}

	/**
	 * Adds the observer only once, judged by equals.
	 */
	public void onProgressChange(ProgressChange progres) {
		if (!progress.contains(progres))
			progress.add(progres);
	}

	public void onProgressChangeRemove(ProgressChange progres) {
		progress.remove(progres);
	}

	/**
	 * When torlatorId is true, id is a DRM document id and is converted to a product id; an
	 * unknown document drops the update. While the transfer runs, non-MP3 products update the
	 * notification. Each observer is called separately, so one failing observer does not stop the
	 * rest.
	 */
	private void newProgres(final int prct, final boolean end, final int poz, int id, int finished, boolean torlatorId) {
		if (torlatorId) {
			Product p_temp = ProductManager.getInstance().getProduct(-1, id, false);
			if (p_temp == null)
				return;
			id = p_temp.getId();
		}
		if (curDownload != null)
			curDownload.setPercent(poz, prct);
		if (progress != null) {
			Product p = ProductManager.getInstance().getProduct(id, id, true);
			if (p != null && (p.getFileType() != TypeFile.MP3) && !end)
				DownloadNotification.getInstance().showNotification(p, false, prct);
			for (ProgressChange pc : progress) {
				try {
					pc.NewPosition(prct, end, poz, id, finished);
				} catch (Exception e) {
					if (LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing when there are no listeners, and that also skips the notification and analytics
	 * work. On the handler's thread it first updates the notification and analytics for the code
	 * and then calls every listener.
	 */
	private void postMessage(final int code, final String msg, final int total, final int curent, final int id) {
		if (listener.size() > 0) {
			myHandler.post(new Runnable() {
				public void run() {
					try {
						Product p = ProductManager.getInstance().getProduct(id, id, true);
						if (p != null) {
							switch (code) {
							case NewMessageListener.DOWNLOAD_FRAGMENT_END:
								if (p.getFileType() == TypeFile.MP3) {
									boolean hidden = false;
									DownloadElement de2 = DownloadManager.getInastnce().getCurentDownload();
									// For audio, the notification is hidden once the current
									// element has no working parts; otherwise it shows the share
									// of finished parts.
									if (de2 != null && de2.getId() == id && !de2.isSomeWorking()) {
										DownloadNotification.getInstance().hideNotification(id);
										hidden = true;
									}
									if (!hidden) {
										int downloaded = DownloadManager.getInastnce().countDownloaded(id);
										int all = DownloadManager.getInastnce().countAll(id);
										// Integer percent; for example, 3 of 8 parts gives 300 / 8
										// = 37.
										int percent = (downloaded * 100) / all;
										DownloadNotification.getInstance().showNotification(p, false, percent);
									}
								}
								break;
							case NewMessageListener.DOWNLOAD_PUBLICATION_START:
								DownloadElement de = DownloadManager.getInastnce().findElementById(id);
								if (de != null && de.isSomeWorking()) {
									GoogleAnalytics.TrackEventDownloadStartProduct(p);
									DownloadNotification.getInstance().showNotification(p, false, 0);
								}
								break;
							case NewMessageListener.DOWNLOAD_PUBLICATION_END:
								GoogleAnalytics.TrackEventDownloadEndProduct(p);
								DownloadNotification.getInstance().showNotification(p, true, 100);
								break;
							case NewMessageListener.DOWNLOAD_PUBLICATION_STOPED:
							case NewMessageListener.DOWNLOAD_PUBLICATION_DELETED:
								DownloadNotification.getInstance().hideNotification(id);
								break;
							}
						}
					} catch (Exception e) {
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}

					for (NewMessageListener l : listener) {
						try {
							if (l != null)
								l.NewMessage(code, msg, total, curent, id);
						} catch (Exception e) {
							if (LuncherActivity.DEBUG_MODE)
								e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Persists the queue and then tells every progress observer, on the calling thread, which can
	 * be the worker.
	 */
	private void NeedRefresh() {
		SerializeColection();
		if (progress != null) {
			for (ProgressChange pc : progress) {
				pc.NeedRefresh();
			}
		}
	}

	public static String MD5(int i) {
		return MD5(String.valueOf(i));
	}

	/**
	 * Each byte is written as hex without zero padding, so bytes below 0x10 give one character and
	 * the result is 16 to 32 characters long. Every folder and file name in this class uses this
	 * same scheme, so the paths stay consistent. Returns null if MD5 is unavailable.
	 */
	public static String MD5(String s) {
		String re = null;
		byte[] defaultBytes = s.getBytes();
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			re = hexString.toString();

		} catch (NoSuchAlgorithmException nsae) {
		}
		return re;
	}

	/**
	 * Clears the flag, runs the blocking DRM download and then checks whether onDocumentFailure
	 * raised the flag during the call. If so, the failure becomes a subscription exception for the
	 * worker. Other exceptions only give false.
	 */
	public boolean getFile(DownloadElement de) throws NotDRMException, TorlatorSubscriptionException {
		if (!de.isDRM()) {
			throw new NotDRMException();
		} else {
			boolean re = false;
			torlatorSubscriptionExceptionFlag = false;
			try {
				DRM.getInstance().Download(de.getDrmID());
				if (torlatorSubscriptionExceptionFlag) {
					re = false;
					torlatorSubscriptionExceptionFlag = false;
					throw new TorlatorSubscriptionException("Wyczerpany limit licencji");
				} else {
					re = true;
				}
			} catch (TorlatorSubscriptionException e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
				throw e;
			} catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
			return re;
		}
	}

	public boolean getFile(String urlFile, int id, int pozfile, int typ, boolean add_xor_stream)
			throws StoptedCurentDownloadException, Surface.OutOfResourcesException {

		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		try {

			// The file name is the MD5 of the id's digits followed by the part index, inside a
			// folder named after the MD5 of the id.
			String fileName = MD5(String.valueOf(id) + String.valueOf(pozfile));
			String s;
			if (typ == TypeFile.MP3) {
				s = CompilationOwner.getAudioBookFolder() + "/" + MD5(String.valueOf(id));
			} else {
				s = CompilationOwner.getEBookFolder() + "/" + MD5(String.valueOf(id));
			}
			File f = new File(s);
			f.mkdirs();
			s += "/" + fileName;
			File file = new File(s);

			URL url = new URL(urlFile);
			HttpURLConnection urlcon = (HttpURLConnection)url.openConnection();
			urlcon.setReadTimeout(30000);

			long downloaded = 0;
			// An existing partial file is resumed by asking the server for bytes from its current
			// length onwards.
			if (file.exists()) {
				downloaded = file.length();
				urlcon.setRequestProperty("Range", "bytes=" + downloaded + "-");
			}

			urlcon.connect();
			
			int responseCode = urlcon.getResponseCode();
			// 416 means the requested range is not satisfiable, and the part is treated as already
			// complete.
			if(responseCode == 416){
				return true;
			} else if(responseCode != 200 && responseCode != 206){
				throw new Exception("Server Response Code != 200|206");
			}
			// A 200 answer ignores the range and carries the whole file, which then replaces the part.
			if (responseCode == 200)
				downloaded = 0;
			
			// length is the full file size: the remaining bytes plus those already on storage. For
			// example, 2,000,000 stored plus 3,242,880 remaining gives 5,242,880 bytes, so lengthM
			// is 5 and at least 10 MB must be free.
			int contentLength = urlcon.getContentLength();
			long length = contentLength + downloaded;
			long lengthM = length / (1024*1024); // wyliczenie wielkosci pliku w MB
			long freeSpace = SDFreeSpace();
			if (freeSpace < (lengthM + 5)) {
				postMessage(NewMessageListener.DOWNLOAD_OUT_OFF_SPACE, curDownload.getNazwa(), 0, curDownload.getCount(),
						curDownload.getId());
				throw new Surface.OutOfResourcesException();
			}

			bis = new BufferedInputStream(urlcon.getInputStream());
			
			// With downloaded above 0 the stream appends; the XOR stream is keyed by
			// Product.getXorKey(id).
			if (add_xor_stream) {
				bos = new BufferedOutputStream(new XorFileOutputStream(file, downloaded > 0, Product.getXorKey(id)));
			} else {
				bos = new BufferedOutputStream(new FileOutputStream(file, downloaded > 0));
			}

			int readed;
			byte[] buffer = new byte[BUFFER_SIZE];
			long cur_poz = downloaded, prc_cur;
			int prc_last = -1;

			// Each buffer first sleeps 25 ms and checks the stop flag before writing, so a stop
			// leaves every completed write in the file. Progress is reported only when the integer
			// percent changes; for example, 505,000 of 1,000,000 bytes gives 50.
			while ((readed = bis.read(buffer)) > 0) {
				Thread.sleep(25);
				if (needToStopDownload) {
					throw new StoptedCurentDownloadException();
				}
				bos.write(buffer, 0, readed);
				cur_poz += readed;
				prc_cur = ((100 * cur_poz / length));
				if (prc_cur != prc_last) {
					prc_last = ((int) prc_cur);
					newProgres(prc_last, false, pozfile, id, countCurentDownloadredy(), false);
				}
			}
			newProgres(100, true, pozfile, id, countCurentDownloadredy(), false);
			bos.flush();
			bos.close();
			bis.close();
		} catch (StoptedCurentDownloadException e) {
			try {
				bos.close();
				bis.close();
			} catch (Exception ee) {

			}
			throw e;
		} catch (Surface.OutOfResourcesException ee) {
			throw ee;
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Builds one track per part using the same local path layout as getFile for audio.
	 */
	private Album ConvertFromDownloadElementToAlbum(DownloadElement de) {
		Track[] tr = new Track[de.getCount()];
		for (int i = 0; i < tr.length; i++) {
			String local = CompilationOwner.getAudioBookFolder() + "/" + MD5(String.valueOf(de.getId())) + "/"
					+ MD5(String.valueOf(de.getId()) + String.valueOf(i));
			tr[i] = new Track(de.getUrl(i), de.isReady(i), local);
		}
		return new Album(de.getNazwa(), tr, de.getId());
	}

	/**
	 * A book always points at its part 0 file.
	 */
	private Book ConvertFromDownloadElementToBook(DownloadElement de) {
		String local = CompilationOwner.getEBookFolder() + "/" + MD5(String.valueOf(de.getId())) + "/"
				+ MD5(String.valueOf(de.getId()) + String.valueOf(0));
		return new Book(de.getNazwa(), local, de.getId(), de.getTypPliku(), de.isDRM(), de.isXOR());
	}

	/**
	 * Reads the "ini" object from the book folder, creating the folder if needed. resolveClass
	 * accepts only primitives, java.lang, java.util and pl. classes, or arrays of them. Returns
	 * null when the file is missing, empty or rejected.
	 */
	public Book DeSerializeEBookElement(int id) {
		Book re = null;
		try {
			String s = CompilationOwner.getEBookFolder() + "/" + MD5(String.valueOf(id));
			File f = new File(s);
			f.mkdirs();
			FileInputStream fis = new FileInputStream(s + "/ini");
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass(desc);
					if (!isBookStreamClass(c)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in book data");
					}
					return c;
				}
			};
			if (fis.available() > 0) {
				re = (Book) ois.readObject();
			}
			ois.close();

		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
		return re;
	}

	private static boolean isBookStreamClass(Class<?> c) {
		Class<?> base = c;
		// Arrays are unwrapped to their element type before the package check.
		while (base.isArray()) {
			base = base.getComponentType();
		}
		if (base.isPrimitive()) {
			return true;
		}
		String name = base.getName();
		return name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("pl.");
	}

	public boolean SerializeElement(Album album) {
		boolean ok = true;
		try {
			String s = CompilationOwner.getAudioBookFolder() + "/" + MD5(album.getId());
			File f = new File(s);
			f.mkdirs();
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(s + "/ini"));

			oos.writeObject(album);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
			ok = false;
		}
		return ok;
	}

	/**
	 * DRM books are not written here, and the method still returns true for them.
	 */
	public boolean SerializeElement(Book bk) {
		boolean ok = true;
		if (!bk.isDRM()) {
			try {
				String s = CompilationOwner.getEBookFolder() + "/" + MD5(bk.getId());
				File f = new File(s);
				f.mkdirs();
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(s + "/ini"));
				oos.writeObject(bk);
				oos.flush();
				oos.close();
			} catch (IOException e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
				ok = false;
			}
		}
		return ok;
	}

	public boolean SerializeColection() {
		boolean ok = false;
		try {
			// Mode 0 is the private mode, so the file lives in app-private storage under
			// DOWNLOADFILENAME.
			FileOutputStream fos = ZLAndroidApplication.Instance().getApplicationContext().openFileOutput(DOWNLOADFILENAME, 0);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// Writing under the queue lock keeps the snapshot consistent with the blocks in this
			// class that change the queue while holding that lock.
			synchronized (kolejka) {
				oos.writeObject(kolejka);
			}
			oos.flush();
			oos.close();
			ok = true;
		} catch (IOException e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Returns null when the file is missing, empty or cannot be read; the constructor then starts
	 * an empty queue.
	 */
	public Queue<DownloadElement> DeSerializeColection() {
		Queue<DownloadElement> qe = null;
		try {
			FileInputStream fis = ZLAndroidApplication.Instance().getApplicationContext().openFileInput(DOWNLOADFILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			if (fis.available() > 0)
				qe = (Queue<DownloadElement>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		return qe;
	}

	/**
	 * Fetches a 200×200 image and stores it as a JPEG at quality 80, named "cover", in the
	 * publication's folder.
	 */
	private void generateCover(String imgName, String folder, int typ) {
		Bitmap bitmap = ServerAPI.getImage(imgName, 200, 200);
		File f;
		if (typ == TypeFile.MP3) {
			f = new File(CompilationOwner.getAudioBookFolder() + "/" + folder);
		} else {
			f = new File(CompilationOwner.getEBookFolder() + "/" + folder);
		}
		f.mkdirs();
		File f1 = new File(f.getAbsolutePath() + "/cover");
		try {
			FileOutputStream fos = new FileOutputStream(f1);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
	}

	/**
	 * Queues an entry holding only ids and a title; the worker completes it with links later.
	 * Duplicates are judged by DownloadElement equality, and the queue is saved on a separate
	 * daemon thread.
	 */
	public void addElement(int id, int torlatorId, String title) {
		DownloadElement de = new DownloadElement(title, id, torlatorId);
		synchronized (kolejka) {
			if (!kolejka.contains(de)) {
				kolejka.add(de);
			}
		}
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				SerializeColection();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Writes the metadata before queuing so the library can list the item at once. Saving the
	 * queue and the cover run off the calling thread.
	 */
	public void addElement(DownloadElement de) {
		if (de.getTypPliku() == TypeFile.MP3) {
			Album alb = ConvertFromDownloadElementToAlbum(de);
			SerializeElement(alb);
		} else {
			Book bk = ConvertFromDownloadElementToBook(de);
			SerializeElement(bk);
		}

		synchronized (kolejka) {
			if (!kolejka.contains(de)) {
				kolejka.add(de);
			}
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SerializeColection();
				generateCover(de.getCover(), MD5(String.valueOf(de.getId())), de.getTypPliku());
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * PDF always uses the XOR stream, EPUB only for the listed groups, and every other type never
	 * does.
	 */
	public static boolean isXorRequired(Product p) {
		if (p.getFileType() == TypeFile.EPUB) {
			for (int i = 0; i < XOR_GROUP_IDS.length; i++) {
				if (XOR_GROUP_IDS[i] == p.getGroupId())
					return true;
			}
		} else if (p.getFileType() == TypeFile.PDF) {
			return true;
		} else {
			return false;
		}

		return false;
	}

	/**
	 * Returns the device's ANDROID_ID unless it is null or equals one fixed value; in those cases
	 * it returns manufacturer and model joined without a separator.
	 */
	public static String getPseudoIMEI() {
		final String m_szAndroidID = Settings.Secure.getString(ZLAndroidApplication.Instance().getContentResolver(), Settings.Secure.ANDROID_ID);
		String m_AndroidModel = "";
		if (m_szAndroidID == null || m_szAndroidID.equals("9774d56d682e549c")) {
			m_AndroidModel += Build.MANUFACTURER;
			m_AndroidModel += Build.MODEL;
		} else {
			return m_szAndroidID;
		}
		return m_AndroidModel;
	}

	@Override
	public void onNextDocumentProgress(int count, int total, TorlatorDocumentInfo doc) {

	}

	@Override
	public void onDocumentFailure(int count, int total, TorlatorSubscriptionException e, TorlatorDocumentInfo doc) {
		// Only raises the flag; getFile(DownloadElement) turns it into an exception after
		// DRM.Download returns.
		if (e != null) {
			torlatorSubscriptionExceptionFlag = true;
			e.printStackTrace();
		}

	}

	@Override
	public void onDocumentProgress(int progress, TorlatorDocumentInfo doc) {
		// Values below 100 are forwarded only when they change; for example, 40, 40, 41 gives two
		// calls. A value of 100 is always forwarded as the final update.
		if (drm_last_prc != progress && progress != 100) {
			drm_last_prc = progress;
			newProgres(drm_last_prc, false, 0, (int) doc.getId(), countCurentDownloadredy(), true);
		} else {
			if (progress == 100) {
				drm_last_prc = 100;
				newProgres(100, true, 0, (int) doc.getId(), countCurentDownloadredy(), true);
			}
		}
	}

	/**
	 * Order matters: release the locks, abort any transfer, end all loops, interrupt the worker,
	 * and finally drop the singleton so getInastnce builds a new manager.
	 */
	@Override
	public void ReleaseResources() {
		try {
			acuWeeFeeUnLock();
			needToStopDownload = true;
			worker_work = false;
			ForceStopAll();
			manager = null;
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
	}
}
