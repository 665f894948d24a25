/*
 * Stand-in for the PayPal mobile payments library (outside billing code that is not rebuilt).
 * Its checkout opens PayPalActivity, which answers unpaid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {
	private static PayPal instance;

	public static PayPal initWithAppID(Context context, String appId, int environment) {
		if (instance != null)
			throw new IllegalStateException("PayPal already initialized");
		instance = new PayPal();
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public void resetAccount() {
	}

	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class);
	}
}
