/*
 * Builds the app's options screen from the preferences XML and wires each entry to the server,
 * download manager, product store and cache. A Handler made in onCreate queues every UI refresh,
 * so the server status callback StateChanged and the worker threads can redraw the login row
 * through wylogujZaloguj or logowanieOczekiwanie. Login and auto-login run on daemon threads, and
 * the queue-delete confirmation also does its work on one. The listener added in onCreate is
 * removed in onDestroy, and analytics tracking is paired between onStart and onStop.
 */
package pl.lorriren.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.actions.Runner;
import pl.lorriren.actions.ShowChangePassAction;
import pl.lorriren.actions.ShowLoginDialogAction;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.sapi.SerwerStatusChanged;
import pl.lorriren.statistics.GoogleAnalytics;

/** Activity ekranu opcji.
 */
public class OptionsActivity extends PreferenceActivity implements SerwerStatusChanged{
	
	public static final String ACTIVITY_TRACK_NAME="WidokOpcje";
	
	/**
	 * Created in onCreate, so posted runnables run on that thread, which lets background threads
	 * and server callbacks touch preference views.
	 */
	private Handler myHandler;
	/**
	 * Holds the confirmation dialog built by deleteDownloadQueueDialogCreate.
	 */
	private AlertDialog deldialog;
	
	/**
	 * Returns the stored login for use in the login row summary, where it replaces the %1
	 * placeholder.
	 */
	private String getLogin(){
		String mail="";
		final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mail=sPreferences.getString("loginPreference", "");
		if (mail.equals(""))
			mail="\n...";
		return mail;
	}

	/**
	 * Refreshes the login row and the remember checkbox to match the current session. The work is
	 * posted to myHandler, so it is also safe to call from StateChanged.
	 */
	private void wylogujZaloguj()
	{
		myHandler.post( new Runnable(){ @Override
		public void run() {

			try{
				Preference logPref=findPreference("logPreference");

				// While a login is running, the waiting text takes priority over the logged-in or
				// logged-out title.
				if(ServerAPI.getInstance().getSynchroManager().isLoginNow()){
					logowanieOczekiwanie(true);
				}
				else
				{				
					String mail=getLogin();
					if (ServerAPI.getInstance().getSynchroManager().isLoged()) //zalogowany
					{
						logPref.setTitle(R.string.msg_act_wylogj);
						logPref.setSummary(
								getString(R.string.msg_act_wyloguj_summary).replace("%1", mail));					
					}
					else
					{
						logPref.setTitle(R.string.msg_act_zaloguj);
						logPref.setSummary(
								getString(R.string.msg_act_zaloguj_summary).replace("%1", mail));
					}
				}

				//Ustaw zaznaczenie i aktywnosc
				final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this);
				CheckBoxPreference pamietaj=(CheckBoxPreference)findPreference("rememberPreference");
				// Both enabled and checked follow the stored flag. The box can therefore only be
				// unticked, never re-ticked, from this screen.
				if (!sPreferences.getBoolean("rememberPreference", false)){
					pamietaj.setEnabled(false);
					pamietaj.setChecked(false);
				}
				else
				{
					pamietaj.setEnabled(true);
					pamietaj.setChecked(true);
				}
			}
			catch(Exception e){
				if( LuncherActivity.DEBUG_MODE ) e.printStackTrace();

			}
		}});
	}

	/**
	 * Shows a wait state on the login row: true gives the login title, false the registration
	 * title. The change is posted to the UI thread, so worker threads may call it.
	 */
	private void logowanieOczekiwanie(final boolean logowanie)
	{
		myHandler.post( new Runnable(){ @Override
		public void run() {
			try{
				Preference logPref=findPreference("logPreference");
				if (logowanie)
				{
					logPref.setTitle("Logowanie");
					logPref.setSummary("Czekaj ...\n");
				}
				else
				{
					logPref.setTitle("Rejestracja");
					logPref.setSummary("Czekaj ...\n");
				}
			}
			catch(Exception e){
				if( LuncherActivity.DEBUG_MODE ) e.printStackTrace();
			}

		}});
	}

	@Override
	protected void onDestroy()
	{
		//odnotuj odpiecie
		ServerAPI.getInstance().removeSerwerChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first press of the search key opens search. Auto-repeat events fall through to
		// the default handling.
		if( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ){

			Intent intent = new Intent(this, SearchActivity.class );
			startActivity( intent );
			result = true;
		}else{
			result = super.onKeyDown( keyCode, event );
		}
		return result;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.StartTracting(this);
	}
	
	@Override
	protected void onStop()
	{
		GoogleAnalytics.StopTracting(this);
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		Preference header = findPreference("PreferencesHeader");
		// Relies on PreferencesHeader existing in the XML. A missing key would throw a
		// NullPointerException here.
		header.setTitle("Wersja "+LuncherActivity.VERSION_NAME);

		myHandler=new Handler();
		// The handler must exist before registering, because a status callback goes straight to
		// wylogujZaloguj, which posts to it.
		ServerAPI.getInstance().addSerwerChangeListener(this);

		final SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		deleteDownloadQueueDialogCreate();
		final Preference logPref=findPreference("logPreference");
		final Preference pamietaj=findPreference("rememberPreference");
		//zdarzenie zmiany
		if (!sPreferences.getBoolean("rememberPreference", false)){
			pamietaj.setEnabled(false);
		}

		pamietaj.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Unchecking wipes the saved login and password immediately. If no session is
				// active, the summary falls back to the placeholder and synchronisation data is
				// dropped as well.
				if (!((Boolean)newValue).booleanValue())
				{
					//kasuj hasło i mail
					SharedPreferences.Editor preferencesEditor = sPreferences.edit();
					preferencesEditor.putString("loginPreference", "");
					preferencesEditor.putString("hasloPreference", "");
					preferencesEditor.commit();
					pamietaj.setEnabled(false);
					if (!ServerAPI.getInstance().getSynchroManager().isLoged()){ //gdy nie zalogowany to wywal login
						logPref.setSummary(getString(R.string.msg_act_zaloguj_summary).replace("%1", "..."));
						ServerAPI.getInstance().getSynchroManager().UnSynchronize();
					}
				}
				// Returning true lets the framework persist the new checkbox value.
				return true;
			}
		});

		Preference wNetwork=findPreference("networkPreference");
		wNetwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Only switching the network option off notifies the download manager. Switching
				// it on needs no reaction here.
				if (!((Boolean)newValue).booleanValue())
				{
					DownloadManager.getInastnce().ImportantChange();
				}
				return true;
			}
		});
		Preference wOnline=findPreference("onlinePreference");
		wOnline.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning online on starts a delayed auto-login, but only when stored credentials
				// allow it. Turning it off disconnects and notifies the download manager.
				if (((Boolean)newValue).booleanValue())
				{
					if (ServerAPI.getInstance().getSynchroManager().isCanLogAutoByPreference())
					{
						Thread t1 =new Thread(new Runnable(){

							@Override
							public void run() {
								try {
									// Waits 2.5 seconds before trying to log in. An interrupt only
									// cuts the wait short, and the login still follows.
									Thread.sleep(2500);
								} catch (InterruptedException e) {
									if( LuncherActivity.DEBUG_MODE ) e.printStackTrace();
								}
								logowanieOczekiwanie(true);
								ServerAPI.getInstance().getSynchroManager().TryLogInByPrefrence();
							}
						});
						// A daemon thread does not keep the process alive if the app exits
						// mid-login.
						t1.setDaemon(true);// odczepiamy sie
						t1.start();
					}
				}
				else
				{
					ServerAPI.getInstance().Disconnect();
					DownloadManager.getInastnce().ImportantChange();
				}
				return true;
			}
		});
		
		Preference loginBind=findPreference("whenLogOutDWNPreference");
		loginBind.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DownloadManager.getInastnce().ImportantChange();
				// Returning false leaves the default click handling in place, so the preference
				// still toggles and saves as usual.
				return false;
			}
		});
		Preference stop=findPreference("stopPreference");
		stop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (DownloadManager.getInastnce().isWorking()){
					ZLAndroidApplication.Instance().ToastMessage("Pobieranie zostało zatrzymane");
					DownloadManager.getInastnce().StopAll();
				}
				else{
					ZLAndroidApplication.Instance().ToastMessage("Kolejka jest pusta");
				}
				return false;
			}
		});

		Preference cache=findPreference("cachePreference");
		cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears cover images, synchronisation state and product records, then commits the
				// clearPayPal flag so other code can react to the reset.
				ImageDownloader.clearCache();
                ServerAPI.getInstance().getSynchroManager().UnSynchronize();
				ProductManager.getInstance().DeleteProductsRecords();
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this);
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				preferencesEditor.putBoolean("clearPayPal",true);
				preferencesEditor.commit();
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_cache_cleared);
				return false;
			}
		});

		// Sets the initial login row text before the click listener exists.
		wylogujZaloguj();
		logPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clicks do nothing while a login is already running.
				if (ServerAPI.getInstance().getSynchroManager().isLoginNow()){
					//DO NOTHING
				}else
					if (ServerAPI.getInstance().getSynchroManager().isLoged()){
					//wyloguj!
					ServerAPI.getInstance().getSynchroManager().LogOut();
					DownloadManager.getInastnce().ImportantChange();
					// After logout, synchronisation data is kept only when automatic login by
					// stored preferences or by MSISDN is still possible.
					if (!ServerAPI.getInstance().getSynchroManager().isCanLogAutoByPreference()){
						if (!ServerAPI.getInstance().getSynchroManager().isCanLogAutoByMSISDN()){
                            ServerAPI.getInstance().getSynchroManager().UnSynchronize();
                        }
					}
				}
				else
				{
					//zaloguj!
					if (!sPreferences.getBoolean("onlinePreference", false)) //wylaczona preferencja online (? nie zaloguje)
					{
						ZLAndroidApplication.Instance().ToastMessage(R.string.msg_have_to_be_online);
					}
					else if (ServerAPI.getInstance().getSynchroManager().isLoged())
					{
						ZLAndroidApplication.Instance().ToastMessage(R.string.msg_have_to_be_loged_out);
					}else {
						if (ServerAPI.getInstance().getSynchroManager().isCanLogAutoByPreference())
						{
							Thread t1 = null;
							t1 = new Thread(new Runnable(){

								@Override
								public void run() {
									// The order is: show the wait state, run the server test, then
									// log in with the stored credentials. The download manager is
									// notified only when the status code is 0.
									logowanieOczekiwanie(true);
									ServerAPI.getInstance().Test();
                                    int kod=(ServerAPI.getInstance().getSynchroManager().TryLogInByPrefrence().getKodStatusu());
                                    if (kod==0)
									  DownloadManager.getInastnce().ImportantChange();
								}
							});

							t1.setDaemon(true);// odczepiamy sie
							t1.start();

						}
						else{
							// Without stored credentials, the interactive login dialog is shown
							// instead.
							Runner.getInstance().Run(OptionsActivity.this, new ShowLoginDialogAction());
						}
					}
				}
				return false;
			}							
		});

		Preference pas=findPreference("chPasPreference");
		pas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Changing the password is only offered during an active session. Otherwise a
				// toast explains that the user must log in.
				if (ServerAPI.getInstance().getSynchroManager().isLoged())
				{
					Runner.getInstance().Run(OptionsActivity.this, new ShowChangePassAction());
				}
				else
				{
					ZLAndroidApplication.Instance().ToastMessage(R.string.msg_have_to_be_loged);
				}
				return false;
			}
		});



	}



	/**
	 * Builds the confirm-delete-queue dialog once and keeps it in deldialog. OK runs delAll on a
	 * daemon thread so the UI thread is not blocked.
	 */
	private void deleteDownloadQueueDialogCreate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_del_whole_queue)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Thread t=new Thread(new Runnable(){@Override
				public void run() {
					final boolean resp=DownloadManager.getInastnce().delAll();
					// The result toast is posted back through myHandler, because delAll returns on
					// the worker thread.
					myHandler.post( new Runnable(){ @Override
					public void run() {
						if (resp)
							ZLAndroidApplication.Instance().ToastMessage(R.string.msg_dwn_mg_clear_ok);
						else
							ZLAndroidApplication.Instance().ToastMessage(R.string.msg_er_deleted);

					}});
				}});
				t.setDaemon(true);
				t.start();// odczepiamy
			}
		})
		.setNegativeButton("Anuluj",null);
		deldialog = builder.create();
	}




	@Override
	public void StateChanged(int status) {
		wylogujZaloguj();
	}

}
