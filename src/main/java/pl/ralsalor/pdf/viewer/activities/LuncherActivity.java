/*
 * Splash screen that applies the current skin, runs one-off actions, then waits three seconds on a
 * background thread before finishing setup on the UI thread. The posted setup installs a default
 * uncaught exception handler, touches several singletons, creates storage folders, unpacks a
 * bundled publication and runs more actions. It then reads the "listPreference" setting to open
 * the shop, the last publication, the start screen or the library and finish. Otherwise it plays
 * an intro animation that reveals two buttons, both of which open the library. Key presses are
 * swallowed until the loaded flag is set.
 */
package pl.ralsalor.pdf.viewer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.NextoExceptionHandler;
import pl.lorriren.actions.OpenBookAction;
import pl.lorriren.actions.Runner;
import pl.lorriren.activities.BaseActivity;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.activities.StartActivity;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.drm.DRM;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.prod.ProductMerger;
import pl.lorriren.pubgen.Publication;
import pl.lorriren.pubgen.PublicationGenerator;
import pl.lorriren.runonce.ClearImageCacheAction;
import pl.lorriren.runonce.ClearPDF_DB;
import pl.lorriren.runonce.ClearProductDB;
import pl.lorriren.runonce.OnceActionRunner;
import pl.lorriren.runonce.SetProperSkinAction;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Skin;

public class LuncherActivity extends BaseActivity implements Runnable,View.OnClickListener {


	public static int COMPLIE_FOR = 1;
	/**
	 * Replaced in onCreate by the package's version name; "?" and 0 remain only until then.
	 */
	public static     String VERSION_NAME = "?";
	public static int  VERSION_CODE = 0;
	/**
	 * Set in onCreate from getPackageName.
	 */
	public static String PACKAGE_NAME;
	public static final int SD_MIN_SPACE_TO_DOWNLOAD_MB = 10;
	public static final String OPENTIMES = "OpenTimes";
	public static final int OPENTRIGER = 3;
	/**
	 * Set in onCreate from FLAG_DEBUGGABLE; gates the stack traces printed in this class.
	 */
	public static boolean DEBUG_MODE;

	private View launcher_bcg;
	private View launcher_log_or_label;
	private View launcher_log_reg;
	private View launcher_try;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the delay thread run on the
	 * UI thread.
	 */
	private Handler myHandler;
	private ImageView PartnerIcon;
	private ImageView WelcomenIcon;

	/**
	 * Set by the posted setup and read by onKeyDown, both on the UI thread.
	 */
	private boolean loaded = false;
	public static final String ACTIVITY_TRACK_NAME = "WidokSplash";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation is fixed before the layout is inflated.
		LockOrientation();
		setLeftMenu(false);
		myHandler = new Handler();
		setContentView(R.layout.launcher);
		PACKAGE_NAME = getPackageName();
	
		
		body = findViewById(R.id.luncher_lay);

		launcher_log_or_label = findViewById(R.id.luncher_log_or_label);
		launcher_log_reg = findViewById(R.id.luncher_log_reg);

		launcher_try = findViewById(R.id.luncher_try);
		WelcomenIcon = (ImageView) findViewById(R.id.WelcomenIcon);

		launcher_bcg = findViewById(R.id.luncher_bcg);
		PartnerIcon = (ImageView) findViewById(R.id.PartnerIcon);



		launcher_log_reg.setOnClickListener(this);
		launcher_try.setOnClickListener(this);

		// These actions run before ReloadSkin, so a skin they set is the one applied.
		OnceActionRunner ar = new OnceActionRunner();
		ar.AddAction(new SetProperSkinAction());
		ar.AddAction(new ClearProductDB());
		ar.RunAllActions();

		ReloadSkin();
		// Applies the starting configuration, as onConfigurationChanged does for later ones.
		handleOrientationChange(getResources().getConfiguration());
		// Debug logging follows the debuggable build setting.
		DEBUG_MODE = (0 != ( getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if(DEBUG_MODE)
		{
			Log.d("NEXTO","DEBUG MODE ON");
		}
		
		try {
			// getPackageInfo is queried twice for the same package; if the package cannot be
			// found, fixed fallback values are used.
			String pkg = getPackageName();
			VERSION_NAME = getPackageManager().getPackageInfo(pkg, 0).versionName;
			VERSION_CODE = getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if(DEBUG_MODE)e.printStackTrace();
			VERSION_NAME = "pl.ralsalor.pdf.viewer";
			VERSION_CODE = 200;
		}

		// This activity's own run() is the thread body, so setup continues only after its
		// three-second sleep.
		new Thread(this).start();
		
		
	}
	/**
	 * Slides the logo up and fades out the progress background at the same time. Only fadeOut has
	 * a listener, so only its end hides the background and fades in both buttons and the label;
	 * the single fadeIn instance is started on all three views.
	 */
	private void Animate()
	{
		Animation slide = AnimationUtils.loadAnimation(LuncherActivity.this, R.anim.splash_logo_slide_up);
		final Animation fadeOut = AnimationUtils.loadAnimation(LuncherActivity.this, R.anim.splash_fade_out);
		final Animation fadeIn = AnimationUtils.loadAnimation(LuncherActivity.this, R.anim.splash_fade_in);
		Animation.AnimationListener listener = new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation) {



			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}   
			@Override
			public void onAnimationEnd(Animation animation) { 
				if(animation.equals(fadeOut))
				{

					launcher_bcg.setVisibility(View.GONE);

					launcher_log_reg.startAnimation(fadeIn);
					launcher_log_reg.setVisibility(View.VISIBLE);

					launcher_try.startAnimation(fadeIn);
					launcher_try.setVisibility(View.VISIBLE);

					launcher_log_or_label.startAnimation(fadeIn);
					launcher_log_or_label.setVisibility(View.VISIBLE);

				}
			}
		};
		fadeOut.setAnimationListener(listener);



		WelcomenIcon.startAnimation(slide);

		launcher_bcg.startAnimation(fadeOut);
	}

	/**
	 * Picks drawables for the logo, progress background and both buttons from the current skin and
	 * applies them; runs in onCreate and again in onResume when the skin changed.
	 */
	public void ReloadSkin()
	{
		// Hidden first so that leaving SKIN_WP also hides the partner icon.
		PartnerIcon.setVisibility(View.GONE);
		int imageSrcRid = R.drawable.icon_big;
		int progresBcgRid = R.drawable.launcher_progresbar;
		int buttonTryRid = R.drawable.launcher_button_try;
		int buttonLogRegRid = R.drawable.launcher_button_log_reg;

		// SKIN_PLAY swaps the icon and progress bar; SKIN_WP also shows the partner icon and
		// swaps both buttons; other values keep the defaults.
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			imageSrcRid = R.drawable.icon_big_play;
			progresBcgRid = R.drawable.launcher_progresbar_play;
			break;
		case Skin.SKIN_WP:
			PartnerIcon.setVisibility(View.VISIBLE);
			imageSrcRid = R.drawable.icon_big_wp;
			progresBcgRid = R.drawable.launcher_progresbar_wp;
			buttonTryRid = R.drawable.launcher_button_try_wp;
			buttonLogRegRid = R.drawable.launcher_button_log_reg_wp;
			break;

		default:
			break;
		}

		WelcomenIcon.setBackgroundResource(imageSrcRid);
		launcher_bcg.setBackgroundResource(progresBcgRid);
		launcher_try.setBackgroundResource(buttonTryRid);
		launcher_log_reg.setBackgroundResource(buttonLogRegRid);
	}

	/**
	 * Reads the integer resource tablet through the application instance; only the value 1 counts
	 * as a tablet.
	 */
	public  static boolean isTablet(){
		int tablet = ZLAndroidApplication.Instance()
				.getResources().getInteger(R.integer.tablet);
		return tablet==1;
	}
	private void LockOrientation() { 

		// Non-tablets are fixed to portrait; tablets keep the default orientation.
		if(!isTablet())
		{
			
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		 
		} 

	}
	@Override
	protected void onResume() {

		// Reapplies the drawables only when Skin.getSkin() no longer equals curentSkin.
		if(curentSkin!=Skin.getSkin())
			ReloadSkin();


		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* keys are swallowed until initialization has finished */
		if(loaded)
			return super.onKeyDown(keyCode, event);
		else 
			return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Passes each new configuration to handleOrientationChange.
		handleOrientationChange(newConfig);
	}	
	

	/**
	 * Runs on the thread started in onCreate; the sleep blocks only that thread, and an interrupt
	 * just ends the wait early.
	 */
	@Override
	public void run() {

		/* sleep, so that splash screen was visible :-) */
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			if(DEBUG_MODE) e1.printStackTrace();
		}

		/*
		 * after the delay the initialization continues on the UI thread.
		 */
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				/*
				 * lets create classes which yet waste yet some CPU, and sure
				 * will be needed when working.
				 */
				Thread.setDefaultUncaughtExceptionHandler(NextoExceptionHandler
						.getMe());
				ProductManager.getInstance();
				ImageDownloader.getInstance();
				DownloadManager.getInastnce();
				DRM.getInstance();
				ServerAPI.getInstance().setAutoToastHandler(true);
				
				/* create the user, e-book and audiobook folders */
				// mkdirs also creates missing parents; its result is ignored because an existing
				// folder is fine.
				new File(CompilationOwner.getUserFolder()).mkdirs();

				new File(CompilationOwner.getEBookFolder()).mkdirs();

				new File(CompilationOwner.getAudioBookFolder()).mkdirs();

				// The publication is built from two raw resources and a title, and the second
				// UnPack argument is passed as false.
				PublicationGenerator pubGen= PublicationGenerator
						.getMe(getApplicationContext());

				Publication mezczyzni_nienawidza= new Publication(R.raw.epubmezczyzniktorzynienawidzakobiet,
						R.raw.epubimgmezczyzniktorzynienawidzakobiet,
						"Mężczyźni, którzy nienawidzą kobiet ");

				pubGen.UnPack(mezczyzni_nienawidza,
						false);

				// A second runner handles the image cache and PDF database actions after the
				// unpack.
				OnceActionRunner ar = new OnceActionRunner();
				ar.AddAction(new ClearImageCacheAction());
				ar.AddAction(new ClearPDF_DB());
				ar.RunAllActions();
				// Set before the start screen is chosen, so keys work again while the intro
				// animation plays.
				loaded = true;
				boolean finish = false;
				// Stays 4 when the preference is missing and when its value does not parse; for
				// "abc" parseInt throws, the catch swallows it, and 4 is used.
				int startScreen = 4;
				try{
					SharedPreferences prefs = 
							PreferenceManager.getDefaultSharedPreferences
							(getApplicationContext());

					startScreen = Integer.parseInt(prefs.getString("listPreference","4"));
				}catch(Exception e)
				{
					if(DEBUG_MODE) e.printStackTrace();
				}
				// Values outside 1 to 4 match no case, so no screen starts, Animate does not run
				// and the splash is not finished.
				switch (startScreen) {
				case 1: {
					final Intent intent = new Intent(LuncherActivity.this,
							ShopActivity.class);
					startActivity(intent);
					finish = true;
					break;
				}
				case 2:
				case 3: {
					// Cases 2 and 3 behave alike: reopen the last publication through
					// OpenBookAction, or open StartActivity when there is none.
					Product p = ProductMerger.LastOpenPublication();
					if (p != null) {
						Runner.getInstance().Run(
								LuncherActivity.this,
								new OpenBookAction(p,
										false, false, false));
					} else {
						final Intent intent = new Intent(
								LuncherActivity.this,
								StartActivity.class);
						startActivity(intent);
					}
					finish = true;
					break;
				}
				case 4:
					// With automatic login available the library opens directly; otherwise the
					// splash stays and Animate reveals the buttons.
					if (ServerAPI.getInstance().getSynchroManager()
							.isCanLogAuto()) {
						final Intent intent = new Intent(
								LuncherActivity.this,
								LibraryActivity.class);
						startActivity(intent);
						finish = true;
					}else
					{
						Animate();
					}
					break;
				}

				// Finishes only after another screen or the book action has been started.
				if (finish)
					finish();

			}
		});

	}


	/**
	 * Both buttons open LibraryActivity and finish the splash; the log/register button also sets
	 * the GoToUndownloaded extra to true, and clicks on any other view do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.luncher_log_reg:
		{

			Intent intent = new Intent(LuncherActivity.this, 
					LibraryActivity.class);
			intent.putExtra("GoToUndownloaded", true);
			startActivity(intent);
			finish();

		}
		break;
		case R.id.luncher_try:
		{
			Intent intent = new Intent(LuncherActivity.this, 
					LibraryActivity.class);
			
			startActivity(intent);
			finish();
		}
		break;
		}
	}



}
