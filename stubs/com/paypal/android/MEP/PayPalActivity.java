/*
 * Stand-in for the PayPal checkout screen (outside billing code that is not rebuilt).
 * It always answers unpaid: result 2 (payment failed), then closes.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {
	public static final int RESULT_FAILURE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_FAILURE);
		finish();
	}
}
