/*
 * A horizontal progress bar whose filled view is resized to a share of its own width, with an
 * optional status label. bindWithDownloadQueue attaches it to DownloadManager by file type: MP3
 * products get fragment messages through NewMessage, others get percentages through NewPosition.
 * Both callbacks ignore other product IDs, post the redraw to the view, and detach once the bound
 * product is done.
 */
package pl.lorriren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.downloadmgr.NewMessageListener;
import pl.lorriren.downloadmgr.ProgressChange;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;

public class DownloadProgress extends LinearLayout implements ProgressChange,NewMessageListener,SkinReloader{
private View progress;
private View progressBcg;
private TextView status;
private Product initProduct;
private int perc=0;
	public DownloadProgress(Context context) {
		super(context);
		init();
	}
	
	public DownloadProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
    	LayoutInflater inflater=(LayoutInflater) ZLAndroidApplication.Instance()
    															.getApplicationContext()
                                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.download_progress_lay, this);
    	progress=findViewById(R.id.Progress);
    	progressBcg=findViewById(R.id.ProgressBcg);
    	status=(TextView)findViewById(R.id.Status);
    }
	
	@Override
	public void ReloadSkin() {
		int progressBcgRid = R.drawable.progress_bcg;
		switch (Skin.getSkin()) {
			case Skin.SKIN_PLAY:
				progressBcgRid = R.drawable.progress_bcg_play;
				break;
			case Skin.SKIN_WP:
				progressBcgRid = R.drawable.progress_bcg_wp;
				break;
		}
		progressBcg.setBackgroundResource(progressBcgRid);
		
	}
	
	/**
	 * Must be called before either callback can react, since both compare event IDs with
	 * initProduct.
	 */
	public void bindWithDownloadQueue(Product p) {
        initProduct = p;
        if (p.getFileType() == TypeFile.MP3) {
			DownloadManager.getInastnce().addDownloadListener(this) ;
		}else{
			DownloadManager.getInastnce().onProgressChange(this);
		}
    }
	
	public void Disable(){
		
	}
	
	public void Enable(){
		
	}
	
	public void setShowLabel(boolean showLabel){
		if(showLabel){
			status.setVisibility(VISIBLE);
		}else{
			status.setVisibility(GONE);
		}
	}
	
	/**
	 * 0 hides the bar, 100 fills the parent, and values between scale to a pixel width; an
	 * imgWidth of zero or less means this view's own width, so 40 percent of 300 px gives 120 px.
	 * Values below 0 or above 100 change nothing, including the stored perc.
	 */
	public void setProgress(int percent, int imgWidth){
		if(percent==0){
			perc=0;
			progress.setVisibility(GONE);
		}else if(percent==100){
			perc=100;
			progress.setVisibility(VISIBLE);
			progress.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}else if(percent>0 && percent<100){
			if(imgWidth>0){
				
			}else{
				imgWidth=getWidth();
			}
			perc=percent;
			int val=(percent*imgWidth)/100;
			progress.setVisibility(VISIBLE);
			progress.setLayoutParams(new LinearLayout.LayoutParams( val, LayoutParams.MATCH_PARENT));
		}
    }
	/**
	 * Reapplies the stored percentage against the current width.
	 */
	public void UpdatePerc(){
		if(perc>=0 && perc<=100){
			setProgress(perc, -1);
		}
	}
	public int getPreogress(){
		// Returns the filled share as a whole percentage, so 150 px of 300 px gives 50.
		return ((progress.getWidth()*100)/getWidth());
	}
	@Override
	public void NewPosition(final int procent, boolean finish,int poz, int id,int finished) {
		if(initProduct!=null && initProduct.getId()==id){
			// Posting runs the layout change on the UI thread, whichever thread delivered the
			// event.
			post(new Runnable() {
				
				@Override
				public void run() {
					setProgress(procent, -1);
				}
			});
		}
		// The listener is removed on the finished event of initProduct only.
		if((finish || procent>=100) && initProduct!=null && initProduct.getId()==id){
			DownloadManager.getInastnce().onProgressChangeRemove(this);
			initProduct=null;
		}
	
	}

	@Override
	public void NeedRefresh() {
		//Do nothing
	}

	@Override
	public void NewMessage(int type, String bookhash, int totalTracks, int actualTrack,int id) {
		if(type==DOWNLOAD_FRAGMENT_END && initProduct!=null && initProduct.getId()==id){
			// Progress here counts finished fragments rather than bytes: 3 of 12 downloaded gives
			// 25 percent, with integer division rounding down.
			int downloaded=DownloadManager.getInastnce().countDownloaded(id);
			int all=DownloadManager.getInastnce().countAll(id);
			final int percent=(downloaded*100)/all;
			post(new Runnable() {
				
				@Override
				public void run() {
					setProgress(percent, -1);
				}
			});
			
		}
		// Type 8 of the bound product drops the listener and the product.
		if(type==DOWNLOAD_PUBLICATION_END && initProduct!=null && initProduct.getId()==id){
			DownloadManager.getInastnce().removeDownloadListener(this);
			initProduct=null;
		}
	
	}
	
	
}
