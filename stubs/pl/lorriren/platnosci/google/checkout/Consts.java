/*
 * Stand-in for the Google Play in-app billing constants (outside billing code that is not rebuilt).
 */
package pl.lorriren.platnosci.google.checkout;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR
	}
}
