/*
 * A run-once action that asks ProductManager to update the display info of all products, under the
 * key "setAllProductsDisplayed".
 */
package pl.lorriren.runonce;

import pl.lorriren.prod.ProductManager;

public class SetAllProductsDisplayed implements RunOnceAction {
	private static final String KEY = "setAllProductsDisplayed";
	
	@Override
	public void RunOnce() {
		ProductManager.getInstance().UpdateAllDisplayInfo();
	}

	@Override
	public String getKey() {
		return KEY;
	}

}
