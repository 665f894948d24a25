/*
 * Plays an audiobook album through a bound background player service and keeps the player screen
 * in step with it. onCreate starts the service if needed, binds it, reads the requested product
 * from the intent extras and wires the buttons, seek bar, track list and navigation bar. When the
 * binding arrives, mConnection picks the product to keep, loads its album into the list adapter
 * and registers this activity for position, completion, status and new-track callbacks. UI
 * handlers drive the player and save the current part and position through the player
 * configuration. onDestroy unregisters everything, releases the wake locks and stops the service
 * only when nothing is playing and this is the last activity in its task.
 */
package pl.lorriren.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.lorriren.NextoExceptionHandler;
import pl.lorriren.activities.adapters.AudioMarkAdapter;
import pl.lorriren.activities.adapters.PlayerListAdapter;
import pl.lorriren.audio.AudioBookPlayer;
import pl.lorriren.audio.AudioMark;
import pl.lorriren.audio.AudioMarkManager;
import pl.lorriren.audio.AudioStartStopListener;
import pl.lorriren.audio.AudioStatusPosesed;
import pl.lorriren.audio.OnCompletionListenerExt;
import pl.lorriren.audio.OnSeekChanged;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.downloadmgr.NewMessageListener;
import pl.lorriren.drm.DRM;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.service.AudioBookPlayerService;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Part;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;
import pl.lorriren.views.NavigationBar;
import pl.lorriren.views.NavigationBar.OnButtonClickListener;
import pl.lorriren.views.SlidePanel;

public class AudioActivity extends BaseActivity 
								implements OnSeekChanged, OnCompletionListenerExt, AudioStatusPosesed, 
												NewMessageListener, OnClickListener, OnSeekBarChangeListener, 
												OnItemClickListener, OnButtonClickListener, AudioStartStopListener{
	
	public static final String ACTIVITY_TRACK_NAME = "WidokAudio";
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the button, list, seek and
	 * download handlers call it without a null check, so they rely on the binding having
	 * completed.
	 */
	private AudioBookPlayerService mBoundService;
	/**
	 * Guards doUnbindService so unbindService is called only after doBindService has run.
	 */
	private boolean mIsBound;

	private ImageButton back;
	private ImageButton next;
	private ImageButton play;
	private TextView chapterName;
	private SeekBar progres;
	private ListView lw;
	private View buttonsLay;
	private TextView cur_time; 
	private TextView total_time;
	
	/**
	 * Chooses what the back key does: finish only, or open LibraryActivity first. It stays true
	 * when there are no extras, but becomes false if extras exist without the normalMode key.
	 */
	private boolean normalMode = true;

	/**
	 * Last seek bar value dragged by the user; it is applied to the player only when the drag
	 * ends.
	 */
	private int postep_last = 0;

	/**
	 * Product whose album the service currently plays; it is decided in onServiceConnected.
	 */
	private Product productCurrent;
	/**
	 * Product requested by the launching intent; it is held only until the service connects and
	 * then cleared.
	 */
	private Product productToLoad;
	
	/**
	 * Cached cover bitmap. Once set, getBigCover returns it without reading the disk again, and
	 * handleOrientationChange prefers it over the placeholder drawables.
	 */
	private Bitmap bigCover; 
	
	private AlertDialog confirmOnlineDialog;
	private AlertDialog confirmGSMDialog;
	private AlertDialog confirmDialog;
	private String albumName;
	private PlayerListAdapter adapter;
	
	/**
	 * True only while wl, the screen-bright lock, is held, so that destroyProcedure releases it at
	 * most once.
	 */
	private boolean powerLock = false;
	/**
	 * Partial lock acquired in heldLocks for the whole life of the activity and released in
	 * onDestroy.
	 */
	private WakeLock wakeLock;
	private WakeLock wl;
	
	private SlidePanel panel;
	
	private Button drawerHandle;

	
	/**
	 * Bookmarks of productCurrent, reloaded each time the marks menu item is chosen; null makes
	 * createMarkAlert show a toast instead of a list.
	 */
	private AudioMark[] marks;
	
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    // Reconciles the restored and the requested product. Example: the service restored product
	    // A and the intent asks for B; A is restored first because productCurrent is still null,
	    // then B differs, so playback stops, the notification is removed and B becomes current. If
	    // the intent asks for A again, playback continues untouched.
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        mBoundService = ((AudioBookPlayerService.AudioLocalBinder)service).getService();
	        
	        if(productCurrent == null && mBoundService.canRestoreProduct() )
	        {
	        	productCurrent = mBoundService.restoreProduct(); 
	        	setTitle(productCurrent);
	        }
	        
	        // With nothing restored, the requested product becomes current; it is null when the
	        // activity was launched without extras.
	        if(productCurrent == null)
	        {
	        	productCurrent = productToLoad;
	        	productToLoad = null;
	        	setTitle(productCurrent);
	        }else
	        {
	        	if(productToLoad != null)
	        	{
		        	if(!productCurrent.equals( productToLoad ))
		        	{
		        		mBoundService.getPlayer().stop();
		        		mBoundService.RemoveNotification();
		        		productCurrent = productToLoad;
		        		setTitle(productCurrent);
		        	} 
	        	}
	        	productToLoad = null;
	        }
	        
	        // The adapter gets the album only when LoadAlbum reports success; the listeners are
	        // registered on every connection.
	        if( mBoundService.LoadAlbum(productCurrent) )
	        {
	        	adapter.setAlbum(mBoundService.getPlayer().getAlbum());
	        }
        	mBoundService.getPlayer().addOnSeekChangedListener(AudioActivity.this);
        	mBoundService.getPlayer().addOnCompletedListener(AudioActivity.this);
	        
	        // Syncs the play/pause icon with a player that may already be running from an earlier
	        // visit.
	        if( mBoundService.getPlayer().isPlaying() )
	        	onNewState(STATE_PLAY);
	        // Restores the label, highlight, seek bar and time from the saved configuration. The
	        // part is zero-based, so saved part 2 of 10 shows fragment 3 / 10.
	        if(mBoundService.getPlayer().isReady())
	        {
	        	int part = mBoundService.getPlayer().getPlayerConfiguration().getPart();
	        	chapterName.setText("fragment "+(part+1)+" / "+mBoundService.getPlayer().getCount());
	        	adapter.setCurent( part );
	        	int poz = mBoundService.getPlayer().getPlayerConfiguration().getPoz();
	        	int max = mBoundService.getPlayer().getPlayerConfiguration().getDuration();
	        	progres.setMax(max);
	        	progres.setProgress(poz);
	        	setTime(poz, max);
				twoAbowe();
	        }
	        // Asks the player to report track statuses back through posesed; this passes index -1,
	        // while NewMessage passes a single row index.
	        mBoundService.getPlayer().getStatus(AudioActivity.this,-1);
        	mBoundService.getPlayer().addNewPlayListener(AudioActivity.this);
        	
        	// A cover already on disk is decoded here on the UI thread and applied at once.
        	if(isCoverExist(productCurrent))
        	{
        		bigCover = getBigCover();
		        handleOrientationChange(getResources().getConfiguration());
        	}else
        	{
	        	// the cover may have to be fetched, so it is loaded off the UI thread
	        	Thread t = new Thread(new Runnable(){
	    			public void run() {
	    				bigCover = getBigCover();
						myHandler.post(new Runnable(){
	
							public void run() 
							{
								handleOrientationChange(getResources().getConfiguration());
							}});
	    			}});
	    		
	    		// As a daemon thread it does not keep the Java runtime alive if the cover fetch
	    		// hangs.
	    		t.setDaemon(true);
	    		t.start();
				}
	    }
	    
	    public void onServiceDisconnected(ComponentName className) 
	    {
	        mBoundService = null;
	    }
	};

	private boolean lock_slide = false;

	/**
	 * Leaves the header unchanged for a null product; the small author line is shown only for a
	 * non-null, non-empty author.
	 */
	private void setTitle(Product p)
	{
    	if(p != null)
        {
        navigation.HeaderSetText(p.getName());
        if( (p.getAuthor() != null) && !p.getAuthor().equals("") )
        {
        	navigation.HeaderSmallSetText(p.getAuthor());
        	navigation.HeaderSmallShow();
        }else
        	navigation.HeaderSmallHide();
	}
	}

	private void doBindService() 
	{
	    // BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set without
	    // checking the result of bindService.
	    bindService(new Intent(this, AudioBookPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}

	private void doUnbindService() 
	{
	    if (mIsBound) 
	    {
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	protected void onStart() {
		super.onStart();
		// Statistics tracking is tied to the visible lifetime of the screen, onStart to onStop.
		GoogleAnalytics.StartTracting(AudioActivity.this);
	}
	
	protected void onStop() {
		GoogleAnalytics.StopTracting(AudioActivity.this);
		super.onStop();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is started explicitly before binding, so it keeps running after unbinding
        // until stopSelf in onDestroy. The connection callback is delivered on the main thread
        // after onCreate returns, so the adapter, productToLoad and views set below are ready when
        // it runs.
        super.onCreate(savedInstanceState);
        setLeftMenu(false);
        setContentView(R.layout.player);
        // Replaces the uncaught-exception handler for the whole process, not only for this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(NextoExceptionHandler.getMe());
        
        if(AudioBookPlayerService.isRunning())
        {
        	doBindService();
        }else
        {
        	startService(new Intent(this, AudioBookPlayerService.class));
        	doBindService();
        }
        heldLocks();
        
        adapter = new PlayerListAdapter(AudioActivity.this, R.layout.playerrow);
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
        	// When extras are present they must hold a serializable product under "product",
        	// because setUserFile is called on it unconditionally.
        	normalMode  = b.getBoolean("normalMode");
        	productToLoad = (Product)b.getSerializable("product");
        	albumName = b.getString("albumName");
        	boolean userFile = b.getBoolean("userFile", false);
        	productToLoad.setUserFile(userFile);
        }
        
        buttonsLay = findViewById(R.id.ButtonsLay);
        
        drawerHandle = (Button)findViewById(R.id.panelHandle);
        drawerHandle.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
			}
		});
        panel = (SlidePanel)findViewById(R.id.topPanel);
        
		body = findViewById(R.id.Body);
        navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);
        navigation.ButtonAddHide();
        navigation.ButtonShopHide();
        navigation.ButtonSearchHide();
        navigation.ButtonTocShow();
        // This activity handles the navigation bar buttons in OnClickListener(View, int);
        // unhandled ids go to the base class.
        navigation.ButtonsAddListener(AudioActivity.this);

        navigation.PreparateForAudio();
        
        cur_time = (TextView) findViewById(R.id.cur_time);
        total_time = (TextView) findViewById(R.id.total_time);
        
        back = (ImageButton) findViewById(R.id.PlayerBack);
        back.setOnClickListener(this);
        next = (ImageButton) findViewById(R.id.PlayerNext);
        next.setOnClickListener(this);
        play = (ImageButton) findViewById(R.id.PlayerPlayPause);
        play.setOnClickListener(this);
        chapterName = (TextView) findViewById(R.id.PlayerChapterName);

        progres = (SeekBar) findViewById(R.id.PlayerPasekPostepu);
        progres.setOnSeekBarChangeListener(this);
        
        lw = (ListView)findViewById(R.id.PlayerViewList);
        lw.setAdapter(adapter);

        lw.setOnItemClickListener(this);
        
        // Tapping the cover area toggles the navigation bar and the player buttons together.
        body.setOnClickListener(this);
        
		checkDownloadStats();
    }
	
	
	protected void onResume() 
	{
		// Registers for download messages only if the manager already exists; the listener is
		// removed in onDestroy.
		if(DownloadManager.isInstanceExist())
			DownloadManager.getInastnce().addDownloadListener(AudioActivity.this);
		
		super.onResume();
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		handleOrientationChange(newConfig);
	}
	
	/**
	 * The cover, when loaded, always wins. Otherwise a placeholder matching the skin and
	 * orientation is used.
	 */
	protected void handleOrientationChange(Configuration config)
	{
        if(body != null)
        {
 	   if(bigCover != null)
 	   {
 		   body.setBackgroundDrawable(new BitmapDrawable(bigCover));
 	   }else
 	   {
        	int bodyZaslepkaRid = getBodyR(config);
        	
        	body.setBackgroundResource(bodyZaslepkaRid);
 	   }
        }
	}
	
	private int getBodyR(Configuration config)
	{
		// Default placeholder for skins other than SKIN_WP and 0 and for orientations that are
		// neither landscape nor portrait. Example: skin 0 in landscape gives
		// body_zaslepka_landscape.
		int bodyZaslepkaRid = R.drawable.body_zaslepka;
		
		switch (Skin.getSkin()) 
		{
		case Skin.SKIN_WP:
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				bodyZaslepkaRid = R.drawable.body_zaslepka_landscape_wp;
			else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
				bodyZaslepkaRid = R.drawable.body_zaslepka_wp;
			break;

		case 0:
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				bodyZaslepkaRid = R.drawable.body_zaslepka_landscape;
			else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
				bodyZaslepkaRid = R.drawable.body_zaslepka;
			break;
		}
		return bodyZaslepkaRid;
	}
	
	/**
	 * User files keep the cover under the user folder, in a directory named after the product.
	 * Store products use the audiobook folder and a directory named by MD5 of the decimal id, so
	 * id 42 hashes the string "42".
	 */
	static public File getCoverPath(Product p)
	{
		if(p == null)
			return null;
		String path;
		
		if(p.isUserFile())
			path = CompilationOwner.getUserFolder()+"/"+p.getName()+"/cover_xl";
		else
			path = CompilationOwner.getAudioBookFolder()+"/"+DownloadManager.MD5(String.valueOf(p.getId()))+"/cover_xl";
		
		return new File(path);
	}
	
	static public boolean isCoverExist(Product p)
	{
		boolean b = false;
		
		if(p != null)
		{
			File f = getCoverPath(p);
			if(f != null)
			{
				b = f.exists();
			}
		}
		
		return b;
	}
	
	/**
	 * Fetches a cover sized to the screen, saves it to getCoverPath as a JPEG at quality 100 and
	 * returns it. It may do network work, so callers run it off the UI thread. Any exception gives
	 * null; with neither a URL nor DRM, bmp stays null, compress throws and null is returned.
	 */
	static public Bitmap organizeCover(Product p)
	{
		Bitmap bmp = null;
		
		File coverPath = getCoverPath(p);
		WindowManager wm = (WindowManager)ZLAndroidApplication.Instance().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int w = display.getWidth();
		int h = display.getHeight();
		
		try 
		{
			// Orders the size as portrait so the stored cover is the same in both orientations.
			// Example: an 800x480 display requests 480x800.
			if(w > h)
			{
				int temp = w;
				w = h;
				h = temp;
			}
			if(p.hasUrl())
				bmp = ServerAPI.getImage(p.getUrl(), w, h);
			else if(p.isDRM())
			{
				bmp = DRM.getImage(p.getTorlatorId(), w, h);
			}
			FileOutputStream fos = new FileOutputStream(coverPath);
			bmp.compress(CompressFormat.JPEG, 100, fos);
			fos.close();
			return bmp;
		} catch (Exception ex) 
		{
			if(LuncherActivity.DEBUG_MODE)
				ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The local variable shadows the field and the field is never assigned here; callers store the
	 * result themselves. It returns null for a null product or when decoding or fetching fails.
	 */
	private Bitmap getBigCover()
	{
		Bitmap bigCover = null;
		if(this.bigCover == null)
		{
			File coverPath = getCoverPath(productCurrent);
			if(coverPath != null )
			{
				if( coverPath.exists() )
				{
					try 
					{
						bigCover = BitmapFactory.decodeFile(coverPath.getAbsolutePath());
					} catch (Exception ex) 
					{
						if(LuncherActivity.DEBUG_MODE)
							ex.printStackTrace();
					}
				}else
				{
					bigCover = organizeCover(productCurrent);
				}
			}
		}else
			bigCover = this.bigCover;
		
		return bigCover;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean re = false; 
	    // Only the first back press counts, not key repeats. An open table-of-contents panel is
	    // closed first, and only a press with the panel closed leaves the screen.
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	    {
	    	if(panel.isOpen())
	    	{
	    		toggleToc();
	    		re = true;
	    	}else
	    	{
	    		if(normalMode)
	    		{
	    			// Releases the screen lock before finishing. In normalMode the base class also
	    			// handles the key; in the other branch re stays false.
	    			destroyProcedure();
	    			finishMe();
	    			re = super.onKeyDown(keyCode, event);
	    		}else
	    		{
	    			destroyProcedure();
	            	Intent intent = new Intent(this, LibraryActivity.class);
	        		startActivity(intent);
	    			finishMe();
	    		}
	    	}
	    }else
	    {
	    	// The search key is consumed with no action so the default search does not open.
	    	if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) 
	    	{
	    		re = true;
	    	}else
	    	{
	    		re = super.onKeyDown(keyCode, event);
	    	}
	    }
	    return re;
	} 
	
	/**
	 * Deletes the album's "ini" file, asks the server for MP3 links for product ids and queues a
	 * fresh download named after the loaded album. Empty or null links give an error toast, and
	 * exceptions are swallowed.
	 */
	private void repair(final int ids)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_player_download_this_failed_repair)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   try
		        	   	{
		        		   File ini = new File(CompilationOwner.getAudioBookFolder()+"/"+DownloadManager.MD5(String.valueOf(ids))+"/ini");
		        		   if(ini.exists())
		        			   ini.delete();
		        		   
		        		   
		        			Part[] prt = ServerAPI.getInstance().getSynchroManager().GetDownloadLinks(ids, TypeFile.MP3);
		        			if(prt != null && prt.length > 0)
		        			{
			        			DownloadElement de = new DownloadElement(mBoundService.getPlayer().getAlbum().getName(),prt,ids,"",TypeFile.MP3, false);
			        			DownloadManager.getInastnce().addElement(de);
			        			Toast.makeText(getApplicationContext(), R.string.msg_downloaded_element_start, Toast.LENGTH_LONG).show();
		        			}else
		        			{
		            			Toast.makeText(getApplicationContext(), R.string.msg_downloaded_add_error, Toast.LENGTH_LONG).show();
		        			}
		        		}catch(Exception ex)
		        		{
		        			if(LuncherActivity.DEBUG_MODE)
		        				ex.printStackTrace();
		        		}
		           }
		       })
		       .setNegativeButton("Anuluj", null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showDownloadNow(final int ids, final int poz)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_download_now)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		       	// On success the list highlight is refreshed and the online and mobile-data
		       	// preferences are checked. On failure, an album unknown to the download manager is
		       	// offered a repair, while a known one only gets a toast.
		       	boolean re = DownloadManager.getInastnce().forceDownloadPart(ids,poz);
		    	if(re)
		    	{
		    		checkDownloadStats();
		    		confirmOnline();
		    	}else
		    	{
		    		if(!DownloadManager.getInastnce().ContainsId(ids))
		    		{
		    			repair(ids);
		    		}else
		    		{
		    			Toast.makeText(getApplicationContext(), R.string.msg_player_download_this_failed, Toast.LENGTH_SHORT).show();
		    		}
		    	}
		           }
		       })
		       .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void finishMe()
	{
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putBoolean("status", true);
		intent.putExtra("dane", b);
		finish();
	}

	/**
	 * The partial lock keeps the CPU running for playback with the screen off. The screen-bright
	 * lock is taken only when the lightAudioPreference setting is on.
	 */
	private void heldLocks()
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock2"); 

        // A freshly created lock is never held, so this always acquires it.
        if (!wakeLock.isHeld()) 
            wakeLock.acquire(); 
        
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean light = sharedPreferences.getBoolean("lightAudioPreference", false);
		
		if(light)
		{
			powerLock = true;
			
	        final PowerManager pm2 = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        wl = pm2.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"LIGHT_TAG");
	        wl.acquire();
		}
	}
	
	private void showMarkAlert()
	{
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = li.inflate(R.layout.singleinput, (ViewGroup) findViewById(R.id.dialog_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Dodaj zakładkę")
		        .setCancelable(true)
		        .setView(layout)
		       .setPositiveButton("Zapisz", new DialogInterface.OnClickListener() {
		           // Track number and position are read when Save is pressed, not when the dialog
		           // opened, so the mark matches what is playing at that moment. Clearing the
		           // field leaves it empty if the inflated layout is reused.
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   EditText et = (EditText) layout.findViewById(R.id.InputZakladka);
		        	   String nazwa = et.getText().toString();
		        	   et.setText("");
		        		   int cur = mBoundService.getPlayer().getCurPlaingNumber();
		        		   int poz = mBoundService.getPlayer().getCurPosition();
		        		   addBookMark(nazwa,albumName,cur,poz);
		           }
		       }).setNegativeButton("Anuluj", null);
		AlertDialog zakladkaAlert = builder.create();
		zakladkaAlert.show();
	}
	
	/**
	 * First step of a chain: if onlinePreference (default true) is off, the user may switch it on
	 * and the chain moves on to confirmGSM; Cancel ends it.
	 */
	private  void confirmOnline()
	{
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
		boolean onl = sharedPreferences.getBoolean("onlinePreference", true);

		if(!onl)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_can_be_online)
			       .setCancelable(false)
			       .setPositiveButton("Zmień", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   preferencesEditor.putBoolean("onlinePreference", true);
			        	   preferencesEditor.commit();
			        	   confirmGSM();
			           }
			       })
			   .setNegativeButton("Anuluj", null);
			confirmOnlineDialog = builder.create();
			confirmOnlineDialog.show();
		}else
			confirmGSM();
	}
	
	/**
	 * Without an active network only an information dialog appears. On mobile data with
	 * networkPreference off, the user may enable it. Any other network type shows nothing.
	 */
	private void confirmGSM()
	{
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if(ni == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_none_active_coonection)
			       .setCancelable(false)
			       .setPositiveButton("OK", null);
			confirmDialog = builder.create();
			confirmDialog.show();
		}else
		{		
			if(ni.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
				boolean gsm = sharedPreferences.getBoolean("networkPreference", false);

				if(!gsm)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.msg_can_be_online_by_gsm)
					       .setCancelable(false)
					       .setPositiveButton("Zmień", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) 
					           {
					        	   preferencesEditor.putBoolean("networkPreference", true);
					        	   preferencesEditor.commit();
					           }
					       })
					   .setNegativeButton("Anuluj", null);
					confirmGSMDialog = builder.create();
					confirmGSMDialog.show();
				}
			}
		}
	}
	
	/**
	 * Highlights the row being downloaded only when the current download belongs to the album the
	 * player has loaded; it does nothing while the service is unbound.
	 */
	private void checkDownloadStats()
	{
		if(DownloadManager.isInstanceExist())
		{
			DownloadElement de = DownloadManager.getInastnce().getCurentDownload();
		
			if(de != null)
			{
				if(mBoundService != null && mBoundService.getPlayer().getAlbum().getId() == de.getId())
				{
					adapter.setCurentDownload(de.getCurDownload());
				}
			}
		}
	}
	
	private void loadBookmarks()
	{
		marks = AudioMarkManager.getInstance().Get(productCurrent);
	}
	
	private void createMarkAlert()
	{
		if(marks != null)
		{
	        // Item clicks are not handled here; the adapter gets the dialog through
	        // setAlertDialogControl.
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	        builder.setTitle(R.string.menu_mark);
	    	AudioMarkAdapter ama = new AudioMarkAdapter(this, R.layout.audiomark_lay);
	    	ama.Add(marks);
	    	
	    	builder.setAdapter(ama, null);
	    	AlertDialog orderAlert = builder.create();
	    	ama.setAlertDialogControl(orderAlert);
	    	orderAlert.show();
		}else
		{			
			Toast.makeText(getApplicationContext(), R.string.msg_marks_not_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Plays the mark's fragment and seeks to its position in milliseconds. When the mark's product
	 * id differs from productCurrent, playback stops and the album of productCurrent is reloaded
	 * first. If play returns false the UI is left unchanged; any exception shows a fail toast.
	 */
	public void jumpToMark(AudioMark m)
	{
		if(m != null)
		{
			try
			{
				if(productCurrent.getId() != m.getProdId())
				{
					if(mBoundService.isReady() && mBoundService.getPlayer() != null)
					{
						if(mBoundService.getPlayer().isPlaying())
							mBoundService.getPlayer().stop();
					}
					mBoundService.LoadAlbum(productCurrent);
					if( mBoundService.getPlayer().play(m.getFragment()) )
					{
						mBoundService.getPlayer().setPositionMSec(m.getPoz());
						// Fragment numbers are zero-based, so a mark in fragment 0 is shown as
						// fragment 1 / N.
						chapterName.setText("fragment "+( m.getFragment() +1 )+" / "+mBoundService.getPlayer().getCount());
						adapter.setCurent(m.getFragment());
						adapter.notifyDataSetChanged();
						mBoundService.getPlayer().getStatus(AudioActivity.this,-1);
						savePart(m.getFragment());
						twoAbowe();
					}
				}else
				{
					if( mBoundService.getPlayer().play(m.getFragment()) )
					{
						mBoundService.getPlayer().setPositionMSec(m.getPoz());
						chapterName.setText("fragment "+( m.getFragment()+1 )+" / "+mBoundService.getPlayer().getCount());
						adapter.setCurent(m.getFragment());
						adapter.notifyDataSetChanged();
						mBoundService.getPlayer().getStatus(AudioActivity.this,-1);
						savePart(m.getFragment());
						twoAbowe();
					}
				}
			}catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.msg_fail_jump, Toast.LENGTH_SHORT).show();
			}
		}	
	}
	
	/**
	 * savePart and savePoz both edit the shared player configuration and serialize the whole
	 * object, so each save also persists the other field's current value.
	 */
	private void savePart(int part)
	{
    		if( mBoundService.getPlayer() != null )
    		{
					mBoundService.getPlayer().getPlayerConfiguration().setPart(part);
					mBoundService.getPlayer().Serialize(mBoundService.getPlayer().getPlayerConfiguration());
    		}
	}
	
	private void savePoz(int poz)
	{
			if( mBoundService.getPlayer() != null )
				{
					mBoundService.getPlayer().getPlayerConfiguration().setPoz(poz);
					mBoundService.getPlayer().Serialize(mBoundService.getPlayer().getPlayerConfiguration());
				}
	}
	
	private void addBookMark(String nazwa, String file, int fragment, int poz)
	{
		// Checks the name and position in order: a negative fragment or position means nothing is
		// playing, and an empty name gets its own message. Nothing happens while the service is
		// not ready.
		if(mBoundService.isReady())
		{
			
				if(fragment>=0)
				{
					if(!nazwa.equals(""))
					{
						if(poz >= 0)
						{
							AudioMark mark = new AudioMark(productCurrent,fragment,poz,nazwa);
							AudioMarkManager.getInstance().Add(mark);
							
							Toast.makeText(getApplicationContext(), R.string.msg_bookmark_added, Toast.LENGTH_SHORT).show();
						}else
							Toast.makeText(getApplicationContext(), R.string.msg_not_paling, Toast.LENGTH_SHORT).show();
					}else
						Toast.makeText(getApplicationContext(), R.string.msg_search_word_length_0, Toast.LENGTH_SHORT).show();
				}else
					Toast.makeText(getApplicationContext(), R.string.msg_not_paling, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void ButtonPlay()
	{
		if(mBoundService.isReady())
		{
			// The adapter row, or the first ready track when no row is selected, only decides
			// whether playback may start; the track actually played is the part stored in the
			// player configuration.
			int part = adapter.getCurrent();
			if(part < 0)
			{
				Album alb = adapter.getAlbum();
				for(int i=0;i<alb.getCount();i++)
				{
					if(alb.getTrack(i).isReady())
					{
						part = i;
						break;
					}
				}
			}
			if(part >= 0)
			{
				if(part > mBoundService.getPlayer().getAlbum().getCount())
				{
					
				}
				part = mBoundService.getPlayer().getPlayerConfiguration().getPart();
				chapterName.setText("fragment "+( part + 1 )+" / "+mBoundService.getPlayer().getCount());
				adapter.setCurent(part);
				mBoundService.getPlayer().play(part);
				// Scales the seek bar to the duration of the track that just started.
				progres.setMax(mBoundService.getPlayer().getCurPalingDuration());
				savePart(part);
			}
		}
	}

	private void ButtonStop()
	{
		if( mBoundService.isReady() )
		{
			if(mBoundService.getPlayer().isPlaying())
			{
				mBoundService.getPlayer().stop();
			}
		}
	}
	
	private void ButtonPause()
	{
		if(mBoundService.isReady())
		{
			// The position is saved before pausing so a later visit restores it; the notification
			// is removed along with the pause.
			savePoz(mBoundService.getPlayer().getCurPosition());
			mBoundService.getPlayer().pause();
			mBoundService.RemoveNotification();
		}
	}
	
	/**
	 * Scrolls the list so one row stays visible above the current track. Example: current 5
	 * selects row 4, current 0 selects row 0, and a negative value leaves the list alone.
	 */
	private void twoAbowe()
	{
		int current = adapter.getCurrent();
		if(current >= 1)
			lw.setSelection(current - 1);
		else
			if(current == 0)
				lw.setSelection(0);
	}
	
	private void setTime(int cur)
	{
		cur_time.setText(AudioBookPlayer.convertDurationToHMS(cur));
	}

	/**
	 * Labels change only while cur is below max, so at or past the end, or with max 0, they keep
	 * their previous text.
	 */
	private void setTime(int cur, int max)
	{
		if(cur < max)
		{
			total_time.setText(AudioBookPlayer.convertDurationToHMS(max));
			cur_time.setText(AudioBookPlayer.convertDurationToHMS(cur));
		}

	}

	
	/**
	 * The flag is cleared before release, so calling this from both the back key and onDestroy
	 * releases the lock once; a release failure is only logged.
	 */
	private void destroyProcedure()
	{

		try
		{
			if(powerLock)
			{
				powerLock = false;
				wl.release();
			}
		}catch(Exception ex)
		{
			if(LuncherActivity.DEBUG_MODE)
				ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// The steps run in order: locks, listener removal, optional dispose, unbind, then an
		// optional service stop. Listeners are removed before unbinding so the player stops
		// calling into a destroyed activity.
		boolean stop = false;
		if(wakeLock.isHeld())
    		wakeLock.release();
		destroyProcedure();
        
		mBoundService.getPlayer().removeOnCompletedListener(this);
		mBoundService.getPlayer().removeOnSeekChangedListener(this);
		mBoundService.getPlayer().removeNewPlayListener(this);
		if(DownloadManager.isInstanceExist())
			DownloadManager.getInastnce().removeDownloadListener(this);
		// A playing player is left running so audio continues after the screen closes; only a
		// stopped one is disposed.
		if(!mBoundService.getPlayer().isPlaying())
		{
			stop = true;
		}
			
        if(stop)
        	mBoundService.getPlayer().Dispose();
		
		
		doUnbindService();
		
		boolean exiting = false;
		
		try
		{
			// The top task having at most one activity means the app is being left. If the query
			// fails, exiting stays false and the service keeps running.
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
			if(taskList.get(0).numActivities <= 1)
			{
				exiting = true;
			}
		}catch(Exception ex)
		{
			if(LuncherActivity.DEBUG_MODE)
				ex.printStackTrace();
		}
		
		// The service clears its product and stops only when nothing plays and the app is being
		// left.
		if(exiting && stop)
		{
			mBoundService.ClearProduct();
			mBoundService.stopSelf();
		}
		
		super.onDestroy();
	} 

	
	
	/*****************************************************
	 * 		implements
	 *****************************************************/
	
	/***********************************************************
	 * OnSeekChanged
	 ***********************************************************/
	public void newPosition(int poz, int max) 
	{
		// While the user drags the seek bar, player updates are ignored so the thumb does not jump
		// back.
		if(!lock_slide)
		{
			progres.setProgress(poz);
			setTime(poz, max);
		}
	}
	
	/***********************************************************
	 * OnCompletionListenerExt
	 ***********************************************************/
	public void onCompletion(MediaPlayer mp, boolean canNext) 
	{
		
		// After the last track, the UI and saved state reset to the first fragment at position 0.
		if( mBoundService.getPlayer().getCurPlaingNumber() == mBoundService.getPlayer().getCount() - 1)
		{
			mBoundService.getPlayer().setPosition(0);
			chapterName.setText("fragment 1 / "+mBoundService.getPlayer().getCount());
			adapter.setCurent(0);
			savePart(0);
			savePoz(0);
			progres.setProgress(0);
			twoAbowe();
		}
		
		// With canNext, the label and highlight advance one row. Example: with 10 tracks, row 3
		// finishing gives nextPart 4 and fragment 5 / 10. Without it, playback stops and the
		// position resets to 0.
		if(canNext)
		{
			int nextPart = adapter.getCurrent() + 1;
			chapterName.setText("fragment "+(nextPart+1)+" / "+mBoundService.getPlayer().getCount());
			adapter.setCurent(nextPart);
			progres.setMax(mBoundService.getPlayer().getCurPalingDuration());
			savePart(nextPart);
			twoAbowe();
		}else
		{
			ButtonStop();
			play.setImageResource(R.drawable.player_play);
    		progres.setProgress(0);
        	savePoz(0);
    		setTime(0);
		}
		
		
	}

	/***********************************************************
	 * AudioStatusPosesed
	 ***********************************************************/
	public void posesed(int index, String msg) 
	{
		// Forwards a status message from the player to the list row at index.
		adapter.updateMsg(index, msg);
	}

	/**
	 * STATE_PLAY shows the pause icon and STATE_PAUSE the play icon. Other states leave the
	 * button unchanged.
	 */
	public void onNewState(int state) 
	{
		if(state == STATE_PLAY)
		{
			play.setImageResource(R.drawable.player_pause);
		}
		else if(state == STATE_PAUSE)
		{
			play.setImageResource(R.drawable.player_play);
		}
	}

	/***********************************************************
	 * NewMessageListener
	 ***********************************************************/
	public void NewMessage(int status, String s, int curent, int total, int id) 
	{	
		// On DOWNLOAD_FRAGMENT_END for the loaded album, the download highlight is cleared, row
		// curent is marked ready and its status refreshed. On DOWNLOAD_FRAGMENT_START for that
		// album, only the highlight is refreshed.
		if(mBoundService.getPlayer().isReady())
		{
			// The whole update is skipped until the player is ready. A bad row index throws inside
			// the try and is only logged.
			if(status == DOWNLOAD_FRAGMENT_END && mBoundService.getPlayer() != null)
			{
				if(mBoundService.getPlayer().getAlbum().getId() == id)
				{
					try
					{
						adapter.setCurentDownload(-1);
						adapter.getItem(curent).setReady("");
						mBoundService.getPlayer().getStatus(AudioActivity.this,curent);
						adapter.notifyDataSetChanged();
					}catch(Exception ex)
					{
						if(LuncherActivity.DEBUG_MODE)
							ex.printStackTrace();
					}
				}
			}else
				if(status==DOWNLOAD_FRAGMENT_START)
				{
					if(mBoundService.getPlayer() != null)
					{
						if(mBoundService.getPlayer().getAlbum().getId() == id)
							checkDownloadStats();
					}
				}
			}
	}
	
	/***********************************************************
	 * OnClickListener
	 ***********************************************************/
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.Body:
			if(navigation.getVisibility() == View.VISIBLE)
				{
					navigation.setVisibility(View.GONE);
					buttonsLay.setVisibility(View.GONE);
				}
			else
				{
					navigation.setVisibility(View.VISIBLE);
					buttonsLay.setVisibility(View.VISIBLE);
				}
			break;
		case R.id.PlayerBack:
				// Moves to the previous track only if it is ready. Example: current row 3 plays
				// row 2, which shows as fragment 3 because rows are zero-based.
				int curent = adapter.getCurrent();
				if(curent > 0)
				{
					if(adapter.getAlbum().getTrack(curent - 1).isReady())
					{
						if(mBoundService.getPlayer().play(curent - 1))
						{
							chapterName.setText("fragment "+(curent)+" / "+mBoundService.getPlayer().getCount());
							adapter.setCurent(curent - 1);
							savePart(curent-1);
						}else
							Toast.makeText(getApplicationContext(), R.string.msg_player_faild_playing, Toast.LENGTH_SHORT).show();
					}
				}
			break;
		case R.id.PlayerPlayPause:
				{
					// The button toggles on the live player state, not on the icon.
					if(!mBoundService.getPlayer().isPlaying())
					{
						ButtonPlay();
					}else
					{
						ButtonPause();
					}
				}
			break;
		case R.id.PlayerNext:
				curent = adapter.getCurrent();
				int count = adapter.getAlbum().getCount();
				// Nothing happens on the last track. Example: current row 3 plays row 4 and shows
				// fragment 5.
				if( (curent + 1) != count)
				{
					if(adapter.getAlbum().getTrack(curent + 1).isReady())
					{
						if(mBoundService.getPlayer().play(curent + 1))
						{
							chapterName.setText("fragment "+(curent+2)+" / "+mBoundService.getPlayer().getCount());
							adapter.setCurent(curent + 1);
							savePart(curent+1);
						}else
							Toast.makeText(getApplicationContext(), R.string.msg_player_faild_playing, Toast.LENGTH_SHORT).show();
					}
				}
			break;
		}
	}

	/***********************************************************
	 * OnSeekBarChangeListener
	 ***********************************************************/
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		if(mBoundService.getPlayer() == null)
		{
			seekBar.setProgress(0);
			savePoz(0);
		}else
		{
			// Seeks to the last dragged value and saves it; the lock is cleared after the seek.
			mBoundService.getPlayer().setPosition(postep_last);
			savePoz(postep_last);
		}
		lock_slide = false;
	}

	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		lock_slide = true;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are recorded and shown in the time labels; player-driven updates arrive
		// through newPosition.
		if(fromUser)
		{
			postep_last = progress;
			setTime(postep_last, mBoundService.getPlayer().getCurPalingDuration());
		}
	}
	
	/***********************************************************
	 * OnItemClickListener
	 ***********************************************************/
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// A ready track is played and the panel closes. A track still being downloaded opens the
		// download screen, and any other track gets a download-now offer.
		if(adapter.getAlbum().getTrack(position).isReady())
		{			
			if(mBoundService.getPlayer().play(position))
			{
				progres.setMax(mBoundService.getPlayer().getCurPalingDuration());
				chapterName.setText("fragment "+(position+1)+" / "+mBoundService.getPlayer().getCount());
				adapter.setCurent(position);
				savePart(position);
				toggleToc();
			}else
				Toast.makeText(getApplicationContext(), R.string.msg_player_faild_playing, Toast.LENGTH_SHORT).show();
		}else 
			if(adapter != null && adapter.getAlbum() != null)
			{
    			DownloadElement tde = DownloadManager.getInastnce().getCurentDownload();
    			if(tde != null)
    			{
	    			if(tde.getCurDownload() == position)
	    			{
	    				Intent intent = new Intent(this,DownloadActivity.class);
	    				startActivity(intent);
	    			}else
	    			{
	    				showDownloadNow(mBoundService.getPlayer().getAlbum().getId(), position);
	    			}
    			}else
    			{
    				showDownloadNow(mBoundService.getPlayer().getAlbum().getId(), position);
    			}
    			toggleToc();
			}else
				Toast.makeText(getApplicationContext(), R.string.msg_dm_not_ready, Toast.LENGTH_SHORT).show();
	}
	
	private void toggleToc()
	{
		// toggle returns true when the panel opens, which hides the separator; when it closes, the
		// separator returns after 1000 ms.
		if(panel.toggle())
			navigation.HideSeparator();
		else
		{
			myHandler.postDelayed(new Runnable(){
		
				public void run() 
				{
					navigation.ShowSeparator();
				}}, 1000);
		}
	}
	
	/***********************************************************
	 * OnButtonClickListener
	 ***********************************************************/
	public void OnClickListener(View button, int buttonId) 
	{
		switch (buttonId) 
		{
		case NavigationBar.BUTTON_HOME:
        	// Opens the library without finishing this screen, so playback and the binding stay in
        	// place.
        	Intent intent = new Intent(this, LibraryActivity.class);
    		startActivity(intent);
			break;
		case NavigationBar.BUTTON_TOC:
			toggleToc();
			break;

		default:
			super.OnClickListener(button, buttonId);
			break;
		}
	}
	
	/***********************************************************
	 * MENU
	 ***********************************************************/
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.player_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean re = true;
        // Handle item selection
        switch (item.getItemId()) 
        {
        	// Adding a mark opens the name dialog. Listing marks reloads them from the manager
        	// before the dialog is built, so marks added since the last listing appear.
        	case R.id.PlayerMenuAddMark:
        			showMarkAlert();
        		break;
        	case R.id.PlayerMenuMarks:
        			loadBookmarks();
        			createMarkAlert();
        		break;
        	case R.id.PlayerMenuToc:
        		toggleToc();
        		break;
        	default:
        		re = super.onOptionsItemSelected(item);
                break;
        }
        return re;
    }
 
	/**
	 * New-track notifications are received but ignored; labels are updated by the handlers that
	 * start playback.
	 */
	public void OnNewPlaing(int cur, int all, CharSequence caption) {
		
	}

}
