package org.geometerplus.zlibrary.ui.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The application: gives the app-wide context and the helpers for toasts, alerts and
 * the one progress dialog. Callers use the helpers from worker threads too, so each
 * helper runs on the main looper.
 */
public class ZLAndroidApplication extends Application
{
	private static ZLAndroidApplication ourApplication;
	private Handler handler;
	private ProgressDialog progres;

	public static ZLAndroidApplication Instance()
	{
		return ourApplication;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ourApplication = this;
		handler = new Handler(Looper.getMainLooper());
	}

	public Handler getHandler()
	{
		return handler;
	}

	private void runOnMain(Runnable r)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}

	public void ToastMessage(int resId)
	{
		ToastMessage(getString(resId));
	}

	public void ToastMessage(final String text)
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				Toast.makeText(ZLAndroidApplication.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void MakeAlert(Activity activity, int msg, String positive, String negative, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, boolean single)
	{
		MakeAlert(activity, getString(msg), positive, negative, onPositive, onNegative, single);
	}

	/** A dialog with OK/Anuluj (or the given labels); single shows only the positive button. */
	public void MakeAlert(final Activity activity, final String msg, final String positive, final String negative, final DialogInterface.OnClickListener onPositive, final DialogInterface.OnClickListener onNegative, final boolean single)
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				DismissProgres();
				if (activity.isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(msg).setCancelable(false);
				builder.setPositiveButton(positive != null ? positive : "OK", onPositive);
				if (!single)
					builder.setNegativeButton(negative != null ? negative : "Anuluj", onNegative);
				builder.show();
			}
		});
	}

	public void MakeProgres(Activity activity, int msg, boolean cancelable, DialogInterface.OnCancelListener onCancel)
	{
		MakeProgres(activity, getString(msg), cancelable, onCancel);
	}

	/** Shows the one progress dialog with the text, in place of any shown before. */
	public void MakeProgres(final Activity activity, final String msg, final boolean cancelable, final DialogInterface.OnCancelListener onCancel)
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				DismissProgres();
				if (activity.isFinishing())
					return;
				progres = ProgressDialog.show(activity, null, msg, true, cancelable, onCancel);
			}
		});
	}

	public void DismissProgres()
	{
		runOnMain(new Runnable()
		{
			public void run()
			{
				if (progres != null && progres.isShowing())
				{
					try
					{
						progres.dismiss();
					}
					catch (IllegalArgumentException e)
					{
						// the activity's window is already gone
					}
				}
				progres = null;
			}
		});
	}
}
