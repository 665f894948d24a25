/*
 * Runs the purchase of one product: a confirmation prompt, a choice of payment, a server-side buy,
 * then a hand-off to ShowDownloadAction on success. run checks the local product status, and
 * createConfirmBuy sends priced products to createPayDialog and free ones straight to kupProdukt
 * with points. kupProdukt buys by points or card on daemon threads, posting outcomes back through
 * myHandler, or opens the PayPal checkout, whose activity result is handled by Result. When the
 * user is not logged in, the action registers itself as a server listener and StateChanged repeats
 * kupProdukt with the remembered method once status 5 arrives. While lockBuying is set, further
 * kupProdukt calls only show a toast.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.math.MathContext;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.activities.adapters.PayOption;
import pl.lorriren.activities.adapters.PaymentAdapter;
import pl.lorriren.platnosci.google.checkout.BillingService;
import pl.lorriren.platnosci.google.checkout.Consts;
import pl.lorriren.platnosci.google.checkout.PurchaseObserver;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.sapi.SerwerStatusChanged;
import pl.lorriren.sapi.ShopHosts;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.CCData;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.PaymentMethod;
import pl.lorriren.structs.Result;

public class ShowBuyAction implements Action  , SerwerStatusChanged {
	private static final String TAG = "Dungeons";
	private static final String DB_INITIALIZED = "db_initialized";

	private static final String LOG_TEXT_KEY = "DUNGEONS_LOG_TEXT";

	private MarketPurchaseObserver mDungeonsPurchaseObserver;
	/**
	 * Static, so the PayPal library is set up once per process and later instances of this action
	 * skip initialPayPal.
	 */
	private static PayPal pp = null;
	private static boolean PayPalReady = false;
	
	/**
	 * Price threshold in the product's own price units: a price above it goes to PAYPAL_MAIL, a
	 * price up to and including it goes to PAYPAL_MAIL_MIKRO.
	 */
	public static final float PAYPAL_MIKRO_STEP = 20; // so 20zl

	private final String PAYPAL_MAIL = "payments@bookstore.example";
	private final String PAYPAL_MAIL_MIKRO = "payments-mini@bookstore.example";
	private final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID";
	private final int PAYPAL_ENV = 1;

	/**
	 * Set when PayPal was chosen before the library was ready; the initialPayPal thread consumes
	 * it once to open the checkout.
	 */
	private boolean trigerPayPal = false;
	/**
	 * True while a purchase waits for login; StateChanged clears it before retrying so that one
	 * login completes one purchase.
	 */
	private boolean need_to_buy_after_download = false;
	/**
	 * Remembered so the retry after login uses the same method; getBuyMethod also exposes it.
	 */
	private int lastBuyMethod = BUY_UNDEF;
	private boolean lockBuying = false;
	
	/**
	 * These ids double as PayOption action ids in createPayDialog and as the method passed to
	 * GoogleAnalytics.TrackTransactionAdd.
	 */
	public static final int BUY_UNDEF = -1;
	public static final int BUY_POINTS = 0;
	public static final int BUY_PAYPAL = 1;
	public static final int BUY_CREDIT_CARD = 2;
	public ShowBuyAction(Product p ,String cat){
		this.p = p;
		category = cat;
	};
	/**
	 * Any id other than the three listed, including BUY_UNDEF, maps to "Undef".
	 */
	public static String getPaymentName(int payment){
		switch (payment) {
		case BUY_POINTS:
			return  "Punkty";
				case BUY_PAYPAL:
			return  "PayPal";
				case BUY_CREDIT_CARD:
			return  "KartaKredytowa";
		}
			return "Undef";
		
	}
	@Override
	public void StateChanged(int Status) {
		switch (Status) {
		case 5:
			if(need_to_buy_after_download){
				// The listener is removed and the flag cleared before the retry; if the user is
				// still logged out, kupProdukt registers both again.
				ServerAPI.getInstance().removeSerwerChangeListener(this);
				need_to_buy_after_download = false;
				kupProdukt(lastBuyMethod, provider);
			}
			break;
		case 8:
			// Status 8 with a pending purchase and no login opens the login dialog; the flag stays
			// set, so a later status 5 still finishes the buy.
			if(need_to_buy_after_download && !ServerAPI.getInstance().getSynchroManager().isLoged()){
				Runner.getInstance().Run(provider, new ShowLoginDialogAction());
			}
			break;
		}
	}

	private Product p;
	private String category;
	private Activity provider;
	private Handler myHandler = new Handler();

	@Override
	public void run(Activity provider) {
		this.provider = provider;
		int status = LocalLIBManager.getInstance().getProductStatus(p.getId());
		// Statuses 1, 2 and 3 each show their own toast and stop; every other value goes on to
		// confirmation.
		if (status == 1) {
			ZLAndroidApplication.Instance().ToastMessage(
					R.string.msg_buy_stil_downloading);
			return;
		} else if (status == 2) {
			ZLAndroidApplication.Instance().ToastMessage(
					R.string.msg_buy_on_card);
			return;
		} else if (status == 3) {
			ZLAndroidApplication.Instance().ToastMessage(
					R.string.msg_buy_only_download);
			return;
		}

		createConfirmBuy(provider);
	}
	public int getBuyMethod(){
		return lastBuyMethod;
	}

	/*
	 * Potwierdzenie wyboru o chęci kupna
	 */
	private void createConfirmBuy(final Activity provider) {
		ZLAndroidApplication.Instance().MakeAlert(provider,
				R.string.msg_buy_confirm, null, null,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// potwierdzono ...
						if (p.getPrice() > 0) {
							createPayDialog(provider);
						} else {
							kupProdukt(BUY_POINTS, provider);
						}
					}
				}, null, false);
	}

	/*
	 * Lista z mozliwymi platnosciami
	 */
	private void createPayDialog(final Activity provider) {

		final PaymentAdapter payAdapter = new PaymentAdapter(provider,
				R.layout.paylist);

		// The card option is listed only when COMPLIE_FOR is not 5; points and PayPal are always
		// offered.
		if (LuncherActivity.COMPLIE_FOR != 5)
			payAdapter.add(new PayOption("Karta kredytowa", BUY_CREDIT_CARD));
		payAdapter.add(new PayOption("Punkty", BUY_POINTS));
		payAdapter.add(new PayOption(BitmapFactory.decodeResource(
				provider.getResources(), R.drawable.paypal_logo_100x45),
				BUY_PAYPAL));

		AlertDialog.Builder builder = new AlertDialog.Builder(provider);
		builder.setTitle("Zapłać poprzez");
		builder.setAdapter(payAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The clicked index picks the adapter entry, whose action id is one of the
						// BUY_* constants.
						kupProdukt(payAdapter.getItem(item).getActionId(),
								provider);
					}
				});
		AlertDialog payrAlert = builder.create();
		payrAlert.show();
	}

	private void kupProdukt(int method, final Activity provider) {

		// Guards against a second purchase while the current one is still running.
		if (lockBuying) {
			ZLAndroidApplication.Instance().ToastMessage(R.string.msg_working);
			return;
		}
		// Stored before the login check so a deferred retry from StateChanged reuses it.
		lastBuyMethod = method;
		/*
		 * jeśli nie jestem zalogowany, to po udanym zalogowaniu, ponawiam
		 * wywołanie tej metody
		 */
		if (ServerAPI.getInstance().getSynchroManager().isLoged()) {
			
			// Each path below ends in either TrackTransactionCommit on success or
			// TrackTransactionClear on failure.
			GoogleAnalytics.TrackTransactionAdd(p,method,category);
			
			// The failure branches below reset this to false, and Result resets it at its end.
			lockBuying = true;
			if (method == BUY_POINTS) {
				ZLAndroidApplication.Instance().MakeProgres(provider,
						"Kupowanie...", false, null);
				// tryBuy is a server call, so it runs off the UI thread; its result is posted
				// through myHandler, which belongs to the thread that built this action, so
				// dialogs are shown there.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final Result r = ServerAPI.getInstance().tryBuy(
								p.getId());

						myHandler.post(new Runnable() {
							@Override
							public void run() {
								ZLAndroidApplication.Instance().DismissProgres();
								// Status 0 commits the transaction, starts a background sync and
								// opens the download.
								if (r.getKodStatusu() == 0) {
									// jeśli pozytywnie
									GoogleAnalytics.TrackTransactionCommit();
									ServerAPI.getInstance()
											.getSynchroManager()
											.SynchronizeAsync();
									Runner.getInstance().Run(provider,
											new ShowDownloadAction(p, null));
								} else if (r.getKodStatusu() == 8) {
									// blad brak srodków
									GoogleAnalytics
											.TrackTransactionClear();
									// Status 8 shows msg_buy_low_money; its negative button opens
									// the top-up page built from the partner domain through
									// ShopHosts.url.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											provider);
									builder.setMessage(
											R.string.msg_buy_low_money)
											.setCancelable(false)
											.setPositiveButton("Anuluj", null)
											.setNegativeButton(
													"Doładuj konto",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent myIntent = new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse(ShopHosts.url(CompilationOwner.getPartnerDomain()
																			+ "nexpressopremium.xml")));
															provider.startActivity(myIntent);
														}
													});
									AlertDialog alertM = builder.create();
									alertM.show();
									lockBuying = false;
								} else {
									// cos poszło nie tak
									GoogleAnalytics
											.TrackTransactionClear();
									// Any other non-zero status shows the generic msg_buy_er
									// dialog.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											provider);
									builder.setMessage(R.string.msg_buy_er)
											.setCancelable(false)
											.setPositiveButton("OK", null);
									AlertDialog alertM = builder.create();
									alertM.show();
									lockBuying = false;
								}
							}
						});

					}
				});
				// Daemon, so a pending server call does not keep the process alive.
				t.setDaemon(true);
				t.start();
			} else if (method == BUY_PAYPAL) {
				// If the library is already up, the checkout opens at once; otherwise
				// initialization runs first and trigerPayPal makes it open the checkout when done.
				if (PayPalReady) {
					openPayPal(provider);
				} else {
					ZLAndroidApplication.Instance().MakeProgres(provider,
							"Łączenie z PayPal ...", false, null);
					initialPayPal(provider);
					trigerPayPal = true;// aby po przygotowaniu sie paypal
					// już poszło
				}
			} else if (method == BUY_CREDIT_CARD) {
				ZLAndroidApplication.Instance().MakeProgres(provider,
						"Sprawdzanie informacji o karcie...", false, null);
				// Card data is fetched first; null means no usable card, which leads to a dialog
				// offering to add one instead of attempting the buy.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final CCData data = ServerAPI.getInstance()
								.getCCData();
						if (data != null) {
							// wysylam zapytanie o kupno
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									// Replaces the card-check progress message with the buying one
									// before tryBuyCC runs.
									ZLAndroidApplication.Instance()
											.MakeProgres(provider,
													"Kupowanie...", false,
													null);
								}
							});
							final Result re = ServerAPI.getInstance()
									.tryBuyCC(p.getId());
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									ZLAndroidApplication.Instance()
											.DismissProgres();
									// Same outcomes as the points branch, except that every
									// non-zero status gets the generic error.
									if (re.getKodStatusu() == 0) {
										GoogleAnalytics
												.TrackTransactionCommit();
										ServerAPI.getInstance()
												.getSynchroManager()
												.SynchronizeAsync();
										Runner.getInstance().Run(provider,
												new ShowDownloadAction(p, null));
									} else {
										GoogleAnalytics
												.TrackTransactionClear();
										AlertDialog.Builder builder = new AlertDialog.Builder(
												provider);
										builder.setMessage(
												R.string.msg_buy_er)
												.setCancelable(false)
												.setPositiveButton("OK",
														null);
										AlertDialog alertM = builder
												.create();
										alertM.show();
										lockBuying = false;
									}
								}
							});
						} else {
							GoogleAnalytics.TrackTransactionClear();
							// problem z karta kredytowa
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									ZLAndroidApplication.Instance()
											.DismissProgres();
									AlertDialog.Builder builder = new AlertDialog.Builder(
											provider);
									builder.setMessage(
											R.string.msg_buy_cc_problem)
											.setCancelable(false)
											.setPositiveButton("Anuluj",
													null)
											.setNegativeButton(
													"Dodaj kartę",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent myIntent = new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse(ShopHosts.url("https://www.bookstore.example/klub/zakupy_ustawienia.xml")));
															provider.startActivity(myIntent);
														}
													});
									AlertDialog alertM = builder
											.create();
									alertM.show();
									lockBuying = false;
								}
							});
						}
					}
				});
				t.setDaemon(true);
				t.start();
			}
		} else {
			// The flag and listener are set before any login attempt, so the status change caused
			// by the login reaches StateChanged.
			need_to_buy_after_download = true;
			ServerAPI.getInstance().addSerwerChangeListener(this);
			if (ServerAPI.getInstance().getSynchroManager()
					.isCanLogAuto()) {
				// MSISDN login is tried first, falling back to TryLogInByPrefrence when its status
				// is non-zero.
				if (ServerAPI.getInstance().getSynchroManager()
						.isCanLogAutoByMSISDN()) {
					Result re = ServerAPI.getInstance()
							.getSynchroManager().TryLogInByMSISDN();
					if (re.getKodStatusu() != 0) {
						ServerAPI.getInstance().getSynchroManager()
								.TryLogInByPrefrence();
					}
				} else {
					ServerAPI.getInstance().getSynchroManager()
							.TryLogInByPrefrence();
				}
			} else {
				// With no automatic login available, the user is shown the login dialog, and the
				// pending flag resumes the purchase afterwards.
				Runner.getInstance().Run(provider,
						new ShowLoginDialogAction());
			}
		}
	}

	/*
	 * Inicjalizuje PayPala w osobnym watku
	 */
	private void initialPayPal(final Activity provider) {
		if (!PayPalReady) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// initWithAppID throws IllegalStateException when the library is already
						// initialized, so the existing instance is taken instead.
						pp = PayPal.initWithAppID(provider, PAYPAL_APPID,
								PAYPAL_ENV);

					} catch (IllegalStateException e) {
						try {
							pp = PayPal.getInstance();
						} catch (Exception px) {
							// PayPal nie jest dostępny w tym systemie
							if (LuncherActivity.DEBUG_MODE) {
								px.printStackTrace();
							}
							// If neither call yields an instance, PayPalReady stays false, so the
							// next PayPal choice tries initialization again.
							ZLAndroidApplication.Instance().DismissProgres();
							return;
						}
					}

					PayPalReady = true;
					ZLAndroidApplication.Instance().DismissProgres();
					if (trigerPayPal) {
						trigerPayPal = false;
						openPayPal(provider);
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	/*
	 * Otwiera platnosc PayPal dla produktu
	 */
	private void openPayPal(final Activity provider) {

		myHandler.post(new Runnable() {
			@Override
			public void run() {
				ZLAndroidApplication.Instance().MakeProgres(provider,
						"Przetwarzanie czekaj...", false, null);
			}
		});

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(provider);
		// A true clearPayPal preference resets the stored PayPal account once and is then written
		// back as false.
		boolean clearPayPal = preferences.getBoolean("clearPayPal", false);
		if (clearPayPal) {
			pp.resetAccount();
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean("clearPayPal", false);
			preferencesEditor.commit();
		}

		PayPalPayment payment = new PayPalPayment();
		// The float price widens to its exact binary value and is rounded to 7 significant digits,
		// e.g. 12.99f becomes 12.98999977111816... and then 12.99000.
		payment.setSubtotal(new BigDecimal(p.getPrice())
				.round(MathContext.DECIMAL32));
		payment.setMerchantName("BOOKSTORE");
		payment.setDescription(trimNameForPayPal(p.getName()));
		payment.setCurrencyType("PLN");
		// Strictly greater than 20: a price of exactly 20.00 still goes to the micro recipient.
		if (p.getPrice() > PAYPAL_MIKRO_STEP)
			payment.setRecipient(PAYPAL_MAIL);
		else
			payment.setRecipient(PAYPAL_MAIL_MIKRO);
		payment.setPaymentType(0);
		Intent checkoutIntent = PayPal.getInstance().checkout(payment,
				provider);
		// Request code 1; Result takes this checkout's resultCode and returned intent.
		provider.startActivityForResult(checkoutIntent, 1);
	}

	/*
	 * Zamienia polskie znaki na znaki ASCII w opisie platnosci PayPal
	 */
	private String trimNameForPayPal(String s) {
		// Each of the 18 Polish diacritics becomes its ASCII base letter, e.g. "Łódź" becomes
		// "Lodz"; other characters pass through unchanged.
		return s.replace("ą", "a").replace("Ą", "A").replace("ć", "c")
				.replace("Ć", "C").replace("ę", "e").replace("Ę", "E")
				.replace("ł", "l").replace("Ł", "L").replace("ń", "n")
				.replace("Ń", "N").replace("ó", "o").replace("Ó", "O")
				.replace("ś", "s").replace("Ś", "S").replace("ż", "z")
				.replace("Ż", "Z").replace("ź", "z").replace("Ź", "Z");
	}

	/**
	 * RESULT_OK confirms the PayPal pay key with the server, RESULT_CANCELED shows a toast, and
	 * code 2 shows the error dialog; every code ends with a progress dismissal or a pending
	 * confirmation.
	 */
	public void Result(int requestCode, int resultCode, final Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			// The pay key proves the payment to the server in externalPay, together with the
			// product id.
			final String key = data.getStringExtra("com.paypal.android.PAY_KEY");
			// uzyskano KEY dla udanej płatności - kupuj.
			Thread bbuy = new Thread(new Runnable() {
				@Override
				public void run() {
					Result re = ServerAPI
							.getInstance()
							.externalPay(PaymentMethod.PAYMENT_PAYPAL,
									key, p.getId());
					if (re.getKodStatusu() == 0) {
						GoogleAnalytics.TrackTransactionCommit();
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								ServerAPI.getInstance()
										.getSynchroManager()
										.SynchronizeAsync();
								ZLAndroidApplication.Instance()
										.DismissProgres();
								Runner.getInstance().Run(provider,
										new ShowDownloadAction(p, null));
							}
						});
					} else {
						// jeszcze raz próbuj!!
						re = ServerAPI.getInstance().externalPay(
								PaymentMethod.PAYMENT_PAYPAL, key, p.getId());
						if (re.getKodStatusu() == 0) {
							GoogleAnalytics.TrackTransactionCommit();
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									ServerAPI.getInstance()
											.getSynchroManager()
											.SynchronizeAsync();
									ZLAndroidApplication.Instance()
											.DismissProgres();
									Runner.getInstance().Run(provider,
											new ShowDownloadAction(p, null));
								}
							});
						} else {
							GoogleAnalytics.TrackTransactionClear();
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									ZLAndroidApplication.Instance()
											.DismissProgres();

									AlertDialog.Builder builder = new AlertDialog.Builder(
											provider);
									builder.setMessage(R.string.msg_buy_er)
											.setCancelable(false)
											.setPositiveButton("OK", null);
									AlertDialog alertM = builder.create();
									alertM.show();
								}
							});
						}

					}
				}
			});
			bbuy.setDaemon(true);
			bbuy.start();

			break;
		case Activity.RESULT_CANCELED:
			// platnosc anulowana
			GoogleAnalytics.TrackTransactionClear();
			ZLAndroidApplication.Instance().DismissProgres();
			ZLAndroidApplication.Instance().ToastMessage(
					R.string.msg_paypal_canceled);
			break;

		case 2:
			GoogleAnalytics.TrackTransactionClear();
			// Brak płatności PayPalowej
			ZLAndroidApplication.Instance().DismissProgres();
			AlertDialog.Builder builder = new AlertDialog.Builder(provider);
			builder.setMessage(R.string.msg_buy_er).setCancelable(false)
					.setPositiveButton("OK", null);
			AlertDialog alertM = builder.create();
			alertM.show();

			break;

		}
		// Reached for every resultCode, including unlisted ones, and for RESULT_OK right after the
		// confirming thread starts rather than after it finishes.
		lockBuying = false;
	}

	public interface ActivityResult {
		public abstract void Result();
	};

	private class MarketPurchaseObserver extends PurchaseObserver {
		public MarketPurchaseObserver(Handler handler) {
			// Reads the provider field at construction, so it relies on run having set it already.
			super(provider, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			if (type == null || type.equals("inapp")) {
				if (supported) {
				} else {
				}
			} else if (type.equals("subs")) {
			} else {
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// A successful restore stores DB_INITIALIZED in the activity's private preferences, so
			// restoring does not need to run again.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform a
				// RestoreTransactions again.
				SharedPreferences prefs = provider.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}
}
