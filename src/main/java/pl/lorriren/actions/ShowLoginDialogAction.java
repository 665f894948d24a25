/*
 * Shows the login dialog and performs the login on a background thread. Its login button reads the
 * fields and calls loginProcedure, and its neutral button opens the register dialog through
 * Runner. loginProcedure shows a progress dialog and runs either the MSISDN or the mail and
 * password login on a daemon thread. It then posts the result to myHandler. On failure while still
 * logged out, it reopens the dialog directly for MSISDN, or through an alert for mail and
 * password. On success it saves or clears the stored credentials. The static me holds the last
 * constructed instance until ReleaseResources clears it.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CodeStatus;
import pl.lorriren.structs.Result;

public class ShowLoginDialogAction implements Action, StaticResourceReleaser
{
	/**
	 * Points to the most recently constructed instance; set in the constructor and nulled by
	 * ReleaseResources.
	 */
	public static ShowLoginDialogAction me;
	private Activity provider;
	private AlertDialog loginDialog = null;
	/**
	 * new Handler() binds to the looper of the constructing thread, so this action must be
	 * constructed on a thread that has a looper.
	 */
	private Handler myHandler = new Handler();

	public ShowLoginDialogAction()
	{
		me = this;
	}

	/**
	 * Lets loginProcedure be called without run; provider is needed for the progress dialog and
	 * the alerts, and by reRun to reopen the dialog.
	 */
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
		final View layout = layoutInflater.inflate(R.layout.logininput, null);
		dialog.setTitle(R.string.dialog_title_login).setCancelable(false).setView(layout).setPositiveButton("Zaloguj", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				String login = ((EditText) loginDialog.findViewById(R.id.InputLoginLogin)).getText().toString();
				String haslo = ((EditText) loginDialog.findViewById(R.id.InputLoginHaslo)).getText().toString();
				boolean pamietaj = (((CheckBox) loginDialog.findViewById(R.id.Save)).isChecked());
				// Both fields must be non-empty. Otherwise only a toast appears, and the dialog,
				// already dismissed by the button, is not reopened.
				if(login.equals("") == false && haslo.equals("") == false)
					loginProcedure(false, login, haslo, pamietaj, false, false);
				else
				{
					ZLAndroidApplication.Instance().ToastMessage(R.string.msg_empty_field_error);
				}

			}

		}).setNeutralButton(R.string.msg_make_acount, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Runner.getInstance().Run(provider, new ShowRegisterDialogAction());
			}

		}).setNegativeButton("Anuluj", null);
		loginDialog = dialog.create();
		loginDialog.show();
	}

	private void reRun()
	{
		run(provider);
	}

	public void loginProcedure(final boolean byMSISDN, final String mail, final String haslo, final boolean save, final boolean dontReRun, final boolean oneButton)
	{
		// Enabling the online preference first means every login attempt also switches the app to
		// online use.
		ServerAPI.getInstance().setCanOnlinePreference(true);
		ZLAndroidApplication.Instance().MakeProgres(provider, R.string.dialog_title_login, false, null);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				final Result re;
				if(byMSISDN)
					re = ServerAPI.getInstance().getSynchroManager().TryLogInByMSISDN();
				else
					re = ServerAPI.getInstance().getSynchroManager().TryLogIn(mail, haslo);
				ZLAndroidApplication.Instance().DismissProgres();
				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ZLAndroidApplication.Instance().DismissProgres();
						// A failed status leads to a retry only while isLoged still reports no
						// session. If a session already exists, nothing beyond dismissing the
						// progress dialog happens.
						if(re.getKodStatusu() != CodeStatus.OK)
						{
							if(ServerAPI.getInstance().getSynchroManager().isLoged() == false)
							{
								if(byMSISDN)
								{
									reRun();
								}
								else
								{
									// dontReRun stops the reopen for callers outside this dialog.
									// oneButton is passed on unchanged to MakeAlert.
									ZLAndroidApplication.Instance().MakeAlert(provider, R.string.dialog_bad_login, "Popraw", null, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											if(!dontReRun)
												reRun();
										}
									}, null, oneButton);
								}
							}
						}
						else if(save)
						{
							ServerAPI.getInstance().getSynchroManager().SaveLogPass(mail, haslo);
						}
						else
						{
							ServerAPI.getInstance().getSynchroManager().ClearLogPass();
						}
					}
				});

			}
		});
		// Marked daemon, so a pending login request does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void ReleaseResources()
	{
		me = null;
	}

}
