/*
 * Loads the next page of up to 10 products for one category into the shop list. The constructor
 * fixes the category, sort column and direction and labels the adapter. run prepares the tab,
 * headers and layout on the calling thread, then fetches on a daemon thread, starting at the
 * adapter's current element count. Results are applied only while this action's hash still equals
 * the activity's last action hash, so a newer action makes this one's result go unused.
 */
package pl.lorriren.actions.shop;

import android.app.Activity;
import android.os.Handler;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.actions.Action;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.structs.Kategoria;

public class LoadAndShowProducts implements Action {

	private int kolumn;
	private int dir;
	/**
	 * Order option given to setOrderDesc; a negative value leaves the order description unchanged.
	 */
	private int contextMenu;
	private ProduktListAdapter adapter;
	private Kategoria kategory;
	private boolean clearAdapter;
	private Handler myHandler;
	private int tab;
	/**
	 * Identity of this action; a result is applied only while it equals the activity's last action
	 * hash.
	 */
	private int hash;

	/**
	 * The adapter label joins tabN and the category name with " - ", e.g. tab "A" and category "B"
	 * give "A - B"; kategory must be non-null here.
	 */
	public LoadAndShowProducts(int tab, ProduktListAdapter adapter,
			String tabN, Kategoria kategory, int kolumn, int dir,
			int contextMenu, boolean clearAdapter, int hash) {
		this.kolumn = kolumn;
		this.dir = dir;
		this.contextMenu = contextMenu;
		this.adapter = adapter;
		this.kategory = kategory;
		this.clearAdapter = clearAdapter;
		this.myHandler = new Handler();
		this.tab = tab;
		this.hash = hash;
		this.adapter.setKatName(tabN + " - " + kategory.getNazwa());
	}

	@Override
	public void run(Activity provider) {
		ShopActivity activity = (ShopActivity) provider;
		
		loadProductList(activity);
	}

	private void loadProductList(final ShopActivity provider) {

		// Clearing first makes getCountProperElements return 0, so the fetch below starts from
		// offset 0 instead of continuing after the items already shown.
		if (clearAdapter) {
			adapter.clear();
			provider.AnimationStart();
		}

		provider.HightLightTab(tab);

		provider.setHeader2Text(kategory.getNazwa());
		// A negative item count leaves the count suffix out.
		if (kategory.getPozycji() >= 0)
			provider.setHeader2Pozs(" (" + kategory.getPozycji() + ")");
		
		provider.setVisibleLayout(ShopActivity.VISIBLE_PRODUCTLIST,kategory.getId() < 0);
		
		// An empty adapter resets the last-pack flag so that paging can load again.
		if (adapter.getCountProperElements() == 0)
			provider.setLastPackInfo(false);

		if (contextMenu >= 0)
			provider.setOrderDesc(contextMenu);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				// Offset is the adapter's current count and the page size is 10, e.g. 20 items
				// shown fetch items 20 to 29.
				final Product prd[] = ProductManager.getInstance()
						.getListProducts(kategory.getId(),
								adapter.getCountProperElements(), 10, kolumn,
								dir);

				if(hash == provider.getLastActionHash()){
					// A null result means the load failed; the toast is posted to the UI thread
					// through the handler.
					if (prd == null) {
						myHandler.post(new Runnable() {

							@Override
							public void run() {
								provider.removeLoadingElement();
								ZLAndroidApplication.Instance().ToastMessage(
										R.string.msg_cant_load_products);
							}
						});
	
					} else {
						// A page shorter than 10 marks the end of the list.
						if (prd.length < 10)
							provider.setLastPackInfo(true);
						provider.removeLoadingElement();
						provider.updateListView(prd, !clearAdapter);
						
						myHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(kategory.getId() >= 0)
									provider.setVisibleLayout(ShopActivity.VISIBLE_PRODUCTLIST, false);
								else
									provider.setVisibleLayout(ShopActivity.VISIBLE_PRODUCTLIST, true);
							}
						});
					}
				}

			}
		});

		t.setDaemon(true);
		t.start();

	}

	/**
	 * Two actions are equal when their categories have the same id; null or any other type ends in
	 * a caught exception and gives false.
	 */
	@Override
	public boolean equals(Object o) {
		try{
			LoadAndShowProducts lasp = (LoadAndShowProducts) o;
			if(lasp.kategory.getId() == this.kategory.getId())
				return true;
			else 
				return false;
		}catch (Exception e) {
			return false;
		}
	}

}
