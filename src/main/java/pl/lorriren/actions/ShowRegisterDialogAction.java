/*
 * Shows the account registration dialog and sends the registration on a background thread. run
 * builds the dialog, prefills the mail from SessionVar.lastRegMail, wires a show-password
 * checkbox, and adds a button that opens TermsOfUseActivity. The positive button passes the fields
 * to registerProcedure. registerProcedure validates the fields locally and remembers the mail. It
 * then either shows an error alert that can reopen the dialog, or calls TryRegister on a daemon
 * thread and posts the result to myHandler. Success shows a toast, stores the credentials and
 * sends an analytics event. Failure while logged out shows a user-exists or generic alert.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.SessionVar;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.activities.TermsOfUseActivity;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.CodeStatus;
import pl.lorriren.structs.Result;

public class ShowRegisterDialogAction implements Action, StaticResourceReleaser
{
	/**
	 * Points to the most recently constructed instance until ReleaseResources sets it to null.
	 */
	public static ShowRegisterDialogAction me;
	private Activity provider;
	private AlertDialog registerDialog = null;
	/**
	 * Bound to the constructing thread's looper, which is where the server result is delivered.
	 */
	private Handler myHandler = new Handler();

	public ShowRegisterDialogAction()
	{
		me = this;
	}

	public void setProvider(Activity provider)
	{
		this.provider = provider;
	}

	@Override
	public void run(Activity provider)
	{
		this.provider = provider;
		AlertDialog.Builder dialog = new AlertDialog.Builder(provider);
		LayoutInflater layoutInflater = (LayoutInflater) provider.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.registerinput, null);
		dialog.setTitle(R.string.dialog_title_register).setCancelable(false).setView(layout).setPositiveButton(R.string.msg_make_acount, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				EditText login = ((EditText) registerDialog.findViewById(R.id.InputRegisterLogin));
				EditText haslo = ((EditText) registerDialog.findViewById(R.id.InputRegisterHaslo));
				EditText haslo2 = ((EditText) registerDialog.findViewById(R.id.InputRegisterHaslo2));
				CheckBox acept = ((CheckBox) registerDialog.findViewById(R.id.InputRegisterAcept));

				String l = login.getText().toString();
				String h = haslo.getText().toString();
				String h2 = haslo2.getText().toString();

				registerProcedure(l, h, h2, acept.isChecked(), false);
			}

		}).setNegativeButton("Anuluj", null);
		// The view lookups below run after show(), when the dialog's content view, including the
		// inflated custom layout, has been installed.
		registerDialog = dialog.create();
		registerDialog.show();
		EditText login = (EditText) registerDialog.findViewById(R.id.InputRegisterLogin);
		// Restores the mail from the last attempt. registerProcedure stores it before reporting
		// errors, and reRun rebuilds the dialog from scratch.
		login.setText(SessionVar.getInstance().lastRegMail);
		CheckBox showChar = (CheckBox) registerDialog.findViewById(R.id.InputRegisterShowChar);
		showChar.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				EditText haslo = ((EditText) registerDialog.findViewById(R.id.InputRegisterHaslo));
				EditText haslo2 = ((EditText) registerDialog.findViewById(R.id.InputRegisterHaslo2));
				// A null transformation shows the password as plain text. Both password fields
				// always toggle together.
				if(isChecked)
				{
					haslo.setTransformationMethod(null);
					haslo2.setTransformationMethod(null);
				}
				else
				{
					haslo.setTransformationMethod(PasswordTransformationMethod.getInstance());
					haslo2.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}

			}
		});
		
		Button reg = (Button)registerDialog.findViewById(R.id.InputRegisterReg);
		reg.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(provider, TermsOfUseActivity.class);
				provider.startActivity(intent);
			}
			
		});
	}

	private void reRun()
	{
		run(provider);
	}

	public void registerProcedure(final String mail, final String haslo, final String haslo2, final boolean acept, final boolean dontReRun)
	{

		// msg stays empty only when every check passes. Otherwise it holds the first failure,
		// checked in this order: empty field, password mismatch, terms not accepted, bad mail.
		String msg = "";
		if(mail.equals("") == false && haslo.equals("") == false && haslo2.equals("") == false)
		{
			if(!haslo.equals(haslo2))
			{
				msg = ZLAndroidApplication.Instance().getResources().getString(R.string.msg_pass1_not_eq_pass2);
			}
			else if(!acept)
			{
				msg = ZLAndroidApplication.Instance().getResources().getString(R.string.msg_have_to_accept);
			}
			else
			{
				Pattern exp = Pattern.compile(".+@.+\\..+");
				Matcher matcher = exp.matcher(mail);
				if(matcher.find() == false)
				{
					msg = ZLAndroidApplication.Instance().getResources().getString(R.string.msg_mail_not_correct);
				}
			}
		}
		else
		{
			msg = ZLAndroidApplication.Instance().getResources().getString(R.string.msg_empty_field_error);
		}
		// Stored even when validation fails, so a reopened dialog keeps the typed mail.
		SessionVar.getInstance().lastRegMail = mail;
		if(msg.equals("") == false)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(provider);
			adb.setMessage(msg).setPositiveButton("Popraw", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// dontReRun lets callers that invoke registerProcedure directly avoid
					// reopening this dialog.
					if(!dontReRun)
						reRun();
				}
			});
			AlertDialog alert = adb.create();
			alert.show();
		}
		else
		{
			ZLAndroidApplication.Instance().MakeProgres(provider, R.string.dialog_title_register, false, null);
			Thread t = new Thread(new Runnable()
			{

				public void run()
				{
					// Runs off the UI thread, and the result is handed to myHandler before any
					// dialog or toast work.
					final Result res = ServerAPI.getInstance().getSynchroManager().TryRegister(mail, haslo);

					myHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							ZLAndroidApplication.Instance().DismissProgres();
							if(res.getKodStatusu() == CodeStatus.OK)
							{
								ZLAndroidApplication.Instance().ToastMessage(R.string.msg_register_ok);
								// After a successful registration, the mail and password become
								// the saved login.
								ServerAPI.getInstance().getSynchroManager().SaveLogPass(mail, haslo);

								GoogleAnalytics.TrackEventNewAccount(mail);
							}
							else
							{
								// When a session is already active, a failed registration shows
								// nothing beyond dismissing the progress dialog.
								if(ServerAPI.getInstance().getSynchroManager().isLoged() == false)
								{
									final String msg;

									// Only USER_EXISTS gets its own message; every other non-OK
									// status gets the generic registration error.
									if(res.getKodStatusu() == CodeStatus.USER_EXISTS)
									{
										msg = ZLAndroidApplication.Instance().getResources().getString(R.string.msg_mail_exist);
									}
									else
									{
										msg = ZLAndroidApplication.Instance().getResources().getString(R.string.msg_register_er);
									}
									ZLAndroidApplication.Instance().MakeAlert(provider, msg, null, null, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											if(!dontReRun)
												reRun();
										}
									}, null, false);
								}
							}
						}
					});
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	public void ReleaseResources()
	{
		me = null;
	}
}
