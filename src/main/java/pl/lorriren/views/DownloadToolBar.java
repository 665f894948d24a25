/*
 * Status bar that listens to DownloadManager messages and shows the current download or queue
 * state as one line of text. Initlize registers the listener, creates the Handler and shows any
 * download already running; Release unregisters it. can_access_download decides whether a tap
 * opens DownloadActivity. It also decides whether the delayed hint and hide after a queue end
 * still apply.
 */
package pl.lorriren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.activities.DownloadActivity;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.downloadmgr.NewMessageListener;

public class DownloadToolBar extends LinearLayout implements View.OnClickListener, NewMessageListener
{
	private TextView textView;
	private Activity provider;
	/**
	 * Default limit, replaced in Initlize by a resource value; longer messages are cut to this
	 * length.
	 */
	private int char_length = 80;
	private boolean can_access_download = false;
	private boolean olej_informacje_o_bibliotece = false;
	/**
	 * Created in Initlize on the calling thread's looper; the worker thread started after a queue
	 * end posts its view changes through it.
	 */
	private Handler myHandler;

	public DownloadToolBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public DownloadToolBar(Context context)
	{
		super(context);
		init(context);
	}

	public void Show(int resid)
	{
		setVisibility(View.VISIBLE);
		textView.setText(resid);
	}
	
	public void Show(String text)
	{
		setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	
	public void Show()
	{
		Show("");
	}

	public void Hide()
	{
		setVisibility(View.GONE);
		textView.setText("");
	}
	
	public void Release()
	{
		// Unregisters only when a manager instance already exists.
		if (DownloadManager.isInstanceExist())
			DownloadManager.getInastnce().removeDownloadListener(this);
	}
	
	private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.download_toolbar, this);
		textView = (TextView) findViewById(R.id.ListDownloadToolBar);
		textView.setOnClickListener(this);
	}

	public void Initlize(Activity provider)
	{
		this.provider = provider;
		myHandler = new Handler();
		char_length = getResources().getInteger(R.integer.download_char_length);
		// OBSLUGA DOWNLOAD_MANAGERA DLA NOTIFI
		DownloadManager.getInastnce().addDownloadListener(this);
		pl.lorriren.downloadmgr.DownloadElement de = DownloadManager.getInastnce().getCurentDownload();
		if (de != null)
		{
			// countReady()+1 is the part now being fetched: 2 of 5 ready shows "3 / 5".
			Show("Pobieranie: " + de.getNazwa() + " " + (de.countReady()+1) + " / " + de.getCount() + " (szczegóły...)");
			can_access_download = true;
		} else
			Hide();
	}

	@Override
	public void onClick(View v)
	{
		if(can_access_download)
		{
			Intent i = new Intent(provider, DownloadActivity.class);
			provider.startActivity(i);
		}
	}
	
	@Override
	public void NewMessage(int status_code, String msg, int curent, int total, final int bookid)
	{
		// Example: with a limit of 80, a 100-character message keeps its first 80 characters plus
		// "...".
		if (msg.length() > char_length)
			msg = msg.substring(0, char_length) + "...";

		switch (status_code)
		{
		case DOWNLOAD_FRAGMENT_START:
			can_access_download = true;
			Show("Pobieranie: " + msg + " " + (DownloadManager.getInastnce().getCurentDownload().countReady()+1) + " / " + total + " (szczegóły...)");
			break;
		case DOWNLOAD_QUEUE_END:
			can_access_download = false;
			Show(msg);
			// after a delay point the user to the library, then hide the bar
			final Thread wt = new Thread(new Runnable() {
					@Override
					public void run() 
					{
						try 
						{
							// When the flag is set, the 2-second library hint is skipped once and
							// the flag cleared; either way the bar is hidden 3 seconds later.
							if(olej_informacje_o_bibliotece)
								olej_informacje_o_bibliotece = false;
							else
							{
								Thread.sleep(2000);
								myHandler.post(new Runnable() {
									
									@Override
									public void run() {
										// Rechecked on the UI thread because a new download may
										// have started during the sleep, and then the bar must
										// keep showing it.
										if(!can_access_download)
											DownloadToolBar.this.Show(R.string.msg_go_to_lib);										
									}
								});
							}
								
							Thread.sleep(3000);
							myHandler.post(new Runnable() {
								@Override
								public void run() 
								{
									if(!can_access_download)
										DownloadToolBar.this.Hide();
								}
							});
						}
						 catch (Exception e)
						 { 
							 if(LuncherActivity.DEBUG_MODE)
								 e.printStackTrace(); 
						 }
					}				
				});
				// Daemon, so this waiting thread does not keep the process alive.
				wt.setDaemon(true);
				wt.start();
			break;
		case DOWNLOAD_QUEUE_START:
		case DOWNLOAD_PUBLICATION_START:
		case DOWNLOAD_OUT_OFF_SPACE:
		case DOWNLOAD_OUT_OFF_ONLINE:
		case DOWNLOAD_OUT_OFF_WIFI:
		case DOWNLOAD_OUT_OFF_ANY:
		case DOWNLOAD_OUT_OFF_LOGIN:
			// For these statuses a tap still opens the download screen.
			can_access_download = true;
			Show(msg);
			break;
		case DOWNLOAD_BLOCKED:
			can_access_download = true;
			Show(R.string.msg_waiting_to_resume);
			break;
		case DOWNLOAD_OUT_OFF_TORLATOR_SUBSCRIPTION:
			can_access_download = true;
			// The alert text is a string resource with its "%1" placeholder replaced by the
			// (possibly shortened) message.
			ZLAndroidApplication.Instance().MakeAlert(provider, this.getResources().getString(R.string.msg_dwn_queue_out_off_torlator_subscription).replace("%1", msg), null, null, null, null, true);
			break;
		}
	}
}
