/*
 * Wraps each screen's layout with a left menu, applies skin-dependent backgrounds, counts app
 * opens, binds to the audiobook player service and handles the search and back keys.
 * setContentView records the body layout; when the menu is enabled, buildLayout inflates it once
 * and re-arranges it whenever the orientation changes. Tablets in landscape get a permanent menu
 * beside the body; otherwise a FrameLayout stacks body, menu and a cover image. Sliding animates a
 * screenshot of the body on the cover, and onAnimationEnd flips menuOut, then after delays frees
 * the screenshot and clears inMenuAnimation.
 */
package pl.lorriren.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.service.AudioBookPlayerService;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.Skin;
import pl.lorriren.views.LeftMenu;
import pl.lorriren.views.NavigationBar;

/**
 * Podstawowa klasa aplikacji NEXTO
 * 
 * 
 */
public abstract class BaseActivity extends Activity implements Runnable,
		NavigationBar.OnButtonClickListener, Animation.AnimationListener {
	/**
	 * May stay null; several callers check it before use.
	 */
	protected NavigationBar navigation;
	protected View body;
	/**
	 * Layout resource given to setContentView; buildLayout inflates it only on the first build.
	 */
	private int bodyRid;

	private String activityTag = null;
	protected Handler myHandler;
	protected LeftMenu menuLeft;
	/**
	 * Shows the body screenshot while the menu slides.
	 */
	private ImageView bodyCover;
	private Bitmap screenShot;
	protected int curentSkin = Skin.SKIN_UNDEF;
	/**
	 * When false, setContentView falls through to the platform method and forceCloseLeftMenu does
	 * nothing.
	 */
	private boolean addMenu = true;
	/**
	 * True while the sliding menu is open; toggled in onAnimationEnd and reset by
	 * forceCloseLeftMenu and the permanent-menu build.
	 */
	private boolean menuOut = false;
	/**
	 * Set when a slide starts, so a rebuild on rotation can reopen a menu the user had open.
	 */
	private boolean menuShouldBeVisible = false;
	/**
	 * Blocks a new slide until MENU_ANIMATION_TIME ms after the previous animation ends.
	 */
	private boolean inMenuAnimation = false;
	private boolean viewsBilt = false;
	/**
	 * -1 matches no orientation, so the first buildLayout always builds.
	 */
	private int lastViewOrientation = -1;
	private ViewGroup lastContainer;
	private RelativeLayout layout;
	public static final int MENU_ANIMATION_TIME = 250;
	public static final int MENU_REOPEN_TIME = 350;

	public void setActivityTag(String TAG) {
		activityTag = TAG;
	}

	public String getActvityTag() {
		return activityTag;
	}

	public boolean isLeftMenu() {
		return addMenu;
	}

	public void setLeftMenu(boolean addLeftMenu) {
		this.addMenu = addLeftMenu;
	}

	/**
	 * Adds the back button to the navigation edit field when there is one, then toggles the soft
	 * keyboard.
	 */
	public void KeyboardToogle() {
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (navigation != null) {
			navigation.EditAddBackButton(this);
		}
		inputMgr.toggleSoftInput(0, 0);
	}

	/**
	 * Outside search mode this enters it and shows the keyboard. Inside it, an empty word leaves
	 * search mode and toggles the keyboard, one or two characters only show a toast, and three or
	 * more, e.g. "abc", open SearchActivity with the word under "SearchKey".
	 */
	public void searchAction() {
		if (searchMode) {
			String word = navigation.EditGetText();
			if (word.length() == 0) {
				navigation.SearchMode(false);
				searchMode = false;
				KeyboardToogle();
			} else if (word.length() <= 2) {
				ZLAndroidApplication.Instance().ToastMessage(
						R.string.msg_search_word_length_2);
			} else {

				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("SearchKey", word);
				startActivity(intent);
				navigation.SearchMode(false);
				searchMode = false;
			}
		} else {
			navigation.SearchMode(true);
			searchMode = true;
			KeyboardToogle();
		}
	}

	/**
	 * Skin value 0, SKIN_PLAY and SKIN_WP each have a portrait and a landscape background; any
	 * other skin or orientation keeps body_bcg.
	 */
	private int getBodyR(Configuration config) {
		int bodyRid = R.drawable.body_bcg;
		switch (Skin.getSkin()) {
		case 0:

			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bodyRid = R.drawable.body_bcg_landscape;
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				bodyRid = R.drawable.body_bcg;
			}
			break;
		case Skin.SKIN_PLAY:

			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bodyRid = R.drawable.body_bcg_landscape_play;
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				bodyRid = R.drawable.body_bcg_play;
			}

			break;
		case Skin.SKIN_WP:

			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bodyRid = R.drawable.body_bcg_landscape_wp;
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				bodyRid = R.drawable.body_bcg_wp;
			}

			break;
		}
		return bodyRid;
	}

	private boolean mBaseIsBound;
	private AudioBookPlayerService mBaseBoundService;
	private boolean searchMode;

	/**
	 * The flag is set as soon as the bind is requested, before onServiceConnected, so getService
	 * may still return null right after this.
	 */
	private void doBindService() {
		if (!mBaseIsBound) {
			bindService(new Intent(this, AudioBookPlayerService.class),
					mConnection, Context.BIND_AUTO_CREATE);
			mBaseIsBound = true;
		}
	}

	private void doUnbindService() {
		if (mBaseIsBound) {
			unbindService(mConnection);
			mBaseIsBound = false;
		}
	}

	/**
	 * Keeps the service object from the local binder until the service disconnects.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBaseBoundService = ((AudioBookPlayerService.AudioLocalBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBaseBoundService = null;
		}
	};

	/**
	 * Pobiera <code>AudioBookPlayerService</code> jest ona dostępna tylko po
	 * dołączeniu uzyskiwana poprzez : <code>doBindService()</code> ;
	 * 
	 * @return <code>AudioBookPlayerService</code> działajacy w tle serwis
	 */
	public AudioBookPlayerService getService() {
		return mBaseBoundService;
	}

	/**
	 * Zapewnia odpiecie się od usługi
	 */
	@Override
	protected void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		myHandler = new Handler();
		// The launcher only counts opens. Every other activity shows WhatsNewActivity when the
		// stored version is below VERSION_CODE and may ask for a rating.
		if (this instanceof LuncherActivity) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			long opens = preferences.getLong(LuncherActivity.OPENTIMES, 0);
			opens++;
			editor.putLong(LuncherActivity.OPENTIMES, opens);
			editor.commit();
		} else {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			int savedCodeVersion = preferences.getInt("savedCodeVersion", 0);
			// The new version is stored before WhatsNewActivity starts, so it opens once per
			// version.
			if (savedCodeVersion < LuncherActivity.VERSION_CODE) {

				// jezeli wystepuje wersja nastepna

				editor.putInt("savedCodeVersion", LuncherActivity.VERSION_CODE);
				editor.commit();

				Intent intent = new Intent(this, WhatsNewActivity.class);
				startActivity(intent);
			}

			long opens = preferences.getLong(LuncherActivity.OPENTIMES, 0);
			// The rating prompt needs the open count to equal OPENTRIGER exactly and COMPLIE_FOR
			// to be 1.
			if (opens == LuncherActivity.OPENTRIGER && LuncherActivity.COMPLIE_FOR == 1) {
				ZLAndroidApplication.Instance().MakeAlert(this,
						R.string.msg_rate_me, "Tak", "Nie",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setData(Uri
										.parse("market://details?id="
												+ LuncherActivity.PACKAGE_NAME));
								startActivity(intent);
							}
						}, null, false);

				// Raising the count past the trigger makes the equality fail from then on, e.g.
				// with trigger 5, count 5 shows the alert and stores 6.
				opens++;
				editor.putLong(LuncherActivity.OPENTIMES, opens);
				editor.commit();
			}
		}
	}

	protected void onResume() {

		// The sliding menu is closed on resume everywhere except tablets in landscape, where it is
		// permanent.
		if (addMenu) {
			if (curentSkin != Skin.getSkin())
				if (menuLeft != null) {
					menuLeft.ReloadSkin();
				}
			if (!LuncherActivity.isTablet())
				forceCloseLeftMenu();
			else if (!hasPermanentLeftMenu())
				forceCloseLeftMenu();
		}
		// can bind
		boolean canBind = true;
		// AudioActivity and LuncherActivity never bind here; other activities bind only when the
		// player service is already running.
		if (this instanceof AudioActivity || this instanceof LuncherActivity) {
			canBind = false;
		}
		if (canBind && AudioBookPlayerService.isRunning())
			doBindService();

		// ladowanie skorki
		if (curentSkin != Skin.getSkin()) {
			curentSkin = Skin.getSkin();
			handleOrientationChange(getResources().getConfiguration());
			if (navigation != null) {
				navigation.ReloadSkin();
			}
		}
		super.onResume();
	}

	private void doServiceClean() {
		// Clears the product, stops the service and unbinds; nothing happens when not bound.
		if (mBaseIsBound) {
			boolean stop = true;
			if (stop) {
				mBaseBoundService.ClearProduct();
				mBaseBoundService.stopSelf();
			}
			doUnbindService();
		}
	}

	public boolean hasPermanentLeftMenu() {
		return LuncherActivity.isTablet()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Views are detached from the old container before buildLayout re-adds them, as an Android
	 * view can have only one parent.
	 */
	private void clearContentView() {
		if (lastContainer != null)
			lastContainer.removeAllViews();
		layout.removeAllViews();
	}

	private void buildLayout() {
		final int cur = getResources().getConfiguration().orientation;

		// Rebuilds only when the orientation differs from the last build.
		if (lastViewOrientation != cur) {
			lastViewOrientation = cur;
			// Root, body, menu and cover are created once and reused by later rebuilds.
			if (!viewsBilt) {
				layout = new RelativeLayout(this);
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				body = li.inflate(bodyRid, null);

				menuLeft = new LeftMenu(this);

				menuLeft.setOnHideMenuListenrt(new View.OnClickListener() {

					@Override
					public void onClick(View paramView) {
						slideMenu();
					}
				});

				bodyCover = new ImageView(this);
				setContentView(layout);
				viewsBilt = true;
			}

			clearContentView();

			// The permanent menu sits beside the body, the home button is disabled and the menu
			// counts as closed.
			if (hasPermanentLeftMenu()) {

				LinearLayout container = new LinearLayout(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				container.setLayoutParams(lp);
				container.setOrientation(LinearLayout.HORIZONTAL);

				body.setVisibility(View.VISIBLE);
				bodyCover.setVisibility(View.GONE);
				menuLeft.hideImage();
				menuLeft.setVisibility(View.VISIBLE);
				container.addView(menuLeft);
				container.addView(body);
				lastContainer = container;
				layout.addView(container);
				menuLeft.setPernament(true);
				if (navigation != null)
					navigation.ButtonHomeDisable();
				menuOut = false;

			} else {

				FrameLayout container = new FrameLayout(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				container.setLayoutParams(lp);
				bodyCover.setLayoutParams(lp);

				menuLeft.showImage();

				// The menu starts closed; views added later draw on top, so the cover covers both
				// body and menu.
				forceCloseLeftMenu();
				container.setLayoutParams(lp);
				container.addView(body);
				container.addView(menuLeft);
				container.addView(bodyCover);
				lastContainer = container;
				layout.addView(container);
				menuLeft.setPernament(false);
				if (navigation != null)
					navigation.ButtonHomeEnable();
			}

			// Reopens the menu after MENU_REOPEN_TIME ms if it was open before the rebuild.
			if (!hasPermanentLeftMenu() && menuShouldBeVisible) {
				myHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						slideMenu();
					}
				}, MENU_REOPEN_TIME);

			}
		}
	}

	public void setContentView(int layoutResID) {
		// Stored before building because buildLayout inflates it; with the menu, a call builds
		// only when the orientation differs from the last build.
		bodyRid = layoutResID;

		if (addMenu) {

			buildLayout();
		} else
			super.setContentView(layoutResID);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			if (navigation != null) {
				searchAction();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back first closes an open menu.
			if (isMenuShow()) {
				slideMenu();
				return true;
			}
			boolean exiting = false;
			try {
				// Exit confirmation appears only when the top task holds at most one activity and
				// its top activity's short class name does not end with "AudioActivity"; any
				// exception falls back to default back handling.
				ActivityManager actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = actvityManager
						.getRunningTasks(1);

				if (taskInfo.get(0).numActivities <= 1) {
					if (!taskInfo.get(0).topActivity.getShortClassName()
							.endsWith("AudioActivity"))
						exiting = true;
				}

				if (exiting) {

					ZLAndroidApplication.Instance().MakeAlert(this,
							R.string.msg_confirm_closing, null, null,

							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// On confirm, the service is stopped, singletons are released
									// and the activity finishes.
									doServiceClean();
									SingleTonReleaser.ReleaseAll();
									System.gc();
									if (LuncherActivity.DEBUG_MODE)
										Log.d("NEXTO", "RELEASE");
									finish();
								}
							}, null, false);
					return true;

				} else {
					return super.onKeyDown(keyCode, event);
				}

			} catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The background is updated before the layout is rebuilt for the new orientation.
	 */
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handleOrientationChange(newConfig);
		if (addMenu)
			buildLayout();
	};

	/**
	 * Metoda obsługuje zmianę orientacji
	 * 
	 * @param newConfig
	 *            - nowa konfiguracja
	 */
	protected void handleOrientationChange(
			android.content.res.Configuration newConfig) {

		// body is null until the first build, so the background waits for it.
		if (body != null)
			body.setBackgroundResource(getBodyR(newConfig));
	};

	@Override
	protected void onStart() {
		super.onStart();

		GoogleAnalytics.StartTracting(this);

	}

	@Override
	protected void onStop() {

		GoogleAnalytics.StopTracting(this);

		super.onStop();
	}

	@Override
	public void run() {

		// Leaves search mode when run as a Runnable.
		navigation.SearchMode(false);
		searchMode = false;
	}

	/**
	 * Metoda zamyka boczne menu natychmiast
	 */
	public void forceCloseLeftMenu() {
		// Closes without animation and frees the screenshot.
		if (addMenu) {

			menuOut = false;
			if (body != null && menuLeft != null) {
				body.setVisibility(View.VISIBLE);
				menuLeft.setVisibility(View.GONE);
				bodyCover.clearAnimation();
				bodyCover.setImageBitmap(null);
				bodyCover.setVisibility(View.GONE);
				menuLeft.clearImage();
				clearScreenShot();
				menuOut = false;
			}
		}
	}

	/**
	 * Metoda przesuwa boczne menu
	 */
	public void slideMenu() {

		// Ignored while an animation or its cooldown runs. Opening shows the menu, hides the body
		// and slides the cover from 0 to menu_width; closing slides it back. fillAfter keeps the
		// cover at its end position until clearAnimation in onAnimationEnd.
		if (!inMenuAnimation) {
			inMenuAnimation = true;
			bodyCover.setImageBitmap(getScreenShot());
			bodyCover.setVisibility(View.VISIBLE);
			final int left = (int) getResources().getDimension(
					R.dimen.menu_width);
			TranslateAnimation anim = null;
			if (!menuOut) {
				menuShouldBeVisible = true;
				anim = new TranslateAnimation(0, left, 0, 0);
				menuLeft.setVisibility(View.VISIBLE);
				body.setVisibility(View.GONE);

			} else {
				menuShouldBeVisible = false;

				anim = new TranslateAnimation(left, 0, 0, 0);

			}
			anim.setDuration(500);
			anim.setAnimationListener(this);
			anim.setFillAfter(true);
			bodyCover.startAnimation(anim);
		}
	}

	private Bitmap getScreenShot() {
		// The cached bitmap is reused unless missing or recycled; body must have a measured size,
		// as Bitmap.createBitmap rejects a width or height of 0.
		if (screenShot == null || screenShot.isRecycled()) {

			final Bitmap bitmap = Bitmap.createBitmap(
					body.getMeasuredWidth(), body.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);
			final Canvas bitmapHolder = new Canvas(bitmap);
			body.draw(bitmapHolder);
			screenShot = bitmap;

		}

		return screenShot;

	}

	/**
	 * Recycles the bitmap and drops the reference so getScreenShot draws a fresh one.
	 */
	private void clearScreenShot() {
		if (screenShot != null) {
			screenShot.recycle();
		}
		screenShot = null;
		System.gc();
	}

	/*
	 * BUTTONS BEGIN
	 */
	@Override
	public void OnClickListener(View view, int id) {
		// Home slides the menu only when it is not permanent; Add opens FileImportActivity for a
		// result under BACK_CODE.
		Intent intent;
		switch (id) {
		case NavigationBar.BUTTON_HOME:
			if (addMenu && !hasPermanentLeftMenu())
				slideMenu();
			break;
		case NavigationBar.BUTTON_ADD:
			intent = new Intent(this, FileImportActivity.class);

			startActivityForResult(intent, FileImportActivity.BACK_CODE);
			break;
		case NavigationBar.BUTTON_SEARCH:
			if(navigation != null)
				searchAction();
			break;
		case NavigationBar.BUTTON_SHOP:
			intent = new Intent(this, ShopActivity.class);
			startActivity(intent);
			break;
		}
	}

	/*
	 * BUTTONS END
	 */

	@Override
	public void onAnimationEnd(Animation animation) {
		// Flips the state because the animation that just ended opened or closed the menu.
		menuOut = menuOut ? false : true;
		if (!menuOut) {
			menuLeft.setVisibility(View.GONE);
			body.setVisibility(View.VISIBLE);
			bodyCover.setVisibility(View.GONE);
			// The bitmap is released 500 ms later, after the cover is already hidden, unless a new
			// slide has started by then and draws the same bitmap.
			bodyCover.postDelayed(new Runnable() {

				@Override
				public void run() {

					// The screenshot is freed 500 ms later unless a new slide has started and is
					// drawing the same bitmap.
					if (inMenuAnimation)
						return;
					bodyCover.setImageBitmap(null);
					menuLeft.clearImage();
					clearScreenShot();
				}
			}, 500);

		} else {
			// When opened, the menu shows the screenshot and the cover is hidden.
			menuLeft.setImage(getScreenShot());
			bodyCover.setVisibility(View.GONE);
		}
		bodyCover.clearAnimation();

		// New slides are accepted again MENU_ANIMATION_TIME ms after the animation ends.
		body.postDelayed(new Runnable() {

			@Override
			public void run() {
				inMenuAnimation = false;
			}
		}, MENU_ANIMATION_TIME);

	}

	public boolean isMenuShow() {
		return menuOut;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

}
