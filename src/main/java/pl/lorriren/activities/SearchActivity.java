/*
 * Searches product titles for a typed word and shows the hits in two collapsible lists. The
 * library list holds local, user and DRM products merged with undownloaded server products; the
 * shop list holds results from the product manager. A search can start from the navigation edit
 * box, the hardware search key or a key passed in the starting intent. search() does the work on a
 * background thread and posts each list's results back through myHandler. The shared lastWord
 * field stops the same word from being searched twice in a row and lets results from an older
 * search be dropped.
 */
package pl.lorriren.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.actions.OpenBookAction;
import pl.lorriren.actions.Runner;
import pl.lorriren.actions.ShowConfirmOnlineAction;
import pl.lorriren.actions.ShowDownloadAction;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.drm.DRM;
import pl.lorriren.prod.LocalProductInfo;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.prod.ProductMerger;
import pl.lorriren.prod.SimpleProduktInfo;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.sapi.SerwerStatusChanged;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;
import pl.lorriren.views.DownloadToolBar;
import pl.lorriren.views.LeftMenu;
import pl.lorriren.views.NavigationBar;

public class SearchActivity extends BaseActivity implements NavigationBar.OnButtonClickListener, SerwerStatusChanged, View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String ACTIVITY_TRACK_NAME = "WidokSzukaj";

	private ListView LibraryProducts;
	private ListView ShopProducts;

	private ProduktListAdapter adapterLibrary;
	private ProduktListAdapter adapterShop;

	/**
	 * Last word that passed validation and was searched. It starts empty, so the first valid word
	 * always runs. It is written and read only on the UI thread: in search() and in the runnables
	 * posted to myHandler.
	 */
	private String lastWord = "";

	private View ShopHead;
	private View LibraryHead;
	private View ShopPlusMinus;
	private View LibraryPlusMinus;
	private View ShopProductsLay;
	private View LibraryProductsLay;

	/**
	 * Loading indicators for the library and shop sections. AnimationStart shows both, and
	 * AnimationStop hides each one separately.
	 */
	private View ProgresLibraryLayout;
	private View ProgresLibraryShop;

	private DownloadToolBar ToolBar;

	/**
	 * Picks the header drawable for the current skin and applies it to both section headers. Any
	 * skin other than SKIN_PLAY or SKIN_WP keeps the default. Padding is set after the background
	 * because a new background drawable can replace a view's padding with its own.
	 */
	public void ReloadSkin() {
		int barLayRid = R.drawable.search_small_header;
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			barLayRid = R.drawable.search_small_header_play;
			break;
		case Skin.SKIN_WP:
			barLayRid = R.drawable.search_small_header_wp;
			break;
		}

		LibraryHead.setBackgroundResource(barLayRid);
		ShopHead.setBackgroundResource(barLayRid);

		int padding = (int) getResources().getDimension(R.dimen.search_padding);
		LibraryHead.setPadding(padding, 0, padding, 0);
		ShopHead.setPadding(padding, 0, padding, 0);
	}

	@Override
	protected void onResume() {
		// Headers are redrawn only when the live skin differs from the one recorded in curentSkin.
		if(curentSkin != Skin.getSkin()) {
			ReloadSkin();
		}
		
		// The shop adapter is rebound here as well as in onCreate. This points the shared
		// ImageDownloader singleton back at this screen's shop list each time the screen resumes.
		ImageDownloader.getInstance().bindWithList(adapterShop);

		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		this.body = (LinearLayout) findViewById(R.id.Body);

		// Both adapters must exist before the list views receive them below. Results later replace
		// their contents with clear() followed by addElements().
		adapterLibrary = new ProduktListAdapter(ProduktListAdapter.VIEW_TYPE_LIST, this);
		adapterShop = new ProduktListAdapter(ProduktListAdapter.VIEW_TYPE_LIST, this);

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);

		ProgresLibraryLayout = findViewById(R.id.ProgresLibraryLayout);
		ProgresLibraryShop = findViewById(R.id.ProgresLibraryShop);
		LibraryProducts = (ListView) findViewById(R.id.LibraryProducts);
		ShopProducts = (ListView) findViewById(R.id.ShopProducts);
		LibraryHead = findViewById(R.id.LibraryHead);
		ShopHead = findViewById(R.id.ShopHead);
		LibraryPlusMinus = findViewById(R.id.LibraryPlusMinus);
		ShopPlusMinus = findViewById(R.id.ShopPlusMinus);
		LibraryProductsLay = findViewById(R.id.LibraryProductsLay);
		ShopProductsLay = findViewById(R.id.ShopProductsLay);

		ToolBar = (DownloadToolBar) findViewById(R.id.ToolBar);
		ToolBar.Initlize(this);

		LibraryProducts.setAdapter(adapterLibrary);
		ShopProducts.setAdapter(adapterShop);

		navigation.HideSeparator();
		navigation.ButtonAddHide();
		navigation.ButtonShopHide();
		navigation.EditShow();
		navigation.ButtonsAddListener(this);
		LibraryHead.setOnClickListener(this);
		ShopHead.setOnClickListener(this);

		LibraryProducts.setOnItemClickListener(this);
		ShopProducts.setOnItemClickListener(this);

		// The server status listener registered here is removed again in onDestroy, so the two
		// calls must stay paired.
		ServerAPI.getInstance().addSerwerChangeListener(this);
		ImageDownloader.getInstance().bindWithList(adapterShop);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			String SearchKey = bundle.getString("SearchKey");
			navigation.EditSetText(SearchKey);
			// An intent key of three or more characters starts a search at once. A shorter key is
			// only placed in the edit box, without the toast that search() would show.
			if(SearchKey.length() > 2) search(SearchKey);
		}

		// kolorujemy wyszukaj w menu
		this.menuLeft.HighLight(LeftMenu.ITEM_SEARCH);

	}

	@Override
	protected void onDestroy() {
		ServerAPI.getInstance().removeSerwerChangeListener(this);
		ImageDownloader.getInstance().undBindList();
		if(ToolBar != null) ToolBar.Release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the search key (repeat count 0) searches the edit box text.
		// Held-key repeats and all other keys, back included, go to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			if (event.getRepeatCount() == 0) {
				String word = navigation.EditGetText();
				search(word);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		case KeyEvent.KEYCODE_BACK:
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void OnClickListener(View button, int buttonId) {
		switch (buttonId){
			// The search button takes the same path as the hardware search key. Every other
			// navigation button is handled by BaseActivity.
			case NavigationBar.BUTTON_SEARCH:
				String word = navigation.EditGetText();
				search(word);
				break;
			default:
				super.OnClickListener(button, buttonId);
		}
	}
	
	/**
	 * Shows the go-online confirmation through Runner. It is posted to myHandler because it is
	 * also called from BackgroundConnect's worker thread. Confirming calls BackgroundConnect
	 * again, so the check repeats until the server test passes or the dialog is not confirmed.
	 */
	private void ConfirmGoOnline() {
		this.myHandler.post(new Runnable() {
			@Override
			public void run() {
				Runner.getInstance().Run(SearchActivity.this, new ShowConfirmOnlineAction(true, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SearchActivity.this.BackgroundConnect();
						}
					}));
			}
		});
	}

	/**
	 * When the online preference is off, asks for confirmation straight away. Otherwise
	 * ServerAPI.Test() runs on a daemon thread away from the UI thread, and a failed test leads to
	 * the confirmation.
	 */
	private void BackgroundConnect() {
		if(!ServerAPI.getInstance().isCanOnlinePreference()) {
			ConfirmGoOnline();
		} else {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					if(!ServerAPI.getInstance().Test()) {
						ConfirmGoOnline();
					}

				}

			});
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Pobiera wszystkie produkty lokalne (biblioteka i również użytkownika)
	 */
	private Product[] getLibraryProducts() {
		// Regular local products, user products and the local DRM ids are combined by the
		// local-side merge.
		LocalProductInfo[] local = LocalLIBManager.getInstance().getLocal();
		LocalProductInfo[] userLocal = LocalLIBManager.getInstance().getUserLocal();
		int[] drmIds = DRM.getInstance().getLocalDrmInts();

		return ProductMerger.MergeLocalSide(local, userLocal, drmIds);
	}

	/**
	 * Pobiera wszystkie produkty na serwerze które nie zostały jeszcze pobrane
	 */
	private Product[] getUndownloadedProducts() {
		Product[] products = new Product[0];

		// Returns an empty array until the sync manager reports synchronized. Until then a search
		// finds only local products.
		if(ServerAPI.getInstance().getSynchroManager().isSynchronized()) {

			LocalProductInfo[] local = LocalLIBManager.getInstance().getLocal();
			int[] drmIds = DRM.getInstance().getLocalDrmInts();
			SimpleProduktInfo[] serwer = ServerAPI.getInstance().getSynchroManager().getSerwerProducts();

			products = ProductMerger.MergeSerwerSide(serwer, local, drmIds);

		}
		return products;
	}

	/**
	 * Wyszukiwanie wszystkich produktow dopasowanych do hasła (wszelkie ignorowanie wielkosci znaków)
	 */
	private Product[] getMergedProducts(String word) {
		// Matching is a case-insensitive substring test on the product name. For example, "Tal"
		// becomes "tal" and matches "Fairy Tales", because "fairy tales" contains "tal". Library
		// matches come first, then undownloaded ones, each in source order.
		word = word.toLowerCase();

		Product[] lib = getLibraryProducts();
		Product[] und = getUndownloadedProducts();

		List<Product> finded = new ArrayList<Product>();
		for(int i = 0 ; i < lib.length; i++) {
			String text = lib[i].getName().toLowerCase();
			if(text.contains(word)) {
				finded.add(lib[i]);
			}
		}
		for(int i = 0 ; i < und.length; i++) {
			String text = und[i].getName().toLowerCase();
			if(text.contains(word)) {
				finded.add(und[i]);
			}
		}

		Product[] re = new Product[finded.size()];
		finded.toArray(re);

		return re;
	}

	private void search(final String word) {
		
		// Every call is tracked, including repeated words and too-short words that are rejected
		// below.
		GoogleAnalytics.TrackEventSearchWord(word);
		
		// Repeating the last searched word does nothing, not even a toast. Empty words and words
		// of one or two characters get separate toasts and leave lastWord unchanged. For example,
		// "ab" is rejected while "abc" searches.
		if(!lastWord.equals(word)) {
			if(word.length() == 0) {
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_search_word_length_0);
			} else if(word.length() <= 2) {
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_search_word_length_2);
			} else {
				// lastWord is set before the worker starts, so results posted later can be
				// compared with it.
				lastWord = word;

				// Both lists stay hidden behind their indicators until each section's results
				// arrive.
				AnimationStart();

				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {

						/*
						 * Przeszukiwanie biblioteki
						 */
						final Product[] local = getMergedProducts(word);
						// Library results are posted before the server query begins, so the
						// library list can appear while the shop search is still running.
						myHandler.post(new Runnable() {

							@Override
							public void run() {
								// A newer search has taken over the lists; its results stay.
								if(!word.equals(lastWord))
									return;
								adapterLibrary.clear();
								adapterLibrary.addElements(local);
								AnimationStop(true, false);
								// An empty library result closes the section again right after
								// AnimationStop opened it, and shows the plus icon. onClick then
								// will not expand the section while its adapter is empty.
								if(local.length == 0) {
									LibraryProductsLay.setVisibility(View.GONE);
									LibraryPlusMinus.setBackgroundResource(R.drawable.plus_bcg);
								}
							}
						});

						/*
						 * Przeszukiwanie serwera
						 */
						final Product[] serwer = ProductManager.getInstance().getSearch(word);
						myHandler.post(new Runnable() {

							@Override
							public void run() {
								// Same staleness check for shop results. If "abc" and then "abcd"
								// were searched, shop results for "abc" arriving later find
								// lastWord equal to "abcd" and are dropped.
								if(!word.equals(lastWord))
									return;
								adapterShop.clear();
								adapterShop.addElements(serwer);
								AnimationStop(false, true);
							}
						});

					}
				});

				t.start();
			}
		}
	}

	public void AnimationStart() {
		LibraryProductsLay.setVisibility(View.GONE);
		ShopProductsLay.setVisibility(View.GONE);

		ProgresLibraryLayout.setVisibility(View.VISIBLE);
		ProgresLibraryShop.setVisibility(View.VISIBLE);
	}

	/**
	 * Each flag ends one section's loading state on its own, showing its list and the minus icon.
	 * The worker calls this once per section as results arrive.
	 */
	public void AnimationStop(boolean library, boolean shop) {
		if (library) {
			ProgresLibraryLayout.setVisibility(View.GONE);
			LibraryProductsLay.setVisibility(View.VISIBLE);
			LibraryPlusMinus.setBackgroundResource(R.drawable.minus_bcg);
		}

		if (shop) {
			ProgresLibraryShop.setVisibility(View.GONE);
			ShopProductsLay.setVisibility(View.VISIBLE);
			ShopPlusMinus.setBackgroundResource(R.drawable.minus_bcg);
		}
	}

	@Override
	public void StateChanged(int Status) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to Runner before the base class, so actions started through Runner
		// receive it.
		Runner.getInstance().NotifyActivityResultBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.LibraryHead:
				// The library header toggles only when there are results. The shop header below
				// toggles even when its list is empty.
				if (adapterLibrary.getCount() == 0)
					break;
				if (LibraryProductsLay.getVisibility() == View.GONE) {
					LibraryProductsLay.setVisibility(View.VISIBLE);
					LibraryPlusMinus.setBackgroundResource(R.drawable.minus_bcg);
				} else {
					LibraryProductsLay.setVisibility(View.GONE);
					LibraryPlusMinus.setBackgroundResource(R.drawable.plus_bcg);
				}
				break;
			case R.id.ShopHead:
				if (ShopProductsLay.getVisibility() == View.GONE) {
					ShopProductsLay.setVisibility(View.VISIBLE);
					ShopPlusMinus.setBackgroundResource(R.drawable.minus_bcg);
				} else {
					ShopProductsLay.setVisibility(View.GONE);
					ShopPlusMinus.setBackgroundResource(R.drawable.plus_bcg);
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.LibraryProducts:
				Product p = adapterLibrary.getItem(position);
				if ((p != null)) {
					// Library items respond only when not loading, when they are library files and
					// when they have no children. FILESTATUS_100 opens the item, FILESTATUS_050
					// opens it only for MP3, and any other status shows the download action.
					if (p.isLoading() == false && p.isLibFile() && !p.hasChildrens()) {
						if (p.getFileStatus() == Product.FILESTATUS_100
								|| (p.getFileStatus() == Product.FILESTATUS_050 && p.getFileType() == TypeFile.MP3)) { // mamy utwor i jest odblokowany
							Runner.getInstance().Run(this, new OpenBookAction(p, false, false, true));
						} else {
							Runner.getInstance().Run(this, new ShowDownloadAction(p, adapterLibrary));
						}
					}
				}
				break;
			case R.id.ShopProducts:
				p =  adapterShop.getItem(position);
				if ((p != null)) {
					// A shop item that is not loading opens ProductActivity, with the product and
					// the category label under "katN" as extras.
					if (p.isLoading() == false) {
						Intent intent = new Intent(this, ProductActivity.class);
						intent.putExtra("produkt", p);
						intent.putExtra("katN", "Wyszukiwarka");
						startActivity(intent);
					}
				}
				break;
		}
	}
}
