/*
 * Stand-in for the Google Play in-app billing service (outside billing code that is not rebuilt).
 * Only the request types the app names; nothing is ever requested or paid.
 */
package pl.lorriren.platnosci.google.checkout;

public class BillingService {
	public static class RequestPurchase {
	}

	public static class RestoreTransactions {
	}
}
