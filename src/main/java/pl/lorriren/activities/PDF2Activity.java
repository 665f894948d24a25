/*
 * Shows a PDF as a swipeable pager of rendered pages, with tap zones that turn pages, pinch, drag
 * and double-tap zoom, a navigation bar and a brightness panel. onCreate reads an optional Product
 * from the intent to choose a DRM or XOR-protected source. startPDF then opens the document on a
 * background thread, waits for the PageBuffer and PdfPageAdapter that initBuffer creates on the
 * main thread, and restores the last bookmarked page. onTouch either turns pages or edits the
 * shared matrix that places the current page image, and calcZoom then asks the buffer for a
 * sharper region. PageBuffer callbacks recompute zoom limits, and destroyProcedure releases views,
 * buffer, wake lock and protected stream.
 */
package pl.lorriren.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.drm.DRM;
import pl.lorriren.drm.JNIInputStream;
import pl.lorriren.drm.StreamLengthPair;
import pl.lorriren.pdf.Bookmark;
import pl.lorriren.pdf.BookmarkEntry;
import pl.lorriren.pdf.PDF;
import pl.lorriren.pdf.Recent;
import pl.lorriren.pdf2.PageBuffer;
import pl.lorriren.pdf2.PageCanvas;
import pl.lorriren.pdf2.PdfPageAdapter;
import pl.lorriren.pdf2.ZoomSurface;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.statistics.GoogleAnalytics;

/**
 * The activity is its own listener for touches, pager changes, seek bars, gestures, clicks and
 * buffer callbacks, so all gesture and zoom state lives in the fields below. Most of it is used on
 * the main thread, but the loader thread writes pdf and ready, and the double-tap animation thread
 * writes matrix, lastZoom and zoomActive.
 */
public class PDF2Activity extends Activity implements View.OnTouchListener, ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener, PageBuffer.PageReady {
	/**
	 * Replaced by the intent URI's path in getPDF. It is the key for the last-page bookmark and
	 * the recent list, and the input for the local buffer ID when no Product is given.
	 */
	private String filePath="/";
	
	private PageBuffer buffer;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private PDF pdf;
	private PdfPageAdapter adapter;
	private boolean normalMode=true;
	/**
	 * Stream for a DRM or XOR source; plain files and content URIs leave it null.
	 */
	private JNIInputStream protectedIS;
	private ViewPager Slider;
	private ProgressDialog load_progres;
	private boolean isDRM=false;
	private int drmID=-1;
	private boolean isXor=false;
	private boolean powerLock=false;
	private String key;
	private String path;
	/**
	 * Set by the loader just before OpenFile and reset if loading fails; destroyProcedure closes
	 * the protected stream only when it is true.
	 */
	private boolean ready=false;
	/**
	 * Limits a volume key to one page turn per press: key down clears it and key up sets it again,
	 * so auto-repeated key downs turn nothing.
	 */
	private boolean volume_key_allow=true;
	/**
	 * Where the last ACTION_DOWN landed; ACTION_UP compares it with the release point before
	 * acting.
	 */
	private Point lastClick=new Point();
	
	//Touch events
	private int doAction=-1;
	
	private View bottom_navigation;
	private View top_navigation;
	
	private TextView book_position_text;
	private SeekBar book_position_slider;
	private Button button_home;
	private TextView sp_book_title;
	private TextView sp_book_auhtor;
	
	private Handler myHandler;
	private View bottom_text_options;
	private SeekBar screen_brith_bar;
	private TextView screen_brith_text;
	
	/**
	 * Largest drift in pixels, per axis, between press and release for the touch to still count as
	 * a tap.
	 */
	private final static int FINGER_PRECISON=20;
	/**
	 * Width of each side tap zone as a percent of view width. For portrait, a tap below 15% goes
	 * back and one above 85% goes forward.
	 */
	private final static int PAGE_CHANGE_PERCENT_PORTRAIT=15;
	private final static int PAGE_CHANGE_PERCENT_LANDSCAPE=8;
	
	//Touch events
	private static final int MODE_NONE = -1;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private static final int ACTION_NONE = -1;
	private static final int ACTION_GO_NEXT = 1;
	private static final int ACTION_GO_PREV = 2;
	private static final int ACTION_NAVIGATION = 3;
	private static final int DRAG_UNDEF = -1;
	private static final int DRAG_H = 1;
	private static final int DRAG_V = 2;
	
	/**
	 * mode tracks whether the current gesture is a one-finger pan or a two-finger pinch. drag
	 * locks a pan to one axis once the direction is clear.
	 */
	private int mode=MODE_NONE;
	private int drag=DRAG_UNDEF;
	/**
	 * width and height are the intrinsic size of the current page drawable, refreshed by init
	 * before each pan or pinch step.
	 */
	private float oldDist=1f,width,height;
	private PointF start=new PointF();
	private PointF mid=new PointF();
	/**
	 * Transform of the current page image. savedMatrix is its snapshot at gesture start, so each
	 * move applies the whole offset since the press instead of adding up small steps.
	 */
	private Matrix matrix=new Matrix();
	private Matrix savedMatrix = new Matrix();
	private boolean zoomActive=false;
	/**
	 * Cleared by a double tap so that the navigation bar, scheduled 200 ms after the first tap,
	 * does not open.
	 */
	private boolean canShowNav=true;
	
	private int pageChangePerc=PAGE_CHANGE_PERCENT_PORTRAIT;
	private GestureDetector gd;
	private RectF viewRect;
	
	private int sliderState=ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Makes onPageScrolled restore a neighbour page only once per drag; cleared when the pager
	 * goes idle.
	 */
	private boolean lockSliderState=false;
	private float[] matrixValues=new float[9];
	
	//ZOOM TYPES
	private PointF zoomPozCenter=new PointF();
	/**
	 * lastZoom is the matrix scale after the last gesture, where 1 means fit. doubleTapZoom stays
	 * 0 until calcScale first runs from PagePossessed.
	 */
	private float doubleTapZoom,maxZoom=MAX_ZOOM,minZoom=MIN_ZOOM,lastZoom=MIN_ZOOM,realZoom=MIN_ZOOM;
	private static float MAX_ZOOM=4f;	
	private static int DOUBLE_TAP_ZOOM_PERC=80;
	private static float MIN_ZOOM=1f;
	
	/**
	 * Page picked by onPageSelected whose sides are trimmed once the pager is idle; -1 means
	 * nothing is pending.
	 */
	private int removeSidesOnIdle=-1;
	/**
	 * Blocks a second double-tap animation until the running one posts its finish.
	 */
	private boolean in_animation=false;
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
	
	/**
	 * Volume keys re-arm page turning on release. Menu toggles the brightness panel and is
	 * consumed.
	 */
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event){
		switch(keyCode)
		{
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	this.volume_key_allow=true;
	    	return true;
		case KeyEvent.KEYCODE_MENU:
			if(this.isTextOptionsVisible()==true){
				this.hideTexOptions();
			}else{
				this.showTextOptions();
			}
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean re=false;
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(this.volume_key_allow==true){
				this.SlidePrevPage();
				this.volume_key_allow=false;
			}
			return true;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	if(this.volume_key_allow==true){
	    		this.volume_key_allow=false;
	    		this.SlideNextPage();
	    	}
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			if (event.getRepeatCount() == 0) {
				re=true;
			}else{
				re=super.onKeyDown(keyCode, event);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
    		if (event.getRepeatCount() == 0) {
    			if(this.isPopUpVisible()==true){
    				hidePopUps();
    				re=true;
    			}else{
    				destroyProcedure();
    				if(this.normalMode==false){
    					Intent intent = new Intent(this, LibraryActivity.class);
	            		this.startActivity(intent);
    				}
    				re=super.onKeyDown(keyCode, event);
    			}
        	}else{
        		re=super.onKeyDown(keyCode, event);
        	}
			break;
			
		default:
			re=super.onKeyDown(keyCode, event);
			break;	
		}
		return re;
	}
	/**
	 * Takes a screen-bright wake lock while the activity is resumed. powerLock keeps repeated
	 * onResume calls from taking a second lock, and any failure is swallowed.
	 */
	private void LightOn(){
		try{
			if(this.powerLock==false){
	    		this.powerLock=true;
	    		this.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    		this.wl = this.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "LIGHT_TAG");
	    		this.wl.acquire();
	    	}
		}catch(Exception e){
			if(LuncherActivity.DEBUG_MODE==true) e.printStackTrace();
		}
	}
	private void LightOff(){
		try{
			if(this.powerLock==true){
	    		this.powerLock=false;
	    		this.wl.release();
	    	}
		}catch(Exception e){
			if(LuncherActivity.DEBUG_MODE==true) e.printStackTrace();
		}
	}
	/**
	 * Reached from back, the home button and onDestroy, so a normal exit runs it more than once.
	 * The null checks cover leaving before initBuffer's posted runnable has created adapter and
	 * buffer.
	 */
	private void destroyProcedure(){
		if(this.adapter!=null){
			this.adapter.RemoveAllViews();
			this.adapter.stopHack();
		}
		if(this.buffer!=null) {
			this.buffer.Release();
			this.buffer.ClearCacheAsync();
		}
		this.LightOff();
		// The stream is closed only after the loader has marked the document ready.
		if(this.isDRM==true||this.isXor){
			if(this.protectedIS!=null&&this.ready==true){
				try {
					this.protectedIS.close();
				} catch (Exception e) {
					if(LuncherActivity.DEBUG_MODE==true) e.printStackTrace();
				}
			}
		}
		System.gc();
	}
	@Override
	public void onConfigurationChanged(android.content.res.Configuration config){
		super.onConfigurationChanged(config);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		PageCanvas pc=null;
		if(this.adapter!=null) pc=this.adapter.getLastPageCanvas();
		if(pc!=null){
			ZoomSurface zs=pc.getSurface();
			if(zs!=null){
				zs.stopDrawingRegion();
				this.buffer.ReleaseZoom();
			}
		}
		// While a bare URI loads there is no buffer yet; initBuffer then reads the new size.
		if(this.buffer!=null) this.buffer.setDisplay(dm.widthPixels, dm.heightPixels, config.orientation);
		if(config.orientation==Configuration.ORIENTATION_PORTRAIT){
			this.pageChangePerc=PAGE_CHANGE_PERCENT_PORTRAIT;
		}else{
			this.pageChangePerc=PAGE_CHANGE_PERCENT_LANDSCAPE;
		}
		
	}
	@Override
	protected void onPause() {
		try {
			this.saveLastPage();
			this.LightOff();
		} catch (Exception e) {
			if(LuncherActivity.DEBUG_MODE==true) e.printStackTrace();
		}		
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.LightOn();
	}

	@Override
	protected void onDestroy() {
		this.destroyProcedure();
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pdf);
		this.Slider=(ViewPager) this.findViewById(R.id.Slider);
		this.Slider.setOnTouchListener(this);
		
		this.bottom_navigation=this.findViewById(R.id.bottom_navigation);
		this.top_navigation=this.findViewById(R.id.top_navigation);
		this.book_position_text=(TextView) this.findViewById(R.id.book_position_text);
		this.book_position_slider=(SeekBar) this.findViewById(R.id.book_position_slider);
		this.book_position_slider.setOnSeekBarChangeListener(this);
		this.button_home=(Button) this.findViewById(R.id.button_home);
		this.button_home.setOnClickListener(this);
		this.sp_book_title=(TextView) this.findViewById(R.id.sp_book_title);
		this.sp_book_auhtor=(TextView) this.findViewById(R.id.sp_book_auhtor);
		
		this.bottom_text_options=this.findViewById(R.id.bottom_text_options);
		this.screen_brith_bar=(SeekBar) this.findViewById(R.id.screen_brith_bar);
		this.screen_brith_bar.setOnSeekBarChangeListener(this);
		this.screen_brith_text=(TextView) this.findViewById(R.id.screen_brith_text);
		
		this.myHandler=new Handler();
		
		this.updateBrightness();
		
		Bundle bundle = this.getIntent().getExtras();
    	if(bundle!=null){
    		Product p=(Product) bundle.getSerializable("product");
    		if(p!=null){
    			// A DRM product's buffer is keyed by its Torlator ID, any other product by its own
    			// ID. Without a Product, the loader builds the ID from the file path.
    			this.initBuffer((p.isDRM()?p.getTorlatorId():p.getId()));
    			this.isDRM=p.isDRM();
    			this.drmID=p.getTorlatorId();
    			this.isXor=p.isXorProtected();
    			this.key=p.getXorKey();
    			this.path=bundle.getString("BookPath");
    			this.sp_book_title.setText(p.getName());
    			if(p.getAuthor()!=null&&!p.getAuthor().equals("")){
    				this.sp_book_auhtor.setText(p.getAuthor());
    			}else{
    				this.sp_book_auhtor.setVisibility(View.GONE);
    			}
    		}else{
    			this.isDRM=false;
    			this.drmID=-1;
    			this.sp_book_auhtor.setVisibility(View.GONE);
    		}
    		// Defaults to true; when false, leaving by back or home opens LibraryActivity.
    		this.normalMode=bundle.getBoolean("normalMode", true);
    		
    	}
    	
    	this.gd=new GestureDetector(this.getApplicationContext(), this);
    	this.gd.setOnDoubleTapListener(this);
		this.startPDF();
	}
	/**
	 * Creation is posted to the main thread, so buffer and adapter stay null until the queue runs
	 * it. startPDF's loader waits for buffer to be set.
	 */
	private void initBuffer(final int ID){
		this.myHandler.post(new Runnable(){
			public void run(){
				DisplayMetrics dm = getResources().getDisplayMetrics();
				buffer=new PageBuffer(ID,dm.widthPixels,dm.heightPixels,getResources().getConfiguration().orientation);
				buffer.addListener(PDF2Activity.this);
				adapter=new PdfPageAdapter(buffer,PDF2Activity.this,Slider);
				Slider.setAdapter(adapter);
				adapter.setOnPageChangeListener(PDF2Activity.this);
			}
		});
	}
	private void hidePopUps(){
		this.hideNavigation();
		this.hideTexOptions();
	}
	private boolean isPopUpVisible(){
		return (this.isNavigationVisible()||this.isTextOptionsVisible());
	}
	private void hideTexOptions(){
		this.bottom_text_options.setVisibility(View.GONE);
	}
	private void showTextOptions(){
		this.hideNavigation();
		this.bottom_text_options.setVisibility(View.VISIBLE);
	}
	private boolean isTextOptionsVisible(){
		return this.bottom_text_options.getVisibility()==View.VISIBLE;
	}
	/**
	 * Reads the stored brightness percent (default 50), shows it on the bar and label, and returns
	 * it.
	 */
	private int updateTextOptions(){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
		int brightness=preferences.getInt("brightnesPDF", 50);
		this.screen_brith_bar.setProgress(brightness);
		this.screen_brith_text.setText("Jasność ekranu: "+brightness+"%");
		return brightness;
	}
	/**
	 * Maps the stored percent to window brightness; for example 50 gives 0.5. Values under 5 leave
	 * the window brightness as it is.
	 */
	private void updateBrightness(){
		int level=this.updateTextOptions();
		float brightness=(float)level*1.0f/100.0f;
		if(brightness>=0.05){
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.screenBrightness = brightness;
			this.getWindow().setAttributes(lp);
		}
	}
	/**
	 * A level of 0 is stored as 1. For example, dragging to 3 stores 3, but 0.03 is below 0.05, so
	 * the window keeps its current brightness.
	 */
	private void updateBrightness(int level){
		if(level==0) level=1;
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putInt("brightnesPDF", level);
		editor.commit();
		this.updateTextOptions();
		float brightness=(float)level*1.0f/100.0f;
		if(brightness>=0.05){
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.screenBrightness = brightness;
			this.getWindow().setAttributes(lp);
		}
		
	}
	private void hideNavigation(){
		this.bottom_navigation.setVisibility(View.GONE);
		this.top_navigation.setVisibility(View.GONE);
	}
	private void showNavigation(){
		this.hideTexOptions();
		this.bottom_navigation.setVisibility(View.VISIBLE);
		this.top_navigation.setVisibility(View.VISIBLE);
		this.book_position_slider.setProgress(book_position_slider.getProgress());
	}
	private boolean isNavigationVisible(){
		return (this.bottom_navigation.getVisibility()==View.VISIBLE);
	}
	/**
	 * Shows the page 1-based, with an integer percent. For page index 4 of 12 that is 5/12 and
	 * (5*100)/12 = 41%. Indexes outside 0..count-1 leave the label unchanged.
	 */
	private void updateNavigationText(int page){
		if(this.buffer!=null){
			int count=this.buffer.getCount();	
			if(page>=0&&page<count){
				int perc=(page+1)*100/count;
				this.book_position_text.setText("Strona "+(page+1)+"/"+count+" ("+perc+"%)");
			}
		}
	}
	private void updateNavigationProgres(int page){
		if(this.buffer!=null){
			this.book_position_slider.setProgress(page);
		}
	}
	/**
	 * A slider max of count-1 makes slider positions equal 0-based page indexes.
	 */
	private void initNavigation(int page){
		if(this.buffer!=null){
			this.book_position_slider.setMax(this.buffer.getCount()-1);
			this.updateNavigationText(page);
			this.updateNavigationProgres(page);
		}
	}
	/**
	 * Stores the current position under filePath; nothing is written when no entry can be built.
	 */
	private void saveLastPage(){
		BookmarkEntry entry=this.toBookmarkEntry();
		if(entry!=null){
			Bookmark b=new Bookmark(this.getApplicationContext()).open();
			b.setLast(this.filePath, entry);
			b.close();
		}
	}
	/**
	 * Any exception, such as the adapter not yet being created, yields null instead of an entry.
	 */
	public BookmarkEntry toBookmarkEntry() {
		BookmarkEntry entry=null;
		try{
			entry= new BookmarkEntry(this.adapter.getCount(), this.adapter.getCurrent(), 1000.0f, 0, 0);
		}catch(Exception e){
			
		}
		return entry;
	}
	/**
	 * Shows a cancellable progress dialog, where cancelling finishes the activity, then loads on a
	 * daemon thread. The loader opens the source, sets a fallback title, and makes sure the buffer
	 * exists. It then opens the file in the buffer and jumps to the saved page on the main thread.
	 */
	private void startPDF() {
		this.load_progres = ProgressDialog.show(this, "", "Trwa otwieranie publikacji...", true,true);
		this.load_progres.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				PDF2Activity.this.finish();
			}
        });
		Thread load_t = new Thread(new Runnable() {
            public void run() {
                try {
                	PDF2Activity.this.pdf=PDF2Activity.this.getPDF();
                	// The file name becomes the title only when no Product already set one. It is
                	// posted because views must be changed on the main thread.
                	if((PDF2Activity.this.sp_book_title.getText()==null||PDF2Activity.this.sp_book_title.getText().equals(""))&&PDF2Activity.this.filePath!=null){
                		final File f=new File(PDF2Activity.this.filePath);
                		PDF2Activity.this.myHandler.post(new Runnable() {
                			public void run() {
                				PDF2Activity.this.sp_book_title.setText(f.getName());
                			}
                		});
                	}
                	
                	// Without a product extra, onCreate created no buffer, so one is requested
                	// here with an ID made from the path.
                	if(PDF2Activity.this.getIntent().getSerializableExtra("product")==null){
                		PDF2Activity.this.initBuffer(LocalLIBManager.generateLoclID(PDF2Activity.this.filePath));
                	}
                	
                	// buffer is assigned by a runnable posted to the main thread, so the loader
                	// waits a second, and longer while it is still unset, before calling OpenFile on it.
                	Thread.sleep(1000);
                	while(PDF2Activity.this.buffer==null) Thread.sleep(50);
                	// Marked before OpenFile; if OpenFile throws, the catch resets it to false.
                	PDF2Activity.this.ready=true;
                	PDF2Activity.this.buffer.OpenFile(PDF2Activity.this.pdf);
                	Bookmark b=new Bookmark(PDF2Activity.this).open();
                	final BookmarkEntry entry=b.getLast(PDF2Activity.this.filePath);
                	b.close();
                	PDF2Activity.this.myHandler.post(new Runnable() {
						public void run() {
							// Only a saved page above 0 is restored; otherwise the buffer,
							// adapter, pager and navigation all start at page 0.
							if(entry!=null&&entry.page>0){
								PDF2Activity.this.adapter.setCurrent(entry.page);
								PDF2Activity.this.Slider.setCurrentItem(entry.page);
								PDF2Activity.this.initNavigation(entry.page);
							}else{
								PDF2Activity.this.buffer.GoTo(0);
								PDF2Activity.this.adapter.setCurrent(0);
								PDF2Activity.this.Slider.setCurrentItem(0);
								PDF2Activity.this.initNavigation(0);
							}
							PDF2Activity.this.adapter.notifyDataSetChanged();
							if(PDF2Activity.this.load_progres!=null){
								PDF2Activity.this.load_progres.dismiss();
								PDF2Activity.this.load_progres=null;
							}
						}
        			});
                } catch (Exception e) {
                	// Any load failure shows the read-error toast and closes the activity.
                	PDF2Activity.this.ready=false;
                	ZLAndroidApplication.Instance().ToastMessage(R.string.msg_pdf_read_error);
                	PDF2Activity.this.finish();
                } finally{
                	// Dismissal is repeated here so the dialog also closes on failure. Exceptions,
                	// such as the field already being null, are ignored.
                	try {
                    	PDF2Activity.this.load_progres.dismiss();
                    } catch (Exception e1) {
                    }
                }
            }
        });
		load_t.setDaemon(true);
		load_t.start();
    }
	
    
    /**
     * Sources are tried in a fixed order: DRM product, XOR product, file URI, content URI. Any
     * other case throws, as does a failure while opening a protected stream. filePath is taken
     * from the URI first in all cases.
     */
    private PDF getPDF() {
    	Intent intent = this.getIntent();
		Uri uri = intent.getData();
		this.filePath=uri.getPath();
		PDF pdf=null;
		if(this.isDRM==true){
			try{
				System.gc();
		    	System.gc();
		    	// The DRM singleton supplies a stream and its length for drmID, and JNIInputStream
		    	// wraps them.
		    	StreamLengthPair pair=DRM.getInstance().getStreamForId(this.drmID);
		    	this.protectedIS=new JNIInputStream(pair.IS,pair.LENGTH,this.drmID);
		    	pdf=new PDF(this.protectedIS, 2);
		    	System.gc();
		    	System.gc();
			}catch(Exception e){
				throw new RuntimeException("don't know how to get filename from " + uri);
			}
		}else if(this.isXor){
			try{
				System.gc();
		    	System.gc();
		    	// The XOR source reads BookPath with the product's key, not the URI.
		    	this.protectedIS=new JNIInputStream(this.path, this.key);
		    	pdf=new PDF(this.protectedIS, 2);
		    	System.gc();
		    	System.gc();
			}catch(Exception e){
				throw new RuntimeException("don't know how to get filename from " + uri);
			}	
		}else if (uri.getScheme().equals("file")) {
	    	Recent recent;
	    	recent = new Recent(this);
	    	// Plain files are put at the front of the recent list before opening.
	    	recent.add(0, this.filePath);
	    	recent.commit();
			pdf = new PDF(new java.io.File(this.filePath), 2);
	    	
		} else if (uri.getScheme().equals("content")) {
			ContentResolver contentResolver = this.getContentResolver();
			FileDescriptor fileDescriptor;
			try {
				// Content URIs are opened read-only through the ContentResolver; a missing target
				// becomes a RuntimeException for the loader's catch.
				fileDescriptor = contentResolver.openFileDescriptor(uri, "r").getFileDescriptor();
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
			pdf = new PDF(fileDescriptor, 2);
		} else {
			throw new RuntimeException("don't know how to get filename from " + uri);
		}
		return pdf;
    }
	public boolean isZoomActice() {
		return this.zoomActive;
	}
	
	
	
	/**
	 * Does nothing on the last page. The zoomed image is restored and the next neighbour prepared
	 * before the pager moves.
	 */
	private void SlideNextPage(){
		int cur=this.adapter.getCurrent();
		if((cur+1)<this.adapter.getCount()){
			this.adapter.RestoreNormalImage();
			this.adapter.RestoreNext();
			this.Slider.setCurrentItem(cur+1);
		}
	}
	private void SlidePrevPage(){
		int cur=this.adapter.getCurrent();
		if((cur-1)>=0){
			this.adapter.RestoreNormalImage();
			this.adapter.RestoreLast();
			this.Slider.setCurrentItem(cur-1);
		}
	}
	private boolean isLandscape(){
		boolean re=false;
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			re=true;
		}
		return re;
	} 
	/**
	 * Picks the action for this press from its horizontal percent. For portrait width 1000, x=100
	 * gives 10 (back), x=900 gives 90 (forward), and the middle toggles navigation. The middle
	 * does nothing when this press only closed a panel.
	 */
	private void calcNextPrevPage(int perc,MotionEvent event,boolean hide){
		this.lastClick=new Point((int)event.getX(),(int)event.getY());
		if(perc<this.pageChangePerc){
			this.doAction=ACTION_GO_PREV;
		}else if(perc>(100-this.pageChangePerc)){
			this.doAction=ACTION_GO_NEXT;
		}else if(hide==false){
			this.doAction=ACTION_NAVIGATION;
		}
	}
	/**
	 * Touches are swallowed until the current page is ready. perc is the touch x as a percent of
	 * view width; for example x=540 on width 1080 gives 50.
	 */
	public boolean onTouch(View v, MotionEvent event){
		if(PDF2Activity.this.buffer.isCurPageReady()==false){
			return true;
		}
		int x=(int)event.getX();
		int w=v.getWidth();
		int perc = x*100/w;
		
		// gestures are handled only outside the page-turn margins or while zoomed
		boolean do_gesture=false;
		if((perc>=this.pageChangePerc&&perc<=(100-this.pageChangePerc))||this.zoomActive==true){
			do_gesture=true;
		}
		// If the detector consumes the event, for example a double tap, the manual handling below
		// is skipped.
		if(do_gesture==true) if(this.gd.onTouchEvent(event)==true) return true;
		
		int action = event.getAction();
	   	switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			boolean hide=false;
			if(this.isPopUpVisible()==true){
				hide=true;
				this.hidePopUps();
			}
			// When zoomed or in landscape, a press starts a pan from the saved matrix. In
			// landscape at scale 1, side taps still turn pages.
			if(this.zoomActive==true||this.isLandscape()){				
				savedMatrix.set(matrix);
				matrix.getValues(matrixValues);
				float currentScale=matrixValues[Matrix.MSCALE_X];
				start.set(event.getX(), event.getY());
				mode = MODE_DRAG;
				if(this.isLandscape()&&currentScale==1f){
					this.calcNextPrevPage(perc, event,hide);
				}
			}else{
				this.calcNextPrevPage(perc, event,hide);
			}
			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Releasing a pinch asks for a sharp render of the new zoom. Releasing a pan loads the
			// region now on screen.
			if(mode==MODE_ZOOM){
				this.calcZoom();
			}else if(mode==MODE_DRAG){
				PageCanvas pc=this.adapter.getLastPageCanvas();
				if(pc!=null){
					ImageView imgV=pc.getImage();
					ZoomSurface zs=pc.getSurface();
					if(imgV!=null&&zs!=null){
						this.matrix.getValues(matrixValues);
						float currentY=matrixValues[Matrix.MTRANS_Y];
						float currentX=matrixValues[Matrix.MTRANS_X];
						// Records the screen centre in page pixels, which calcScale uses after a
						// rotation.
						this.calcCenterPoint(currentX, currentY);
						
						// The negated translation is the visible region's origin; for example
						// tx=-300 puts its left edge at 300.
						currentX=Math.abs(currentX);
						currentY=Math.abs(currentY);
						RectF rect=new RectF(currentX,currentY,currentX+imgV.getWidth(),currentY+imgV.getHeight());
						this.buffer.LoadZoomPage(rect);
						zs.startDrawRegion(rect);
					}	
				}				
			}
			mode=MODE_NONE;
			this.drag=DRAG_UNDEF;
			// A pending tap action runs only if the finger lifted within FINGER_PRECISON of the
			// press, so pans never turn pages.
			switch(this.doAction){
			case ACTION_GO_NEXT:
				this.doAction=ACTION_NONE;
				if(this.inDiftRange(this.lastClick, new Point((int)event.getX(),(int)event.getY()))==true) this.SlideNextPage();
				break;
			case ACTION_GO_PREV:
				this.doAction=ACTION_NONE;
				if(this.inDiftRange(this.lastClick, new Point((int)event.getX(),(int)event.getY()))==true) this.SlidePrevPage();
				break;
			case ACTION_NAVIGATION:
				this.doAction=ACTION_NONE;
				if(this.inDiftRange(this.lastClick, new Point((int)event.getX(),(int)event.getY()))==true){
					if(this.isNavigationVisible()){
						this.hideNavigation();
					}else{
						// Navigation opens after 200 ms, and a double tap in that time cancels it
						// through canShowNav.
						this.canShowNav=true;
						this.myHandler.postDelayed(new Runnable(){
							public void run(){
								if(canShowNav) showNavigation();
							}
						}, 200);
					}
				}
				break;
			}
			// Returning false lets the pager also see the release.
			return false;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a pinch only when the fingers are more than 10 px apart, with
			// their midpoint as the pivot.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = MODE_ZOOM;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if(this.adapter.isCurrentPageReady()){
				if (mode == MODE_DRAG) {
					this.hideNavigation();
					
					PageCanvas pc=this.adapter.getLastPageCanvas();
					if(pc!=null){
						ImageView imgV=pc.getImage();
						ZoomSurface zs=pc.getSurface();
						if(imgV!=null&&zs!=null){
							boolean canGo=true;
							this.init(imgV);
							// Restart from the gesture-start matrix so that dx and dy are the full
							// offset since the press.
							matrix.set(savedMatrix);
							matrix.getValues(matrixValues);
							float currentY=matrixValues[Matrix.MTRANS_Y];
							float currentX=matrixValues[Matrix.MTRANS_X];
							float currentScale=matrixValues[Matrix.MSCALE_X];
								
							float currentHeight=this.height*currentScale;
							float currentWidth=this.width*currentScale;
							
							float dx = event.getX() - start.x;
					        float dy = event.getY() - start.y;
					        
					        float newX=currentX+dx;
					        float newY=currentY+dy;
					        
					        RectF drawingRect=new RectF(newX,newY,newX+currentWidth,newY+currentHeight);
					        // These detect a gap the move would open at the top or bottom. View
					        // 0..800, page height 1600 moved to y=-900 draws -900..700, so diffUp
					        // = min(100, 900) = 100 and dy grows by 100, lining the page bottom up
					        // with the view.
					        float diffUp=Math.min(this.viewRect.bottom-drawingRect.bottom, this.viewRect.top-drawingRect.top);
					        float diffDown=Math.max(this.viewRect.bottom-drawingRect.bottom, this.viewRect.top-drawingRect.top);
					        
					        float diffLeft=Math.min(this.viewRect.left-drawingRect.left, this.viewRect.right-drawingRect.right);
					        float diffRight=Math.max(this.viewRect.left-drawingRect.left, this.viewRect.right-drawingRect.right);
					        
					        if(diffUp>0){
					        	dy+=diffUp;
					        }else if(diffDown<0){
					        	dy+=diffDown;
					        }
					        // The left edge is clamped only while zoomed; otherwise only the
					        // right-edge clamp can apply.
					        if(this.zoomActive==true&&diffLeft>0){
					        	dx+=diffLeft;
					        }else if(diffRight<0){
					        	dx+=diffRight;
					        }
					        // Returning true consumes the move so the pager does not swipe while
					        // panning. Unzoomed landscape returns false so the pager still gets
					        // the move.
					        if(this.zoomActive==false&&this.isLandscape()){
					        	canGo=false;
					        }
					        // An axis where the scaled page fits inside the view does not pan.
					        if(this.viewRect.right>=currentWidth) dx=0;
					        if(this.viewRect.bottom>=currentHeight) dy=0;
					        
					        // The axis locks on the first move where one delta exceeds the other
					        // by more than 3 px. For example dx=10, dy=4 locks horizontal, and
					        // later moves zero dy.
					        if(this.drag==DRAG_UNDEF){
					        	float absDx=Math.abs(dx);
					        	float absDy=Math.abs(dy);
					        	float max=Math.max(absDx, absDy);
					        	float min=Math.min(absDx, absDy);
					        	if((max-min)>3f){
						        	if(absDx>absDy){
						        		this.drag=DRAG_H;
						        	}else{
						        		this.drag=DRAG_V;
						        	}
					        	}
					        }else if(this.drag==DRAG_H){
					        	dy=0;
					        }else if(this.drag==DRAG_V){
					        	dx=0;
					        }
					        matrix.postTranslate(dx, dy);
					        imgV.setImageMatrix(matrix);
					        
					        matrix.getValues(matrixValues);
							currentY=matrixValues[Matrix.MTRANS_Y]*-1;
							currentX=matrixValues[Matrix.MTRANS_X]*-1;
							RectF rect=new RectF(currentX,currentY,currentX+imgV.getWidth(),currentY+imgV.getHeight());
							zs.startDrawRegion(rect);
							return canGo;
						}	
					}
				}else if(mode == MODE_ZOOM){
					this.hideNavigation();
					float newDist = spacing(event);
					// Scale is the change in finger distance; for example spacing from 200 to 300
					// gives 1.5.
					if(newDist > 10f){
						float scale = newDist / oldDist;
						if(scale!=1){			
							PageCanvas pc=this.adapter.getLastPageCanvas();
							if(pc!=null){
								ImageView imgV=pc.getImage();
								ZoomSurface zs=pc.getSurface();
								if(imgV!=null&&zs!=null){
									this.init(imgV);
									this.zoomActive=true;
									
									matrix.set(savedMatrix);
									matrix.getValues(matrixValues);
									float currentScale=matrixValues[Matrix.MSCALE_X];
									boolean fit=false;
									// Clamps to the limits. At scale 3, a step of 1.5 would reach
									// 4.5 above max 4, so it becomes 4/3. Going under min snaps
									// back to fit, leaves zoom mode, and skips applying the
									// matrix.
									if((currentScale*scale)>this.maxZoom){
										scale=this.maxZoom/currentScale;
									}else if(currentScale*scale<this.minZoom){
										scale=this.minZoom/currentScale;
										fit=true;
										this.zoomActive=false;
										mode=MODE_NONE;
										this.adapter.RestoreNormalImage();
									}else{
										zs.stopDrawingRegion();
									}
									this.lastZoom=currentScale*scale;
									matrix.postScale(scale, scale, mid.x, mid.y);
									keepInCenter();
									if(fit==false){
										imgV.setScaleType(ImageView.ScaleType.MATRIX);
										imgV.setImageMatrix(matrix);	
									}
									return true;
								}
							}
						}	
					}
				}
			}
			break;
		}
		return false;
	}
	/**
	 * Fixes each axis separately. A page narrower than the screen is centred: screen 1080 and
	 * width 800 give difx 280, so x moves to 140. A wider page is shifted to close a gap: width
	 * 1500 gives difx -420, and x=-500 leaves an 80 px gap, so dx=80. A positive offset is pulled
	 * back to 0.
	 */
	private void keepInCenter(){
		PageCanvas pc=this.adapter.getLastPageCanvas();
		if(pc!=null){
			ImageView imgV=pc.getImage();
			if(imgV!=null){
				this.init(imgV);
				DisplayMetrics dm = this.getResources().getDisplayMetrics();
				this.matrix.getValues(matrixValues);
				float currentScale=matrixValues[Matrix.MSCALE_X];
				float currentY=matrixValues[Matrix.MTRANS_Y];
				float currentX=matrixValues[Matrix.MTRANS_X];
				float currentHeight=this.height*currentScale;
				float currentWidth=this.width*currentScale;
				float dx=0,dy=0;
				
				float difx=dm.widthPixels-currentWidth;
				if(difx>0){
					dx=(difx/2)-currentX;
				}else if(currentX<0){
					float empty_x=Math.abs(currentX)-Math.abs(difx);
					if(empty_x>0) dx=empty_x;
				}else{
					dx=currentX*-1;
				}
				
				float dify=dm.heightPixels-currentHeight;
				if(dify>0){
					dy=(dify/2)-currentY;
				}else if(currentY<0){
					float empty_y=Math.abs(currentY)-Math.abs(dify);
					if(empty_y>0) dy=empty_y;
				}else{
					dy=currentY*-1;
				}
				this.matrix.postTranslate(dx, dy);
		        imgV.setImageMatrix(matrix);
			}
		}
	}
	/**
	 * Needs a drawable on the view; the view rect is in view coordinates starting at 0,0.
	 */
	private void init(ImageView view){
		this.height=view.getDrawable().getIntrinsicHeight();
		this.width=view.getDrawable().getIntrinsicWidth();
		this.viewRect=new RectF(0,0,view.getWidth(),view.getHeight());
		
	}
	/**
	 * Distance between the first two pointers, used as the pinch baseline and ratio.
	 */
	private float spacing(MotionEvent event){
		float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	/**
	 * Both axes must lie within FINGER_PRECISON. For example (100,100) to (115,90) passes, while
	 * (100,100) to (125,100) fails on x.
	 */
	private boolean inDiftRange(Point old,Point last){
		int dif;
		if(old.x>last.x){
			dif=old.x-last.x;
		}else{
			dif=last.x-old.x;
		}
		if(dif<=FINGER_PRECISON){
			if(old.y>last.y){
				dif=old.y-last.y;
			}else{
				dif=last.y-old.y;
			}
			if(dif<=FINGER_PRECISON) return true;
		}
		return false;
	}
	/**
	 * When the pager settles, the pages around the selected one are trimmed and the once-per-drag
	 * restore is re-armed.
	 */
	public void onPageScrollStateChanged(int state) {
		this.sliderState=state;
		if(this.sliderState==ViewPager.SCROLL_STATE_IDLE){
			if(this.removeSidesOnIdle>=0){
				this.adapter.RemoveSides(this.removeSidesOnIdle);
				this.removeSidesOnIdle=-1;
			}
			this.lockSliderState=false;
		}
		
	}
	/**
	 * During a user drag, the first frame showing the previous page restores it, or a positive
	 * offset at the current position restores the next page. This happens once until idle.
	 */
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		if(this.sliderState==ViewPager.SCROLL_STATE_DRAGGING&&this.lockSliderState==false){
			int cur=this.buffer.getLastPage();
			if(position==(cur-1)){
				this.lockSliderState=true;
				this.adapter.RestoreLast();
			}else if(position==cur&&positionOffsetPixels>0){
				this.lockSliderState=true;
				this.adapter.RestoreNext();
			}
		}
	}
	/**
	 * A new page starts unscaled, so zoom state and both matrices are reset. Side trimming waits
	 * until the scroll is idle.
	 */
	public void onPageSelected(int position) {
		this.updateNavigationProgres(position);
		this.updateNavigationText(position);
		this.zoomActive=false;
		this.mode=MODE_NONE;
		this.matrix.reset();
		this.savedMatrix.reset();
		this.removeSidesOnIdle=position;
		
	}
	/**
	 * Only user changes count. The page slider updates the label only, and the jump happens on
	 * release.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		switch(seekBar.getId()){
		case R.id.book_position_slider:
			if(fromUser==true){
				this.updateNavigationText(progress);
			}
			break;
		case R.id.screen_brith_bar:
			if(fromUser==true){
				this.updateBrightness(progress);
			}
			break;
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Releasing the page slider jumps the adapter and pager to that page and closes navigation.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch(seekBar.getId()){
		case R.id.book_position_slider:
			int progress=seekBar.getProgress();
			this.adapter.setCurrent(progress);
			this.Slider.setCurrentItem(progress);
			this.hideNavigation();
			break;
		}
	}
	/**
	 * These gesture callbacks return false so onTouch keeps handling the event; only the double
	 * tap is used.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}
	public void onLongPress(MotionEvent e) {
		
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {
		
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Toggles between fit and doubleTapZoom, using exact lastZoom == 1 as the test for fit. It
	 * always returns true, so onTouch stops handling the event.
	 */
	public boolean onDoubleTap(MotionEvent event) {
		if(this.buffer.isCurPageReady()==true){
			float px=event.getX();
			float py=event.getY();
			if(this.in_animation==false){
				this.in_animation=true;
				this.canShowNav=false;
				this.hideNavigation();
				if(this.lastZoom==1f){
					this.doZoomAnimation(this.doubleTapZoom, px, py, 50);
				}else{
					this.doZoomAnimation(1f, px, py, 50);
				}
			}
		}
		return true;
	}
	/**
	 * A background thread multiplies the shared matrix by 1.1 or 0.9 every pause ms and posts
	 * keepInCenter and the new matrix to the main thread. Zooming in stops before passing the
	 * target: toward 3.4 it ends at 1.1^12 ≈ 3.14, because one more step gives 3.45.
	 */
	private void doZoomAnimation(final float scaleToReach,final float px,final float py,final int pause){	
		final PageCanvas pc=this.adapter.getLastPageCanvas();
		if(pc!=null){
			ZoomSurface zs=pc.getSurface();
			if(zs!=null) zs.stopDrawingRegion();
			Thread anim=new Thread(new Runnable(){
				public void run(){
					final ImageView imgV=pc.getImage();
					if(imgV!=null){
						float currentScale=PDF2Activity.this.lastZoom;
						if(scaleToReach>currentScale){
							float scaleIn=1.1f;
							try {
								while((currentScale*scaleIn)<scaleToReach){
									PDF2Activity.this.matrix.postScale(scaleIn, scaleIn, px, py);
									PDF2Activity.this.matrix.getValues(PDF2Activity.this.matrixValues);
									currentScale=PDF2Activity.this.matrixValues[Matrix.MSCALE_X];
									PDF2Activity.this.lastZoom=currentScale;
									PDF2Activity.this.myHandler.post(new Runnable(){
										public void run(){
											PDF2Activity.this.keepInCenter();
											imgV.setImageMatrix(PDF2Activity.this.matrix);
										}
									});
									Thread.sleep(pause);
								}
							} catch (Exception e) {
								if(LuncherActivity.DEBUG_MODE==true) e.printStackTrace();
							}
							PDF2Activity.this.zoomActive=true;
						}else{
							float scaleOut=0.9f;
							try {
								while((currentScale*scaleOut)>scaleToReach){
									PDF2Activity.this.matrix.postScale(scaleOut, scaleOut, px, py);
									PDF2Activity.this.matrix.getValues(PDF2Activity.this.matrixValues);
									currentScale=PDF2Activity.this.matrixValues[Matrix.MSCALE_X];
									PDF2Activity.this.lastZoom=currentScale;
									PDF2Activity.this.myHandler.post(new Runnable(){
										public void run(){
											PDF2Activity.this.keepInCenter();
											imgV.setImageMatrix(PDF2Activity.this.matrix);
										}
									});
									Thread.sleep(pause);
								}
								// Zooming out ends with one exact step to scale 1, since the 0.9
								// steps stop short of the target.
								scaleOut=1f/currentScale;
								PDF2Activity.this.matrix.postScale(scaleOut, scaleOut, px, py);
								PDF2Activity.this.lastZoom=PDF2Activity.MIN_ZOOM;
								PDF2Activity.this.myHandler.post(new Runnable(){
									public void run(){
										PDF2Activity.this.keepInCenter();
										imgV.setImageMatrix(PDF2Activity.this.matrix);
									}
								});
								PDF2Activity.this.zoomActive=false;
								PDF2Activity.this.buffer.ReleaseZoom();
							} catch (Exception e) {
								if(LuncherActivity.DEBUG_MODE==true) e.printStackTrace();
							}
						}
					}
					// It always finishes on the main thread by requesting a sharp render and
					// allowing the next animation.
					PDF2Activity.this.myHandler.post(new Runnable(){
						public void run(){
							PDF2Activity.this.calcZoom();
							PDF2Activity.this.in_animation=false;
						}
					});
				}
			});
			anim.start();
		}
	}
	/**
	 * realZoom maps lastZoom through its place in the min..max range; with min 1 it equals
	 * lastZoom. For example, 2.5 in 1..4 gives 0.5 and then 2.5. The buffer renders that zoom, and
	 * a screen-sized region at the negated translation is loaded and drawn.
	 */
	private void calcZoom(){
		PageCanvas pc=this.adapter.getLastPageCanvas();
		if(pc!=null){
			ZoomSurface zs=pc.getSurface();
			if(zs!=null){
				float perc=(this.lastZoom-this.minZoom)/(this.maxZoom-this.minZoom);
				this.realZoom=((this.maxZoom-this.minZoom)*perc)+1;
				this.buffer.startZoom(this.buffer.getLastPage(), this.realZoom);
				this.matrix.getValues(matrixValues);
				float currentY=matrixValues[Matrix.MTRANS_Y];
				float currentX=matrixValues[Matrix.MTRANS_X];
				this.calcCenterPoint(currentX, currentY);
				currentX=-1*currentX;
				currentY=-1*currentY;
				DisplayMetrics dm = this.getResources().getDisplayMetrics();
				RectF rect=new RectF(currentX,currentY,currentX+dm.widthPixels,currentY+dm.heightPixels);
				this.buffer.LoadZoomPage(rect);
				zs.startDrawRegion(rect);
			}	
		}
	}
	/**
	 * zoomFraction is taken from the old limits before they change. Landscape max is screen height
	 * × 4 / bitmap width; for example 720×4/1000 = 2.88. doubleTapZoom is 80% of the range plus 1,
	 * which is 3.4 in portrait.
	 */
	private void calcScale(Configuration config,float newW,float newH,boolean rotate){
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		float zoomFraction=this.maxZoom-this.minZoom;
		zoomFraction=(this.lastZoom-1)/zoomFraction;
		if(config.orientation==Configuration.ORIENTATION_LANDSCAPE){
			this.maxZoom=(dm.heightPixels*PDF2Activity.MAX_ZOOM)/newW;
			this.minZoom=PDF2Activity.MIN_ZOOM;
		}else if(config.orientation==Configuration.ORIENTATION_PORTRAIT){
			this.maxZoom=PDF2Activity.MAX_ZOOM;
			this.minZoom=PDF2Activity.MIN_ZOOM;
		}
		this.doubleTapZoom=(((this.maxZoom-this.minZoom)*(float)PDF2Activity.DOUBLE_TAP_ZOOM_PERC)/100f)+1;
		
		// After a rotation while zoomed, savedMatrix is rebuilt at the same fraction of the new
		// range and moved to keep the old centre. calcZoom then renders that view.
		if(rotate==true&&this.zoomActive){
			PageCanvas pc=this.adapter.getLastPageCanvas();
			if(pc!=null){
				ImageView imgV=pc.getImage();
				ZoomSurface zs=pc.getSurface();
				if(imgV!=null&&zs!=null){
					float newZoom=this.maxZoom-this.minZoom;
					newZoom=(zoomFraction*newZoom)+1;
					this.lastZoom=newZoom;
					this.savedMatrix.reset();
					this.savedMatrix.postScale(newZoom,newZoom);
					
					PointF center=this.getCenterTransalation();
					float x=center.x;
					float y=center.y;
					
					float nW=newW*newZoom;
					float nH=newH*newZoom;
					
					float xDiff=nW-Math.abs(x);
					float yDiff=nH-Math.abs(y);
					
					// When less than a screen of page remains right of or below the offset, the
					// page edge is pinned to the screen edge so no gap shows.
					if(xDiff<dm.widthPixels){
						x=(nW-dm.widthPixels)*-1;
					}
					if(yDiff<dm.heightPixels){
						y=(nH-dm.heightPixels)*-1;
					}
					this.savedMatrix.postTranslate(x, y);
					this.matrix.set(savedMatrix);
					imgV.setImageMatrix(matrix);
					this.calcZoom();
				}
			}
		}
	}
	/**
	 * Screen centre in page pixels; for example a translation of -300 on a 1080 px screen gives
	 * 840.
	 */
	private void calcCenterPoint(float x,float y){
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		float centerX=(x*-1)+(dm.widthPixels/2);
		float centerY=(y*-1)+(dm.heightPixels/2);
		this.zoomPozCenter.set(centerX,centerY);
	}
	/**
	 * Inverse of calcCenterPoint; a centre of 840 on a 1080 px screen gives a translation of -300.
	 */
	private PointF getCenterTransalation(){
		float x=zoomPozCenter.x;
		float y=zoomPozCenter.y;
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		x-=dm.widthPixels/2;
		y-=dm.heightPixels/2;
		x*=-1;
		y*=-1;
		return new PointF(x,y);
	}
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
	/**
	 * The home button tears down, opens LibraryActivity outside normalMode, and closes this
	 * activity.
	 */
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.button_home:
			this.destroyProcedure();
			if(this.normalMode==false){
				Intent intent = new Intent(this, LibraryActivity.class);
				this.startActivity(intent);
			}
			this.finish();
			break;
		default:
			break;
		}
		
	}
	/**
	 * Only the page at the buffer's last position rescales the zoom limits. A change of
	 * CHANGED_RRELOAD is passed on as the rotate flag.
	 */
	public void PagePossessed(int page, int change) {
		// Other pages are ignored, and a null bitmap leaves the zoom limits unchanged; the
		// bitmap's size becomes the page size for calcScale.
		if(page==this.buffer.getLastPage()){
			Bitmap bmp=this.buffer.getPage(page);
			if(bmp!=null) 
				this.calcScale(this.getResources().getConfiguration(), bmp.getWidth(), bmp.getHeight(), (change==PageBuffer.CHANGED_RRELOAD));
		}
	}
	public void ZoomedPagePossessed(int number, float zoom, RectF rect,
			Bitmap bmp) {
		
	}
}
