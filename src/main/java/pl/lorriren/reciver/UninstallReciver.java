/*
 * Listens for package broadcasts. Each broadcast is logged, and when the action is
 * ACTION_PACKAGE_REMOVED the receiver also logs a second marker and shows an "Uninstall" toast.
 */
package pl.lorriren.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class UninstallReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Uninstall", "1");
		if( intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) ) {
			Log.e("Uninstall", "2");	
			ZLAndroidApplication.Instance().ToastMessage("Uninstall");
		}
	}

}
