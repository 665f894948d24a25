/*
 * Shows and removes Android status-bar notifications for downloads through a single lazily created
 * instance. showNotification posts a notification under the product's id. While the download runs,
 * it is an ongoing progress notice built on a custom layout. Once the download finishes, it is an
 * auto-cancelling notice whose tap intent comes from getProperIntent and opens the file in the
 * reader for its type. At construction, extractColors and recurseGroup read the platform's
 * notification title color from a throwaway notification, so the custom layout's text matches it.
 * hideNotification cancels one notification by id or all of them.
 */
package pl.lorriren.downloadmgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.activities.AudioActivity;
import pl.lorriren.activities.DownloadActivity;
import pl.lorriren.activities.PDF2Activity;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;

public class DownloadNotification implements StaticResourceReleaser {
	/**
	 * Shared instance, created by getInstance on first use and dropped by ReleaseResources.
	 */
	private static DownloadNotification me;
	private NotificationManager mNM;
	/**
	 * Text color for the custom progress layout. It is null only until extractColors runs in the
	 * constructor, which always leaves it set, so showNotification can unbox it.
	 */
	private Integer notification_text_color = null;
	private float notification_text_size = 11;
	/**
	 * Marker title put into a throwaway notification so that recurseGroup can find the TextView
	 * showing it by exact text match.
	 */
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";

	/**
	 * Colors are extracted once here, before any notification is shown, so the progress branch
	 * always has a color to apply.
	 */
	public DownloadNotification() {
		mNM = (NotificationManager) ZLAndroidApplication.Instance().getSystemService(ZLAndroidApplication.NOTIFICATION_SERVICE);
		extractColors();
	}

	/**
	 * Clears only the static reference; the next getInstance builds a fresh object and repeats the
	 * color extraction.
	 */
	public void ReleaseResources() {
		me = null;
	}

	public static DownloadNotification getInstance() {
		if (me == null) {
			me = new DownloadNotification();
		}
		return me;
	}

	/**
	 * With downloaded true, posts a tappable "downloaded" notice that opens the file; otherwise
	 * posts an ongoing notice with progress as 0–100. Any exception is swallowed and printed only
	 * in debug mode, so a failure just means no notification appears.
	 */
	public void showNotification(Product p, boolean downloaded, int progress) {
		try {
			if (downloaded) {
				int iconRid=R.drawable.icon;
				switch(Skin.getSkin()) {
					case Skin.SKIN_WP:
						iconRid=R.drawable.icon_wp;
						break;
					default:
						iconRid=R.drawable.icon;
						break;
				}
				p.UpDateOpenTime();
				// Removes the ongoing progress notice posted under the same product id before the
				// completion notice takes its place.
				mNM.cancel(p.getId());
				Notification notification = new Notification(
						iconRid, p.getName(),
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Intent intent = getProperIntent(true, p);

				// The product id doubles as the request code, keeping each product's pending
				// intent separate.
				PendingIntent contentIntent = PendingIntent.getActivity(ZLAndroidApplication.Instance(),
						p.getId(), intent, 0);
				notification.setLatestEventInfo(ZLAndroidApplication.Instance(),
						"Pobrano " + p.getName(), "Przejdź do pozycji.",
						contentIntent);
				mNM.notify(p.getId(), notification);
			} else {
				int iconRid=R.drawable.download;
				switch(Skin.getSkin()) {
					case Skin.SKIN_WP:
						iconRid=R.drawable.download;
						break;
					default:
						iconRid=R.drawable.download;
						break;
				}
				Notification notification = new Notification(
						iconRid, p.getName(),
						System.currentTimeMillis());
				// Ongoing, so it stays while downloading; calling again with the same id updates
				// this same notification rather than adding another.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.contentView=new RemoteViews(ZLAndroidApplication.Instance().getPackageName(),R.layout.progress_notif_lay);
				notification.contentView.setProgressBar(R.id.NotificationProgressBar,100,progress,false);
				notification.contentView.setTextViewText(R.id.NotificationTitle,p.getName());
				notification.contentView.setTextColor(R.id.NotificationTitle,notification_text_color);
				notification.contentView.setTextViewText(R.id.NotificationAuthor,p.getAuthor());
				notification.contentView.setTextColor(R.id.NotificationAuthor,notification_text_color);
				Drawable d=ZLAndroidApplication.Instance().getResources().getDrawable(iconRid);
				// The cast needs the icon to be a bitmap drawable; any other kind throws into the
				// catch below and nothing is posted.
				BitmapDrawable bd=(BitmapDrawable)d;
				notification.contentView.setImageViewBitmap(R.id.NotificationImage,bd.getBitmap());
				notification.contentView.setTextViewText(R.id.NotificationProgress,progress+"%");
				notification.contentView.setTextColor(R.id.NotificationProgress,notification_text_color);
				// Tapping the progress notice opens the download queue screen, not the file.
				Intent intent = getProperIntent(false, p);
				notification.contentIntent = PendingIntent.getActivity(
						ZLAndroidApplication.Instance(), p.getId(),
						intent, 0);
				mNM.notify(p.getId(), notification);
			}
		} catch (Exception e) {
			if(LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For enter true, builds an intent opening the finished file in the viewer matching its type;
	 * otherwise builds one for DownloadActivity. For a file type other than PDF, MP3 or EPUB it
	 * returns null.
	 */
	private Intent getProperIntent(boolean enter, Product p) {
		Intent intent = null;
		if (enter) {
			File clickedFile;
			if (p.isUserFile()) {
				clickedFile = new File(CompilationOwner.getUserFolder() + "/"
						+ p.getName());
			} else {
				// Store path is EBookFolder/MD5(id)/MD5(id + "0"); the second part is string
				// concatenation, so id 42 passes "420".
				clickedFile = new File(CompilationOwner.getEBookFolder()
						+ "/" + DownloadManager.MD5(p.getId()) + "/"
						+ DownloadManager.MD5(p.getId() + "0"));
			}
			switch (p.getFileType()) {
			case TypeFile.PDF:
				intent = new Intent(
						ZLAndroidApplication.Instance(),
						PDF2Activity.class);
				// The path is also saved as readerPath in default preferences, committed
				// synchronously before the intent is returned.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());
        		SharedPreferences.Editor preferencesEditor = preferences.edit();
        		preferencesEditor.putString("readerPath", clickedFile.getAbsolutePath());
        		preferencesEditor.commit();
				intent.putExtra("normalMode", true);
				intent.putExtra("BookPath", clickedFile.getAbsolutePath());
				intent.putExtra("product", p); 
				intent.setDataAndType(Uri.fromFile(clickedFile),
						"application/pdf");
				intent.setAction(Intent.ACTION_VIEW);
				break;
			case TypeFile.MP3:
				intent = new Intent(
						ZLAndroidApplication.Instance(),
						AudioActivity.class);
				if (p.isUserFile()) {
					intent.putExtra("albumName", p.getName());
				} else {
					// Non-user albums are named by DownloadManager.MD5 of the id as text, matching
					// the folder naming used for stored products.
					intent.putExtra("albumName", DownloadManager.MD5(String.valueOf(p
							.getId())));
				}
				intent.putExtra("normalMode", true);
				intent.putExtra("userFile", p.isUserFile());
				intent.putExtra("audioID", p.getId());
				intent.putExtra("product", p);
				break;
			case TypeFile.EPUB:
				intent = new Intent(
						ZLAndroidApplication.Instance(),
						FBReader.class);
				// DRM books are passed by product name rather than by the computed file path.
				if (p.isDRM()) {
					intent.putExtra("BookPath", p.getName());
				} else {
					intent.putExtra("BookPath",
							clickedFile.getAbsolutePath());
				}
				if(p.isXorProtected()) {
		        	intent.putExtra("BookXorKey", p.getXorKey());
				}
				intent.putExtra("BookIDDRM", p.getTorlatorId());
				intent.putExtra("normalMode", true);
				intent.putExtra("userF", p.isUserFile());
				break;
			}
		} else {
			intent = new Intent(ZLAndroidApplication.Instance(),
					DownloadActivity.class);
		}
		return intent;
	}

	public void hideNotification(int id) {
		try {
			// Cancels the notification posted under this id, which showNotification sets to the
			// product id.
			mNM.cancel(id);
		}catch (Exception e) {
			if(LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
	}

	public void hideNotification() {
		try {
			// Cancels every notification this app has posted, not only download ones.
			mNM.cancelAll();
		}catch (Exception e) {
			if(LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Depth-first search of the inflated layout for the TextView showing the marker title. On the
	 * first hit it records that view's default color and its size, converted from pixels by
	 * scaledDensity (21 px at 1.5 gives 14), then returns true so the search stops.
	 */
	private boolean recurseGroup (ViewGroup gp){
	    final int count = gp.getChildCount();

	    for (int i=0 ; i<count ; ++i) {

	        final View child = gp.getChildAt(i);
	        if(child instanceof TextView){
	            final TextView text = (TextView)gp.getChildAt(i);
	            final String szText = text.getText().toString();
	            if(COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
	                notification_text_color = text.getTextColors().getDefaultColor();
	                notification_text_size = text.getTextSize();

	                DisplayMetrics metrics = new DisplayMetrics();
	                final WindowManager systemWM = (WindowManager)ZLAndroidApplication.Instance().getSystemService(Context.WINDOW_SERVICE);
	                systemWM.getDefaultDisplay().getMetrics(metrics);
	                notification_text_size /= metrics.scaledDensity ;
	                return true;
	            }
	        }else if (child instanceof ViewGroup) {

	            if (recurseGroup((ViewGroup)child))
	                return true;

	        }
	    }
	    return false;
	}
	/**
	 * Inflates a standard notification's content view into a detached LinearLayout so the
	 * platform's own title color can be read. If no marker view is found, or anything throws,
	 * black is used instead.
	 */
	private void extractColors() {
	    if(notification_text_color == null) {
	        try {
	        final Notification ntf = new Notification();
	        ntf.setLatestEventInfo(ZLAndroidApplication.Instance(), COLOR_SEARCH_RECURSE_TIP, "Utest" , null);
	        final LinearLayout group = new LinearLayout(ZLAndroidApplication.Instance());
	        final ViewGroup event = (ViewGroup)ntf.contentView.apply(ZLAndroidApplication.Instance(), group);
	        if (!recurseGroup(event))
	            notification_text_color = Color.BLACK;
	        group.removeAllViews();
	        } catch (Exception e) {
	            notification_text_color = Color.BLACK;
	        }
	    }

	}
}
