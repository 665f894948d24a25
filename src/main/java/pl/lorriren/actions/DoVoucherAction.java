/*
 * Redeems a voucher code: it shows a progress dialog and asks the server on a background daemon
 * thread. For product vouchers it resolves the granted product locally, or from the server if
 * needed, then posts to the constructing thread's Handler to show a dialog chosen by status code.
 * On success it either offers the shop or offers to queue the product for download, and choosing
 * later starts a library synchronization. LibraryActivity callers are told when a successful
 * voucher ends.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.ResultVoucher;

public class DoVoucherAction implements Action {

	private String code;
	/**
	 * Handler() binds to the constructing thread's Looper, so the action must be built on a Looper
	 * thread, normally the UI thread, for the dialogs posted below to run there.
	 */
	private Handler myHandler;

	public DoVoucherAction(String code) {
		this.code = code;
		this.myHandler = new Handler();
	}

	@Override
	public void run(final Activity provider) {
		// A null or empty code only shows a toast; no progress dialog or request is started.
		if (code != null && !code.equals("")) {
			ZLAndroidApplication.Instance().MakeProgres(provider,
					R.string.dialog_voucher_entering, false, null);
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					final ResultVoucher result = ServerAPI.getInstance()
							.tryBuyVoucher(code);
					if (result == null) {
						ZLAndroidApplication.Instance().MakeAlert(provider,
								"Nieokreślony błąd. Spróbuj ponownie.", null,
								null, null, null, true);
					} else {
						ZLAndroidApplication.Instance().DismissProgres();
						Product p = null;
						// Type 1 grants a product: the local product list is checked first, and
						// the server is queried by that id only when nothing is found there.
						if (result.getType() == 1) {
							p = ProductManager.getInstance().getProduct(
									result.getId_Value(), -1, true);
							if (p == null) {
								Product[] ap = ServerAPI.getInstance()
										.getProduktyExt(
												new int[] { result
														.getId_Value() }, false);
								// Only the first returned product is used; a null or empty reply
								// leaves p null.
								if (ap != null && ap.length > 0)
									p = ap[0];
							}

						}
						// Final copy so the download listener below can capture the resolved
						// product.
						final Product downloadProdukt = p;
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								// Status 0 is success; 1 and 17 share the bad-code alert, 18 and
								// 19 each have their own alert, and any other status shows no
								// dialog.
								switch (result.getKodStatusu()) {
								case 0:
									if (result.getType() == 2) {
										ZLAndroidApplication
												.Instance()
												.MakeAlert(
														provider,
														result.getMsg(),
														"Przejdź do sklepu",
														null,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Intent intent = new Intent(
																		provider,
																		ShopActivity.class);
																provider.startActivity(intent);
															}
														}, null, true);
									} else if (result.getType() == 1) {
										ZLAndroidApplication
												.Instance()
												.MakeAlert(
														provider,
														result.getMsg(),
														"Pobierz teraz",
														"Nie, pobiorę później",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// A product known neither here nor on the server is left to the
																// library's synchronization.
																if (downloadProdukt == null)
																	return;
																// Queues the product with its name, id, file type,
																// torlator id, DRM flag and whether DownloadManager
																// decides XOR handling is needed.
																DownloadManager
																		.getInastnce()
																		.addElement(
																				new DownloadElement(
																						downloadProdukt
																								.getName(),
																						downloadProdukt
																								.getId(),
																						downloadProdukt
																								.getFileType(),
																						downloadProdukt
																								.getTorlatorId(),
																						downloadProdukt
																								.isDRM(),
																						DownloadManager
																								.isXorRequired(downloadProdukt)));
															}
														},
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Declining the download starts an asynchronous
																// synchronization instead.
																ServerAPI
																		.getInstance()
																		.getSynchroManager()
																		.SynchronizeAsync();
															}
														}, false);
									}
									// Runs for every status-0 result, whatever the voucher type.
									if (provider instanceof LibraryActivity) {
										((LibraryActivity) provider)
												.VoucherEnded();
									}
									break;
								case 1:
								case 17:
									ZLAndroidApplication.Instance().MakeAlert(
											provider,
											R.string.dialog_voucher_bad,
											"Zamknij", null, null, null, true);
									break;
								case 18:
									ZLAndroidApplication.Instance().MakeAlert(
											provider,
											R.string.dialog_voucher_used,
											"Zamknij", null, null, null, true);
									break;
								case 19:
									ZLAndroidApplication.Instance().MakeAlert(
											provider,
											R.string.dialog_voucher_expired,
											"Zamknij", null, null, null, true);
									break;
								}
							}
						});
					}
				}
			});
			// As a daemon, the request thread does not keep the process alive on its own.
			t.setDaemon(true);
			t.start();
		} else {
			ZLAndroidApplication.Instance().ToastMessage(
					R.string.dialog_voucher_empty);
		}
	}

}
