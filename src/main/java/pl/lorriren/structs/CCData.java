/*
 * Holds a card's expiry date text and last digits, set in the constructor and read through
 * getters; no setters.
 */
package pl.lorriren.structs;

public class CCData {

	private String expData;
	private int lastDigits;

	public CCData(String expDate, int lastDigits) {
		this.expData = expDate;
		this.lastDigits = lastDigits;
	}

	public String getExpDate() {
		return expData;
	}

	public int getLastDigits() {
		return lastDigits;
	}

	@Override
	public String toString() {
		return "expData : " + expData + " lastDigits : " + lastDigits;
	}

}
