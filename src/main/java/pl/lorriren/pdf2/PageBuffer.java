package pl.lorriren.pdf2;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.pdf.PDF;

/**
 * Klasa odpowiada za cache PDF. Ona wykonuje bufforowanie, skalowanie, zoomowanie etc.
 * Caly czas wykorzystane jest wielowatkowosc
 *
 */
public class PageBuffer {

	/**
	 * listener ktory nasluchuje czy strona zostala rozpakowana i jest gotowa
	 *
	 */
	public interface PageReady {
		/**
		 * strona rozpakowana, dodatkowo podany jest kod zmiany (0 lub CHANGED_*)
		 * @param page
		 * @param change
		 */
		void PagePossessed(int page, int change);
		/**
		 * Obszar wybrany uzyskal bitmape i jest zaladowany
		 * @param page
		 * @param zoomLevel
		 * @param rectToRefresh
		 * @param bmp
		 */
		void ZoomedPagePossessed(int page, float zoomLevel, RectF rectToRefresh, Bitmap bmp);
	}
	
	/**
	 * zmienna globalna ktora decyduje czy wykonywane jest ladowanie nastepnej strony z przodu
	 */
	public static boolean LOAD_NEXT				= true;
	/**
	 * zmienna globalna ktora decyduje czy wykonywane jest ladowanie nastepnej strony z tylu
	 */
	public static boolean LOAD_PREV				= true;
	/**
	 * decyduje czy zrestoruwac obiekt
	 */
	public static final int CHANGED_RESTORE		= -15;
	/**
	 * przekazuje ze trzeba go jeszcze raz narysowac
	 */
	public static final int CHANGED_RRELOAD		= -5;
	/**
	 * inwalidacja czyli trzeba bedzie zmienic obiekt
	 */
	public static final int CHANGED_INVALIDATE	= -10;
	
	/**
	 * 
	 * @param ID id usera w celu tworzenia katalogow
	 * @param displayWidth szerokosc 
	 * @param disyplayHeight wysokosc
	 * @param orientation orientacja
	 */
	public PageBuffer(final int ID, final int displayWidth, final int disyplayHeight, final int orientation){
		System.gc();
		this.ID			 = ID;
		// Handler() binds to the Looper of the constructing thread, so the buffer must be created
		// on a thread that has one.
		this.myHandler	 = new Handler();
		// The set is synchronized because several GoTo threads add and remove page numbers
		// concurrently.
		this.working	 = Collections.synchronizedSet(new HashSet<Integer>());
		this.displayHeight  = disyplayHeight;
		this.displayWidth 	= displayWidth;
		this.orientation  	= orientation;
	}
	
	/**
	 * zwraca orientacje
	 * @return
	 */
	public int getOrientation(){return orientation;}
	
	/**
	 * wykonuje skalowanie obrazu
	 * @param index
	 * @param orientation
	 * @param asNormal
	 */
	private void ResizeImage(final int index,final int orientation,boolean asNormal){

		// This is the opposite orientation, whose bitmap can be scaled when this orientation has
		// none.
		int otherOrientation = 0;
		if(orientation == Configuration.ORIENTATION_PORTRAIT ) otherOrientation = Configuration.ORIENTATION_LANDSCAPE;
		else otherOrientation = Configuration.ORIENTATION_PORTRAIT;

		final BitmapInfo bi = pages[index];

		// The checks go in order: bitmap in memory, then saved file, then scaling the other
		// orientation's bitmap.
		if(bi.isReady(orientation))
			notifyListeners(index,CHANGED_RRELOAD);
		else if(bi.isAvailable(orientation))
		{	
			bi.Restore(orientation);
			if(bi.isReady(orientation)){
				notifyListeners(index,CHANGED_RRELOAD);
			}
		}
		else if(bi.isReady(otherOrientation)){			

			// calcDimensions uses the current display fields, not the orientation argument.
			final Struct dimen = calcDimensions( pages[index].getWidth(otherOrientation),pages[index].getHeight(otherOrientation));					
			Bitmap newB = Bitmap.createScaledBitmap(pages[index].getBitmap(otherOrientation), dimen.width, dimen.height, false);			
			pages[index].setBitmapInfo(orientation, newB, true);				
			notifyListeners(index,CHANGED_RRELOAD);	
		}		
	}
	
	/**
	 * ustawia wymiar display
	 * @param displayWidth
	 * @param disyplayHeight
	 * @param orientation
	 */
	public void setDisplay(final int displayWidth, final int disyplayHeight, final int orientation){
			this.displayHeight  = disyplayHeight;
			this.displayWidth 	= displayWidth;
			this.orientation 	= orientation;
			
			// This happens only after OpenFile and a first GoTo. A quickly resized bitmap comes
			// first, then GoTo renders the page for the new size.
			if(pages != null && lastGoTo >= 0){
				ResizeImage(lastGoTo, orientation,false);				
				GoTo(lastGoTo);	
			}
	}
			
	/**
	 * Regions are indexed [column][row]. The array is null before startZoom and after ReleaseZoom,
	 * so the getters below must not run then.
	 */
	private RectB[][] regions;
	/**
	 * pobiera szerokosc regionow
	 * @return
	 */
	public int getRegionWidth(){
		synchronized (zoomSynchro) {
			return regions.length;
		}		
	}
	/**
	 * pobiera wysokosc regionow
	 * @return
	 */
	public int getRegionHeight(){
		synchronized (zoomSynchro) {
			return regions[0].length;
		}	
	}
	/**
	 * pobiera indywidualny region i zwraca obiekt rectb skojarzony z konkretna Bitmap'a
	 * @param width
	 * @param height
	 * @return
	 */
	public RectB getRegions(int width, int height){
		synchronized (zoomSynchro) {
			return regions[width][height];		
		}		
	}
		
	private int lastGoTo = -1;
	
	/**
	 * zwraca ostatnia strone do ktorej zostal wykonany skok
	 * @return
	 */
	public int getLastPage(){
		return lastGoTo;
	}
	
	/**
	 * liczba stron w srodku 
	 */
	private int count;
	/**
	 * pobiera liczbe stron w srodku
	 * @return
	 */
	public int getCount(){return count;}
	
	private List<PageReady> listeners 	= new ArrayList<PageReady>();		
	/**
	 * dodaje listener
	 * @param listener
	 */
	public void addListener(final PageReady listener){
			// Duplicates are ignored, so each listener is called once per event.
			if(!listeners.contains(listener)) listeners.add(listener);
	}
	
	/**
	 * usuwa listener
	 * @param listener
	 */
	public void removeListener(final PageReady listener){
		listeners.remove(listener);
	}
	
	/**
	 * czy biezacy obiekt odczytany jest w calosci
	 * @return 
	 */
	public boolean isCurPageReady(){
		return isPageReady(lastGoTo);
	}

	/**
	 * czy strona jest juz w calosci odczytana
	 * @param index
	 * @return
	 */
	public boolean isPageReady(final int index){		
		return getPage(index) != null;
	}
	/**
	 * rozmiar bitmapy ostatniej strony
	 * @return
	 */
	public Point getLastPageSize(){		
		Bitmap bmp = getPage(lastGoTo);
		return bmp != null ? new Point(bmp.getWidth(),bmp.getHeight()):new Point();
	}
	
	/**
	 * pobiera bitmape ze strony
	 * @param index
	 * @return
	 */
	public Bitmap getPage(final int index){
		if(pages == null || index < 0 || index >= pages.length) return null;
		final BitmapInfo bi = pages[index];
		if(bi == null || !bi.isReady(orientation)) return null;

		return pages[index].getBitmap(orientation); 
	}
	
	/**
	 * pobiera obiekt bitmap'y
	 * @param index
	 * @return
	 */
	public BitmapInfo getPageInfo(final int index){
		return pages != null && index >= 0 && index < pages.length ? pages[index] : null; 
	}
	
	/**
	 * zwalnia obiekt przekazanga bitmape
	 * @param index
	 */
	public void releasePage(final int index){
		if(pages != null && index >= 0 && index < pages.length){
			if(pages[index] != null) pages[index].RecycleAllAndDelete();
		}	
	}
	
	/**
	 * informauje listeners
	 * @param page
	 * @param change
	 */
	private void notifyListeners(final int page, final int change){
		// Listener calls go through myHandler, so they run on the thread that created the buffer.
		// The extra thread only does the posting. An exception from one listener is caught so the
		// others still run.
		Thread t = new Thread(new Runnable() {
			public void run() {
				for(int i = 0 ; i < listeners.size(); i++){
					final int fi = i;
					myHandler.post(new Runnable() {						
						public void run() {
							try { listeners.get(fi).PagePossessed(page,change); }
							catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();};
						}
					});				
				}
			}
		});
		t.start();
	}
	
	/**
	 * powiadamia listeners z zoomem
	 * @param number
	 * @param zoom
	 * @param rect
	 * @param bmp
	 */
	private void notifyZoomListeners(final int number, final float zoom, final RectF rect, final Bitmap bmp){
		// A single posted task calls every listener with the same zoom, area and bitmap.
		Thread t = new Thread(new Runnable() {
			public void run() {												
				myHandler.post(new Runnable() {
					public void run() {
						for(int i = 0 ; i < listeners.size(); i++){
							try {
								listeners.get(i).ZoomedPagePossessed(number, zoom, rect, bmp); 	
							}
							catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();};
						}
					}					
				});				
			}
		});
		t.start();
	}
	
	
	private PDF pdf;	
	/**
	 * id usera
	 */
	private final int ID;	
	/**
	 * otwiera podana ksiazka
	 * @param pdf
	 */
	public void OpenFile(final PDF pdf){
		this.pdf = pdf;
		count  	= pdf.getPageCount();					
		// Release runs before the new array is created, so the old pages and zoom regions are
		// freed. count already holds the new value. No page of the new file is shown yet.
		Release();
		lastGoTo = -1;
		pages  	= new BitmapInfo[count];
		for(int i = 0 ; i < pages.length;i++)
			pages[i] = new BitmapInfo(ID,i);
	}
	
	/**
	 * ostatni hash akcji
	 */
	int lastAction = -1;
	
	/**
	 * pobiera ostatni hash
	 * @return
	 */
	public int getLastActionHash(){return lastAction;}
	
	/**
	 * A fixed seed makes the sequence of action hashes the same on every run. Hashes are random
	 * ints and may repeat.
	 */
	Random generator = new Random(19580427L);
	/**
	 * 
	 * @return hash wywolania
	 */
	public int ActionHash(){
		lastAction =  generator.nextInt();
		return getLastActionHash();
	}
	
	/**
	 * sprawdza czy strony sa od siebie oddalone o wiecej niz 1
	 * @param first
	 * @param second
	 * @return
	 */
	private boolean testDift(int first, int second){return Math.max(first, second) - Math.min(first, second) > 1;}
	/***
	 * Wewnetrzna klasa w celu sprawdzenia jakie oblicznie zostaly obliczone
	 *
	 */
	private class Struct{public int width,height,zoomLevel;
		public Struct(int width,int height,int zoomLevel){this.width = width;this.height = height;this.zoomLevel = zoomLevel;}
	}

	private Handler myHandler ;
	
	private Set<Integer> working;
		
	/**
	 * przechodzi do konkretnej strony
	 * @param number
	 */
	public void GoTo(final int number){ 
		if(number >= 0 && number < count){

			lastGoTo = number;
			// Rendering runs in the background in a fixed order: the requested page first, then
			// the next one, then the previous one. Pages already in the working set are skipped,
			// so two GoTo threads do not render the same page at once.
			Thread t = new Thread(new Runnable() {
				public void run() {					
					final boolean bef, aft;
					if (number == 0) {
						if (count == 1) {
							bef = false;
							aft = false;
						}
						else {
							bef = false;
							aft = true;
						}
					} else if (number + 1 == count) {
						bef = true;
						aft = false;
					}
					else {
						bef = true;
						aft = true;
					}
					
					boolean doRest=true;
					if(!working.contains(number)){											
						// A page is rendered when it has no bitmap for this orientation or only a
						// fuzzy one.
						if(!pages[number].isReady(orientation) || pages[number].isFuzzy(orientation)) {	
							working.add(number);
							loadPage(number,orientation);
							doRest = pages[number] != null;							
							working.remove(number);							
						}
					}
																					
					if(doRest){
						if(!working.contains(number+1)){
							if(LOAD_NEXT && aft && (!pages[number+1].isReady(orientation) || pages[number+1].isFuzzy(orientation))){		
								working.add(number+1);
								loadPage(number+1,orientation);	
								working.remove(number+1);
							}
						}

                        if(!working.contains(number-1)) {

                            if(LOAD_PREV && bef && (!pages[number-1].isReady(orientation) || pages[number-1].isFuzzy(orientation))){								
                                working.add(number-1);
                                loadPage(number-1,orientation);
                                working.remove(number-1);
                            }
                        }
					}											
				}
			});
			t.start();						
		}
	}	
	
	private int displayWidth = 240;
	private int displayHeight = 320;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private Struct lastMesure = null;
	/**
	 * kalkulowanie wartosci w celu stworzenia bitmapy
	 * @param pageWidth
	 * @param pageHeight
	 * @return
	 */
	private Struct calcDimensions(final int pageWidth, final int pageHeight){
		
		// Zoom is kept in thousandths. Width always equals the display width, and height follows
		// the page aspect. With a display 480 wide and a page of 600x800, height is 640 and zoom
		// is 800. For an orientation other than portrait or landscape, the display height and zoom
		// 1000 stay. A page width of zero throws ArithmeticException.
		int zoomLevel = 1000;
		int width = displayWidth, height = displayHeight;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			height = displayWidth*pageHeight/pageWidth;
			zoomLevel = displayWidth*1000/pageWidth;
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			height = displayWidth*pageHeight/pageWidth;
			zoomLevel = displayWidth*1000/pageWidth;
		}
		lastMesure  = new Struct(width,height,zoomLevel);
			
		return lastMesure;
	}

	private Object zoomSynchro = new Object();

	/**
	 * ladowaniue strony
	 * @param number
	 * @param orientation
	 */
	private void loadPage(final int number, final int orientation){
		// Pages more than one step away from the last GoTo target are not rendered. The same test
		// after rendering discards the work if the user has moved on.
		if(testDift(lastGoTo, number)) return;
		final BitmapInfo bi = pages[number];
		
		if(bi.isReady(orientation) && !bi.isFuzzy(orientation)) return;

		// A copy saved on disk is restored only for the current page. Neighbours stay on disk
		// until they are visited.
		if(bi.isAvailable(orientation)){
			if(lastGoTo != number) return;
			bi.Restore(orientation);
			if(bi.isReady(orientation)){
				if(number == lastGoTo)notifyListeners(number,CHANGED_RRELOAD);
				return;
			}	
		}

		bi.prepFolder();		
					
		final boolean gray = false,omitImages = false;
		PDF.Size p_size = new PDF.Size();
		int err = pdf.getPageSize(number, p_size);
		
		// When the page size cannot be read, the ImageDownloader maximum dimensions are used
		// instead.
		if (err != 0) p_size = new PDF.Size(ImageDownloader.MAX_WIDTH,ImageDownloader.MAX_HEIGHT);
				
		final Struct dimen = calcDimensions(p_size.width, p_size.height);
		final int zoomLevel = dimen.zoomLevel;
		final PDF.Size size = new PDF.Size(dimen.width,dimen.height);
		
		System.currentTimeMillis();
		try {	
			boolean rerender = false;
			// This renders into the file for this orientation. A result of 0 is treated as success
			// below.
			int re =pdf.renderPageAndSave(bi.getFile(orientation).getAbsolutePath(), number, zoomLevel, 0, 0, 0, gray, omitImages,size);

			if(testDift(lastGoTo, number)) {
				System.gc();
				return;
				}			

			if(re == 0 && lastGoTo == number){

				if(!bi.isReady(orientation)){
					bi.Restore(orientation);
					// If the display orientation changed while rendering, a scaled copy is made
					// for the new orientation and the page is rendered again for it.
					if(orientation!=this.orientation){
						ResizeImage(number,this.orientation,true);
						loadPage(number,this.orientation);
					}

					
				}else
					bi.Refresh(orientation);

				// rerender is never set, so listeners always receive change code 0 here.
				notifyListeners(number,rerender?PageBuffer.CHANGED_INVALIDATE:0);
			}

			System.gc();
							
		}
		catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();return;}
				
		System.gc();
		System.gc();
	}		
	
	/**
	 * zwraca liste obiektow typu Rectangl i kasuje starsze
	 * @param remove
	 * @return
	 */
	private RectB[] removeCollision(final RectF remove){
		// Every region is checked against the requested area. Ready regions outside it are
		// recycled to free memory. Missing regions inside it are loaded from disk if saved and
		// announced at once with zoom 1000. Only regions with nothing saved are returned for
		// rendering. The result is null when none need rendering, or on any exception.
		try{				
			List<RectB> re = new ArrayList<RectB>();			
			synchronized (zoomSynchro) {
				if (regions == null || regions.length == 0) return null;
	
				for (int j = 0; j < regions[0].length; j++) 
				for (int i = 0; i < regions.length; i++){
					final RectB rb = regions[i][j];
	
					if (rb.isReady()) {
						if (!RectF.intersects(remove, rb)) rb.Recycle();
					}
					else if (RectF.intersects(remove, rb)) {
						if (rb.isAvailable()) {
							rb.Load();
							notifyZoomListeners(lastZoomed, 1000, rb.bounds(),rb.getFragment());
						} else re.add(rb);					
					}				
				}
			} 
			if(re.size() == 0) return null;
			
			final RectB[] resp = new RectB[re.size()];
			re.toArray(resp);
			return resp;
		}catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();return null;}	}	
	
	private RectF visibleRect;
	/**	 
	 * @return pobiera aktywne regiony
	 */
	public RectB[] getDrawingRect(){
		RectB[] resp = null;
		try{				
			List<RectB> re = new ArrayList<RectB>();			
			synchronized (zoomSynchro) {
				if (regions == null || regions.length == 0) return resp;
	
				for (int j = 0; j < regions[0].length; j++) 
				for (int i = 0; i < regions.length; i++){
					final RectB rb = regions[i][j];
					
					if (rb.isReady() && RectF.intersects(visibleRect,rb)) re.add(rb);					
				}
			} 
			if(re.size() != 0) {
				resp = new RectB[re.size()];
				re.toArray(resp);			
			}
		}catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();}
		return resp;	}	
	
	private float lastZoom = 1f;
	/**
	 * zaladuj strone
	 * @param rect
	 */
	public void LoadZoomPage(final RectF rect){		
		Thread t = new Thread(new Runnable() {
			public void run() {						
				LoadZoomPageAsync(rect);							
			}
		});
		t.start();	
	}	
	/**
	 * wlasciwe zaladowanie strony zoomenej
	 * @param rect
	 */
	private void LoadZoomPageAsync(final RectF rect){
		// An area identical to the last visible one needs no work.
		if(visibleRect != null && visibleRect.left == rect.left &&
				visibleRect.top == rect.top &&
				visibleRect.right == rect.right && 
				visibleRect.bottom == rect.bottom ) 
			return;

		if(testDift(lastGoTo, lastZoomed)) return;	
		// odrzuca zoom rowny NaN
		if(lastZoom != lastZoom) return;
		// These are snapshots of the zoom target. Comparing lastZoom with the field later detects
		// a startZoom call made while regions were rendering.
		final int lastZoomed = this.lastZoomed;
		final float lastZoom = this.lastZoom;

		
		if(pages == null || lastZoomed < 0 || lastZoomed >= pages.length || pages[lastZoomed] == null) return;

		visibleRect =  rect;
		final boolean gray = false,omitImages = false;
						
		final RectB[] rectB = removeCollision(rect);
		if(rectB == null || rectB.length == 0) {
			// Zoom -1 with a null area and bitmap tells listeners that nothing remained to render.
			notifyZoomListeners(lastZoomed,-1, null,null);
			return;
		}	
		
		PDF.Size p_size = new PDF.Size();
		int err = pdf.getPageSize(lastZoomed, p_size);
		
		if (err != 0) p_size = new PDF.Size(ImageDownloader.MAX_WIDTH,ImageDownloader.MAX_HEIGHT);
		
		System.currentTimeMillis();
		try {	
			// The zoom level compares the cached page bitmap with the PDF page size, then is
			// multiplied by the user zoom. A bitmap width of 480 over a page width of 600 gives
			// 800, and lastZoom 2 turns that into 1600. Landscape measures by height instead.
			int zoomLevel = 1000;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				zoomLevel = pages[lastZoomed].getHeight(orientation)*1000/p_size.height;
			} else if(orientation == Configuration.ORIENTATION_PORTRAIT){
				zoomLevel = pages[lastZoomed].getWidth(orientation)*1000/p_size.width;
			}
			zoomLevel = Math.round(lastZoom*zoomLevel);

			for(int i =0 ; i < rectB.length;i++){

				System.currentTimeMillis();				
				
				final PDF.Size size = new PDF.Size((int)rectB[i].getWidth(),(int)rectB[i].getHeight());
							
				// The region's top-left corner is the render offset and its size is the output
				// size. The returned pixels fill an RGB_565 bitmap of that size.
				int[] pagebytes = pdf.renderPage(lastZoomed,zoomLevel, (int)rectB[i].left, (int)rectB[i].top,  0,gray,omitImages,size);								
								
				if(pagebytes != null){
					// A page change or a new zoom during rendering makes this result stale. It is
					// dropped and the remaining regions are skipped.
					if(testDift(lastGoTo, lastZoomed) || lastZoom != this.lastZoom){
						pagebytes = null;
						System.gc();
						return;
					}
					
					final Bitmap b = Bitmap.createBitmap(pagebytes, size.width,size.height,Bitmap.Config.RGB_565);
							
					rectB[i].setReady(true, b);
					// Each rendered region is saved once, so a later removeCollision can reload it
					// from disk.
					if(!rectB[i].isAvailable())
						rectB[i].Save();
					
					notifyZoomListeners(lastZoomed, zoomLevel, rectB[i].bounds(),b);
					pagebytes = null;
					System.gc();
				}							
			}
			
		}
		catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();return;}
		
		
		System.gc();
		System.gc();				
		
	}
	
	/**
	 * wyczysc zoomowanie
	 */
	public void ReleaseZoom(){
		
		// startZoom calls this while already holding the lock. Java monitors are reentrant.
		synchronized (zoomSynchro) {
			visibleRect = null;
			lastZoom = 1f;
			lastZoomed = -1;
			if(regions != null){
				try{
					for (int i =0; i< regions.length;i++)
						for (int j =0; j< regions[i].length;j++){
							regions[i][j].Recycle();
							regions[i][j].Delete();
						}
				}catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();}
			}			
			regions = null;
		}
	}	
	
	/**
	 * Zwalnia obiekt i czysci cache
	 */
	public void Release(){
		
		ReleaseBuffer();
		ReleaseZoom();
		System.gc();
	}
	
	/**
	 * czysci bufor
	 */
	public void ReleaseBuffer(){
		// Bitmaps of every page are recycled, but saved files are deleted only for the current
		// page and its two neighbours. The first index outside the array ends the deletions, so at
		// page 0 the next page's file is kept.
		if(pages != null){
			for(int i =0 ; i < pages.length;i++)
				if(pages[i] != null){
					pages[i].RecycleAll();
				}
			try{
				pages[lastGoTo].Delete();
				pages[lastGoTo-1].Delete();
				pages[lastGoTo+1].Delete();
			}catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();}
		}
	}
	
	/**
	 * bitmapy
	 */
	private BitmapInfo[] pages = null;
	
	private int lastZoomed = -1;
	/**
	 * pobiera ostatnio zoomany obiekt
	 * @return
	 */
	public int getLastZoomedPage(){return lastZoomed;}
	/**
	 * pobiera wartosc zoomu
	 * @return
	 */
	public float getLastZoom(){return lastZoom;}
	/**
	 * zwraca zoomowany level
	 * @return
	 */
	public int getLastZoomLevel(){return (int)(1000f*lastZoom);}
	
	
	private final int maxRegionSize = 300;
	/***
	 * wylicznie obszarow do zoomowania
	 * @param index index strony
	 * @param zoom wartosc zoomu
	 * @return
	 */
	private RectB[][] calcRectang(final int index, final float zoom){						
		final Bitmap cur = getPage(index);
		
		if(cur != null){
			final int new_w = (int)(cur.getWidth()*zoom), new_h = (int)(cur.getHeight()*zoom);
			
			// Each region side is at least maxRegionSize and less than twice that. A bitmap 480
			// wide at zoom 2 is 960, giving three columns of 320. Division remainders are dropped,
			// and a side under 300 becomes a single region.
			int divW = new_w/maxRegionSize;
			int divH = new_h/maxRegionSize;
	
			if(divW <= 0) divW = 1;
			if(divH <= 0) divH = 1;		
			
			final int regionW = new_w/divW;
			final int regionH = new_h/divH;
					
			final RectB[][] regions = new RectB[divW][divH];
			
			for(int w =0 ; w < divW; w++) 
			for(int h =0 ; h < divH; h++){
				regions[w][h] = new RectB(this,w*regionW,h*regionH,(w+1)*regionW,(h+1)*regionH,w,h);
			}				
			
			return regions;
		}else
		{
			// Without a ready page bitmap, one region covering the display is used.
			RectB[][] regions = new RectB[1][1];
			regions[0][0] = new RectB(this,0,0,displayWidth,displayHeight,displayWidth,displayHeight);
			return regions;
		}	
	}
	
	/**
	 * ustawia jaki rodzaj zoomu
	 * @param index
	 * @param zoom
	 */
	public void startZoom(final int index, final float zoom){
		// Regions are rebuilt when the zoom value changes, or when another page is zoomed while
		// regions are held. Zoom 1 with none held (the unzoomed state) builds none.
		synchronized (zoomSynchro) {
			if(lastZoom != zoom || (lastZoomed != index && regions != null)){
				lastMesure = null;
				ReleaseZoom();
				regions = calcRectang(index,zoom);
				lastZoomed = index;
				lastZoom = zoom;
			}
		}
	}
	
	/**
	 * przechodzi po wszystkich stronach bufora
	 */
	public void Dump(){
		for(int i =0 ;i  < pages.length;i++){
			BitmapInfo info = pages[i];
		}		
	}
	
	/**
	 * czysci cache asynchronicznie
	 */
	public void ClearCacheAsync(){
		// Only entries directly under BitmapInfo.PATH are deleted. A missing folder makes
		// listFiles return null, and the resulting exception is caught.
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				try{
					File root = new File(BitmapInfo.PATH);
					 
					File[] childrens = root.listFiles();
									
					for(int i =0 ; i < childrens.length;i++){
						childrens[i].delete();
					}	
				}catch(Exception e){if(LuncherActivity.DEBUG_MODE)e.printStackTrace();}
			}
		});
		t.start();	}	
	
}
