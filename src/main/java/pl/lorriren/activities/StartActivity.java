/*
 * Home screen made of six StartItem tiles, each of which starts another activity when clicked.
 * Three tiles open LibraryActivity with different extras. onCreate wires the tiles, navigation bar
 * and download toolbar, installs the default uncaught exception handler and applies the current
 * orientation. onResume restyles the tiles when the skin has changed, and onDestroy releases the
 * toolbar.
 */
package pl.lorriren.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.NextoExceptionHandler;
import pl.lorriren.structs.Skin;
import pl.lorriren.views.DownloadToolBar;
import pl.lorriren.views.NavigationBar;
import pl.lorriren.views.StartItem;

public class StartActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, NavigationBar.OnButtonClickListener {

	public static final String ACTIVITY_TRACK_NAME = "WidokStart";

	private DownloadToolBar downloadToolBar;

	private StartItem item_lib;
	private StartItem item_undownloaded;
	private StartItem item_voucher;
	private StartItem item_shop;
	private StartItem item_import;
	private StartItem item_setings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);
		
		// Becomes the handler for every thread that has no handler of its own, from the moment
		// this screen is created.
		Thread.setDefaultUncaughtExceptionHandler(NextoExceptionHandler.getMe());

		// Created on the UI thread, so runnables posted to myHandler run there.
		myHandler = new Handler();

		final DisplayMetrics dm = getResources().getDisplayMetrics();
		int size = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
		new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT);

		this.body = findViewById(R.id.Body);

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);
		downloadToolBar = (DownloadToolBar) findViewById(R.id.ToolBar);
		downloadToolBar.Initlize(this);

		item_lib = (StartItem) findViewById(R.id.start_lib);
		item_undownloaded = (StartItem) findViewById(R.id.start_undownloaded);
		item_voucher = (StartItem) findViewById(R.id.start_voucher);
		item_shop = (StartItem) findViewById(R.id.start_shop);
		item_import = (StartItem) findViewById(R.id.start_import);
		item_setings = (StartItem) findViewById(R.id.start_setings);

		// Tiles start with the default-skin icons. ReloadSkin swaps them out when another skin is
		// active.
		item_lib.setData(R.string.start_lib, R.drawable.start_lib);
		item_undownloaded.setData(R.string.start_undownloaded, R.drawable.start_undownloaded);
		item_voucher.setData(R.string.start_voucher, R.drawable.start_voucher);
		item_shop.setData(R.string.start_shop, R.drawable.start_shop);
		item_import.setData(R.string.start_import, R.drawable.start_import);
		item_setings.setData(R.string.start_setings, R.drawable.start_setings);

		item_lib.setOnClickListener(this);
		item_undownloaded.setOnClickListener(this);
		item_voucher.setOnClickListener(this);
		item_shop.setOnClickListener(this);
		item_import.setOnClickListener(this);
		item_setings.setOnClickListener(this);

		navigation.HeaderSetText(R.string.start_start);
		navigation.ButtonsAddListener(this);
		navigation.ButtonAddHide();
		// The home button is disabled because this is the home screen itself.
		navigation.ButtonHomeDisable();

		// The current configuration is passed in so the layout matches the orientation at startup.
		handleOrientationChange(getResources().getConfiguration());
	}

	/**
	 * Starts from default-skin resources and overrides them for SKIN_PLAY or SKIN_WP; any other
	 * skin keeps the defaults. Under SKIN_PLAY the voucher tile keeps its default icon, because
	 * only the WP branch sets btnVoucherSrc. The same text colour and background drawable are then
	 * applied to all six tiles.
	 */
	public void ReloadSkin() {
		int btnLibSrc = R.drawable.start_lib;
		int btnUndSrc = R.drawable.start_undownloaded;
		int btnVoucherSrc = R.drawable.start_voucher;
		int btnShopSrc = R.drawable.start_shop;
		int btnImportSrc = R.drawable.start_import;
		int btnSetingsSrc = R.drawable.start_setings;
		int headerTextColorRid = R.color.navigation_text_color;
		int btnHoverRid = R.drawable.button_navigation_gradient;

		switch (Skin.getSkin()) {
			case Skin.SKIN_PLAY:
				btnLibSrc = R.drawable.start_lib_play;
				btnUndSrc = R.drawable.start_undownloaded_play;
				btnShopSrc = R.drawable.start_shop_play;
				btnImportSrc = R.drawable.start_import_play;
				btnSetingsSrc = R.drawable.start_setings_play;
				headerTextColorRid = R.color.navigation_text_color_play;
				btnHoverRid = R.drawable.button_navigation_gradient_play;
				break;
			case Skin.SKIN_WP:
				btnLibSrc = R.drawable.start_lib_wp;
				btnUndSrc = R.drawable.start_undownloaded_wp;
				btnVoucherSrc = R.drawable.start_voucher_wp;
				btnShopSrc = R.drawable.start_shop_wp;
				btnImportSrc = R.drawable.start_import_wp;
				btnSetingsSrc = R.drawable.start_setings_wp;
				headerTextColorRid = R.color.navigation_text_color_wp;
				btnHoverRid = R.drawable.button_navigation_gradient_wp;
				break;
		}

		item_lib.setData(R.string.start_lib, btnLibSrc);
		item_undownloaded.setData(R.string.start_undownloaded, btnUndSrc);
		item_voucher.setData(R.string.start_voucher, btnVoucherSrc);
		item_shop.setData(R.string.start_shop, btnShopSrc);
		item_import.setData(R.string.start_import, btnImportSrc);
		item_setings.setData(R.string.start_setings, btnSetingsSrc);

		item_lib.setTextColor(getResources().getColor(headerTextColorRid));
		item_undownloaded.setTextColor(getResources().getColor(headerTextColorRid));
		item_voucher.setTextColor(getResources().getColor(headerTextColorRid));
		item_shop.setTextColor(getResources().getColor(headerTextColorRid));
		item_import.setTextColor(getResources().getColor(headerTextColorRid));
		item_setings.setTextColor(getResources().getColor(headerTextColorRid));

		item_lib.setBackgroundResource(btnHoverRid);
		item_undownloaded.setBackgroundResource(btnHoverRid);
		item_voucher.setBackgroundResource(btnHoverRid);
		item_shop.setBackgroundResource(btnHoverRid);
		item_import.setBackgroundResource(btnHoverRid);
		item_setings.setBackgroundResource(btnHoverRid);
	}

	@Override
	protected void onResume() {
		// Tiles are restyled only when the live skin differs from curentSkin.
		if(curentSkin != Skin.getSkin()) {
			ReloadSkin();
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Three tiles open LibraryActivity. The undownloaded tile adds GoToUndownloaded=true,
			// and the voucher tile adds the same flag plus enterCode=true.
			case R.id.start_lib:
				Intent intent = new Intent(this, LibraryActivity.class);
				startActivity(intent);
				break;
			case R.id.start_undownloaded:
				intent = new Intent(this, LibraryActivity.class);
				intent.putExtra("GoToUndownloaded", true);
				startActivity(intent);
				break;
			case R.id.start_setings:
				intent = new Intent(this, OptionsActivity.class);
				startActivity(intent);
				break;
			case R.id.start_shop:
				intent = new Intent(this, ShopActivity.class);
				startActivity(intent);
				break;
			case R.id.start_import:
				intent = new Intent(this, FileImportActivity.class);
				startActivity(intent);
				break;
			case R.id.start_voucher:
				intent = new Intent(this, LibraryActivity.class);
				intent.putExtra("GoToUndownloaded", true);
				intent.putExtra("enterCode", true);
				startActivity(intent);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only for ACTION_MOVE, which consumes drags. Every other touch action is
		// passed on.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void OnClickListener(View button, int buttonId){
		switch (buttonId){
			// A home button press is ignored here. Other buttons go to BaseActivity.
			case NavigationBar.BUTTON_HOME:
				break;
			default:
				super.OnClickListener(button, buttonId);
		}
	}

	@Override
	protected void onDestroy() {
		// The toolbar initialised in onCreate is released before the base teardown.
		if(downloadToolBar != null) downloadToolBar.Release();
		super.onDestroy();
	}

}
