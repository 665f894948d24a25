/*
 * Builds a side navigation panel by inflating the left_menu layout, wiring eleven MenuItem rows to
 * one click handler, and turning each click into either a call on the hosting BaseActivity or an
 * Intent that starts LibraryActivity, ShopActivity, OptionsActivity or FileImportActivity. The
 * hosting activity is kept in provider and decides both where a click is routed and whether the
 * menu slides shut afterwards. HighLight selects one row and records a header view to scroll to.
 * That scroll runs at once when the menu is marked perenament, and otherwise on the next
 * setVisibility(VISIBLE). ReloadSkin repaints icons, text colours, separator bars and background
 * for the current Skin, then has each row reload its own background.
 */
package pl.lorriren.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.actions.OpenBookAction;
import pl.lorriren.actions.Runner;
import pl.lorriren.activities.BaseActivity;
import pl.lorriren.activities.FileImportActivity;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.OptionsActivity;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductMerger;
import pl.lorriren.structs.Skin;

public class LeftMenu extends LinearLayout implements View.OnClickListener, SkinReloader {
    /**
     * Codes accepted by HighLight, one per row. They are unrelated to the R.id values that onClick
     * switches on, so adding a row means extending both switches.
     */
    public final static int ITEM_LIBRARY = 0;
    public final static int ITEM_UNDOWNLOADED = 1;
    public final static int ITEM_LASTREADED = 2;
    public final static int ITEM_SEARCH = 3;
    public final static int ITEM_SETTINGS = 4;
    public final static int ITEM_RECOMMENDED = 5;
    public final static int ITEM_AUDIOBOOK = 6;
    public final static int ITEM_EBOOK = 7;
    public final static int ITEM_PRESS = 8;
    public final static int ITEM_ENTERCODE = 9;
    public final static int ITEM_IMPORT = 10;

    /**
     * Rows looked up in init by id from left_menu. If an id is missing, findViewById returns null
     * and init fails on the following setOnClickListener call.
     */
    private MenuItem MenuItemLibrary;
    private MenuItem MenuItemUndownloaded;
    private MenuItem MenuItemLastReaded;
    private MenuItem MenuItemSearch;
    private MenuItem MenuItemSettings;
    private MenuItem MenuItemRecommended;
    private MenuItem MenuItemAudio;
    private MenuItem MenuItemEbook;
    private MenuItem MenuItemPress;
    private MenuItem MenuItemEnterCode;
    private MenuItem MenuItemImport;

    private ScrollView menuContent;

    /**
     * When true, HighLight scrolls immediately and setVisibility skips its scroll. This is
     * separate from provider.hasPermanentLeftMenu(), which controls the click delay and the
     * sliding instead.
     */
    private boolean perenament = false;

    /**
     * Separator views that ReloadSkin fills with the head text colour.
     */
    private View Bar1, Bar2, Bar3, Bar4;

    private TextView HeadLib, HeadShop, HeadAccount;

    private ImageView restImage;
    /**
     * Activity used as the Context for every Intent and as the target of direct calls in onClick;
     * getCloseMenuTime also reads it, so it must be non-null before any click.
     */
    private BaseActivity provider;

    /**
     * Pending scroll target set by HighLight and cleared by the posted scroll; null means nothing
     * is waiting.
     */
    private View scrollToView;

    /**
     * The same activity serves as the view's Context, as the initial provider and as the source of
     * the layout inflater.
     */
    public LeftMenu(BaseActivity context) {
        super(context);
        provider = context;
        init(context);
    }

    public void setPernament(boolean perenament) {
        this.perenament = perenament;
    }

    public boolean isPernament() {
        return perenament;
    }

    /**
     * Changes only where clicks are routed and which close delay applies; the view's own Context
     * stays the activity passed to the constructor.
     */
    public void setProvider(BaseActivity provider) {
        this.provider = provider;
    }

    /**
     * Starts from the default resource ids and swaps in the _wp variants only for Skin.SKIN_WP;
     * any other skin value keeps the defaults. Text colour and icon are set here through
     * setViewStyle, while each row's own ReloadSkin afterwards changes only its background.
     */
    public void ReloadSkin() {
        int iconLibraryRid = R.drawable.menu_left_library;
        int iconUndownloadedRid = R.drawable.menu_left_undownloaded;
        int iconLastReadedRid = R.drawable.menu_left_lastreaded;
        int iconSearchRid = R.drawable.menu_left_search;
        int iconRecommendedRid = R.drawable.menu_left_recommended;
        int iconAudioRid = R.drawable.menu_left_audio;
        int iconEbookRid = R.drawable.menu_left_book;
        int iconPressRid = R.drawable.menu_left_press;
        int iconSettingsRid = R.drawable.menu_left_settings;

        int iconEnterCodeRid = R.drawable.menu_left_entercode;
        int iconImportRid = R.drawable.menu_left_import;

        int textHeadColor = R.color.menu_left_text_head;
        int textColor = R.color.menu_left_text;
        int menuBcgRid = R.drawable.menu_left_bcg;

        switch (Skin.getSkin()) {
            case Skin.SKIN_WP:
                iconLibraryRid = R.drawable.menu_left_library_wp;
                iconUndownloadedRid = R.drawable.menu_left_undownloaded_wp;
                iconLastReadedRid = R.drawable.menu_left_lastreaded_wp;
                iconSearchRid = R.drawable.menu_left_search_wp;
                iconRecommendedRid = R.drawable.menu_left_recommended_wp;
                iconAudioRid = R.drawable.menu_left_audio_wp;
                iconEbookRid = R.drawable.menu_left_book_wp;
                iconPressRid = R.drawable.menu_left_press_wp;
                iconSettingsRid = R.drawable.menu_left_settings_wp;

                iconEnterCodeRid = R.drawable.menu_left_entercode_wp;
                iconImportRid = R.drawable.menu_left_import_wp;

                textHeadColor = R.color.menu_left_text_head_wp;
                textColor = R.color.menu_left_text_wp;
                menuBcgRid = R.drawable.menu_left_bcg_wp;

                break;
            default:
                break;
        }

        MenuItemLibrary.setViewStyle(getResources().getColor(textColor), iconLibraryRid);
        MenuItemUndownloaded.setViewStyle(getResources().getColor(textColor), iconUndownloadedRid);
        MenuItemLastReaded.setViewStyle(getResources().getColor(textColor), iconLastReadedRid);
        MenuItemSearch.setViewStyle(getResources().getColor(textColor), iconSearchRid);
        MenuItemRecommended.setViewStyle(getResources().getColor(textColor), iconRecommendedRid);
        MenuItemAudio.setViewStyle(getResources().getColor(textColor), iconAudioRid);
        MenuItemEbook.setViewStyle(getResources().getColor(textColor), iconEbookRid);
        MenuItemPress.setViewStyle(getResources().getColor(textColor), iconPressRid);
        MenuItemSettings.setViewStyle(getResources().getColor(textColor), iconSettingsRid);

        MenuItemEnterCode.setViewStyle(getResources().getColor(textColor), iconEnterCodeRid);
        MenuItemImport.setViewStyle(getResources().getColor(textColor), iconImportRid);

        // The scroll container, the four bars and the three section headers take the skin's
        // background and head colour, so headers and separators always share one colour.
        menuContent.setBackgroundResource(menuBcgRid);
        Bar1.setBackgroundDrawable(new ColorDrawable(getResources().getColor(textHeadColor)));
        Bar2.setBackgroundDrawable(new ColorDrawable(getResources().getColor(textHeadColor)));
        Bar3.setBackgroundDrawable(new ColorDrawable(getResources().getColor(textHeadColor)));
        Bar4.setBackgroundDrawable(new ColorDrawable(getResources().getColor(textHeadColor)));

        HeadLib.setTextColor(getResources().getColor(textHeadColor));
        HeadShop.setTextColor(getResources().getColor(textHeadColor));
        HeadAccount.setTextColor(getResources().getColor(textHeadColor));

        MenuItemLibrary.ReloadSkin();
        MenuItemUndownloaded.ReloadSkin();
        MenuItemLastReaded.ReloadSkin();
        MenuItemSearch.ReloadSkin();
        MenuItemRecommended.ReloadSkin();
        MenuItemAudio.ReloadSkin();
        MenuItemEbook.ReloadSkin();
        MenuItemPress.ReloadSkin();
        MenuItemSettings.ReloadSkin();

        MenuItemEnterCode.ReloadSkin();
        MenuItemImport.ReloadSkin();
    }

    /**
     * Replaces any earlier layout params with a fixed pixel width and full height, so margins or
     * weights set before are dropped.
     */
    public void setWidht(int value) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(value, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Inflating with this as root adds the layout's children directly into this LinearLayout, so
     * every findViewById below must come after the inflate call.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.left_menu, this);
        HeadLib = (TextView) findViewById(R.id.HeadLib);
        HeadShop = (TextView) findViewById(R.id.HeadShop);
        HeadAccount = (TextView) findViewById(R.id.HeadAccount);

        MenuItemLibrary = (MenuItem) findViewById(R.id.MenuItemLibrary);
        MenuItemUndownloaded = (MenuItem) findViewById(R.id.MenuItemUndownloaded);
        MenuItemLastReaded = (MenuItem) findViewById(R.id.MenuItemLastReaded);
        MenuItemSearch = (MenuItem) findViewById(R.id.MenuItemSearch);
        MenuItemSettings = (MenuItem) findViewById(R.id.MenuItemSettings);
        MenuItemRecommended = (MenuItem) findViewById(R.id.MenuItemRecommended);
        MenuItemAudio = (MenuItem) findViewById(R.id.MenuItemAudio);
        MenuItemEbook = (MenuItem) findViewById(R.id.MenuItemEbook);
        MenuItemPress = (MenuItem) findViewById(R.id.MenuItemPress);

        MenuItemEnterCode = (MenuItem) findViewById(R.id.MenuItemEnterCode);
        MenuItemImport = (MenuItem) findViewById(R.id.MenuItemImport);

        restImage = (ImageView) findViewById(R.id.LM_restImage);
        menuContent = (ScrollView) findViewById(R.id.LM_menu);

        Bar1 = findViewById(R.id.Bar1);
        Bar2 = findViewById(R.id.Bar2);
        Bar3 = findViewById(R.id.Bar3);
        Bar4 = findViewById(R.id.Bar4);

        // All eleven rows share this listener, and onClick tells them apart by view id.
        MenuItemLibrary.setOnClickListener(this);
        MenuItemUndownloaded.setOnClickListener(this);
        MenuItemLastReaded.setOnClickListener(this);
        MenuItemSearch.setOnClickListener(this);
        MenuItemSettings.setOnClickListener(this);
        MenuItemRecommended.setOnClickListener(this);
        MenuItemAudio.setOnClickListener(this);
        MenuItemEbook.setOnClickListener(this);
        MenuItemPress.setOnClickListener(this);

        MenuItemEnterCode.setOnClickListener(this);
        MenuItemImport.setOnClickListener(this);

        // Hides both scroll bars of the scroll container.
        menuContent.setVerticalScrollBarEnabled(false);
        menuContent.setHorizontalScrollBarEnabled(false);

    }

    /**
     * Before the menu becomes visible, a pending highlight target is scrolled to, unless
     * perenament is set, in which case HighLight has already scrolled. The scroll is posted with a
     * delay, so it runs after the visibility change below has taken effect.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            if (scrollToView != null) {
                if (!isPernament())
                    scroll(scrollToView);
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * After 50 ms, scrolls the container so that the top edge of view is at the top of the
     * viewport. getTop is measured from the view's direct parent, so the offset matches the scroll
     * position only when that parent is the scrolled content. Clearing scrollToView stops a later
     * show from repeating the scroll.
     */
    private void scroll(final View view) {

        this.postDelayed(new Runnable() {
            public void run() {
                menuContent.scrollTo(0, view.getTop());
                scrollToView = null;
            }
        }, 50);
    }

    /**
     * The action is posted with a delay from getCloseMenuTime (100 ms with a permanent menu, 300
     * ms otherwise), but the slide below runs right away. As a result, the menu starts closing
     * before the chosen screen is opened or updated.
     */
    @Override
    public void onClick(final View view) {
        // delay the action so the menu can close first
        this.postDelayed(new Runnable() {
            public void run() {
                switch (view.getId()) {
                    // Inside LibraryActivity, the row only switches back when the activity is in
                    // undownloaded mode and does nothing otherwise; from any other activity it
                    // starts LibraryActivity without extras.
                    case R.id.MenuItemLibrary:
                        if (provider instanceof LibraryActivity) {
                            LibraryActivity pl = (LibraryActivity) provider;
                            if (pl.isInUndownloadedMode())
                                pl.ShowLibrary(false);
                        } else {
                            Intent intent = new Intent(provider, LibraryActivity.class);
                            provider.startActivity(intent);
                        }
                        break;

                    // Both branches make the same call, so the row acts only in voucher or library
                    // mode and is ignored in any other LibraryActivity state. From other
                    // activities, the GoToUndownloaded extra asks the new LibraryActivity to open
                    // on that view.
                    case R.id.MenuItemUndownloaded:
                        if (provider instanceof LibraryActivity) {
                            LibraryActivity pl = (LibraryActivity) provider;
                            if (pl.isInVoucher()) {
                                pl.ShowUndownloaded(false);
                            } else if (pl.isInLibraryMode()) {
                                pl.ShowUndownloaded(false);
                            }
                        } else {
                            Intent intent = new Intent(provider, LibraryActivity.class);
                            intent.putExtra("GoToUndownloaded", true);
                            provider.startActivity(intent);
                        }
                        break;

                    // From outside LibraryActivity, both extras are sent together, so the new
                    // activity is told to open the undownloaded view and to enter a code.
                    case R.id.MenuItemEnterCode:
                        if (provider instanceof LibraryActivity) {
                            LibraryActivity pl = (LibraryActivity) provider;
                            pl.Voucher();
                        } else {
                            Intent intent = new Intent(provider, LibraryActivity.class);
                            intent.putExtra("GoToUndownloaded", true);
                            intent.putExtra("enterCode", true);
                            provider.startActivity(intent);
                        }
                        break;

                    // When ProductMerger has no last opened publication it returns null here, and
                    // the click only closes the menu.
                    case R.id.MenuItemLastReaded:
                        Product product = ProductMerger.LastOpenPublication();
                        if (product != null)
                            Runner.getInstance().Run(provider, new OpenBookAction(product, false, false, true));
                        break;
                    case R.id.MenuItemSearch:
                        provider.searchAction();
                        break;

                    // This intent variable is in scope for the rest of the switch, and the later
                    // cases assign it instead of declaring their own. Moving or removing this case
                    // would stop those cases from compiling.
                    case R.id.MenuItemSettings:
                        Intent intent = new Intent(provider, OptionsActivity.class);
                        provider.startActivity(intent);
                        break;

                    // The four shop rows share one pattern: inside ShopActivity they call the
                    // matching Show method, and otherwise they start ShopActivity with SHOP_GOTO
                    // naming the layout. Recommended sends no extra, so it relies on the
                    // activity's default layout.
                    case R.id.MenuItemRecommended:
                        if (provider instanceof ShopActivity) {
                            ShopActivity sa = (ShopActivity) provider;
                            sa.ShowRecommended();
                        } else {
                            intent = new Intent(provider, ShopActivity.class);
                            provider.startActivity(intent);
                        }
                        break;
                    case R.id.MenuItemAudio:
                        if (provider instanceof ShopActivity) {
                            ShopActivity sa = (ShopActivity) provider;
                            sa.ShowAudioBooks();
                        } else {
                            intent = new Intent(provider, ShopActivity.class);
                            intent.putExtra(ShopActivity.SHOP_GOTO, ShopActivity.LAYOUT_AUDIOBOOK);
                            provider.startActivity(intent);
                        }
                        break;
                    case R.id.MenuItemEbook:
                        if (provider instanceof ShopActivity) {
                            ShopActivity sa = (ShopActivity) provider;
                            sa.ShowEBooks();
                        } else {
                            intent = new Intent(provider, ShopActivity.class);
                            intent.putExtra(ShopActivity.SHOP_GOTO, ShopActivity.LAYOUT_EBOOK);
                            provider.startActivity(intent);
                        }
                        break;

                    case R.id.MenuItemPress:
                        if (provider instanceof ShopActivity) {
                            ShopActivity sa = (ShopActivity) provider;
                            sa.ShowPress();
                        } else {
                            intent = new Intent(provider, ShopActivity.class);
                            intent.putExtra(ShopActivity.SHOP_GOTO, ShopActivity.LAYOUT_PRESS);
                            provider.startActivity(intent);
                        }
                        break;
                    // Does nothing when FileImportActivity is already the host, so repeated taps
                    // do not stack copies of it.
                    case R.id.MenuItemImport:
                        if (!(provider instanceof FileImportActivity)) {
                            intent = new Intent(provider, FileImportActivity.class);
                            provider.startActivity(intent);
                        }
                        break;

                }
            }
        }, getCloseMenuTime());
        // With a permanent menu, the panel stays open and only the delayed action runs.
        if (!provider.hasPermanentLeftMenu())
            provider.slideMenu();
    }

    /**
     * Deselects every row, so that at most one row is selected after HighLight.
     */
    public void ClearHighLight() {
        MenuItemLibrary.setSelected(false);
        MenuItemUndownloaded.setSelected(false);
        MenuItemLastReaded.setSelected(false);
        MenuItemSearch.setSelected(false);
        MenuItemSettings.setSelected(false);
        MenuItemRecommended.setSelected(false);
        MenuItemAudio.setSelected(false);
        MenuItemEbook.setSelected(false);
        MenuItemPress.setSelected(false);
        MenuItemEnterCode.setSelected(false);
        MenuItemImport.setSelected(false);
    }

    /**
     * Clears all selections, then picks the row and the header to scroll to. For example,
     * ITEM_AUDIOBOOK (6) selects the audio row and queues HeadShop. ITEM_IMPORT queues the row
     * itself, because it has no header. An unknown code leaves every row deselected and the
     * pending scroll target unchanged.
     */
    public void HighLight(int itemId) {
        ClearHighLight();
        MenuItem that_one = null;
        View header = null;
        switch (itemId) {
            case ITEM_LIBRARY:
                that_one = MenuItemLibrary;
                header = HeadLib;
                break;
            case ITEM_UNDOWNLOADED:
                that_one = MenuItemUndownloaded;
                header = HeadLib;
                break;
            case ITEM_LASTREADED:
                that_one = MenuItemLastReaded;
                header = HeadLib;
                break;
            case ITEM_SEARCH:
                that_one = MenuItemSearch;
                header = HeadLib;
                break;
            case ITEM_SETTINGS:
                that_one = MenuItemSettings;
                header = HeadAccount;
                break;
            case ITEM_RECOMMENDED:
                that_one = MenuItemRecommended;
                header = HeadShop;
                break;
            case ITEM_AUDIOBOOK:
                that_one = MenuItemAudio;
                header = HeadShop;
                break;
            case ITEM_EBOOK:
                that_one = MenuItemEbook;
                header = HeadShop;
                break;
            case ITEM_PRESS:
                that_one = MenuItemPress;
                header = HeadShop;
                break;
            case ITEM_ENTERCODE:
                that_one = MenuItemEnterCode;
                header = HeadAccount;
                break;
            case ITEM_IMPORT:
                that_one = MenuItemImport;
                header = MenuItemImport;
                break;
        }

        // The scroll target is only recorded here. A non-perenament menu scrolls on its next
        // setVisibility(VISIBLE), while a perenament one, being always shown, scrolls at once.
        if (that_one != null) {
            that_one.setSelected(true);
            scrollToView = header;

            if (isPernament()) {
                scroll(scrollToView);
            }
        }
    }

    /**
     * Shorter delay when the menu stays on screen, since no slide has to finish before the action
     * runs.
     */
    private int getCloseMenuTime() {
        if (provider.hasPermanentLeftMenu())
            return 100;
        else
            return 300;
    }

    /**
     * Sets the bitmap of the area beside the menu; clearImage passes null to empty it.
     */
    public void setImage(Bitmap image) {
        restImage.setImageBitmap(image);
    }

    public void clearImage() {
        restImage.setImageBitmap(null);
    }

    /**
     * Hides the side image and shrinks the whole panel to the menu_width dimension; showImage does
     * the reverse.
     */
    public void hideImage() {
        restImage.setVisibility(View.GONE);
        int w = (int) getResources().getDimension(R.dimen.menu_width);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Full width lets restImage fill the space beside the menu, where taps reach the listener set
     * through setOnHideMenuListenrt.
     */
    public void showImage() {
        restImage.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Only restImage gets this listener, so taps on the menu rows are not affected.
     */
    public void setOnHideMenuListenrt(OnClickListener listener) {
        restImage.setOnClickListener(listener);
    }
}
