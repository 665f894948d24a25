/*
 * A LinearLayout that inflates the navigation bar layout and holds a top row of image buttons, a
 * bottom header row with a counter text, and four tab buttons with triangle markers. Both
 * constructors run init first, because every other method uses the child views it looks up. Button
 * clicks and the search field's done action go through onClick and onEditorAction into PostClick,
 * which calls each registered listener with an integer id. Tab clicks update the selected tab
 * before listeners run. SearchMode(true) saves button visibility into a State that
 * SearchMode(false) restores and discards. PreparateForAudio sets forPlayer, which ReloadSkin
 * checks so it keeps the player styling.
 */
package pl.lorriren.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;

public class NavigationBar extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener, SkinReloader {
	/**
	 * Ids 1 to 7 stand for the top row buttons. They are passed to listeners and accepted by
	 * ResolveButtonId and ButtonSetVisibility.
	 */
	public static final int BUTTON_HOME = 1;

	public static final int BUTTON_SYNC = 2;

	public static final int BUTTON_ADD = 3;

	public static final int BUTTON_SHOP = 4;

	public static final int BUTTON_SEARCH = 5;

	public static final int BUTTON_BACK = 6;

	public static final int BUTTON_TOC = 7;

	/**
	 * Tab ids start at 31, apart from the 1 to 7 range. setTabSelected and getHightLightedName act
	 * only on 31 to 34.
	 */
	public static final int BUTTON_TAB_RECOMMENDED = 31;

	public static final int BUTTON_TAB_EEBOOK = 32;

	public static final int BUTTON_TAB_AUDIOBOOK = 33;

	public static final int BUTTON_TAB_PRESS = 34;

	private ImageButton buttonHome;

	private ImageButton buttonSync;

	private ImageButton buttonAdd;

	private ImageButton buttonShop;

	private ImageButton buttonSearch;

	private ImageButton buttonBack;

	private ImageButton buttonToc;

	/**
	 * Each separator is shown or hidden together with its button by the matching ButtonXShow,
	 * ButtonXHide and RestoreState code.
	 */
	private View separatorHome;

	private View separatorSync;

	private View separatorAdd;

	private View separatorShop;

	private View separatorSearch;

	private View separatorBottom;
	
	private LinearLayout HeaderTextLay;
	
	private View separatorToc;

	private View separatorNavigation;

	private View tabNavigation;

	private View top;

	private View bottom;

	private TextView headerText;

	private TextView headerTextSmall;

	private TextView header2Text;

	private TextView header2TextAditional;

	/**
	 * Listeners are called in the order they were added. Null entries are skipped in PostClick.
	 */
	private List<OnButtonClickListener> listener;

	private LinearLayout HeaderCenterHolder;

	/**
	 * Holds the last number written by Header2SetText(CharSequence, int). The increment and
	 * decrement methods step from it and rewrite the text.
	 */
	private int lastNumPrenumerate = 0;

	/**
	 * Built lazily by getTriangle and shared by the four triangle views. ReloadSkin sets it to
	 * null so it is redrawn in the new skin colour.
	 */
	private Bitmap triangle;

	private ImageView TriangleRecomended;

	private ImageView TriangleEbook;

	private ImageView TriangleAudiobook;

	private ImageView TrianglePress;

	private Button ButtonRecomended;

	private Button ButtonEbook;

	private Button ButtonAudiobook;

	private Button ButtonPress;

	private View ButtonRecomendedLay;

	private View ButtonEbookLay;

	private View ButtonAudiobookLay;

	private View ButtonPressLay;

	/**
	 * The id last passed to setTabSelected. It is 0 until the first selection, and then
	 * getHightLightedName returns an empty string.
	 */
	private int tabId;
	
	/**
	 * Once PreparateForAudio sets this, ReloadSkin leaves the home icon, top background, header
	 * colour and home separator alone. Nothing shown here resets it.
	 */
	private boolean forPlayer = false;
	
	private BackEditText SearchEditText;
	
	/**
	 * Holds the snapshot taken by SaveState and is null when there is none. RestoreState does
	 * nothing while it is null and sets it back to null when done.
	 */
	private State state = null;
	
	
	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NavigationBar(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The layout is inflated into this view, so findViewById finds its children. Each cast relies
	 * on the layout giving that id the matching widget type.
	 */
	private void init(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigation_bar, this);

		top = findViewById(R.id.NavigationTop);
		bottom = findViewById(R.id.NavigationBottom);

		separatorNavigation = findViewById(R.id.NavigationSeparator);
		tabNavigation = findViewById(R.id.TabNavigation);

		headerText = (TextView) findViewById(R.id.HeaderText);
		header2Text = (TextView) findViewById(R.id.NavigationBottomHeader);
		header2TextAditional = (TextView) findViewById(R.id.NavigationBottomHeaderAditional);
		headerTextSmall = (TextView) findViewById(R.id.HeaderTextSmall);

		buttonHome = (ImageButton) findViewById(R.id.ButtonHome);
		buttonSync = (ImageButton) findViewById(R.id.ButtonSync);
		buttonAdd = (ImageButton) findViewById(R.id.ButtonAdd);
		buttonShop = (ImageButton) findViewById(R.id.ButtonShop);
		buttonSearch = (ImageButton) findViewById(R.id.ButtonSearch);
		buttonBack = (ImageButton) findViewById(R.id.ButtonBack);
		buttonToc = (ImageButton) findViewById(R.id.ButtonToc);

		separatorHome = findViewById(R.id.SeparatorHome);
		separatorSync = findViewById(R.id.SeparatorSync);
		separatorAdd = findViewById(R.id.SeparatorAdd);
		separatorShop = findViewById(R.id.SeparatorShop);
		separatorSearch = findViewById(R.id.SeparatorSearch);
		separatorBottom = findViewById(R.id.SeparatorBottom);
		separatorToc = findViewById(R.id.SeparatorToc);

		ButtonPressLay = findViewById(R.id.ButtonPressLay);

		ButtonAudiobookLay = findViewById(R.id.ButtonAudiobookLay);

		ButtonEbookLay = findViewById(R.id.ButtonEbookLay);

		ButtonRecomendedLay = findViewById(R.id.ButtonRecomendedLay);

		buttonHome.setOnClickListener(this);
		buttonSync.setOnClickListener(this);
		buttonAdd.setOnClickListener(this);
		buttonShop.setOnClickListener(this);
		buttonSearch.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		buttonToc.setOnClickListener(this);
		
		ButtonRecomended = (Button) findViewById(R.id.ButtonRecomended);
		ButtonEbook = (Button) findViewById(R.id.ButtonEbook);
		ButtonAudiobook = (Button) findViewById(R.id.ButtonAudiobook);
		ButtonPress = (Button) findViewById(R.id.ButtonPress);

		ButtonRecomended.setOnClickListener(this);
		ButtonEbook.setOnClickListener(this);
		ButtonAudiobook.setOnClickListener(this);
		ButtonPress.setOnClickListener(this);

		TriangleRecomended = (ImageView) findViewById(R.id.TriangleRecomended);
		TriangleEbook = (ImageView) findViewById(R.id.TriangleEbook);
		TriangleAudiobook = (ImageView) findViewById(R.id.TriangleAudiobook);
		TrianglePress = (ImageView) findViewById(R.id.TrianglePress);

		// The first call builds the bitmap in the skin that is current at construction. The other
		// three calls reuse the cached bitmap.
		TriangleRecomended.setImageBitmap(getTriangle());
		TriangleEbook.setImageBitmap(getTriangle());
		TriangleAudiobook.setImageBitmap(getTriangle());
		TrianglePress.setImageBitmap(getTriangle());
		
		SearchEditText = (BackEditText) findViewById(R.id.SearchEditText);
		SearchEditText.setOnEditorActionListener(this);
		
		HeaderTextLay = (LinearLayout)findViewById(R.id.HeaderTextLay);

		HeaderCenterHolder = (LinearLayout) findViewById(R.id.HeaderCenterHolder);

		// The list is created at the end of init, so listeners can only be added after
		// construction.
		listener = new ArrayList<OnButtonClickListener>();
	}

	/**
	 * Starts from the default skin's resources and lets SKIN_PLAY or SKIN_WP replace them. Any
	 * other skin value keeps the defaults.
	 */
	@Override
	public void ReloadSkin() {
		int home = R.drawable.nav_menu;
		int sync = R.drawable.nav_sync;
		int add = R.drawable.nav_import;
		int shop = R.drawable.nav_shop;
		int search = R.drawable.nav_search;
		int back = R.drawable.nav_back;

		int gradient = R.drawable.button_navigation_gradient;
		int topGradient = R.drawable.navigation_gradient;
		int bottomGradient = R.drawable.prenumerate_bcg;

		int headerText = R.color.navigation_text_color;
		int separator = R.color.navigation_border;

		int btnShop = R.drawable.shop_navigation_button;
		int btnShopText = R.color.shop_navigation_text_color;

		switch (Skin.getSkin()) {
			case Skin.SKIN_PLAY:
				home = R.drawable.nav_home_play;
				sync = R.drawable.nav_sync_play;
				add = R.drawable.nav_import_play;
				shop = R.drawable.nav_shop_play;
				search = R.drawable.nav_search_play;
				back = R.drawable.nav_back_play;

				gradient = R.drawable.button_navigation_gradient_play;
				topGradient = R.drawable.navigation_gradient_play;
				bottomGradient = R.drawable.prenumerate_bcg_play;

				headerText = R.color.navigation_text_color_play;
				separator = R.color.navigation_border_play;

				btnShop = R.drawable.shop_navigation_button_play;
				btnShopText = R.color.shop_navigation_text_color_play;
				break;

			case Skin.SKIN_WP:
				home = R.drawable.nav_menu_wp;
				sync = R.drawable.nav_sync_wp;
				add = R.drawable.nav_import_wp;
				shop = R.drawable.nav_shop_wp;
				search = R.drawable.nav_search_wp;
				back = R.drawable.nav_back_wp;

				gradient = R.drawable.button_navigation_gradient_wp;
				topGradient = R.drawable.navigation_gradient_wp;
				bottomGradient = R.drawable.prenumerate_bcg_wp;

				headerText = R.color.navigation_text_color_wp;
				separator = R.color.navigation_border_wp;

				btnShop = R.drawable.shop_navigation_button_wp;
				btnShopText = R.color.shop_navigation_text_color_wp;
				break;
		}

		// In player mode the home icon keeps the grey icon set by PreparateForAudio. The other
		// icons are still reskinned.
		if (!forPlayer)
			buttonHome.setImageResource(home);
		buttonSync.setImageResource(sync);
		buttonAdd.setImageResource(add);
		buttonShop.setImageResource(shop);
		buttonSearch.setImageResource(search);
		buttonBack.setImageResource(back);

		buttonHome.setBackgroundResource(gradient);
		buttonSync.setBackgroundResource(gradient);
		buttonAdd.setBackgroundResource(gradient);
		buttonShop.setBackgroundResource(gradient);
		buttonSearch.setBackgroundResource(gradient);
		buttonBack.setBackgroundResource(gradient);

		if (!forPlayer)
			top.setBackgroundResource(topGradient);
		bottom.setBackgroundResource(bottomGradient);

		if (!forPlayer)
			this.headerText.setTextColor(getResources().getColor(headerText));
		this.header2TextAditional.setTextColor(getResources().getColor(headerText));

		if (!forPlayer)
			separatorHome.setBackgroundColor(getResources().getColor(separator));
		separatorSync.setBackgroundColor(getResources().getColor(separator));
		separatorAdd.setBackgroundColor(getResources().getColor(separator));
		separatorShop.setBackgroundColor(getResources().getColor(separator));
		separatorSearch.setBackgroundColor(getResources().getColor(separator));
		separatorBottom.setBackgroundColor(getResources().getColor(separator));

		ButtonRecomended.setBackgroundResource(btnShop);
		ButtonEbook.setBackgroundResource(btnShop);
		ButtonAudiobook.setBackgroundResource(btnShop);
		ButtonPress.setBackgroundResource(btnShop);

		ButtonRecomended.setTextColor(getResources().getColor(btnShopText));
		ButtonEbook.setTextColor(getResources().getColor(btnShopText));
		ButtonAudiobook.setTextColor(getResources().getColor(btnShopText));
		ButtonPress.setTextColor(getResources().getColor(btnShopText));

		// Clearing the cache makes getTriangle redraw with the current skin's hover colour.
		// Without it, the triangles would keep the colour of the skin they were first drawn in.
		triangle = null;
		TriangleRecomended.setImageBitmap(getTriangle());
		TriangleEbook.setImageBitmap(getTriangle());
		TriangleAudiobook.setImageBitmap(getTriangle());
		TrianglePress.setImageBitmap(getTriangle());
	}

	private Bitmap getTriangle() {
		if (triangle == null) {
			// The dimension is read in pixels from the application resources and cut down to an
			// int.
			int size = (int) ZLAndroidApplication.Instance().getResources().getDimension(R.dimen.triangle_shoulder);
			int third = size / 3;

			// Width is size plus a third of size plus one, and height is size plus one. For
			// example, a size of 30 gives third 10 and a 41 x 31 bitmap. The apex then sits at (20,
			// 31), since 41 / 2 rounds down.
			triangle = Bitmap.createBitmap(size + third + 1, size + 1, Bitmap.Config.ARGB_8888);

			Canvas plotno = new Canvas(triangle);
			Paint paint = new Paint();
			
			// The fill colour follows the same skin choice as ReloadSkin, with the default hover
			// colour for any other skin.
			int hover = R.color.shop_navigation_button_hover;
			switch(Skin.getSkin()){
				case Skin.SKIN_PLAY:
					hover  = R.color.shop_navigation_button_hover_play;
					break;
				
				case Skin.SKIN_WP:
					hover = R.color.shop_navigation_button_hover_wp;
					break;
			}
			
			paint.setColor(ZLAndroidApplication.Instance().getResources().getColor(hover));
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);

			// The path runs from the top-left corner to the top-right corner and then to the
			// bottom middle. This fills a triangle pointing down across the full width.
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.moveTo(0, 0);
			path.lineTo(triangle.getWidth(), 0);
			path.lineTo(triangle.getWidth() / 2, triangle.getHeight());
			path.close();

			plotno.drawPath(path, paint);
		}

		return triangle;
	}

	/**
	 * Maps the clicked view's id to a button constant. Tab buttons are marked selected before
	 * listeners run, so a listener calling getHightLighted already sees the new tab. Clicks from
	 * other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ButtonHome:
				PostClick(v, BUTTON_HOME);
				break;

			case R.id.ButtonSync:
				PostClick(v, BUTTON_SYNC);
				break;

			case R.id.ButtonAdd:
				PostClick(v, BUTTON_ADD);
				break;

			case R.id.ButtonShop:
				PostClick(v, BUTTON_SHOP);
				break;

			case R.id.ButtonSearch:
				PostClick(v, BUTTON_SEARCH);
				break;
			case R.id.ButtonToc:
				PostClick(v, BUTTON_TOC);
				break;
			case R.id.ButtonBack:
				PostClick(v, BUTTON_BACK);
				break;

			case R.id.ButtonRecomended:
				setTabSelected(BUTTON_TAB_RECOMMENDED);
				PostClick(v, BUTTON_TAB_RECOMMENDED);
				break;
			case R.id.ButtonEbook:
				setTabSelected(BUTTON_TAB_EEBOOK);
				PostClick(v, BUTTON_TAB_EEBOOK);
				break;
			case R.id.ButtonAudiobook:
				setTabSelected(BUTTON_TAB_AUDIOBOOK);
				PostClick(v, BUTTON_TAB_AUDIOBOOK);
				break;
			case R.id.ButtonPress:
				setTabSelected(BUTTON_TAB_PRESS);
				PostClick(v, BUTTON_TAB_PRESS);
				break;
		}
	}
	
	/**
	 * Only IME_ACTION_DONE posts BUTTON_SEARCH, with the text view as the source. The method
	 * returns true for every action id, so every editor action counts as handled.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		if (actionId==EditorInfo.IME_ACTION_DONE)
			PostClick(textView, BUTTON_SEARCH);

        return true;
	}

	/**
	 * Returns null for an id outside the eleven constants, and callers check for that.
	 */
	public View ResolveButtonId(int id) {
		View button = null;
		switch (id) {
			case BUTTON_HOME:
				button = buttonHome;
				break;

			case BUTTON_SYNC:
				button = buttonSync;
				break;

			case BUTTON_ADD:
				button = buttonAdd;
				break;

			case BUTTON_SHOP:
				button = buttonShop;
				break;

			case BUTTON_SEARCH:
				button = buttonSearch;
				break;
				
			case BUTTON_BACK:
				button = buttonBack;
				break;

			case BUTTON_TOC:
				button = buttonToc;
				break;
			case BUTTON_TAB_RECOMMENDED:
				button = ButtonRecomended;
				break;

			case BUTTON_TAB_EEBOOK:
				button = ButtonEbook;
				break;

			case BUTTON_TAB_AUDIOBOOK:
				button = ButtonAudiobook;
				break;

			case BUTTON_TAB_PRESS:
				button = ButtonPress;
				break;
		}
		return button;
	}

	public void EditAddBackButton(Runnable r){
		SearchEditText.addRunnable(r);
	}
	
	public void EditSetText(String set){
		SearchEditText.setText(set);
	}
	
	public String EditGetText(){
		return SearchEditText.getText().toString();
	}
	
	public void EditShow(){
		// The field is cleared on every show, so an earlier query never carries over.
		SearchEditText.setVisibility(View.VISIBLE);
		HeaderTextLay.setVisibility(View.GONE);
		SearchEditText.setText("");
	}
	
	/**
	 * The field's text is not cleared here, so EditGetText still returns the query after the field
	 * is hidden.
	 */
	public void EditHide(){
		SearchEditText.setVisibility(View.GONE);
		HeaderTextLay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only the button itself changes. Its separator stays as it is, unlike in the ButtonXShow and
	 * ButtonXHide pairs.
	 */
	public void ButtonSetVisibility(int id, boolean visibility) {
		View button = ResolveButtonId(id);
		if (button != null)
			button.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * ArrayList allows duplicates, so a listener added twice is called twice for each click.
	 */
	public void ButtonsAddListener(OnButtonClickListener listen) {
		listener.add(listen);
	}

	/**
	 * ArrayList.remove(Object) takes out only the first matching entry. A listener added twice
	 * needs two calls to be removed.
	 */
	public void RuttonsRemoveListener(OnButtonClickListener listen) {
		listener.remove(listen);
	}

	public void HideToolBarTop() {
		top.setVisibility(View.GONE);
	}

	public void ShowToolBarTop() {
		top.setVisibility(View.VISIBLE);
	}

	public void HideToolBarBottom() {
		bottom.setVisibility(View.GONE);
	}

	/**
	 * With advanced set, the back button gets the skin's back icon. Otherwise it gets the fixed
	 * white import icon whatever the skin. In both cases the navigation separator is hidden.
	 */
	public void ShowToolBarBottom(boolean advanced) {
		if (advanced) {
			int back = R.drawable.nav_back;
			switch(Skin.getSkin()){
				case Skin.SKIN_PLAY:
					back = R.drawable.nav_back_play;
					break;
					
				case Skin.SKIN_WP:
					back = R.drawable.nav_back_wp;
					break;
			}
			buttonBack.setImageResource(back);
		} else {
			buttonBack.setImageResource(R.drawable.nav_import_white);
		}
		
		bottom.setVisibility(View.VISIBLE);
		separatorNavigation.setVisibility(View.GONE);
	}

	public void HideSeparator() {
		separatorNavigation.setVisibility(View.GONE);
	}

	public void ShowSeparator() {
		separatorNavigation.setVisibility(View.VISIBLE);
	}

	public void ShowTabNavigation() {
		tabNavigation.setVisibility(View.VISIBLE);
	}

	public void HideTabNavigation() {
		tabNavigation.setVisibility(View.GONE);
	}

	public void HideToolBar() {
		this.setVisibility(View.GONE);
	}

	public void ShowToolBar() {
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * A null title leaves the current header text unchanged.
	 */
	public void HeaderSetText(CharSequence title) {
		if (title != null)
			headerText.setText(title);
	}

	public void HeaderSetText(int title) {
		headerText.setText(title);
	}

	public void HeaderSmallSetText(CharSequence title) {
		if (title != null)
			headerTextSmall.setText(title);
	}

	public void HeaderSmallHide() {
		headerTextSmall.setVisibility(View.GONE);
	}

	public void HeaderSmallShow() {
		headerTextSmall.setVisibility(View.VISIBLE);
	}

	/**
	 * Either null argument leaves that text unchanged. This overload does not touch
	 * lastNumPrenumerate, so a later increment continues from the last number set.
	 */
	public void Header2SetText(CharSequence title, CharSequence add) {
		if (title != null)
			header2Text.setText(title);
		if (add != null)
			header2TextAditional.setText(add);
	}

	/**
	 * For example, num 5 writes " (5 wydań)" and stores 5. A following IncrementPublicationCount
	 * then writes " (6 wydań)".
	 */
	public void Header2SetText(CharSequence title, int num) {
		if (title != null)
			header2Text.setText(title);

		header2TextAditional.setText(" (" + num + " wydań)");
		lastNumPrenumerate = num;
	}

	public void IncrementPublicationCount() {
		lastNumPrenumerate++;
		header2TextAditional.setText(" (" + lastNumPrenumerate + " wydań)");
	}

	/**
	 * The counter is a plain int with no lower bound, so repeated calls can go below zero.
	 */
	public void DecrementPublicationCount() {
		lastNumPrenumerate--;
		header2TextAditional.setText(" (" + lastNumPrenumerate + " wydań)");
	}

	public void ButtonHomeShow() {
		buttonHome.setVisibility(View.VISIBLE);
		separatorHome.setVisibility(View.VISIBLE);
	}

	public void ButtonHomeHide() {
		buttonHome.setVisibility(View.GONE);
		separatorHome.setVisibility(View.GONE);
	}

	public void ButtonSyncAnimateStart() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.sync_rotation);
		// The rotation repeats until ButtonSyncAnimateStop. Each call loads a new animation that
		// replaces the running one.
		anim.setRepeatCount(Animation.INFINITE);
		buttonSync.startAnimation(anim);
	}

	public void ButtonSyncAnimateStop() {
		buttonSync.clearAnimation();
	}

	public void ButtonSyncShow() {
		buttonSync.setVisibility(View.VISIBLE);
		separatorSync.setVisibility(View.VISIBLE);
	}

	public void ButtonSyncHide() {
		buttonSync.setVisibility(View.GONE);
		separatorSync.setVisibility(View.GONE);
	}

	public void ButtonAddShow() {
		buttonAdd.setVisibility(View.VISIBLE);
		separatorAdd.setVisibility(View.VISIBLE);
	}

	public void ButtonAddHide() {
		buttonAdd.setVisibility(View.GONE);
		separatorAdd.setVisibility(View.GONE);
	}

	public void ButtonShopShow() {
		buttonShop.setVisibility(View.VISIBLE);
		separatorShop.setVisibility(View.VISIBLE);
	}

	public void ButtonShopHide() {
		buttonShop.setVisibility(View.GONE);
		separatorShop.setVisibility(View.GONE);
	}

	public void ButtonSearchShow() {
		buttonSearch.setVisibility(View.VISIBLE);
		separatorSearch.setVisibility(View.VISIBLE);
	}

	public void ButtonSearchHide() {
		buttonSearch.setVisibility(View.GONE);
		separatorSearch.setVisibility(View.GONE);
	}
	
	public void ButtonTocShow(){
		buttonToc.setVisibility(View.VISIBLE);
		separatorToc.setVisibility(View.VISIBLE);
	}
	
	public void ButtonTocHide(){
		buttonToc.setVisibility(View.GONE);
		separatorToc.setVisibility(View.GONE);
	}

	public void ButtonHomeDisable() {
		buttonHome.setEnabled(false);
	}

	public void ButtonHomeEnable() {
		buttonHome.setEnabled(true);
	}

	/**
	 * Hides five buttons with their separators. The back and toc buttons keep their current
	 * visibility.
	 */
	public void ButtonHideAll() {
		ButtonSearchHide();
		ButtonShopHide();
		ButtonAddHide();
		ButtonSyncHide();
		ButtonHomeHide();
	}

	/**
	 * Clears all four tabs and triangles before marking one, so at most one tab is ever selected.
	 * An unknown id leaves none selected but is still stored. For example, HightLight(5) stores 5,
	 * selects nothing, and getHightLightedName then returns "".
	 */
	private void setTabSelected(int button) {
		ButtonRecomended.setSelected(false);
		ButtonEbook.setSelected(false);
		ButtonAudiobook.setSelected(false);
		ButtonPress.setSelected(false);

		TriangleRecomended.setVisibility(View.INVISIBLE);
		TriangleEbook.setVisibility(View.INVISIBLE);
		TriangleAudiobook.setVisibility(View.INVISIBLE);
		TrianglePress.setVisibility(View.INVISIBLE);

		tabId = button;

		switch (button) {
			case BUTTON_TAB_AUDIOBOOK:
				TriangleAudiobook.setVisibility(View.VISIBLE);
				ButtonAudiobook.setSelected(true);
				break;

			case BUTTON_TAB_EEBOOK:
				TriangleEbook.setVisibility(View.VISIBLE);
				ButtonEbook.setSelected(true);
				break;

			case BUTTON_TAB_PRESS:
				TrianglePress.setVisibility(View.VISIBLE);
				ButtonPress.setSelected(true);
				break;

			case BUTTON_TAB_RECOMMENDED:
				ButtonRecomended.setSelected(true);
				TriangleRecomended.setVisibility(View.VISIBLE);
				break;

		}
	}

	/**
	 * The size is read again on each pass, so a listener added during a callback is also called in
	 * the same dispatch.
	 */
	private void PostClick(View view, int id) {
		for (int i = 0; i < listener.size(); i++) {
			OnButtonClickListener temp = listener.get(i);
			if (temp != null)
				temp.OnClickListener(view, id);
		}
	}

	public void HightLight(int tab) {
		setTabSelected(tab);
	}

	public int getHightLighted() {
		return tabId;
	}

	/**
	 * Returns a fixed label for each of the four tab ids, and an empty string for any other stored
	 * value.
	 */
	public String getHightLightedName() {
		switch (tabId) {
			case BUTTON_TAB_AUDIOBOOK:
				return "Audiobooki";

			case BUTTON_TAB_EEBOOK:
				return "Ebooki";

			case BUTTON_TAB_PRESS:
				return "Prasa";

			case BUTTON_TAB_RECOMMENDED:
				return "Polecane";

			default:
				return "";
		}
	}

	/**
	 * SaveState must run before the buttons are hidden, or the snapshot would record the
	 * search-mode layout. The field is shown before it requests focus, because a GONE view cannot
	 * take focus. Calling with true twice in a row replaces the first snapshot with the already
	 * reduced bar. Calling with false without an earlier true only hides the field.
	 */
	public void SearchMode(boolean enabled) {
		if (enabled) {
			SaveState();
			ButtonAddHide();
			ButtonShopHide();
			ButtonSyncHide();
			ButtonTocHide();
			EditShow();
			SearchEditText.requestFocus();
		} else {
			EditHide();
			RestoreState();
		}
	}
	
	/**
	 * The header text lives in the same window as the bar, so its window token is the bar's token.
	 * It is null while the view is not attached.
	 */
	public IBinder EditGetToken(){
		return headerText.getWindowToken();
	}

	/**
	 * Receives the view that caused the event and one of the BUTTON_ constants. For the search
	 * done action, the view is the search text field.
	 */
	public interface OnButtonClickListener {
		public void OnClickListener(View v, int id);
	}
	
	/**
	 * Records true only for VISIBLE, so INVISIBLE and GONE both count as false. The title flag
	 * reads headerText, while EditShow hides its parent HeaderTextLay.
	 */
	private void SaveState(){
		state = new State();
		state.add = buttonAdd.getVisibility()==View.VISIBLE;
		state.home = buttonHome.getVisibility()==View.VISIBLE;
		state.search = buttonSearch.getVisibility()==View.VISIBLE;
		state.shop = buttonShop.getVisibility()==View.VISIBLE;
		state.sync = buttonSync.getVisibility()==View.VISIBLE;
		state.title = headerText.getVisibility() == View.VISIBLE;
		state.toc = buttonToc.getVisibility() == View.VISIBLE;
		state.navSeparator = separatorNavigation.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Each button is set together with its separator, so a separator hidden on its own before the
	 * snapshot becomes visible when its button is restored.
	 */
	private void RestoreState(){
		if (state==null) return;
		
		if (state.add){
			buttonAdd.setVisibility(View.VISIBLE);
			separatorAdd.setVisibility(View.VISIBLE);
		} else {
			buttonAdd.setVisibility(View.GONE);
			separatorAdd.setVisibility(View.GONE);
		}
		
		if (state.search){
			buttonSearch.setVisibility(View.VISIBLE);
			separatorSearch.setVisibility(View.VISIBLE);
		} else {
			buttonSearch.setVisibility(View.GONE);
			separatorSearch.setVisibility(View.GONE);
		}
		
		if (state.shop){
			buttonShop.setVisibility(View.VISIBLE);
			separatorShop.setVisibility(View.VISIBLE);
		} else {
			buttonShop.setVisibility(View.GONE);
			separatorShop.setVisibility(View.GONE);
		}
		
		if (state.sync){
			buttonSync.setVisibility(View.VISIBLE);
			separatorSync.setVisibility(View.VISIBLE);
		} else {
			buttonSync.setVisibility(View.GONE);
			separatorSync.setVisibility(View.GONE);
		}
		
		if (state.toc){
			buttonToc.setVisibility(View.VISIBLE);
			separatorToc.setVisibility(View.VISIBLE);
		} else {
			buttonToc.setVisibility(View.GONE);
			separatorToc.setVisibility(View.GONE);
		}
		if (state.title){
			headerText.setVisibility(View.VISIBLE);
		} else {
			headerText.setVisibility(View.GONE);
		}
		if (state.navSeparator){
			separatorNavigation.setVisibility(View.VISIBLE);
		} else {
			separatorNavigation.setVisibility(View.GONE);
		}
		state = null;
	}
	
	/**
	 * forPlayer is set first, so later ReloadSkin calls skip the parts styled here. ReloadSkin
	 * still sets button backgrounds and the other icons. The header is made multi-line, centred
	 * and full width with LinearLayout.LayoutParams.
	 */
	public void PreparateForAudio(){
		forPlayer = true;
		
		headerText.setTextColor(getResources().getColor(R.color.white));
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.player_navigation_header_text_size));
		headerText.setSingleLine(false);
		headerText.setTypeface(Typeface.create("droid", Typeface.NORMAL));
		headerText.setGravity(Gravity.CENTER);
		
		headerTextSmall.setTextColor(getResources().getColor(R.color.white));
		headerTextSmall.setGravity(Gravity.CENTER);
		
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerText.setLayoutParams(params);
		
		top.setBackgroundResource(R.drawable.player_buttons_lay);
		
		separatorHome.setBackgroundColor(getResources().getColor(R.color.white));
		separatorToc.setBackgroundColor(getResources().getColor(R.color.white));
		
		buttonHome.setImageResource(R.drawable.nav_home_grey);
		buttonToc.setImageResource(R.drawable.nav_toc_grey);
	}
	
	/**
	 * One flag per tracked view. Each flag is true when that view was VISIBLE at the time of
	 * SaveState.
	 */
	public class State{
		public boolean sync;
		public boolean home;
		public boolean add;
		public boolean shop;
		public boolean search;
		public boolean toc;
		public boolean navSeparator;
		public boolean title;
	}
}
