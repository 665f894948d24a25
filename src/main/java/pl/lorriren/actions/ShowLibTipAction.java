/*
 * Shows a tip dialog for an empty product list unless the user has hidden it. pobrane picks which
 * of two messages is shown and which preference key and SessionVar flag are used. The hide
 * decision is made synchronously in run, while the dialog itself is built in a Runnable posted to
 * myHandler. Pressing OK stores the checkbox state persistently and sets the session flag.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.SessionVar;

public class ShowLibTipAction implements Action
{
	/**
	 * True selects msg_lib_empty with hideLibTip and hideLibTipSession; false selects
	 * msg_niep_empty with hideNiepTip and hideNiepTipSession.
	 */
	private boolean pobrane;
	private Handler myHandler;
	
	public ShowLibTipAction(boolean pobrane, Handler myHandler)
	{
		this.pobrane = pobrane;
		this.myHandler = myHandler;
	}
	

	@Override
	public void run(Activity provider)
	{
		LayoutInflater layoutInflater = (LayoutInflater) provider.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.emptylibtip, null);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(provider);
		boolean hideTip;
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if(pobrane)
		{
			// A session flag that is already set wins over the stored preference, so once the tip
			// has been dismissed it stays hidden for the rest of the session.
			if(SessionVar.getInstance().hideLibTipSession)
				hideTip = true;
			else
				hideTip = preferences.getBoolean("hideLibTip", false);
		}
		else
		{
			if(SessionVar.getInstance().hideNiepTipSession)
				hideTip = true;
			else
				hideTip = preferences.getBoolean("hideNiepTip", false);
		}

		if(hideTip == false)
		{
			// Dialog creation is posted to myHandler and runs on that handler's thread. Any
			// exception there is caught and only printed in debug mode.
			myHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(provider);
						if(pobrane)
							adb.setMessage(R.string.msg_lib_empty);
						else
							adb.setMessage(R.string.msg_niep_empty);
						adb.setView(layout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The checkbox state goes into the persistent preference. The
								// session flag is set to true whether or not the box was checked.
								CheckBox hideTip = (CheckBox)layout.findViewById(R.id.DontAsk);
								if(pobrane)
								{
									preferencesEditor.putBoolean("hideLibTip", hideTip.isChecked());
									SessionVar.getInstance().hideLibTipSession = true;
								}
								else
								{
									preferencesEditor.putBoolean("hideNiepTip", hideTip.isChecked());
									SessionVar.getInstance().hideNiepTipSession = true;
								}
								// Writes through the editor that run created. Only the one key set
								// just above is changed.
								preferencesEditor.commit();
							}
						});
						AlertDialog libTip = adb.create();
						libTip.show();
					}
					catch(Exception e)
					{
						if(LuncherActivity.DEBUG_MODE)
							e.printStackTrace();
					}
				}
			});
		}
	}

}
