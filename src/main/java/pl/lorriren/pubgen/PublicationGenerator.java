/*
 * Copies publications bundled as raw resources into the user folder as .epub files. For each one
 * it also writes a JPEG cover thumbnail into .thumb/list, named by the MD5 of the file name. One
 * shared instance holds a list of publications. UnPack(Publication) briefly appends its argument
 * so that it can reuse the index-based UnPack. UnPackAll walks the whole list and sets a global
 * "publicationGenerator" preference only when every copy succeeds.
 */
package pl.lorriren.pubgen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.structs.CompilationOwner;

public class PublicationGenerator {
	/**
	 * The single instance keeps the context from the first getMe call; contexts passed to later
	 * calls are ignored.
	 */
	private static PublicationGenerator me;
	private Context context;
	private List<Publication> list;
	private static final int BUFFER_SIZE = 1024*10;
	
	private PublicationGenerator(Context context) {
		list = new ArrayList<Publication>();
		this.context = context;
	}
	
	public boolean isAllUnPacked() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("publicationGenerator", false);
	}
	
	public static PublicationGenerator getMe(Context context) {
		if( me == null )
			me = new PublicationGenerator(context);
		return me;
	}
	
	public void addPublication(Publication publication) {
		list.add(publication);
	}
	
	public int getCount() {
		return list.size();
	}
	
	/**
	 * Returns true at once for a publication already marked unpacked, without copying it again.
	 * Otherwise it appends p, unpacks that last index, and marks p only on success. It then
	 * removes the entry again, so the list ends as it began.
	 */
	public boolean UnPack( Publication p, boolean showToast ) {
		boolean re = false;
		
		if( p.isUnPacked() ) {
			re = true;
		}
		else  {
			list.add( p );
			re = UnPack(list.size() -1);
			if( re )
				p.MarkUnPacked();
			list.remove(list.size() -1);
		}
		return re;
	}
	
	/**
	 * Returns false for an index outside 0..size-1. The result becomes true once the epub copy is
	 * flushed, before the thumbnail step, so a thumbnail failure still returns true.
	 */
	public boolean UnPack( int index ) {
		boolean re = false;
		if( index >= list.size() || index < 0 )
			return re;
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			Publication p = list.get(index);
			File f = new File( CompilationOwner.getUserFolder()+"/"+p.getFileName());
			
			bis = new BufferedInputStream(context.getResources().openRawResource(p.getRaw()));
			// Passing false for append truncates any existing file of the same name, so unpacking
			// again overwrites the copy.
			bos = new BufferedOutputStream(new FileOutputStream(f, false));
			byte[] buf = new byte[BUFFER_SIZE];
			int rs = 0;
			// read returns -1 at the end of the stream, which ends the loop; each pass writes only
			// the rs bytes actually read.
			while(( rs = bis.read(buf) ) > 0 ) {
				bos.write(buf, 0, rs);
			}
			bos.flush();
			re = true;
			
			/////////////// Create thumb ////////////////////////////
			new File(CompilationOwner.getUserFolder()+"/.thumb/list/").mkdirs();
			File imgFile = new File( CompilationOwner.getUserFolder()+"/.thumb/list/"+DownloadManager.MD5(p.getFileName()) );
			
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), p.getImageRaw());																
			FileOutputStream fos = new FileOutputStream(imgFile);
			
			int old_w = bm.getWidth();
			int old_h = bm.getHeight();				

			// The two axes are scaled independently to MAX_WIDTH by MAX_HEIGHT, so the thumbnail
			// always has exactly that size and the cover's aspect ratio is not kept.
			float scaleWidth = ((float) ImageDownloader.MAX_WIDTH / old_w);				 
			float scaleHeight = ((float) ImageDownloader.MAX_HEIGHT / old_h);				 

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			bm = Bitmap.createBitmap(bm, 0, 0, old_w, old_h, matrix, true);

			// The thumbnail is written as a JPEG at quality 80 no matter what format the cover
			// resource has.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);				
			fos.close();
			
		}
		catch(Exception e) {
			// Every exception is swallowed here, so the caller learns only whether the copy
			// reached re = true.
			if( LuncherActivity.DEBUG_MODE )
				e.printStackTrace();
		}
		finally {
			// Errors raised while closing are ignored and do not change the returned result.
			try {
				bis.close();
				bos.close();
			}
			catch(Exception e) {
			}
		}
		
		return re;
	}
	
	/**
	 * Every index is tried even after a failure. The global flag is stored only if all of them
	 * succeed. An empty list returns true and sets the flag.
	 */
	public boolean UnPackAll() {
		boolean re = true;
		boolean t_re = true;
		
		for( int i = 0 ;i < getCount(); i++ ) {
			t_re = UnPack(i);
			// re latches to false on the first failure and never returns to true.
			if( re && !t_re )
				re = false;
		}
		
		if( re ) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean("publicationGenerator", true);
			preferencesEditor.commit();
		}
		return re;
	}
}
