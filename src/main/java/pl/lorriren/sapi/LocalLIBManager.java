/*
 * Builds lists of locally stored products and reports the status of a product id. getUserLocal
 * scans the user folder for pdf and epub files and for directories of mp3 files, and getLocal
 * reads serialized Album and Book objects from "ini" files in the audio and ebook folders.
 * getProductStatus checks the download queue first, then getLocal, then the server product list. A
 * lazily created single instance is dropped by ReleaseResources.
 */
package pl.lorriren.sapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.ralsalor.pdf.viewer.audio.Track;
import pl.ralsalor.pdf.viewer.reader.Book;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.LocalProductInfo;
import pl.lorriren.prod.SimpleProduktInfo;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.TypeFile;

public class LocalLIBManager implements StaticResourceReleaser{
	/**
	 * Reset to null by ReleaseResources, so the next getInstance call builds a fresh manager.
	 */
	private static LocalLIBManager me = null;
	/**
	 * Status codes returned by getProductStatus.
	 */
	public static final int PRODUCT_NONE_REF_FORUND = -1;
	public static final int PRODUCT_DOWNLOADING = 1;
	public static final int PRODUCT_ON_SD = 2;
	public static final int PRODUCT_UNDOWNLOADED= 3;
	
	private LocalLIBManager() {
	}
	
	/**
	 * The first match decides the result, so an id that is both queued and on disk reports
	 * PRODUCT_DOWNLOADING. Without synchronization, or with a null server list, any id not found
	 * locally gives PRODUCT_NONE_REF_FORUND.
	 */
	public int getProductStatus( int id ) {
		
		DownloadElement de[] = DownloadManager.getInastnce().getKolejka();
		
		for( int i = 0; i < de.length; i++ )
			if( de[i] != null ) 
				if( de[i].getId() == id ) {
					return PRODUCT_DOWNLOADING;
				}
		
		// getLocal reads every ini file from disk on each call, so this status check repeats that
		// scan each time.
		LocalProductInfo prd[] = getInstance().getLocal();
		
		for( int i = 0; i < prd.length; i++ )
			if( prd[i].getId() == id ) {
				if( prd[i] != null )
					return PRODUCT_ON_SD;
			}
		
		if( ServerAPI.getInstance().getSynchroManager().isSynchronized() ) {
			SimpleProduktInfo[] spi = ServerAPI.getInstance().getSynchroManager().getSerwerProducts();
			if( spi != null ) {
				for( int i = 0; i < spi.length; i++ )
					if( spi[i] != null )
						if( spi[i].getId() == id )
							return PRODUCT_UNDOWNLOADED;
			} else {
				return PRODUCT_NONE_REF_FORUND;
			}
		} else {
			return PRODUCT_NONE_REF_FORUND;
		}
		return PRODUCT_NONE_REF_FORUND;
	}
	
	/**
	 * Produces one LocalProductInfo per pdf or epub file in the user folder, and one MP3 product
	 * per subdirectory holding at least one mp3. For every such directory it also rewrites a
	 * serialized Album into its "ini" file. A missing folder gives an empty array.
	 */
	public LocalProductInfo []getUserLocal() {
		File f = new File(CompilationOwner.getUserFolder());
		List<LocalProductInfo> books = new ArrayList<LocalProductInfo>();
		
		if( f.exists() && f.isDirectory() == true ) {
			File []files = f.listFiles();
			int loclaID;
			
			for( int i = 0; i < files.length; i++ ) {
				String lower = files[i].getName().toLowerCase();
				// The suffix test is case-insensitive, so "BOOK.PDF" counts as a pdf.
				if( lower.endsWith(".pdf") || lower.endsWith(".epub") ) {
					LocalProductInfo prd = null;
					
					// The id comes from the original name, not the lower-cased one, so "A.pdf" and
					// "a.pdf" get different ids.
					loclaID = generateLoclID(files[i].getName());
					
					if( lower.endsWith(".pdf") )
						prd = new LocalProductInfo(loclaID, files[i].getName(), TypeFile.PDF, true, false);
					else if( lower.endsWith(".epub") )
						prd = new LocalProductInfo(loclaID, files[i].getName(), TypeFile.EPUB, true, false);
					
					books.add(prd);
				} 
				else if( files[i].isDirectory() ) {
					FilenameFilter ff = new FilenameFilter() {
					
						@Override
						public boolean accept(File dir, String filename) {
							return filename.toLowerCase().endsWith(".mp3");
						}
					};
					
					File[] mp3 = files[i].listFiles(ff);
					
					// listFiles returns null when the directory cannot be read; such directories
					// are skipped like empty ones.
					if( mp3 != null && mp3.length > 0 ) {
						loclaID = generateLoclID(files[i].getName());
						LocalProductInfo prd = new LocalProductInfo(loclaID, files[i].getName(), TypeFile.MP3, true, false);
						books.add(prd);
						
						Track[] trc = new Track[mp3.length];
						for( int k = 0 ;k < mp3.length; k++ ) {
							// Each track gets an empty first argument and the absolute path of its
							// mp3 file.
							trc[k] = new Track("", true, mp3[k].getAbsolutePath());
						}
						Album alb = new Album( files[i].getName(), trc, loclaID);
						
						try {
							// The ini file is overwritten on every scan, and a write failure does
							// not remove the product already added.
							File falb = new File( CompilationOwner.getUserFolder()+"/"+files[i].getName()+"/ini" );
							ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream(falb));
							oos.writeObject(alb);
							oos.flush();
							oos.close();
						}
						catch(Exception e) {
							if( LuncherActivity.DEBUG_MODE )
								e.printStackTrace();
						}
					}
				}
			}
		}
		
		LocalProductInfo []re = new LocalProductInfo[books.size()];
		for( int i =0 ;i < books.size(); i++ )
			re[i] = books.get(i);
		
		return re;
	}
	
	/**
	 * Ids come from String.hashCode, so names with equal hashes share an id. For example, "Aa" and
	 * "BB" both hash to 2112.
	 */
	public static int generateLoclID( String name ) {
		return Math.abs(name.hashCode());
	}
	
	/**
	 * The result lists albums first, then books. An album is kept only if EvenOneDownloaded
	 * returns true, and a book only if the download manager does not contain its id. Directories
	 * without an ini file, or whose ini cannot be read, are skipped.
	 */
	public LocalProductInfo [] getLocal() {
		File f = new File( CompilationOwner.getAudioBookFolder());
		List<Album> albums = new ArrayList<Album>();
		
		if( f.exists() && f.isDirectory() ) {
			File[] files = f.listFiles();
			for( int i = 0; i < files.length; i++ ) {
				if( files[i].isDirectory() ) {
					File ini = new File(files[i].getAbsolutePath()+"/ini");
					if(ini.exists()) {
						try (FileInputStream fis = new FileInputStream(ini)) {
							ObjectInputStream ois = new ObjectInputStream(fis);
							// The ObjectInputStream constructor has already read the stream
							// header, so an empty ini file throws there and is skipped through the
							// catch.
							if( fis.available() > 0 ) {
								Album p = (Album)ois.readObject();
								if( p.EvenOneDownloaded() )
									albums.add(p);
							}
							fis.close();
						}
						catch(Exception e) {
							if( LuncherActivity.DEBUG_MODE )
								e.printStackTrace();
						}
					}
				}
			}
		}
		
		File f1 = new File( CompilationOwner.getEBookFolder());
		List<Book> books = new ArrayList<Book>();
		
		if( f1.exists() && f1.isDirectory() ) {
			File[] files = f1.listFiles();
			for( int i = 0; i < files.length; i++ ) {
				if( files[i].isDirectory() ) {
					File ini = new File(files[i].getAbsolutePath()+"/ini");
					if(ini.exists()) {
						try (FileInputStream fis = new FileInputStream(ini)) {
							ObjectInputStream ois = new ObjectInputStream(fis);
							if( fis.available() > 0 ) {
								Book b = (Book)ois.readObject();
								// Books still present in the download manager are left out, so
								// they are not reported as on disk.
								if( DownloadManager.getInastnce().ContainsId(b.getId()) == false )
									books.add(b);
							}
							fis.close();
						}catch(Exception e) {
							if( LuncherActivity.DEBUG_MODE )
								e.printStackTrace();
						}
					}
				}
			}
		}
		
		// With 2 albums and 3 books, the array has length 5: albums fill indices 0 and 1, and
		// books fill 2 to 4.
		LocalProductInfo prd[] = new LocalProductInfo[albums.size()+books.size()];
		Album cur;
		
		for( int i = 0; i < albums.size(); i++ ) {
			cur = albums.get(i);
			// Albums are always reported with both boolean flags false, while books take the
			// second flag from isXOR.
			prd[i] = new LocalProductInfo(cur.getId(), cur.getName(), TypeFile.MP3, false, false);
		}
		
		for( int i = 0; i < books.size(); i++ ) {
			Book b = books.get(i);
			prd[albums.size()+i] = new LocalProductInfo(b.getId(), b.getName(), b.getTyp(), false,b.isXOR());
		}
		
		return prd;
	}
	
	/**
	 * Created on first use; not guarded against concurrent first calls.
	 */
	public static LocalLIBManager getInstance() {
		if( me == null ) 
			me = new LocalLIBManager();
		return me;
	}

	@Override
	public void ReleaseResources() {
		me = null;
	}
}
