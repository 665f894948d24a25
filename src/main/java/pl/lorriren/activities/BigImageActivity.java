/*
 * Shows one remote image full screen. onCreate reads the "url" extra, and a daemon thread fetches
 * the bitmap through ServerAPI.getImage at the display's size. A Handler made on the UI thread
 * then posts the result back, which hides the progress bar and shows the image. Tapping the image
 * closes the screen, and analytics tracking runs from onStart to onStop.
 */
package pl.lorriren.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.statistics.GoogleAnalytics;

public class BigImageActivity extends Activity 
{

	/**
	 * Static, so the default display is looked up on the first onCreate and reused by later
	 * instances; the worker thread reads its width and height.
	 */
	private static Display display = null;
	
	public static final String ACTIVITY_TRACK_NAME = "WidokSklepOkladka";
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		//START OF STATISTICS TRACTING
		GoogleAnalytics.StartTracting(this);
	}
	@Override
	protected void onStop() 
	{
		//END OF STATISTICS TRACTING
		GoogleAnalytics.StopTracting(this);
		
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bigimage);
		
		if(display==null)
			display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		final ProgressBar pb = (ProgressBar)findViewById(R.id.BigImageProgres);
		final ImageView imv = (ImageView)findViewById(R.id.BigImageImage);
		
		// Created on the UI thread, so runnables the worker posts to it run there, where views may
		// be changed.
		final Handler myHandler = new Handler();
		imv.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			final String url = bundle.getString("url");
			if(!url.equals(""))
			{
				Thread t = new Thread(new Runnable() {
					
					public void run() 
					{
						int w = display.getWidth();
						int h = display.getHeight();
						final Bitmap bm = ServerAPI.getImage(url, w, h);
						myHandler.post(new Runnable() {
							
							public void run() 
							{
								pb.setVisibility(View.GONE);
								imv.setVisibility(View.VISIBLE);
								imv.setImageBitmap(bm);
								
							}
						});
					}
				});
				// Daemon, so a fetch still in progress does not keep the process alive.
				t.setDaemon(true);
				t.start();
			}
		}
		else //Brak danych - ukryj pasek postepu
		{
			pb.setVisibility(View.GONE);
		}
	}


}
