/*
 * Lists the download queue as one DownloadRow per DownloadElement and keeps the rows in step with
 * the DownloadManager singleton. onCreate and onResume register the activity for progress and
 * message callbacks, and onDestroy removes the download listener. Each progress update is posted
 * to the UI thread and routed to the row with a matching element id. Messages close the screen,
 * drop a finished row, or show the out-of-space alert. The screen also closes at once when the
 * queue is empty at creation.
 */
package pl.lorriren.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.downloadmgr.NewMessageListener;
import pl.lorriren.downloadmgr.ProgressChange;
import pl.lorriren.structs.Skin;
import pl.lorriren.views.DownloadRow;
import pl.lorriren.views.NavigationBar;

public class DownloadActivity extends BaseActivity implements ProgressChange,
		NewMessageListener, NavigationBar.OnButtonClickListener
{
	public static final String ACTIVITY_TRACK_NAME = "WidokPobieranie";
	private List<DownloadRow> rows;
	private LinearLayout Holder;
	/**
	 * Monitor taken around most reads and rebuilds of rows; it is created in onCreate before
	 * GenerateView, so code that locks on it must run after that.
	 */
	private Object locker;

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// rows stays null when GenerateView closed the screen for an empty queue, so this guard
		// avoids touching a missing list.
		if (rows != null)
		{
			synchronized (locker)
			{
				for (int i = 0; i < rows.size(); i++)
				{
					rows.get(i).UpdateProgresses();
				}
			}
		} 

	}

	@Override
	protected void onDestroy()
	{
		if (DownloadManager.isInstanceExist())
			DownloadManager.getInastnce().removeDownloadListener(this);
		super.onDestroy();
	}

	@Override
	protected void handleOrientationChange(Configuration config)
	{
		super.handleOrientationChange(config);

		if (rows != null && rows.size() > 0)
		{
			for (int i = 0; i < rows.size(); i++)
			{
				rows.get(i).HandleOrientation(config);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		handleOrientationChange(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		locker = new Object();

		body = findViewById(R.id.Body);

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);
		navigation.HeaderSetText("Kolejka pobierania");
		navigation.Header2SetText("Pobieranie publikacji", "");
		navigation.ShowToolBarBottom(true);
	
		navigation.ButtonAddHide();
		navigation.ButtonShopHide();
		navigation.ButtonsAddListener(this);

		Holder = (LinearLayout) findViewById(R.id.DownloadKolejkaHolder);

		// Registers for both progress and queue messages; onResume repeats these calls each time
		// the screen returns to the foreground.
		DownloadManager.getInastnce().onProgressChange(this);
		DownloadManager.getInastnce().addDownloadListener(this);

		GenerateView(DownloadManager.getInastnce().getKolejka());
		DisplayView();

		handleOrientationChange(getResources().getConfiguration());
	}


	public void ReloadSkin()
	{
		if (rows != null)
		{
			for (int i = 0; i < rows.size(); i++)
			{
				rows.get(i).ReloadSkin();
			}
		}
	}

	@Override
	protected void onResume()
	{
		// When the skin recorded as curentSkin differs from the current global skin, the rows are
		// restyled before the screen resumes.
		if (curentSkin != Skin.getSkin())
		{
			ReloadSkin();
		}

		DownloadManager.getInastnce().onProgressChange(this);
		DownloadManager.getInastnce().addDownloadListener(this);

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.shop_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here return true; any other id returns whatever the base class decides.
		boolean out = true;
		switch (item.getItemId())
		{
		case R.id.ShopMenuBiblioteka:
			Intent intent = new Intent(this, LibraryActivity.class);
			startActivity(intent);
			break;
		case R.id.ShopMenuNiepobrane:
			Intent intent2 = new Intent(this, LibraryActivity.class);
			intent2.putExtra("GoToUndownloaded", true);
			startActivity(intent2);
			break;
		case R.id.ShopMenuUstawienia:
			Intent intent3 = new Intent(this, OptionsActivity.class);
			startActivity(intent3);
			break;
		default:
			out = super.onOptionsItemSelected(item);
		}
		return out;
	}

	private void DisplayView()
	{
		if (rows != null)
			synchronized (locker)
			{
				// The holder is cleared first, so rebuilding after a row is removed does not add
				// the same views twice.
				Holder.removeAllViews();
				for (int i = 0; i < rows.size(); i++)
				{
					Holder.addView(rows.get(i));
				}
			}

	}

	private void GenerateView(DownloadElement[] de)
	{
		// A null or empty queue has nothing to show, so the screen closes and rows stays null.
		if (de == null || de.length == 0)
		{
			finish();
			return;
		}

		synchronized (locker)
		{
			rows = new ArrayList<DownloadRow>();

			for (int i = 0; i < de.length; i++)
			{
				DownloadRow dr = new DownloadRow(this);
				dr.Initlize(de[i]);
				rows.add(dr);
			}

		}

	}

	/**
	 * Starts true, so an out-of-space message that arrives before any progress update shows no
	 * alert; each progress update rearms it, so at most one alert appears between updates.
	 */
	private boolean outOufSpaceShowed = true;

	/**
	 * The row change is posted through myHandler so it runs on the UI thread. For example, id 7
	 * with procent 40 updates only the first row whose getElementId() is 7; if no row matches,
	 * nothing changes.
	 */
	public void NewPosition(final int procent, boolean finish, final int poz, final int id, final int finished)
	{
		outOufSpaceShowed = false;
		myHandler.post(new Runnable()
		{

			public void run()
			{
				synchronized (locker)
				{
					// Any exception here, such as rows being null, is swallowed and printed only
					// in debug mode.
					try
					{

						for (int i = 0; i < rows.size(); i++)
						{
							DownloadRow dr = rows.get(i);
							if (dr.getElementId() == id)
							{

								dr.setProgress(poz, procent, finished);
								break;
							}
						}

					} catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}

			}
		});

	}

	/**
	 * Action 2 closes the screen, 8 drops the row whose element id equals productId, and 12
	 * shows the out-of-space alert. Other actions are ignored.
	 */
	public void NewMessage(int action, String message, int elementId, int procent, final int productId)
	{

		switch (action)
		{
		case DOWNLOAD_QUEUE_END:
			finish();
			break;
		case DOWNLOAD_PUBLICATION_END:
			synchronized (locker)
			{

				// Only the first matching row is removed; the loop breaks right away, so the
				// shifted indexes are never used. DisplayView locks locker again, which works
				// because Java monitors are reentrant.
				for (int i = 0; i < rows.size(); i++)
				{

					DownloadRow dr = rows.get(i);
					if (dr.getElementId() == productId)
					{
						rows.remove(i);
						DisplayView();
						break;
					}
				}

			}

			break;
		case DOWNLOAD_OUT_OFF_SPACE:
			if(outOufSpaceShowed==false)
			{
				outOufSpaceShowed = true;
				ZLAndroidApplication.Instance().MakeAlert(this,R.string.msg_out_of_sc_card_space,null, null, null, null,true);
			}
			
			
			break;

		}

	}

	public void OnClickListener(View v, int clickType)
	{
		switch (clickType)
		{
		// The back button closes the screen; every other button goes to the base handler.
		case NavigationBar.BUTTON_BACK:
			finish();
			break;

		default:
			super.OnClickListener(v, clickType);
			break;
		}
	}

	@Override
	public void NeedRefresh()
	{
	}
}
