/*
 * Wraps one lazily created TorlatorPlatform. If building it fails, the instance holds a null
 * platform: calls that go through getPlatform then throw DRMNotReadyException, and the other
 * methods return empty results. LogIn activates the device and sets the logged flag, which decides
 * whether books may be queued with DownloadManager. Download, getStreamForId and getImage each
 * look a book up by id among the downloaded publications. ReleaseResources closes the platform and
 * clears the singleton, so the next getInstance builds a fresh one.
 */
package pl.lorriren.drm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.api.DocumentContent;
import com.torlator.api.DownloadListener;
import com.torlator.api.ManagerClosedException;
import com.torlator.api.TorlatorDocumentInfo;
import com.torlator.api.TorlatorPlatform;
import com.torlator.api.TorlatorPlatformFactory;
import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorStorageException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.exceptions.CryptographicException;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.structs.CompilationOwner;
import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;

/**
 * The app's door to the DRM library: one platform, activated with the shop account, from which
 * DRM books are downloaded, listed, opened and shown.
 */
public class DRM implements StaticResourceReleaser {

	/**
	 * Read and written only by getInstance and ReleaseResources, both under the DRM class lock.
	 */
	private static DRM instance = null;

	private final TorlatorPlatform platform;
	private final List<DownloadListener> listeners = new ArrayList<DownloadListener>();
	/**
	 * Set only when activateDevice returns without throwing; a failed login leaves it false.
	 */
	private boolean logged = false;

	private DRM(TorlatorPlatform platform) {
		this.platform = platform;
	}

	/**
	 * Without a platform (debuggable build, no storage, no keystore) every DRM call answers as if
	 * there were no DRM books.
	 */
	public static synchronized DRM getInstance() {
		if (instance == null) {
			TorlatorPlatform platform = null;
			try {
				// Any Throwable is caught here, so a failed build still yields an instance, just
				// one with a null platform.
				platform = TorlatorPlatformFactory.createDefaultInstance(ZLAndroidApplication.Instance().getApplicationContext(),
						R.raw.store, CompilationOwner.getDRMFolder());
			} catch (Throwable e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
			instance = new DRM(platform);
		}
		return instance;
	}

	/**
	 * Used by methods that must fail loudly; the others test platform for null themselves and
	 * return empty results.
	 */
	private TorlatorPlatform getPlatform() throws DRMNotReadyException {
		if (platform == null)
			throw new DRMNotReadyException();
		return platform;
	}

	/**
	 * Activates this device with the shop account, then refreshes the list of DRM books.
	 */
	public void LogIn(String login, String pass) {
		try {
			TorlatorPlatform p = getPlatform();
			p.activateDevice(login, pass);
			// The flag is set before the refresh, so a failing refresh still leaves the device
			// counted as logged in, with the exception swallowed.
			logged = true;
			p.refreshAvailablePublications();
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
	}

	public boolean isLogged() {
		return logged;
	}

	public boolean addDRMToDownload(int productId, int torlatorId, String name, boolean unused) {
		// Without a login nothing is queued, and false tells the caller so.
		if (!logged)
			return false;
		DownloadManager.getInastnce().addElement(productId, torlatorId, name);
		return true;
	}

	/**
	 * Downloads one DRM book; a book that did not arrive is reported as a subscription failure.
	 */
	public void Download(int drmId) throws DRMNotReadyException, TorlatorSubscriptionException, TorlatorSecurityException,
			TorlatorStorageException, TorlatorProtocolException, ManagerClosedException {
		getPlatform().downloadSelectedIds(Collections.singletonList((long) drmId));
		// Success is judged by the book being downloaded afterwards, not by the call merely
		// returning.
		if (findDownloaded(drmId) == null)
			throw new TorlatorSubscriptionException(PacketType.ERR_DEVICE_NOT_ACTIVATED.getReason());
	}

	public void registerListeners(DownloadListener listener) {
		// Each listener is registered with the platform once; without a platform the call is
		// ignored.
		if (platform != null && !listeners.contains(listener)) {
			listeners.add(listener);
			platform.registerDownloadListener(listener);
		}
	}

	public int[] getLocalDrmInts() {
		List<Integer> ids = new ArrayList<Integer>();
		if (platform != null) {
			// Publication ids are narrowed from long to int, matching the int ids used across this
			// class.
			for (TorlatorDocumentInfo doc : platform.getPublications()) {
				if (doc.isDownloaded())
					ids.add((int) doc.getId());
			}
		}
		int[] re = new int[ids.size()];
		for (int i = 0; i < re.length; i++)
			re[i] = ids.get(i);
		return re;
	}

	/**
	 * The decrypted book file (the PDF or EPUB of the document) and its length; an id that is not
	 * downloaded gives a pair without a stream.
	 */
	public StreamLengthPair getStreamForId(int drmId) throws IOException {
		TorlatorDocumentInfo doc = findDownloaded(drmId);
		if (doc == null)
			return new StreamLengthPair(null, 0);
		try {
			DocumentContent content = doc.getContent();
			String name = null;
			// The first name ending in .pdf or .epub, in any case, wins; if none does, the first
			// name listed is used. For example, ["cover.jpg", "book.EPUB"] first picks cover.jpg,
			// then book.EPUB replaces it and the loop stops.
			for (String n : content.getFilenames()) {
				String lower = n.toLowerCase();
				if (lower.endsWith(".pdf") || lower.endsWith(".epub")) {
					name = n;
					break;
				}
				if (name == null)
					name = n;
			}
			return new StreamLengthPair(content.openFile(name), content.getContentLength(name));
		} catch (CryptographicException e) {
			// The library's checked failures become IOException, so callers handle a single
			// exception type.
			throw new IOException(e);
		} catch (DeviceConfigurationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The book's miniature scaled to fit maxW x maxH, or null.
	 */
	public static Bitmap getImage(int drmId, int maxW, int maxH) {
		try {
			TorlatorDocumentInfo doc = getInstance().findDownloaded(drmId);
			if (doc == null || !doc.getContent().hasMiniature())
				return null;
			InputStream is = doc.getContent().getMiniature();
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			// The scale fits both bounds and never enlarges. A 400x600 miniature in 200x200 gets
			// min(0.5, 0.333) = 0.333 and becomes 133x200, while a 100x100 one keeps scale 1 and
			// is returned as decoded.
			float scale = Math.min(1f, Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight()));
			if (scale < 1f)
				bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
						Math.max(1, (int) (bmp.getHeight() * scale)), true);
			return bmp;
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
			return null;
		}
	}

	private TorlatorDocumentInfo findDownloaded(int drmId) {
		if (platform != null) {
			for (TorlatorDocumentInfo doc : platform.getPublications()) {
				// Both the id and the downloaded state must match; a listed book that is not
				// downloaded counts as absent.
				if (doc.getId() == drmId && doc.isDownloaded())
					return doc;
			}
		}
		return null;
	}

	@Override
	public void ReleaseResources() {
		// This is the same lock as the synchronized static getInstance, so releasing and creating
		// cannot interleave.
		synchronized (DRM.class) {
			if (platform != null)
				platform.close();
			instance = null;
		}
	}
}
