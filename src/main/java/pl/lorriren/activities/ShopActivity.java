/*
 * Drives the shop screen by swapping between four panes: a loading animation, a
 * recommended-products pager, a category list and a product list. The panes are filled from server
 * calls run on background threads, and the results are posted back to the UI thread through
 * myHandler. Navigation requests go through Runner as action objects carrying a hash from
 * ActionHash, and each async callback compares its hash with getLastActionHash so only the newest
 * request may change the visible pane. Category arrays are cached in static fields, product pages
 * load as the user scrolls to the end, and the chosen sort is kept in kolumn, dir and contextMenu
 * so later pages reuse it. Colours and backgrounds follow the current Skin and are reapplied on
 * resume when it has changed.
 */
package pl.lorriren.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.NextoExceptionHandler;
import pl.lorriren.actions.Runner;
import pl.lorriren.actions.ShowConfirmOnlineAction;
import pl.lorriren.actions.shop.LoadAndShowProducts;
import pl.lorriren.actions.shop.ShowLayoutViewAction;
import pl.lorriren.actions.shop.ShowRecomendedAction;
import pl.lorriren.activities.adapters.KategoriaListAdapter;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.activities.adapters.RecomendedAdapter;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.sapi.SerwerStatusChanged;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.structs.Kategoria;
import pl.lorriren.structs.OrderDir;
import pl.lorriren.structs.OrderKolumn;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeProduct;
import pl.lorriren.views.BanerButton;
import pl.lorriren.views.DownloadToolBar;
import pl.lorriren.views.LeftMenu;
import pl.lorriren.views.NavigationBar;
import pl.lorriren.views.RecomendedSelector;
import pl.lorriren.views.ShelvesGridView;
import pl.lorriren.views.VerticalScrollView;

/**
 * Listens to server status changes, item clicks in both lists, navigation-bar buttons,
 * product-list scrolling, finished cover downloads and plain view clicks. ImageIsReady posts its
 * work to myHandler instead of touching the adapter directly.
 */
public class ShopActivity extends BaseActivity implements SerwerStatusChanged,
		AdapterView.OnItemClickListener, NavigationBar.OnButtonClickListener, AbsListView.OnScrollListener,
		ImageDownloader.BigImageReady, View.OnClickListener {

	/**
	 * Tab codes used by setLayoutView and BackgroundConnect. In BackgroundConnect, any go_to other
	 * than 1, 2 or 3 falls to the recommended branch.
	 */
	public final static int LAYOUT_RECOMENDED = 0;
	public final static int LAYOUT_EBOOK = 1;
	public final static int LAYOUT_AUDIOBOOK = 2;
	public final static int LAYOUT_PRESS = 3;

	public final static int LIMIT = 10;

	/**
	 * Intent extra key read in onCreate. Its int value picks the first tab to open.
	 */
	public final static String SHOP_GOTO = "ShopGoTo";
	
	/**
	 * Pane selectors for setVisibleLayout. They are numbered separately from the LAYOUT_ tab
	 * codes, although both start at 0.
	 */
	public final static int VISIBLE_RECOMENDED = 0;
	public final static int VISIBLE_KATLIST = 1;
	public final static int VISIBLE_PRODUCTLIST = 2;
	public final static int VISIBLE_ANIMATION = 3;
	
	public static final String ACTIVITY_TRACK_NAME = "WidokSklep";

	private int layout_tab;
	private View ProgresLayout;
	private ViewPager RecomendedSlider;
	private RecomendedSelector DotSelector;
	private VerticalScrollView ShopLayRecomended;
	private View ShopLayProducts;
	private View ShopLayKat;
	private ListView ShopListKat;
	private ListView ShopListProducts;
	private KategoriaListAdapter katAdapter;
	private ProduktListAdapter productAdapter;
	private Kategoria kategory;
	private ImageView TriangleDown;
	private View ShopOrderBody;
	private TextView ShopProductKatNames;
	private TextView ShopProductKatCount;
	private TextView ShopProductOrder;
	private LinearLayout ShopProductOrderLay;
	private BanerButton BanerButton1;
	private BanerButton BanerButton2;
	private LinearLayout BanerButton1Lay;
	private LinearLayout BanerButton2Lay;
	private Button ButtonShopEbooki;
	private Button ButtonShopAudiobooki;
	private Button ButtonShopEprasa;
	private DownloadToolBar downloadToolBar;
	/**
	 * Labels of the sort dialog. Each position must match the switch in createOrderAlert and the
	 * range check in setOrderDesc(int), so reordering labels changes which column and direction
	 * each one sends.
	 */
	final CharSequence[] orderItems = { "Nowości", "Bestseller", "Nazwa A-Z",
			"Nazwa Z-A", "Cena - rosnąco", "Cena - malejąco",
			"Ocena - rosnąco", "Ocena - malejąco" };
	private View ShopProductOrderHLine;
	private View ShopProductOrderVLine;
	private ImageView ShelveImage;

	/**
	 * True from the moment a page request is queued until removeLoadingElement clears it. While
	 * true, onScrollStateChanged starts no further page request.
	 */
	private boolean loading_last = false;
	/**
	 * Set through setLastPackInfo; while true, reaching the end of the product list requests
	 * nothing more.
	 */
	private boolean lastPack = false;

	/**
	 * Current sort column and direction. A category tap resets them to newest-first, and every
	 * LoadAndShowProducts request, paging ones included, reads them.
	 */
	private int kolumn = OrderKolumn.ACTIVATION_DATE_POWIAZANYCH_PRODUKTOW;
	private int dir = OrderDir.DESC;
	/**
	 * Index into orderItems of the chosen sort, sent with each request; the banner buttons send -1
	 * instead of this field.
	 */
	private int contextMenu = 0;
	/**
	 * Set by onScroll when the last row is on screen, and read by onScrollStateChanged to decide
	 * whether to fetch the next page.
	 */
	private boolean ready = false;

	private RecomendedAdapter recomendedAdapter;

	/**
	 * Hides all four panes first, so at most one is visible afterwards. ShopOrderBody is hidden
	 * for the category and recommended panes, shown for the product list, and left as it was for
	 * the animation pane. hideOrder matters only for the product list, where it hides both the
	 * sort selector and the item count.
	 */
	public void setVisibleLayout(int vLayout, boolean hideOrder){
		ProgresLayout.setVisibility(View.GONE);
		ShopLayRecomended.setVisibility(View.GONE);
		ShopLayProducts.setVisibility(View.GONE);
		ShopLayKat.setVisibility(View.GONE);
		
		switch (vLayout) {
			case VISIBLE_ANIMATION:
				ProgresLayout.setVisibility(View.VISIBLE);
				break;
			case VISIBLE_KATLIST:
				ShopOrderBody.setVisibility(View.GONE);
				ShopLayKat.setVisibility(View.VISIBLE);
				break;
			case VISIBLE_RECOMENDED:
				ShopOrderBody.setVisibility(View.GONE);
				ShopLayRecomended.setVisibility(View.VISIBLE);
				break;
			case VISIBLE_PRODUCTLIST:
				ShopOrderBody.setVisibility(View.VISIBLE);
				ShopLayProducts.setVisibility(View.VISIBLE);
				if (hideOrder){
					hideProductOrder();
				} else {
					showProductsOrder();
				}
				break;
		}
	}

	private void hideProductOrder() {
		ShopProductOrderLay.setVisibility(View.GONE);
		ShopProductKatCount.setVisibility(View.GONE);
	}

	private void showProductsOrder() {
		ShopProductOrderLay.setVisibility(View.VISIBLE);
		ShopProductKatCount.setVisibility(View.VISIBLE);
	}

	/**
	 * Records the tab, logs the category view, shows the matching pane and highlights the
	 * side-menu item. For the three product tabs the category pane is shown at once and filled
	 * from the cache; on a cache miss, loadKatAsync posts the animation, which covers the list
	 * until the load ends. The recommended tab only switches pane and loads nothing itself.
	 */
	public void setLayoutView(int layout_tab, int hash) {
		this.layout_tab = layout_tab;
		switch (layout_tab) {
			case LAYOUT_RECOMENDED:
				GoogleAnalytics.TrackEventShowCategory("Polecane");
				setVisibleLayout(VISIBLE_RECOMENDED, false);
				menuLeft.HighLight(LeftMenu.ITEM_RECOMMENDED);
				break;
			case LAYOUT_EBOOK:
				GoogleAnalytics.TrackEventShowCategory("EBook");
				setVisibleLayout(VISIBLE_KATLIST, false);
				loadKatData(TypeProduct.EBOOK, hash);
				menuLeft.HighLight(LeftMenu.ITEM_EBOOK);
				break;
			case LAYOUT_AUDIOBOOK:
				GoogleAnalytics.TrackEventShowCategory("AudioBook");
				setVisibleLayout(VISIBLE_KATLIST, false);
				loadKatData(TypeProduct.AUDIOBOOK, hash);
				menuLeft.HighLight(LeftMenu.ITEM_AUDIOBOOK);
				break;
			case LAYOUT_PRESS:
				GoogleAnalytics.TrackEventShowCategory("Prasa");
				setVisibleLayout(VISIBLE_KATLIST, false);
				loadKatData(TypeProduct.EPRASA, hash);
				menuLeft.HighLight(LeftMenu.ITEM_PRESS);
				break;
		}
	}

	public void HightLightTab(int tab) {
		navigation.HightLight(tab);
	}

	public void setLayoutTab(int layTab) {
		layout_tab = layTab;
	}

	public void setHeader2Text(int resId) {
		ShopProductKatNames.setText(resId);
	}

	public void setHeader2Text(String text) {
		ShopProductKatNames.setText(text);
	}

	public void setHeader2Pozs(String text) {
		ShopProductKatCount.setText(text);
	}

	/**
	 * Category lists per product type. They are static, so a successful fetch is reused by later
	 * instances of this activity in the same process; null means not loaded yet or the last fetch
	 * returned nothing.
	 */
	private static Kategoria[] ebooki = null;
	private static Kategoria[] audiobooki = null;
	private static Kategoria[] eprasa = null;

	/**
	 * Fills the category adapter from the static cache for typProduktu, or starts a background
	 * fetch when that cache entry is null.
	 */
	private void loadKatData(final int typProduktu, final int hash) {
		Kategoria[] actual = null;
		switch (typProduktu) {
			case TypeProduct.EBOOK:
				actual = ebooki;
				break;
			case TypeProduct.EPRASA:
				actual = eprasa;
				break;
			case TypeProduct.AUDIOBOOK:
				actual = audiobooki;
				break;
		}

		if (actual == null) {
			loadKatAsync(typProduktu, hash);
		} else {
			katAdapter.setCollection(actual);
		}

	}

	/**
	 * Shows the animation, then fetches on a new thread that writes straight into the static
	 * cache; the UI step is posted back through myHandler.
	 */
	private void loadKatAsync(final int typProduktu, final int hash) {
		AnimationStart();
		Thread t = new Thread(new Runnable() {
			public void run() {
				// each category list is requested a second time if the first attempt fails
				switch (typProduktu) {
					case TypeProduct.EBOOK:
						ebooki = ServerAPI.getInstance().getKategorie(TypeProduct.EBOOK);
						if (ebooki == null){
							ebooki = ServerAPI.getInstance().getKategorie(TypeProduct.EBOOK);
						}
						break;
					case TypeProduct.AUDIOBOOK:
						audiobooki = ServerAPI.getInstance().getKategorie(TypeProduct.AUDIOBOOK);
						if (audiobooki == null){
							audiobooki = ServerAPI.getInstance().getKategorie(TypeProduct.AUDIOBOOK);
						}
						break;
					case TypeProduct.EPRASA:
						eprasa = ServerAPI.getInstance().getKategorie(TypeProduct.EPRASA);
						if (eprasa == null){
							eprasa = ServerAPI.getInstance().getKategorie(TypeProduct.EPRASA);
						}
						break;
				}

				myHandler.post(new Runnable() {
					public void run() {
						// The category cache is filled either way, but the list is filled and
						// shown only if no newer action has started since this load began.
						if (hash == ShopActivity.this.getLastActionHash()){
							// Reads the static cache again now that the worker has written it. If
							// both requests returned null, the field is still null and no new load
							// is started; tapping the tab again retries.
							if ((typProduktu == TypeProduct.EBOOK ? ebooki : typProduktu == TypeProduct.AUDIOBOOK ? audiobooki : eprasa) != null)
								loadKatData(typProduktu, hash);
							// Runs whether or not categories arrived, so a failed load ends on
							// whatever the category adapter already held rather than on the
							// animation.
							setVisibleLayout(ShopActivity.VISIBLE_KATLIST, false);
						}
						
					}
				});
			}
		});
		t.start();

	}

	/**
	 * Posts to the UI thread because it is called from the worker thread in BackgroundConnect. The
	 * listener passed to the confirm action calls BackgroundConnect again with the same go_to,
	 * repeating test and confirm until the server test passes.
	 */
	private void ConfirmGoOnline(final int go_to) {
		myHandler.post(new Runnable() {
			public void run() {
				Runner.getInstance().Run(ShopActivity.this,
						new ShowConfirmOnlineAction(true, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ShopActivity.this.BackgroundConnect(go_to);
							}
						}));
			}
		});
	}

	/**
	 * Fetches five recommended products on a daemon thread. On the UI thread it replaces the pager
	 * content and requests their large covers, which come back through ImageIsReady. The adapter
	 * update is not gated by hash, so a late result still refreshes the pager; only the pane
	 * switch and tab highlight wait for a matching hash. A null result shows a toast and keeps the
	 * old slides.
	 */
	private void Recomended(final int hash) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				final Product[] prd = ProductManager.getInstance().getPolecane(5);
				ShopActivity.this.myHandler.post(new Runnable() {
					public void run() {
						if (prd != null){
							ImageDownloader.getInstance()
								.getBigImage(prd, ShopActivity.this, ProduktListAdapter.VIEW_TYPE_GRID);
							recomendedAdapter.Clear();
							recomendedAdapter.addItems(prd);
							
						} else {
							ZLAndroidApplication.Instance().ToastMessage(R.string.msg_cant_load_products);
						}
						
						if (hash == ShopActivity.this.getLastActionHash()){
							setVisibleLayout(ShopActivity.VISIBLE_RECOMENDED, false);
							navigation.HightLight(NavigationBar.BUTTON_TAB_RECOMMENDED);
						}
						
					}
				});
			}
		});
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Draws a fresh hash first, which makes any pending older result stale even when the user is
	 * sent to the confirm dialog. If the online preference is off it asks first; otherwise a
	 * daemon thread tests the server and, on success, opens the requested tab on the UI thread, or
	 * asks again on failure. Only the recommended branch uses this hash; ShowEBooks and its
	 * siblings draw their own.
	 */
	private void BackgroundConnect(final int go_to){
		final int hash = ActionHash();
		if (!ServerAPI.getInstance().isCanOnlinePreference()) {
			ConfirmGoOnline(go_to);
		} else {
			Thread t = new Thread(new Runnable() {
				public void run() {
					if (ServerAPI.getInstance().Test()) {
						ShopActivity.this.myHandler.post(new Runnable() {
							public void run() {
								switch (go_to) {
								case LAYOUT_EBOOK:
									ShopActivity.this.ShowEBooks();
									break;
								case LAYOUT_AUDIOBOOK:
									ShopActivity.this.ShowAudioBooks();
									break;
								case LAYOUT_PRESS:
									ShopActivity.this.ShowPress();
									break;
								default:
											ShopActivity.this.Recomended(hash);
											break;
								}
							}
						});
					} else {
						ShopActivity.this.ConfirmGoOnline(go_to);
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}
		
	}

	/**
	 * Rebuilds the shelf image to the screen width minus a grid margin on each side. For example,
	 * 720 px wide with a 16 px margin gives a 688 px shelf. The pager descriptions are then
	 * reloaded; onCreate also calls this once so the shelf exists before any rotation.
	 */
	@Override
	protected void handleOrientationChange(Configuration config) {
		super.handleOrientationChange(config);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int gridMargin = (int) this.getResources().getDimension(R.dimen.grid_margin);
		ShelveImage.setImageBitmap(ShelvesGridView.getShelveLay(
				dm.widthPixels - (2 * gridMargin), false));
		
		recomendedAdapter.ReloadDesc();
	}

	/**
	 * Draws a filled, downward-pointing triangle in the skin's hover colour. The dimension is
	 * halved, and the bitmap is twice that wide and that tall: a 20 px dimension gives a 20 x 10
	 * bitmap with corners at (0,0) and (20,0) and the apex at (10,10). A dimension under 2 px
	 * halves to 0, which Bitmap.createBitmap refuses with an exception.
	 */
	private Bitmap getTriangle() {
		int shoulder = (int) ZLAndroidApplication.Instance().getResources()
				.getDimension(R.dimen.triangle_shoulder);
		shoulder = shoulder / 2;
		Bitmap triangle = Bitmap.createBitmap(2 * shoulder, shoulder,
				Bitmap.Config.ARGB_8888);
		Canvas plotno = new Canvas(triangle);
		Paint paint = new Paint();
		int colorRid = R.color.shop_navigation_button_hover;
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			colorRid = R.color.shop_navigation_button_hover_play;
			break;
		case Skin.SKIN_WP:
			colorRid = R.color.shop_navigation_button_hover_wp;
			break;
		}
		paint.setColor(ZLAndroidApplication.Instance().getResources()
				.getColor(colorRid));
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		path.moveTo(0, 0);
		path.lineTo(triangle.getWidth(), 0);
		path.lineTo(triangle.getWidth() / 2, triangle.getHeight());
		path.close();
		plotno.drawPath(path, paint);

		return triangle;
	}

	/**
	 * Starts from the default skin's resource ids and swaps in the play or wp set; any other skin
	 * keeps the defaults. It applies them to the lists, headers, order bar, banners and tab
	 * buttons, then lets the custom views and the pager adapter restyle themselves.
	 */
	public void ReloadSkin() {
		int listDividerColorRid = R.color.navigation_border;
		int textColorRid = R.color.navigation_text_color;
		int orderLayRid = R.drawable.order_select_lay;
		int banerButtonLayRid = R.drawable.button_baner_footer_bcg;
		int banerButtonBcgRid = R.drawable.button_baner_bcg;
		int recomButtonBcgRid = R.drawable.buy_button_lay;
		int recomButtonTextColorRid = R.color.shop_navigation_text_color;
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			listDividerColorRid = R.color.navigation_border_play;
			textColorRid = R.color.navigation_text_color_play;
			orderLayRid = R.drawable.order_select_lay_play;
			banerButtonLayRid = R.drawable.button_baner_footer_bcg_play;
			banerButtonBcgRid = R.drawable.button_baner_bcg_play;
			recomButtonBcgRid = R.drawable.buy_button_lay_play;
			recomButtonTextColorRid = R.color.shop_navigation_text_color_play;
			break;
		case Skin.SKIN_WP:
			listDividerColorRid = R.color.shop_free_fragment_wp;
			textColorRid = R.color.navigation_text_color_wp;
			orderLayRid = R.drawable.order_select_lay_wp;
			banerButtonLayRid = R.drawable.button_baner_footer_bcg_wp;
			banerButtonBcgRid = R.drawable.button_baner_bcg_wp;
			recomButtonBcgRid = R.drawable.buy_button_lay_wp;
			recomButtonTextColorRid = R.color.shop_navigation_text_color_wp;
			break;
		}
		// setDivider resets the divider height from the new drawable, and a ColorDrawable has no
		// intrinsic height. So the category list's height is saved first and restored on both
		// lists.
		int div = ShopListKat.getDividerHeight();
		ShopListKat.setDivider(new ColorDrawable(getResources().getColor(
				listDividerColorRid)));
		ShopListKat.setDividerHeight(div);
		ShopListProducts.setDivider(new ColorDrawable(getResources().getColor(
				listDividerColorRid)));
		ShopListProducts.setDividerHeight(div);

		ShopProductKatNames.setTextColor(getResources()
				.getColor(textColorRid));
		ShopProductKatCount.setTextColor(getResources()
				.getColor(textColorRid));
		ShopProductOrder.setTextColor(getResources().getColor(textColorRid));
		TriangleDown.setImageBitmap(getTriangle());
		ShopProductOrderHLine.setBackgroundResource(listDividerColorRid);
		ShopProductOrderVLine.setBackgroundResource(listDividerColorRid);
		ShopProductOrderLay.setBackgroundResource(orderLayRid);

		BanerButton1.ReloadSkin();
		BanerButton2.ReloadSkin();

		BanerButton1.setBackgroundResource(banerButtonBcgRid);
		BanerButton2.setBackgroundResource(banerButtonBcgRid);
		BanerButton1Lay.setBackgroundResource(banerButtonLayRid);
		BanerButton2Lay.setBackgroundResource(banerButtonLayRid);

		ButtonShopEbooki.setBackgroundResource(recomButtonBcgRid);
		ButtonShopAudiobooki.setBackgroundResource(recomButtonBcgRid);
		ButtonShopEprasa.setBackgroundResource(recomButtonBcgRid);

		ButtonShopEbooki.setTextColor(getResources().getColor(
				recomButtonTextColorRid));
		ButtonShopAudiobooki.setTextColor(getResources().getColor(
				recomButtonTextColorRid));
		ButtonShopEprasa.setTextColor(getResources().getColor(
				recomButtonTextColorRid));

		DotSelector.ReloadSkin();
		recomendedAdapter.ReloadSkin();

	}

	/**
	 * curentSkin comes from the base class. When the skin changed while this screen was away, the
	 * views are restyled and both lists redrawn. The product adapter is bound to ImageDownloader
	 * again on each resume so covers are delivered to this list.
	 */
	@Override
	protected void onResume() {
		if (curentSkin != Skin.getSkin()) {
			ReloadSkin();
			ShopListKat.invalidate();
			ShopListProducts.invalidate();
		}
		ImageDownloader.getInstance().bindWithList(productAdapter);
		super.onResume();
	}

	/**
	 * Views and adapters are looked up and created before handleOrientationChange and
	 * BackgroundConnect use them. The navigation history is cleared and seeded with the
	 * recommended view as its base entry. Then the animation is shown and the connection test
	 * opens the tab named by the SHOP_GOTO extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		// Replaces the process-wide handler for uncaught exceptions, so failures on any thread,
		// including the workers started below, reach NextoExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(NextoExceptionHandler.getMe());

		body = (LinearLayout) findViewById(R.id.Body);

		// Removed again in onDestroy; while registered, a DISCONNECTED status makes StateChanged
		// ask to go online.
		ServerAPI.getInstance().addSerwerChangeListener(this);

		RecomendedSlider = (ViewPager) findViewById(R.id.RecomendedSlider);
		DotSelector = (RecomendedSelector) findViewById(R.id.DotSelector);
		DotSelector.setSlider(RecomendedSlider);

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);
		navigation.HeaderSetText(R.string.start_shop);
		navigation.ButtonsAddListener(this);
		navigation.HideSeparator();
		navigation.ButtonAddHide();
		navigation.ButtonShopHide();
		navigation.ShowTabNavigation();

		downloadToolBar = (DownloadToolBar) findViewById(R.id.ToolBar);

		downloadToolBar.Initlize(this);

		ProgresLayout = findViewById(R.id.ProgresLayout);
		ShopLayRecomended = (VerticalScrollView) findViewById(R.id.ShopLayRecomended);
		ShopLayProducts = findViewById(R.id.ShopLayProducts);
		ShopLayKat = findViewById(R.id.ShopLayKat);
		ShopOrderBody = findViewById(R.id.ShopOrderBody);

		ShopLayRecomended.setVerticalScrollBarEnabled(false);
		ShopLayRecomended.setHorizontalScrollBarEnabled(false);

		ShopListKat = (ListView) findViewById(R.id.ShopListKat);
		ShopListProducts = (ListView) findViewById(R.id.ShopListProducts);
		TriangleDown = (ImageView) findViewById(R.id.TriangleDown);
		TriangleDown.setImageBitmap(getTriangle());

		ShopProductKatNames = (TextView) findViewById(R.id.ShopProductKatNames);
		ShopProductKatCount = (TextView) findViewById(R.id.ShopProductKatCount);
		ShopProductOrder = (TextView) findViewById(R.id.ShopProductOrder);
		ShopProductOrderLay = (LinearLayout) findViewById(R.id.ShopProductOrderLay);
		ShopProductOrderHLine = findViewById(R.id.ShopProductOrderHLine);
		ShopProductOrderVLine = findViewById(R.id.ShopProductOrderVLine);

		ShopProductOrderLay.setOnClickListener(this);

		BanerButton1 = (BanerButton) findViewById(R.id.BanerButton1);
		BanerButton2 = (BanerButton) findViewById(R.id.BanerButton2);
		BanerButton1Lay = (LinearLayout) findViewById(R.id.BanerButton1Lay);
		BanerButton2Lay = (LinearLayout) findViewById(R.id.BanerButton2Lay);

		ButtonShopEbooki = (Button) findViewById(R.id.ButtonShopEbooki);
		ButtonShopAudiobooki = (Button) findViewById(R.id.ButtonShopAudiobooki);
		ButtonShopEprasa = (Button) findViewById(R.id.ButtonShopEprasa);

		BanerButton1.setOnClickListener(this);
		BanerButton2.setOnClickListener(this);
		ButtonShopEbooki.setOnClickListener(this);
		ButtonShopAudiobooki.setOnClickListener(this);
		ButtonShopEprasa.setOnClickListener(this);

		BanerButton1.setButtonText(R.string.baner_button_1);
		BanerButton2.setButtonText(R.string.baner_button_2);

		ShelveImage = (ImageView) findViewById(R.id.ShelveImage);

		ShopListKat.setOnItemClickListener(this);
		ShopListProducts.setOnItemClickListener(this);
		ShopListProducts.setOnScrollListener(this);

		productAdapter = new ProduktListAdapter(ProduktListAdapter.VIEW_TYPE_LIST, this);
		katAdapter = new KategoriaListAdapter();
		recomendedAdapter = new RecomendedAdapter(
				this.getApplicationContext(), DotSelector, RecomendedSlider, this);

		ShopListKat.setAdapter(katAdapter);
		ShopListProducts.setAdapter(productAdapter);
		RecomendedSlider.setAdapter(recomendedAdapter);

		ImageDownloader.getInstance().bindWithList(productAdapter);

		handleOrientationChange(this.getResources().getConfiguration());

		Runner.getInstance().clearHistory();

		// This ActionHash call gives the history entry its own hash; BackgroundConnect then draws
		// a newer one.
		Runner.getInstance().addToHistory(
				this,
				new ShowLayoutViewAction(
						NavigationBar.BUTTON_TAB_RECOMMENDED,
						LAYOUT_RECOMENDED,
						ActionHash()));

		menuLeft.HighLight(LeftMenu.ITEM_RECOMMENDED);

		Bundle bundle = getIntent().getExtras();
		int go_to = LAYOUT_RECOMENDED;
		if (bundle != null) {
			// getInt returns 0 when the key is absent, and 0 is LAYOUT_RECOMENDED.
			go_to = bundle.getInt(SHOP_GOTO);
		}
		AnimationStart();
		
		BackgroundConnect(go_to);
	}

	/**
	 * Shows the label for a sort index. Indexes outside 0 to 7, such as -1, are ignored and the
	 * previous label stays.
	 */
	public void setOrderDesc(int index) {
		if (index >= 0 && index < orderItems.length) {
			setOrderDesc(orderItems[index]);
		}
	}

	public void setOrderDesc(CharSequence text) {
		ShopProductOrder.setText(text);
	}

	/**
	 * Each list position sets a column and direction pair; for example, item 4 ("Cena - rosnąco")
	 * gives PRICE ascending. The choice is stored in fields before the reload because later paging
	 * requests in addLoadingElement read kolumn, dir and contextMenu from them. The reload keeps
	 * the current tab and kategory and draws a new hash.
	 */
	private void createOrderAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_order_title);
		builder.setItems(orderItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					kolumn = OrderKolumn.ACTIVATION_DATE_POWIAZANYCH_PRODUKTOW;
					dir = OrderDir.DESC;
					break;
				case 1:
					kolumn = OrderKolumn.BESTSELLER;
					dir = OrderDir.DESC;
					break;
				case 2:
					kolumn = OrderKolumn.NAME;
					dir = OrderDir.ASC;
					break;
				case 3:
					kolumn = OrderKolumn.NAME;
					dir = OrderDir.DESC;
					break;
				case 4:
					kolumn = OrderKolumn.PRICE;
					dir = OrderDir.ASC;
					break;
				case 5:
					kolumn = OrderKolumn.PRICE;
					dir = OrderDir.DESC;
					break;
				case 6:
					kolumn = OrderKolumn.RATING;
					dir = OrderDir.ASC;
					break;
				case 7:
					kolumn = OrderKolumn.RATING;
					dir = OrderDir.DESC;
					break;
				}

				ShopActivity.this.contextMenu = item;

				Runner.getInstance().Run(
						ShopActivity.this,
						new LoadAndShowProducts(
								ShopActivity.this.navigation.getHightLighted(),
								ShopActivity.this.productAdapter,
								ShopActivity.this.navigation
										.getHightLightedName(),
								ShopActivity.this.kategory,
								ShopActivity.this.kolumn,
								ShopActivity.this.dir,
								ShopActivity.this.contextMenu,
								true,
								ActionHash()));
			}
		});
		AlertDialog orderAlert = builder.create();
		orderAlert.show();
	}

	/**
	 * Clears the flag at once and removes the placeholder row on the UI thread. When no loading
	 * row was flagged, the call does nothing.
	 */
	public void removeLoadingElement() {
		if (loading_last) {
			loading_last = false;
			myHandler.post(new Runnable() {
				public void run() {
					productAdapter.RemoveLoading();
				}
			});
		}
	}

	/**
	 * The flag is set before posting, so further scroll-idle events cannot queue a second page
	 * request. On the UI thread it appends a placeholder row, scrolls to the end and runs
	 * LoadAndShowProducts with false and the current tab, category and sort under a new hash.
	 */
	private void addLoadingElement() {
		if (!loading_last) {
			loading_last = true;

			myHandler.post(new Runnable() {
				public void run() {
					productAdapter.addLoadingElement();
					ShopListProducts.setSelection(productAdapter.getCount());
					
					
					Runner.getInstance().Run(
							ShopActivity.this, 
							new LoadAndShowProducts(
									ShopActivity.this.navigation.getHightLighted(), 
									ShopActivity.this.productAdapter, 
									ShopActivity.this.navigation
									.getHightLightedName(), 
									ShopActivity.this.kategory,
									ShopActivity.this.kolumn, 
									ShopActivity.this.dir, 
									ShopActivity.this.contextMenu,
									false,
									ActionHash()));

				}
			});
		}
	}

	public void setLastPackInfo(boolean lastPack) {
		this.lastPack = lastPack;
	}

	/**
	 * With apend false, the list is cleared, filled with prd and scrolled to the top; with apend
	 * true, prd goes after the existing rows and the scroll position is kept.
	 */
	public void updateListView(final Product[] prd, final boolean apend) {
		myHandler.post(new Runnable() {
			public void run() {
				if (!apend) {
					productAdapter.clear();
				}
				productAdapter.addElements(prd);
				if (!apend) {
					ShopListProducts.setSelection(0);
				}
			}
		});
	}

	/**
	 * Posted rather than run directly, so it works from a worker thread and takes effect after UI
	 * work already queued; any pane switch queued after it replaces it.
	 */
	public void AnimationStart() {
		myHandler.post(new Runnable() {
			public void run() {
				ShopActivity.this.setVisibleLayout(VISIBLE_ANIMATION, false);
			}
		});
	}

	/**
	 * The library, undownloaded-library and settings entries each start a new activity, and the
	 * second one passes GoToUndownloaded as true. Any other id goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.ShopMenuBiblioteka:
			Intent i = new Intent(this, LibraryActivity.class);
			startActivity(i);
			break;
		case R.id.ShopMenuNiepobrane:
			Intent i2 = new Intent(this, LibraryActivity.class);
			i2.putExtra("GoToUndownloaded", true);
			startActivity(i2);
			break;
		case R.id.ShopMenuUstawienia:
			Intent i3 = new Intent(this, OptionsActivity.class);
			startActivity(i3);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shop_menu, menu);
		return true;
	}

	/**
	 * Undoes what onCreate registered, the server listener and the ImageDownloader binding, before
	 * releasing the toolbar and emptying the product list.
	 */
	@Override
	protected void onDestroy() {
		ServerAPI.getInstance().removeSerwerChangeListener(this);
		ImageDownloader.getInstance().undBindList();
		if (downloadToolBar != null)
			downloadToolBar.Release();
		if (productAdapter != null)
			productAdapter.clear();
		super.onDestroy();
	}

	/**
	 * Only DISCONNECTED is handled: it asks to go online and then reopens the recommended tab.
	 * Other statuses are ignored.
	 */
	@Override
	public void StateChanged(int Status) {
		switch (Status) {
		case DISCONNECTED:
			ConfirmGoOnline(LAYOUT_RECOMENDED);
			break;
		}
	}

	/**
	 * A first back press closes an open side menu, or else steps back through Runner's history.
	 * Key repeats, other keys and a back press with neither case go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			if (isMenuShow()) {
				slideMenu();
				return result;
			} else if (Runner.getInstance().hasHistory()){
				Runner.getInstance().HisoryRunBack();
				return result;
			}
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * A category tap resets the sort to newest-first (index 0), stores the category for later
	 * paging and sort changes, and loads its first page under a new hash. A product tap opens
	 * ProductActivity with the product, category name and tab name; the isLoading check skips the
	 * trailing placeholder row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.ShopListKat:
			Kategoria k = katAdapter.getItem(position);
			if (k != null) {
				GoogleAnalytics.TrackEventShowList(navigation.getHightLightedName()+" - "+k.getNazwa());
				
				kategory = k;
				kolumn = OrderKolumn.ACTIVATION_DATE_POWIAZANYCH_PRODUKTOW;
				dir = OrderDir.DESC;
				contextMenu = 0;

				Runner.getInstance().Run(this, 
						new LoadAndShowProducts(navigation.getHightLighted(), 
								productAdapter, 
								navigation.getHightLightedName(), 
								kategory,
								kolumn, 
								dir, 
								contextMenu, 
								true,
								ActionHash()));
			}
			break;
		case R.id.ShopListProducts:
			Product p = productAdapter.getItem(position);
			if (p != null && !p.isLoading()) {
				Intent i = new Intent(this, ProductActivity.class);
				i.putExtra("produkt", p);
				i.putExtra("katN", kategory.getNazwa());
				i.putExtra("tabN",
						navigation.getHightLightedName());
				startActivity(i);
			}

			break;
		}
	}

	/**
	 * The recommended tab shows the animation and refetches only when the pager is empty;
	 * otherwise it just switches view. BackgroundConnect runs after the action, so its hash is
	 * newer than the action's and its result may take the pane.
	 */
	@Override
	public void OnClickListener(View button, int buttonId) {
		switch (buttonId) {
		case NavigationBar.BUTTON_TAB_RECOMMENDED:
			if (recomendedAdapter.getCount() == 0)
				AnimationStart();
			Runner.getInstance().Run(
					this, 
					new ShowLayoutViewAction(NavigationBar.BUTTON_TAB_RECOMMENDED, LAYOUT_RECOMENDED, ActionHash()));
			if (recomendedAdapter.getCount() == 0)
				BackgroundConnect(LAYOUT_RECOMENDED);
			break;
		case NavigationBar.BUTTON_TAB_EEBOOK:
			Runner.getInstance().Run(
					this, 
					new ShowLayoutViewAction(NavigationBar.BUTTON_TAB_EEBOOK, LAYOUT_EBOOK, ActionHash()));
			break;
		case NavigationBar.BUTTON_TAB_AUDIOBOOK:
			Runner.getInstance().Run(
					this, 
					new ShowLayoutViewAction(NavigationBar.BUTTON_TAB_AUDIOBOOK, LAYOUT_AUDIOBOOK, ActionHash()));
			break;
		case NavigationBar.BUTTON_TAB_PRESS:
			Runner.getInstance().Run(
					this, 
					new ShowLayoutViewAction(NavigationBar.BUTTON_TAB_PRESS, LAYOUT_PRESS, ActionHash()));
			break;
		default:
			super.OnClickListener(button, buttonId);
			break;
		}

	}

	/**
	 * ready is true when the last row is at least partly visible; for example, rows 10 to 19 of 20
	 * give 10 + 10 >= 20. An empty list leaves ready unchanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				ready = true;
			} else {
				ready = false;
			}
		}
	}

	/**
	 * Requests the next page only when scrolling settles at the end, no page is in flight and the
	 * last pack has not been reached. Reaching the end mid-fling does nothing until the list
	 * stops.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (ready) {
			if (scrollState == SCROLL_STATE_IDLE) {
				if (!loading_last) {
					if (!lastPack) {
						addLoadingElement();
					}
				}
			}

		}
	}

	/**
	 * Hands the result to Runner before the base class sees it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Runner.getInstance().NotifyActivityResultBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Hash of the newest user action; it stays -1 until onCreate first calls ActionHash.
	 */
	int lastAction = -1;
	/**
	 * A fixed seed makes the sequence of hashes the same on every launch; only inequality with
	 * earlier values is ever checked.
	 */
	Random generator = new Random(19580427);
	
	public int getLastActionHash(){
		return lastAction;
	}
	
	// Marks a new user action; async results whose hash differs are treated as stale.
	public int ActionHash(){
		lastAction = generator.nextInt();
		return getLastActionHash();
	}

	/**
	 * Switches to the recommended view without fetching, unlike the tab button, which also reloads
	 * an empty pager.
	 */
	public void ShowRecommended() {
		Runner.getInstance().Run(
				ShopActivity.this, 
				new ShowLayoutViewAction(NavigationBar.BUTTON_TAB_RECOMMENDED, LAYOUT_RECOMENDED, ActionHash()));
		menuLeft.HighLight(LeftMenu.ITEM_RECOMMENDED);
	}

	/**
	 * Sets a placeholder category with id -1, named after the ebook header, so product taps and
	 * sort changes from this view have a category to pass. It then runs ShowRecomendedAction for
	 * ebooks under a new hash. ShowAudioBooks and ShowPress follow the same pattern for their
	 * types.
	 */
	public void ShowEBooks() {
		kategory = new Kategoria(-1, getString(R.string.recomended_header_ebook), -1);
		Runner.getInstance().Run(
				ShopActivity.this, 
				new ShowRecomendedAction(TypeProduct.EBOOK, ActionHash()));
		menuLeft.HighLight(LeftMenu.ITEM_EBOOK);
	}

	public void ShowAudioBooks() {
		kategory = new Kategoria(-1,
				getString(R.string.recomended_header_audiobook), -1);
		Runner.getInstance().Run(
				ShopActivity.this, 
				new ShowRecomendedAction(TypeProduct.AUDIOBOOK, ActionHash()));
		menuLeft.HighLight(LeftMenu.ITEM_AUDIOBOOK);
	}

	public void ShowPress() {
		kategory = new Kategoria(-1, getString(R.string.recomended_header_press), -1);
		Runner.getInstance().Run(
				ShopActivity.this, 
				new ShowRecomendedAction(TypeProduct.EPRASA, ActionHash()));
		menuLeft.HighLight(LeftMenu.ITEM_PRESS);
	}

	/**
	 * The banner buttons load a fixed ranking within the current tab, bestsellers or top rated,
	 * under a placeholder category named after the button, and send -1 as the sort index. They set
	 * kolumn and dir but not contextMenu, so later pages keep the banner's order.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BanerButton1:
			kategory =new Kategoria(-1, getString(R.string.baner_button_1), -1);
			kolumn = OrderKolumn.BESTSELLER;
			dir = OrderDir.DESC;
			Runner.getInstance().Run(
					this, 
					new LoadAndShowProducts(
							navigation.getHightLighted(), 
							productAdapter, 
							navigation.getHightLightedName(), 
							kategory, 
							kolumn, 
							dir, 
							-1, 
							true,
							ActionHash()));
			break;
		case R.id.BanerButton2:
			kategory =new Kategoria(-1, getString(R.string.baner_button_2), -1);
			kolumn = OrderKolumn.RATING;
			dir = OrderDir.DESC;
			Runner.getInstance().Run(
					this, 
					new LoadAndShowProducts(
							navigation.getHightLighted(), 
							productAdapter, 
							navigation.getHightLightedName(), 
							kategory, 
							kolumn, 
							dir, 
							-1, 
							true,
							ActionHash()));
			break;
		case R.id.ButtonShopEbooki:
			ShowEBooks();
			break;
		case R.id.ButtonShopAudiobooki:
			ShowAudioBooks();
			break;
		case R.id.ButtonShopEprasa:
			ShowPress();
			break;
		case R.id.ShopProductOrderLay:
			createOrderAlert();
			break;
		}
	}
	
	/**
	 * Called when a large cover requested in Recomended is ready; p and desc are handed to the
	 * pager adapter on the UI thread.
	 */
	@Override
	public void ImageIsReady(final Product p, final Bitmap bmp ,final String desc) {
		myHandler.post(new Runnable() {
			public void run() {
					recomendedAdapter.UpdateELement(p, desc);
			}
		});

	}
}
