/*
 * Integer ids for two payment methods, held in static fields.
 */
package pl.lorriren.structs;

public class PaymentMethod {

	public static int PAYMENT_PAYPAL = 1;
	public static int PAYMENT_GOOGLE_CHECKOUT = 2;
	
}
