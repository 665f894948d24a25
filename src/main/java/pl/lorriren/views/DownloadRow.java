/*
 * Shows one download from the download manager as a header, an overall progress bar, a "finished
 * of total" text and a collapsible list with one DownloadElement row per part. The constructors
 * only inflate and skin the view; Initlize then fills it from a manager download and stores its
 * ID. Progress comes in through setProgress, UpdateProgress and UpdateProgresses. The play/pause
 * button starts or stops every part through DownloadManager by that ID and passes the new on/off
 * state to each child row. Skin reloads and orientation changes are handed down to the same
 * children.
 */
package pl.lorriren.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.structs.Skin;

public class DownloadRow extends LinearLayout implements View.OnClickListener, SkinReloader
{
	private LinearLayout DownloadListElementHolder;
	private TextView DownloadHeader;
	private Button DownloadHideShowButton;
	private DownloadButton DownloadPlayPause;
	private DownloadProgress PasekPostepuAll;
	private TextView DownloadIleZIlu;
	private List<DownloadElement> elementy;
	private LinearLayout UnderLine;
	private int ID;
	/**
	 * True while the button reads "stop all"; Initlize sets it from isSomeWorking() and each
	 * play/pause click flips it.
	 */
	private boolean allWork = true;
	private boolean isDRM;

	/**
	 * Read from dimension resources in init; HandleOrientation uses them as the overall bar size,
	 * with the width doubled in landscape.
	 */
	private int progressWidth;
	private int progressHeight;
	
	

	public DownloadRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(); 
	}

	public DownloadRow(Context context)
	{
		super(context);
		init();
	}
	
	@Override
	public void ReloadSkin()
	{
		// Defaults used for any skin other than SKIN_PLAY and SKIN_WP.
		int hsLayRid = R.drawable.button_lay_download_hide_show;
		int textColorRid = R.color.navigation_text_color;
		int descriptionLayRid = R.drawable.product_lay_description;
		int buttonBcgRid = R.drawable.buy_button_lay;

		switch (Skin.getSkin())
		{
		case Skin.SKIN_PLAY:
			hsLayRid = R.drawable.button_lay_download_hide_show_play;
			textColorRid = R.color.navigation_text_color_play;
			descriptionLayRid = R.drawable.product_lay_description_play;
			buttonBcgRid = R.drawable.buy_button_lay_play;
			break;
		case Skin.SKIN_WP:
			hsLayRid = R.drawable.button_lay_download_hide_show_wp;
			textColorRid = R.color.navigation_text_color_wp;
			descriptionLayRid = R.drawable.product_lay_description_wp;
			buttonBcgRid = R.drawable.buy_button_lay_wp;
			break;
		default:
			break;
		}
		
		DownloadHideShowButton.setBackgroundResource(hsLayRid);
		DownloadHeader.setTextColor(getResources().getColor(textColorRid));
		DownloadIleZIlu.setTextColor(getResources().getColor(textColorRid));
		DownloadListElementHolder.setBackgroundResource(descriptionLayRid);
		
		DownloadPlayPause.ReloadSkin();
		DownloadPlayPause.setBackgroundResource(buttonBcgRid);
		PasekPostepuAll.ReloadSkin();
		
		// During init the list is already created before this call, so here it is at most empty
		// and the loop simply does nothing.
		if (elementy != null)
		{
			for (int i = 0; i < elementy.size(); i++)
				elementy.get(i).ReloadSkin();
		}
	}

	private void init()
	{
		// Inflates through the application context and attaches the layout straight into this
		// view, so findViewById below searches this row's own children.
		LayoutInflater inflater = (LayoutInflater) ZLAndroidApplication.Instance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.downloadrow, this);
		elementy = new ArrayList<DownloadElement>();
		DownloadListElementHolder = (LinearLayout) findViewById(R.id.DownloadListElementHolder);
		DownloadHeader = (TextView) findViewById(R.id.DownloadHeader);
		DownloadHideShowButton = (Button) findViewById(R.id.DownloadHideShowButton);
		PasekPostepuAll = (DownloadProgress) findViewById(R.id.PasekPostepuAll);
		DownloadIleZIlu = (TextView) findViewById(R.id.DownloadIleZIlu);
		DownloadPlayPause = (DownloadButton) findViewById(R.id.DownloadPlayPause);
		UnderLine = (LinearLayout) findViewById(R.id.UnderLine);

		DownloadHideShowButton.setOnClickListener(this);
		DownloadPlayPause.setOnClickListener(this);
		progressWidth = (int) getContext().getResources().getDimension(R.dimen.progress_bar_width);
		progressHeight = (int) getContext().getResources().getDimension(R.dimen.progress_bar_height);

		// Runs last because it needs every view found above.
		ReloadSkin();
	}

	/**
	 * Each call appends new child rows and separators; elementy is never cleared, so calling it
	 * twice leaves both sets in the list.
	 */
	public void Initlize(pl.lorriren.downloadmgr.DownloadElement curentDownload)
	{
		ID = curentDownload.getId();
		isDRM = curentDownload.isDRM();
		DownloadHeader.setText(curentDownload.getNazwa());

		if (curentDownload.isSomeWorking())
		{
			DownloadPlayPause.setButtonLabel(R.string.download_stop_all);
			allWork = true;
		} else {
			DownloadPlayPause.setButtonLabel(R.string.download_start_all);
			allWork = false;
		}

		int finished = 0;

		// Every part adds two children to the holder, its row and a 1-pixel separator, so the
		// holder has twice as many children as elementy has entries.
		for (int i = 0; i < curentDownload.getCount(); i++)
		{
			DownloadElement el = new DownloadElement(getContext());
			el.Initlize(curentDownload.getId(), i, curentDownload.getCount(), isDRM, curentDownload.getPercent(i));
			if (curentDownload.isReady(i))
			{
				finished++;
				el.ElementFinished();
			}
			elementy.add(el);
			DownloadListElementHolder.addView(el);

			LinearLayout separator = new LinearLayout(getContext());
			separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			separator.setBackgroundColor(getContext().getResources().getColor(R.color.shop_free_fragment));

			DownloadListElementHolder.addView(separator);
		}

		// Example: 2 of 5 parts ready gives the text "Pobrano 2 z 5" and sets the bar to 40.
		UpdateProgress(finished);

	}

	public int getElementId()
	{
		return ID;
	}

	public void UpdateProgresses()
	{
		PasekPostepuAll.UpdatePerc();
		for (int i = 0; i < elementy.size(); i++)
			elementy.get(i).UpdateProgress();
	}

	public void UpdateProgress(int finished)
	{
		DownloadIleZIlu.setText("Pobrano " + finished + " z " + elementy.size());
		// With nothing finished the overall bar keeps its current value.
		if (finished > 0)
		{
			// Integer division rounds down: 1 of 3 finished gives 33.
			int perc = (finished * 100) / elementy.size();
			PasekPostepuAll.setProgress(perc, -1);
		}
	}
	
	/**
	 * poz is the part index and proc its percent. When a part reaches 100 it is counted here by
	 * adding one to the caller's finished count. An index outside the list is ignored.
	 */
	public void setProgress(int poz, int proc, int finished)
	{
		if(elementy.size() == 0)
			return;
		
		if (poz >= 0 && poz < elementy.size())
		{
			if(proc == 100)
				UpdateProgress(finished + 1);
			elementy.get(poz).UpdateProgress(proc);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.DownloadHideShowButton:
			// The button's selected state means "collapsed": the list is hidden and the underline
			// shown in its place.
			if (DownloadHideShowButton.isSelected())
			{
				DownloadListElementHolder.setVisibility(View.VISIBLE);
				DownloadHideShowButton.setSelected(false);
				UnderLine.setVisibility(View.GONE);
			} else
			{
				DownloadListElementHolder.setVisibility(View.GONE);
				DownloadHideShowButton.setSelected(true);
				UnderLine.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.DownloadPlayPause:
			// The branch reads the state before the click, and allWork is flipped only after the
			// manager call and the label change.
			if (allWork == false)
			{
				DownloadManager.getInastnce().StartAll(ID);
				DownloadPlayPause.setButtonLabel(R.string.download_stop_all);
				UpdateOnOffState(true);
			} else {
				DownloadManager.getInastnce().StopAll(ID);
				DownloadPlayPause.setButtonLabel(R.string.download_start_all);
				UpdateOnOffState(false);
			}
			allWork = !allWork;
			break;
		}
	}

	public void HandleOrientation(Configuration newConfig)
	{
		LayoutParams lp = null;
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			lp = new LayoutParams(progressWidth * 2, progressHeight);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			lp = new LayoutParams(progressWidth, progressHeight);
		}
		// Weight 0 keeps the bar at the fixed width instead of letting the layout stretch it.
		lp.weight = 0;	
		PasekPostepuAll.setLayoutParams(lp);
		
		if(elementy != null && elementy.size() > 0)
		{
			for (int i=0; i < elementy.size(); i++)
			{
				elementy.get(i).HandleOrientation(newConfig); 
			}
		}
	}

	public void UpdateOnOffState(boolean state)
	{
		if(elementy == null || elementy.size() == 0)
			return;
		
		for (int i=0; i < elementy.size(); i++)
			elementy.get(i).UpdateOnOffState(state);
		
	}
	
	/**
	 * Rows are equal when they show the same download ID. A null argument or a non-DownloadRow
	 * throws inside the try block, and that exception is caught, giving false.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		try
		{
			DownloadRow tmp = (DownloadRow) o;
			if(ID == tmp.ID)
				result = true;
		} catch (Exception e) {}
		return result;
	}
}
