/*
 * Stand-in for the Google Play in-app billing purchase observer (outside billing code that is not rebuilt).
 * Nothing calls it back, so nothing is ever paid through it.
 */
package pl.lorriren.platnosci.google.checkout;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	public PurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
