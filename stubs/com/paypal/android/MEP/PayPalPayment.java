/*
 * Stand-in for the PayPal mobile payments library's payment description (outside billing code that is not rebuilt).
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
	private BigDecimal subtotal;
	private String merchantName, description, currencyType, recipient;
	private int paymentType;

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}
}
