/*
 * A run-once action that deletes all product records through ProductManager, under the key
 * "clearProductDB".
 */
package pl.lorriren.runonce;

import pl.lorriren.prod.ProductManager;

public class ClearProductDB implements RunOnceAction {
	private static final String KEY = "clearProductDB";
	
	@Override
	public void RunOnce() {
		ProductManager.getInstance().DeleteProductsRecords();
	}

	@Override
	public String getKey() {
		return KEY;
	}

}
