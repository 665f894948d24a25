/*
 * Orders Product objects by one mode chosen in the constructor. A null product sorts before any
 * non-null one, and identical references compare equal. The date modes put newer dates first and
 * break ties with SecondCondition, a case-insensitive name comparison. The title modes compare
 * lowercased names in ascending or descending order.
 */
package pl.lorriren.activities.adapters;

import java.util.Comparator;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.prod.Product;

public class ProduktComparator implements Comparator<Product>{
		
	/**
	 * Every non-null pair compares equal, so a stable sort keeps the input order.
	 */
	public static final int ORDER_NONE = -1;
	
	/**
	 * Sortowanie listy katalogu po ostatnim uzyciu;
	 */
	public static final int ORDER_BY_LATEST_LOCAL = 0;
	
	/**
	 * Sortowanie listy katalogu po ostatnim uzyciu;
	 */
	public static final int ORDER_BY_LATEST_LOCAL_PRENUM = 1;

	
	/**
	 * Sortowanie listy katalogu wg tytułów rosnąco
	 */
	public static final int ORDER_BY_TYTUL_ASC = 2;
	
	/**
	 * Sortowanie listy katalogu wg tytułów malejąco
	 */
	public static final int ORDER_BY_TYTUL_DESC = 3;
	
	/**
	 * Sortownie wg daty pobrania rosnaca
	 */
	public static final int ORDER_BY_POBRANE_ASC = 4;
	
	/**
	 * Sortownie wg daty pobrania malejaca
	 */
	public static final int ORDER_BY_POBRANE_DESC = 5;
	
	/**
	 * Sortowanie wg daty zamówienia produktu
	 */
	public static final int ORDER_BY_ORDER_TIME = 6;
	
	/**
	 * Sortowanie wg daty modyfikacji
	 */
	public static final int ORDER_BY_MODYFICATION_DATE = 7;
	
	/**
	 * Sortowanie wg daty aktywacji
	 */
	public static final int ORDER_BY_ACTIVATION_DATE = 8;
	
	/**
	 * The constructor always overwrites this default; a mode matching no case leaves compare
	 * returning 0 for distinct non-null products.
	 */
	private int mode = ProduktComparator.ORDER_BY_LATEST_LOCAL;
	
	public ProduktComparator(int mode)
	{
		this.mode = mode;
	}
	
	/**
	 * Used as the tie-breaker: compares lowercased names. Any exception, such as a null name, is
	 * printed in debug mode and then treated as equal.
	 */
	private int SecondCondition(Product object1, Product object2)
	{
		int re;
		try
		{
			re = object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
		} catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
			
			re = 0;
		}
		
		return re;		
	}

	@Override
	public int compare(Product object1, Product object2) {
		int re = 0;
		
		// For example, compare(null, p) gives -1, so nulls sort to the front.
		if (object1 == null && object2 != null)
			re = -1;
		else if (object1 != null && object2 == null)
			re = 1;
		else if (object1 == null && object2 == null)
			re = 0;
		else if (object1 == object2)
			re = 0;
		else
		{
			switch (mode)
			{
				case ORDER_NONE:
				{
					re = 0;
					break;
				}
				case ORDER_BY_LATEST_LOCAL_PRENUM:
				{
					// An earlier date yields 1, which places later dates first; a product opened
					// today sorts ahead of one opened yesterday.
					if (object1.getLastOpenPrenumAsDate().before(object2.getLastOpenPrenumAsDate()))
						re = 1;
					else if (object1.getLastOpenPrenumAsDate().after(object2.getLastOpenPrenumAsDate()))
						re = -1;

					if (re == 0)
						re = SecondCondition(object1, object2);

					break;
				}
				case ORDER_BY_LATEST_LOCAL:
				{
					if (object1.getLastOpenAsDate().before(object2.getLastOpenAsDate()))
						re = 1;
					else if (object1.getLastOpenAsDate().after(object2.getLastOpenAsDate()))
						re = -1;

					if (re == 0)
						re = SecondCondition(object1, object2);
					
					break;
				}
				
				case ORDER_BY_TYTUL_ASC:
				{
					re = object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
					
					if (re == 0)
						re = SecondCondition(object1, object2);

					// Clamps the string difference to -1, 0 or 1.
					if (re > 0)
						re = 1;
					else if (re < 0)
						re = -1;

					break;
				}
				case ORDER_BY_TYTUL_DESC:
				{
					// The sign is flipped for descending order, and names that are equal stay at 0
					// without a tie-breaker.
					re = object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
					
					if (re == 0)
						re = 0;
					else
					if (re > 0)
						re = -1;
					else
						re = 1;

					break;
				}
				case ORDER_BY_POBRANE_ASC:
				{
					break;
				}
				case ORDER_BY_POBRANE_DESC:
				{
					break;
				}
				case ORDER_BY_ORDER_TIME:
				{
					re = 0;
					// A smaller order date gives 1, so newer orders lead; for example, order dates
					// 100 and 200 give 1.
					if (object1.getOrderDate()!= object2.getOrderDate())
					{
					if (object1.getOrderDate() < object2.getOrderDate())
						re = 1;
					else
						re = -1;
					}

					if (re == 0)
						re = SecondCondition(object1, object2);
					
					break;
				}
				case ORDER_BY_MODYFICATION_DATE:
				{
					// Same newest-first rule as the other date modes, applied to the modification
					// date.
					if (object1.getLastModAsDate().before(object2.getLastModAsDate()))
						re = 1;
					else if (object1.getLastModAsDate().after(object2.getLastModAsDate()))
						re = -1;

					if (re == 0)
						re = SecondCondition(object1, object2);
					
					break;
				}
				case ORDER_BY_ACTIVATION_DATE:
				{
					if (object1.getActivationDateAsDate().before(object2.getActivationDateAsDate()))
						re = 1;
					else if (object1.getActivationDateAsDate().after(object2.getActivationDateAsDate()))
						re = -1;

					if (re == 0)
						re = SecondCondition(object1, object2);
					
					break;
				}
			}
		}
		
		return re;
	}

}
