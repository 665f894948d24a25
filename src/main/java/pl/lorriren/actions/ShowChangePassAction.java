/*
 * Shows a password-change dialog with two entry fields and, if they match, sends the change to the
 * server on a daemon thread, using the stored last password as the old one. The outcome is posted
 * back through myHandler, which shows a toast and, on success, saves the new password when
 * automatic login by preference is enabled.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CodeStatus;
import pl.lorriren.structs.Result;

public class ShowChangePassAction implements Action {
	
	private AlertDialog chDialog = null;
	private Activity provider;
	private Handler myHandler = new Handler();
	
	@Override
	public void run(final Activity provider) {
		this.provider = provider;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				provider);
		LayoutInflater inflater = (LayoutInflater) provider
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.passch, null);
		builder.setTitle(R.string.msg_pass_change)
				.setCancelable(false)
				.setView(layout)
				.setPositiveButton(R.string.msg_pass_change,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								// The fields are looked up through chDialog, which is assigned
								// before show, so it is set by the time a click can happen.
								EditText haslo = ((EditText) chDialog.findViewById(
										R.id.InputRegisterLogin));
								EditText haslo2 = ((EditText) chDialog.findViewById(
										R.id.InputRegisterHaslo));
								String h1 = haslo.getText()
										.toString();
								String h2 = haslo2.getText()
										.toString();
								passChProcedure(h1,h2);
							}
						})
				.setNegativeButton("Anuluj", null);
		chDialog = builder.create();
		chDialog.show();
	}
	
	private void passChProcedure(final String h1,final String h2){
		// Exact, case-sensitive comparison; two empty fields also match and are sent.
		if (h1.equals(h2)) {
			// The current password comes from the sync manager, so the user types only the new one
			// twice.
			final String old = ServerAPI.getInstance().getSynchroManager()
					.getLastPass();

			ZLAndroidApplication.Instance().MakeProgres(
					provider,
					R.string.msg_pass_changing,
					false, null);
			Thread t = new Thread(
					new Runnable() {
						@Override
						public void run() {
							final Result re = ServerAPI
									.getInstance()
									.getSynchroManager()
									.PassChange(
											old, h1);
							ZLAndroidApplication
									.Instance()
									.DismissProgres();
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									if (re.getKodStatusu() == CodeStatus.OK) {
										// The new password is saved, with a null first argument,
										// only when automatic login by preference is on, so the
										// next automatic login uses it.
										if(ServerAPI.getInstance().getSynchroManager().isCanLogAutoByPreference()){
										ServerAPI
												.getInstance()
												.getSynchroManager()
												.SaveLogPass(
														null,
														h1);
										}
										ZLAndroidApplication
												.Instance()
												.ToastMessage(
														R.string.msg_pass_changed);
									} else {
										ZLAndroidApplication
												.Instance()
												.ToastMessage(
														R.string.msg_pass_not_changed);
									}
								}
							});
						}
					});
			t.setDaemon(true);
			t.start();

		} else {
			ZLAndroidApplication.Instance().ToastMessage(
					R.string.msg_pass_not_equal);
		}
	}
	
}
