/*
 * One row of a download list for a single fragment of a product, with a position label, a progress
 * bar with percentage, a start/stop button and a play button shown once the fragment is complete.
 * Initlize binds the row to a product ID and fragment index and reads the working state from
 * DownloadManager, and UpdateProgress switches the row to its finished state at 100. The play
 * button starts AudioBookPlayerService if needed and binds to it just long enough to load the
 * product and play the fragment.
 */
package pl.lorriren.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.service.AudioBookPlayerService;
import pl.lorriren.structs.Skin;

public class DownloadElement extends LinearLayout implements View.OnClickListener,SkinReloader{
    private TextView ElementFragment;
    private DownloadProgress PasekPostepu;
    private DownloadButton ElementOnOff;
    private TextView ElementProcent;
    private ImageButton ElementPlayPause;
    private boolean finished=false;

    private int ID;
    private int poz;
    private int elements;
    private boolean isDRM;

    private int progressWidth;
    private int progressHeight;
    private int progressMaring;

    private Context context;
    private Product playProduct=null;
    private int playIndex=-1;
    private boolean mIsBound;
    private AudioBookPlayerService mBoundService;
    /**
     * Each bind is one-shot: once connected it loads playProduct, plays playIndex and unbinds at
     * once, so the row holds the binding only until the play request is sent.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((AudioBookPlayerService.AudioLocalBinder)service).getService();
            mBoundService.LoadAlbum(playProduct);
            mBoundService.getPlayer().play(playIndex);
            doUnbindService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    public DownloadElement(Context context) {
        super(context);
       this.context=context;
        init();
    }

    public DownloadElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }


    /**
     * Does nothing when ProductManager finds no product for the ID, which is passed as both lookup
     * arguments. The service is started first when not running, then bound; playProduct and
     * playIndex are set after bindService returns, which still precedes onServiceConnected because
     * the connection is reported later on the main thread.
     */
    private void playFragment(int id, int index) {
        Product p = ProductManager.getInstance().getProduct(id,id,true);
        if (p != null) {
            if(AudioBookPlayerService.isRunning()){ // Service is active
                doBindService();
            }else{
                context.startService(new Intent(context,AudioBookPlayerService.class));
                doBindService();

            }
            playProduct=p;
            playIndex=index;
        }
    }
    private void doBindService() {
        context.bindService(new Intent(context,
                AudioBookPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    private void doUnbindService() {
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }
    @Override
    public void ReloadSkin() {
        int textColorRid = R.color.navigation_text_color;
        int buttonBcgRid= R.drawable.buy_button_lay;
        switch (Skin.getSkin()) {
            case Skin.SKIN_PLAY:
                textColorRid = R.color.navigation_text_color_play;
                buttonBcgRid= R.drawable.buy_button_lay_play;
                break;
            case Skin.SKIN_WP:
                textColorRid = R.color.navigation_text_color_wp;
                buttonBcgRid= R.drawable.buy_button_lay_wp;
                break;
        }
        ElementFragment.setTextColor(getResources().getColor(textColorRid));
        ElementProcent.setTextColor(getResources().getColor(textColorRid));
        ElementOnOff.ReloadSkin();
        ElementOnOff.setBackgroundResource(buttonBcgRid);
        PasekPostepu.ReloadSkin();

    }

    private void init(){
        LayoutInflater inflater=(LayoutInflater) ZLAndroidApplication.Instance()
                                                .getApplicationContext()
                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.downloadelement, this);
        ElementFragment=(TextView)findViewById(R.id.ElementFragment);
        PasekPostepu=(DownloadProgress)findViewById(R.id.PasekPostepu);
        ElementOnOff=(DownloadButton)findViewById(R.id.ElementOnOff);
        ElementProcent=(TextView)findViewById(R.id.ElementProcent);
        ElementOnOff.setOnClickListener(this);
        ElementPlayPause=(ImageButton)findViewById(R.id.ElementPlayPause);
        ElementPlayPause.setOnClickListener(this);

        // Base sizes kept so HandleOrientation can rebuild the bar's layout parameters.
        progressWidth=(int)getContext().getResources().getDimension(R.dimen.progress_bar_width);
        progressHeight=(int)getContext().getResources().getDimension(R.dimen.progress_bar_height);
        progressMaring=(int)getContext().getResources().getDimension(R.dimen.progress_padding);
        ReloadSkin();

    }
    /**
     * poz is zero-based while the label is one-based, so poz 0 of 5 elements shows 1/5. A DRM
     * element hides the start/stop button with INVISIBLE, so it keeps its space. The 0% text is
     * replaced at once by UpdateProgress(proc), which also finishes the row when proc is 100 or
     * more.
     */
    public void Initlize(int ID, int poz, int elements,boolean isDRM,int proc){
        this.ID=ID;
        this.poz=poz;
        this.isDRM=isDRM;
        this.elements=elements;

        if(this.isDRM){
            ElementOnOff.setVisibility(View.INVISIBLE);
        }
        ElementProcent.setText("0"+"%");
        ElementFragment.setText((this.poz+1)+"/"+this.elements);

        UpdateOnOffState(DownloadManager.getInastnce().getWorkingState(ID, poz));
        UpdateProgress(proc);
    }

    public void UpdateProgress(){
        PasekPostepu.UpdatePerc();
    }
    public void HandleOrientation(Configuration config){
        android.widget.LinearLayout.LayoutParams lp=null;
        // Landscape doubles the bar width, so a 100 px base becomes 200 px; the right margin and
        // zero weight are the same in both orientations.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp =new android.widget.LinearLayout.LayoutParams( progressWidth*2, progressHeight);

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp =new android.widget.LinearLayout.LayoutParams( progressWidth, progressHeight);

        }
        lp.weight=0;
        lp.setMargins(0, 0, progressMaring, 0);

        PasekPostepu.setLayoutParams(lp);
    }

    /**
     * true means the fragment is downloading and shows the stop label, except on a finished row
     * where the label is left as it was; false shows the start label.
     */
    public void UpdateOnOffState(boolean state){
        if(true==state){
            if(finished==false)
                ElementOnOff.setButtonLabel(R.string.download_stop);
        }else{
            ElementOnOff.setButtonLabel(R.string.download_start);
        }
    }

    public void ElementFinished(){
        ElementOnOff.setVisibility(GONE);
        ElementProcent.setVisibility(INVISIBLE);
        PasekPostepu.setVisibility(INVISIBLE);
        // Setting finished keeps later state updates from bringing back the stop label.
        finished=true;
        ElementPlayPause.setVisibility(VISIBLE);
    }

    public void UpdateProgress(int perc){
        PasekPostepu.setProgress(perc, -1);
        ElementProcent.setText(perc+"%");
        if(perc>=100){
            ElementFinished();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ElementOnOff:
                // Reads the current state, shows the label for its opposite and writes the
                // opposite back, so a running fragment is stopped and a stopped one started.
                boolean state=DownloadManager.getInastnce().getWorkingState(ID, poz);
                UpdateOnOffState(!state);
                DownloadManager.getInastnce().setWorkingState(ID, poz,state==false? true:false);

                break;
            case R.id.ElementPlayPause:
                playFragment(ID,poz);
                break;
        }

    }
}
