/*
 * Holds one payment choice, either a bitmap or a text label, together with an action id. The
 * constructor that is used fixes the type, and the content field that constructor does not set
 * stays null.
 */
package pl.lorriren.activities.adapters;

import android.graphics.Bitmap;

public class PayOption {
	public static final int PAY_IMAGE = 0;
	public static final int PAY_TEXT  = 1;
	
	private int payType = PAY_IMAGE;
	private Bitmap obrazek;
	private String tekst;
	private int actinId;
	
	public PayOption(Bitmap b, int actionId)
	{
		payType = PAY_IMAGE;
		obrazek = b;
		actinId = actionId;
	}
	
	public PayOption(String s, int actionId)
	{
		payType = PAY_TEXT;
		tekst = s;
		actinId = actionId;
	}
	
	public int getType()
	{
		return payType;
	}
	
	public Bitmap getBitmap()
	{
		return obrazek;
	}
	
	public String getText()
	{
		return tekst;
	}
	
	public int getActionId()
	{
		return actinId;
	}

}
