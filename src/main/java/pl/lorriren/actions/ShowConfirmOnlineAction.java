/*
 * Shows the offline prompt with two choices: the first listener finishes the calling activity when
 * finishOnOffline is set, and this object handles the other one. Its onClick turns the online
 * preference on and then forwards the click to reConnect, if one was given.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.content.DialogInterface;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.sapi.ServerAPI;

public class ShowConfirmOnlineAction implements Action,DialogInterface.OnClickListener{
	private boolean finishOnOffline;
	private DialogInterface.OnClickListener reConnect;
	private Activity provider;
	
	public ShowConfirmOnlineAction(boolean finish,DialogInterface.OnClickListener listener){
		finishOnOffline=finish;
		reConnect= listener;
	}
	
	@Override
	public void run(final Activity provider) {
		this.provider = provider;
		ZLAndroidApplication.Instance().MakeAlert(provider, R.string.dialog_offline, "Pracuj offline", "Ponów próbę",new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(finishOnOffline)provider.finish();				
			}} ,ShowConfirmOnlineAction.this, false);
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		 // The preference is set before delegating, so the reConnect listener already sees online
		 // work allowed; a null reConnect only sets the preference.
		 ServerAPI.getInstance().setCanOnlinePreference(true);
		 if(reConnect != null)reConnect.onClick(dialog, id);	
	}
	
}
