/*
 * Shows up to 10 recommended products of one product type in the shop list. The constructor maps
 * the type to a navigation tab, a layout tab and a header string. run applies these and starts the
 * loading animation, then fetches on a daemon thread and posts the result to the UI thread.
 */
package pl.lorriren.actions.shop;

import android.app.Activity;
import android.os.Handler;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.actions.Action;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.structs.TypeProduct;
import pl.lorriren.views.NavigationBar;

public class ShowRecomendedAction implements Action {

	private int typProduktu;
	private Handler myHandler;
	private int hash;
	private int tab;
	private int layTab;
	private int title;

	public ShowRecomendedAction(int typProduktu, int hash) {
		this.typProduktu = typProduktu;
		this.myHandler = new Handler();
		this.hash = hash;
		// A type other than the three handled cases leaves tab, layTab and title at 0, and those
		// values still go to the activity in run.
		switch (this.typProduktu) {
		case TypeProduct.EBOOK:
			this.tab = NavigationBar.BUTTON_TAB_EEBOOK;
			this.layTab = ShopActivity.LAYOUT_EBOOK;
			this.title = R.string.recomended_header_ebook;
			break;
		case TypeProduct.AUDIOBOOK:
			this.tab = NavigationBar.BUTTON_TAB_AUDIOBOOK;
			this.layTab = ShopActivity.LAYOUT_AUDIOBOOK;
			this.title = R.string.recomended_header_audiobook;
			break;
		case TypeProduct.EPRASA:
			this.tab = NavigationBar.BUTTON_TAB_PRESS;
			this.layTab = ShopActivity.LAYOUT_PRESS;
			this.title = R.string.recomended_header_press;
			break;
		}
	}

	@Override
	public void run(Activity provider) {
		ShopActivity activity = (ShopActivity) provider;

		Recomended(activity);
	}

	private void Recomended(final ShopActivity activity) {
		activity.HightLightTab(tab);
		activity.setLayoutTab(layTab);
		activity.setHeader2Text(title);
		activity.AnimationStart();

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				// wyciagnij recomended

				final Product prd[] = ProductManager.getInstance().getPolecane(10,
						typProduktu);

				// The staleness check runs on the worker thread before posting, and again on the UI
				// thread, as an action may start in between. A newer action makes this result go
				// unused.
				if (hash == activity.getLastActionHash()) {
					myHandler.post(new Runnable() {

						@Override
						public void run() {

							if (hash != activity.getLastActionHash())
								return;
							// A failed fetch gives null and shows a toast, yet the list layout is
							// shown and the last-pack flag is set in both cases, as
							// recommendations come from a single fetch.
							if (prd != null) {
								activity.updateListView(prd, false);
							} else {
								ZLAndroidApplication.Instance().ToastMessage(
										R.string.msg_cant_load_products);
							}

							activity.setVisibleLayout(ShopActivity.VISIBLE_PRODUCTLIST, true);
							activity.setLastPackInfo(true);

						}
					});
				}
			}
		});

		// As a daemon, the fetch thread does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}
}
