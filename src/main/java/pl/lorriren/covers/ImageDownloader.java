/*
 * Caches product cover images on external storage and hands them to a list adapter. addImage
 * queues products for one daemon worker, which downloads each through ServerAPI or DRM, scales it
 * with scaleCover and writes a JPEG named by an MD5 hash. It then tells the bound adapter through
 * NotifyList. Big covers and descriptions are fetched on a new thread per request and returned
 * through BigImageReady. GenerateCover builds list thumbnails from local EPUB or PDF files. The
 * singleton, its queue and its retry counts are shared by every caller, and ReleaseResources stops
 * the worker and drops the instance.
 */
package pl.lorriren.covers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.image.ZLLoadableImage;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageData;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.drm.DRM;
import pl.lorriren.pdf.PDF;
import pl.lorriren.pdf.Tile;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.OpisPair;
import pl.lorriren.structs.TypeFile;

/**
 * Singleton; as a StaticResourceReleaser its worker thread can be stopped and the instance
 * discarded from outside.
 */
public class ImageDownloader implements StaticResourceReleaser{
	/**
	 * The single instance: set by the constructor and cleared by ReleaseResources, so the next
	 * getInstance builds a fresh one.
	 */
	private static ImageDownloader me = null;
	public static File path = Environment.getExternalStorageDirectory();
	/**
	 * Relative cache folder appended to path. It is assigned only in the constructor, so static
	 * helpers such as clearCache see it only after getInstance has run once.
	 */
	public static String PATH;
	/**
	 * Pixel sizes. The 200 defaults are replaced in the constructor by dimension resources,
	 * truncated from float to int.
	 */
	public static int MAX_WIDTH = 200,MAX_HEIGHT=200,MAX_BIG_WIDTH=200,MAX_BIG_HEIGHT=200,GRID_HEIGHT=0,GRID_BOOTOM=0;
	public static final int COMPRESS_QUALITY = 80;
	private Thread worker;
	/**
	 * Loop flag of the worker. Clearing it ends the loop at its next check.
	 */
	private boolean worker_work = false;
	/**
	 * Pending products; every access is wrapped in synchronized(queue), because addImage and the
	 * worker run on different threads.
	 */
	private Queue<Product> queue;
	/**
	 * Attempt count per product, keyed by Product equality. It is synchronized because addImage
	 * reads it while the worker writes it.
	 */
	private Map<Product,Integer> efforts;
	/**
	 * addImage refuses a product once its count exceeds this. Counts start at 0, so a product that
	 * keeps failing is polled seven times (counts 0 to 6) before it is refused.
	 */
	private static final int MAX_EFFORTS = 5;
	
	/**
	 * Soft reference so that the cache does not keep a list adapter alive by itself.
	 */
	private SoftReference<ProduktListAdapter> notify;
	/**
	 * Reads all sizes from resources, then creates the cache root. The big-image subfolders are
	 * made later by makeBigImageDir.
	 */
	private ImageDownloader (){
		PATH = "/Android/data/"+LuncherActivity.PACKAGE_NAME+"/cache";
		MAX_WIDTH = (int)ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.list_image_width);
		MAX_HEIGHT = (int)ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.list_image_height);
		MAX_BIG_WIDTH = (int)ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.list_image_big_width);
		MAX_BIG_HEIGHT = (int)ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.list_image_big_height);
		GRID_HEIGHT =(int)ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.grid_height);
		GRID_BOOTOM =(int)ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.grid_footer_height);
		queue = new LinkedList<Product>();
		efforts = Collections.synchronizedMap(new HashMap<Product,Integer>());
		me = this;
		PreparateFolder();
	}
	
	/**
	 * Creates the instance lazily on first use. There is no locking, so the first call is expected
	 * from a single thread.
	 */
	public static ImageDownloader getInstance(){
		if(me == null)
			me = new ImageDownloader();
		return me;
	}
	public static boolean isInstanceExist(){
		return me != null;
	}
	
	/**
	 * Interrupting wakes the worker from Thread.sleep. The resulting InterruptedException leaves
	 * its loop even before worker_work is checked again.
	 */
	public void ReleaseResources() {
		if(me != null ){
			try{
			me.worker_work = false;
				if(me.worker != null )
					me.worker.interrupt();
				me.worker = null;
			}catch(Exception e){
				if(LuncherActivity.DEBUG_MODE)
					e.printStackTrace();
			}
		}
		me = null;
		
	}

	/**
	 * Empties the root, b, o and r cache folders on four parallel threads. Only plain files are
	 * deleted, with a 20 ms pause before each. For a missing folder listFiles gives null, and the
	 * catch absorbs the exception.
	 */
	public static void clearCache() {
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				try{
					File p = new File(path+PATH);
					File [] files = p.listFiles();
					for(int i=0;i<files.length;i++){
						if(files[i].exists() && files[i].isFile()){
							Thread.sleep(20);
							files[i].delete();
						}
					}
					
				}catch(Exception e){
					if(LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
				
			}
		});
		
		Thread thread_b = new Thread(new Runnable() {
			
			public void run() {
				try{
					File p = new File(path+PATH+"/b");
					File [] files = p.listFiles();
					for(int i=0;i<files.length;i++){
						if(files[i].exists() && files[i].isFile()){
							Thread.sleep(20);
							files[i].delete();
						}
					}
					
				}catch(Exception e){
					if(LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
				
			}
		});
		
		Thread thread_o = new Thread(new Runnable() {
			
			public void run() {
				try{
					File p = new File(path+PATH+"/o");
					File [] files = p.listFiles();
					for(int i=0;i<files.length;i++){
						if(files[i].exists() && files[i].isFile()){
							Thread.sleep(20);
							files[i].delete();
						}
					}
					
				}catch(Exception e){
					if(LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
				
			}
		});
		Thread thread_r = new Thread(new Runnable() {
			
			public void run() {
				try{
					File p = new File(path+PATH+"/r");
					File [] files = p.listFiles();
					for(int i=0;i<files.length;i++){
						if(files[i].exists() && files[i].isFile()){
							Thread.sleep(20);
							files[i].delete();
						}
					}
					
				}catch(Exception e){
					if(LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
				
			}
		});
		thread.start();
		thread_b.start();
		thread_o.start();
		thread_r.start();
	}
	
	/**
	 * Only the latest adapter is kept. Binding again replaces the previous one.
	 */
	public void bindWithList(ProduktListAdapter notify){
		this.notify = new SoftReference<ProduktListAdapter>(notify);
	}
	public void undBindList(){
		if(notify != null)
			this.notify.clear();
		this.notify = null;
	}
	/**
	 * Does nothing when no adapter is bound or the bound one has been collected.
	 */
	public void NotifyList(int id){
		if(notify != null){
			ProduktListAdapter adapter = notify.get();
			if(adapter != null)
				adapter.NotifyProduct(id);
		}
	}
	
	private void PreparateFolder(){
		File file = new File(path + PATH);
		// Creates the root and any missing parents. The b, o and r folders are not made here.
		file.mkdirs();
	}
	
	/**
	 * Scales a cover and recycles the input unless the platform hands back that same bitmap (it
	 * does when the cover already has the target size), so callers must not touch it afterwards.
	 * Landscape covers keep their ratio at the maximum width; portrait and square ones are
	 * stretched to the full box. Example: with MAX_WIDTH 200, a 400x300 cover gives a factor of
	 * 0.5 and a result of 200x150. Returns null for null input or when scaling throws.
	 */
	public Bitmap scaleCover(Bitmap cover,boolean bigSize){
		Bitmap re;
		if(cover == null)
			return null;
		try{
			//skalowanie okladki
			float width_prc;
			float new_height;
			
			if(cover.getWidth() > cover.getHeight()){
				if(bigSize){
					width_prc = MAX_BIG_WIDTH*100.0f/cover.getWidth() /100.0f ;
					new_height = width_prc*cover.getHeight();
					re = Bitmap.createScaledBitmap(cover, MAX_BIG_WIDTH, (int)new_height,true);
				}else{
					width_prc = MAX_WIDTH*100.0f/cover.getWidth() /100.0f ;
					new_height = width_prc*cover.getHeight();
					re = Bitmap.createScaledBitmap(cover, MAX_WIDTH, (int)new_height,true);
				}
			}else{
				if(bigSize)
					re = Bitmap.createScaledBitmap(cover, MAX_BIG_WIDTH, MAX_BIG_HEIGHT,true);
				else
					re = Bitmap.createScaledBitmap(cover, MAX_WIDTH, MAX_HEIGHT,true);
			}	
			if(re != cover)
				cover.recycle();
			return re;
		}catch(Exception e){
			if(LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
			return null;
		}
	}
	
	private void makeBigImageDir(){
		File fImg = new File(path + PATH + "/b");
		File fOpis = new File(path + PATH + "/o");
		fImg.mkdirs();
		fOpis.mkdirs();
	}
	/**
	 * The big image, description and ready files share one name, the MD5 of the id, in the b, o
	 * and r folders.
	 */
	public File getBigImageFile(Product p){
		return new File(path + PATH + "/b/"+DownloadManager.MD5(String.valueOf(p.getId())));
	}
	public File getDescFile(Product p){
		return new File(path + PATH + "/o/"+DownloadManager.MD5(String.valueOf(p.getId())));
	}
	public File getCoverReadyFile(Product p){
		return new File(path + PATH + "/r/"+DownloadManager.MD5(String.valueOf(p.getId())));
	}
	/**
	 * An empty file counts as not ready, so a download that wrote nothing is fetched again.
	 */
	private boolean isBigImageReady(Product p){
		File fImg = getBigImageFile(p);
		if(fImg.exists() && fImg.length() > 0)
			return true;
		return false;
	}
	public Bitmap getBigImage(Product p){
		Bitmap bitmap=null;
		try{
			File f = getBigImageFile(p);
			if(f.exists()){
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			}
		}catch(Exception e){
			if(LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		
		return bitmap;
	}
	/**
	 * Appends a newline after every line read, so the result ends with a newline even when the
	 * file does not. Returns null when the file is missing or cannot be read.
	 */
	public String getDesc(Product p){
		try{
			StringBuilder contents = new StringBuilder();
			BufferedReader input =  new BufferedReader(new FileReader(getDescFile(p)));
			String line = null; 

			while (( line = input.readLine()) != null){
			contents.append(line+"\n");
			}
			String s = contents.toString();
			input.close();
			return s;
		}catch(Exception e){
			if(LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
		}
		return null;
	}
	/**
	 * Starts one thread per product. Callbacks may therefore arrive in any order.
	 */
	public void getBigImage(Product p[],BigImageReady ready,int viewMode){
		for(int i=0;i<p.length;i++){
			getBigImage(p[i],ready,viewMode);
		}
	}
	/**
	 * Readiness checks only the image file. Otherwise it downloads at big size, saves the JPEG,
	 * fetches and writes the description, and then builds the cover. ImageIsReady runs on this
	 * background thread, not the UI thread.
	 */
	public void getBigImage(final Product p,final BigImageReady ready,final int viewMode){
		if(p != null && ready != null){
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(isBigImageReady(p)){
						ready.ImageIsReady(p,CoverGenerator.getInstance().GenerateBigCover(p,viewMode).getBitmap(), getDesc(p));
					}else{
						makeBigImageDir();
						// Downloaded at big size and then scaled again by scaleCover, which
						// recycles the downloaded bitmap.
						Bitmap b = ServerAPI.getImage(p.getUrl(),MAX_BIG_WIDTH,MAX_BIG_HEIGHT);
						b = scaleCover(b, true);
						try {
		    			FileOutputStream fos = new FileOutputStream(getBigImageFile(p));
		    			b.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos);
		    			fos.close();
		    			}catch(Exception e){
		    				if(LuncherActivity.DEBUG_MODE)
		    					e.printStackTrace();
		    			}
						
		    			//make opis
			    		OpisPair opis = ServerAPI.getInstance().getOpis(p.getId());
			    		String opisEx;
			    		// An extended description gets the extra text after one blank line.
			    		if(!opis.isExtended()){
			    			opisEx = opis.getOpis();
						}else{
							opisEx = opis.getOpis() +"\n\n"+opis.getDodatkowy();
						}
			    		
			    		try {
			    			Writer output = new BufferedWriter(new FileWriter(getDescFile(p)));
			    			//FileWriter always assumes default encoding is OK!
			    			output.write( opisEx  );
			    			output.close();
			    			}catch(Exception e){
			    				if(LuncherActivity.DEBUG_MODE)
			    					e.printStackTrace();
			    			}
			    			// The callback gets the cover from CoverGenerator rather than the
			    			// downloaded bitmap, matching the branch above.
			    			b =CoverGenerator.getInstance().GenerateBigCover(p,viewMode).getBitmap(); 
						ready.ImageIsReady(p,b,opisEx);
						
					}
        		
				}
			});
			t.setDaemon(true);
			t.start();
		}
        
	}
	
	/**
	 * Starts the single worker. Each pass sleeps 200 ms and takes at most one product from the
	 * queue. When the queue is empty it waits 2500 ms more, so an idle worker checks about every
	 * 2.7 s.
	 */
	private void CreateThread(){
		worker_work = true;
		worker = new Thread(new Runnable() {
			public void run() {
				try{
					while(worker_work){
					Thread.sleep(200);
					Product p =null;
					synchronized (queue) {
						if(queue.size()>0)
							p = queue.poll();
					}
					if(p != null){
						// Every poll raises the count, successful or not. Only a successful
						// download removes it again.
						if(efforts.containsKey(p)){
							Integer effortCount = efforts.get(p);
							efforts.put(p, new Integer(effortCount+1));
						}else{
							efforts.put(p, new Integer(0));
						}
						
						File file ;
						if(p.hasUrl()){
						// Products with a URL are cached under the MD5 of their id. DRM products
						// use "d" plus the MD5 of their torlator id. Anything else is skipped,
						// although its attempt was already counted.
						file = new File(path + PATH+"/"+DownloadManager.MD5(p.getId()));
						}else if(p.isDRM()){
							file = new File(path + PATH+"/d"+DownloadManager.MD5(p.getTorlatorId()));
						} else
							continue;
						// A non-empty cached file means nothing to download. The list is simply
						// notified.
						if(file.exists() && file.length() > 0){
							NotifyList(p.getId());
							continue;
							}
						Bitmap bitmap =null;
						if(p.hasUrl()){
							bitmap = ServerAPI.getImage(p.getUrl(),MAX_WIDTH,MAX_HEIGHT);
						}else if(p.isDRM()){
							bitmap = DRM.getImage(p.getTorlatorId(),MAX_WIDTH,MAX_HEIGHT);
						}
			            
            		
						// When the download returns null, the count stays and nothing is written.
						// The product must be re-added through addImage to retry.
						if(bitmap != null){
							efforts.remove(p);
							bitmap = scaleCover(bitmap,false);
							if(bitmap == null)
								continue;
                		
                		try {
	                			FileOutputStream fos = new FileOutputStream(file);
	                			bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos);
	                			fos.close();
	                			
	                			NotifyList(p.getId());
                			}catch(Exception e){
                				if(LuncherActivity.DEBUG_MODE)
                					e.printStackTrace();
                			}
	                		// Safe to recycle here: scaleCover has already released the downloaded
	                		// bitmap, and this one has been compressed.
	                		bitmap.recycle();
            			}
						
					}else{
						Thread.sleep(2500);
					}
					}
				
				}catch(InterruptedException e){
					if(LuncherActivity.DEBUG_MODE)
						e.printStackTrace();
				}
				return;
				}
		});
		worker.setDaemon(true);
		worker.start();
	}
	/**
	 * For EPUB the work is posted to the application's handler and null is returned at once. The
	 * thumbnail is only written to disk. Other types run synchronously.
	 */
	public Bitmap GenerateCover(final File f,final int typPliku){
		if(typPliku == TypeFile.EPUB){
			ZLAndroidApplication.Instance().getHandler().post(new Runnable() {
				
				public void run() {
					GenerateCover(f,typPliku,null);
					
				}
			});
			return null;
		} else
			return GenerateCover(f,typPliku,null);
	}
	/**
	 * EPUB covers are decoded here and saved through saveCover. For PDF, re stays null, so the
	 * saveCover call at the end does nothing and the background thread saves the cover instead.
	 */
	public Bitmap GenerateCover(final File f,final int typPliku,final Product p){
		Bitmap re = null;
		if(f!=null && f.exists()){
			if(typPliku == TypeFile.EPUB){
				ZLFile myFile = ZLFile.createFileByPath(f.getAbsolutePath(),-1,null);
				ZLImage cover = Library.getCover(myFile);
				ZLAndroidImageData data = null;
				ZLAndroidImageManager mgr = (ZLAndroidImageManager) ZLAndroidImageManager.Instance();
		        if (cover instanceof ZLLoadableImage) {
		                final ZLLoadableImage img = (ZLLoadableImage)cover;
		                // An image that still needs loading starts synchronization with
		                // FBImageReadyRunnable, which later notifies the list. data stays null, so
		                // nothing is saved on this call.
		                if (img.isSynchronized()) {
		                  data = mgr.getImageData(img);
		                } else {
		                	img.startSynchronization(new FBImageReadyRunnable(f));
		                }
		           } else {
		        	   data = mgr.getImageData(cover);
		           }
		        if(data != null)
		        	re = data.getBitmap(MAX_WIDTH*2,MAX_HEIGHT*2);
		        else
		        	re = null;
				
			}
			else if(typPliku == TypeFile.PDF ){
				// render the first page in the background and save it as the cover
				Thread t = new Thread(new Runnable() {
					
					public void run() {
				        int [] pagebytes;
				        PDF.Size size;
						try{
						PDF pdf = new PDF(f, 2);
				        PDF.Size p_size = new PDF.Size();
				        // When getPageSize returns a nonzero status, the list image size is used
				        // as the page size instead.
				        if(pdf.getPageSize(0, p_size) != 0){
				        	p_size = new PDF.Size(MAX_WIDTH,MAX_HEIGHT);
				        }
				        int zoomLevel = 500;
				        boolean omitImages = false;
				        boolean gray = false;
				        // Tile for page 0 at half the page width and height. Its preferred size
				        // sets the pixel buffer that renderPage fills.
				        Tile tile = new Tile(0,zoomLevel, 0, 0, 0, p_size.width/2, p_size.height/2);
				        size = new PDF.Size(tile.getPrefXSize(), tile.getPrefYSize());								
				        	pagebytes = pdf.renderPage(tile.getPage(), tile.getZoom(), 
				        			tile.getX(), tile.getY(), tile.getRotation(), 
				        			gray, omitImages, size);							     
				        	if(pagebytes == null)
				        		return;
				        }catch(Exception e){
				        	return ;
				        }
						// Any exception or a null render returns before this point, so pagebytes
						// and size are always set here.
						Bitmap re = Bitmap.createBitmap(pagebytes, size.width, size.height, Bitmap.Config.RGB_565);
						
						saveCover(re, f);
						// The product, when one was given, is told its reader image exists and the
						// list is refreshed for its id.
						if(p!= null){
							p.ReaderImageReady();
							NotifyList(p.getId());
						}
						re.recycle();
						System.gc();
						
					}
				});
				t.setDaemon(true);
				t.start();
			}
			
			re = saveCover(re, f);
		}
		return re;
	}
	
	/**
	 * The thumbnail is named by the MD5 of the file name only, so files with equal names in
	 * different folders share one thumbnail. Returns the scaled bitmap, or null for null input.
	 */
	private Bitmap saveCover(Bitmap re,File f){
		if(re != null){
			
			re = scaleCover(re, false);
			File cov_dir = new File(CompilationOwner.getUserFolder()+"/.thumb/list");
			cov_dir.mkdirs();
			File cov_file = new File(CompilationOwner.getUserFolder()+"/.thumb/list/"+DownloadManager.MD5(f.getName()));
			try {
    			FileOutputStream fos = new FileOutputStream(cov_file);
    			re.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos);
    			fos.close();
    			}catch(Exception e){
    				if(LuncherActivity.DEBUG_MODE)
    					e.printStackTrace();
    			}
		}
		return re;
	}
	/**
	 * Ignores null and products whose attempts are used up. It starts the worker on first use, and
	 * a product already queued is not queued twice.
	 */
	public void addImage(Product p){
		// zabezpieczenie
		if(p == null)
			return ;
		Integer effortCount = efforts.get(p);
		if(effortCount != null){
			// proby wygasly
			if(effortCount > MAX_EFFORTS)
				return ;
		}
		
		if(worker == null)
			CreateThread();
		synchronized (queue) {
			
			if(!queue.contains(p)){
				queue.add(p);
			}
		}
		
	}
	/**
	 * The name is relative to the cache root, for example the MD5 name that the worker writes.
	 */
	public boolean isCoverExist(String name){
		if(name != null){
			File f = new File(path + PATH+"/"+name);
			if(f.exists() && f.isFile()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns null when the name is null, the file is missing or it is not a plain file.
	 */
	public Bitmap getImage(String name){
		Bitmap bitmap = null;
		if(name != null){
			File f = new File(path + PATH+"/"+name);
			if(f.exists() && f.isFile()){
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			}
		}
		return bitmap;
	}
	
	
	/**
	 * Runs when an EPUB cover finishes loading and refreshes the list row of its file.
	 */
	public class FBImageReadyRunnable implements Runnable {
		public FBImageReadyRunnable(final File f){
			this.f = f;
		}
		private File f;
		public File getFile(){
			return f;
		}
		public int getId(){
			// The list id is derived from the file name by LocalLIBManager, the same way for every
			// caller.
			return LocalLIBManager.generateLoclID(f.getName());
		}
		public void run( ) {
			// tell the list that the cover of this file is ready
			NotifyList(getId());
		}
		
	}
	/**
	 * Receives a big cover and its description. It is called on a background thread.
	 */
	public interface BigImageReady {
		public void ImageIsReady(Product p,final Bitmap bitmap,final String opis);
	}
}
