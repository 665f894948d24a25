/*
 * A price button for a product: it inflates buy_button, shows a formatted price and a VAT line,
 * and on a click asks Runner to run a ShowBuyAction for the stored product and category. It stays
 * inert until Initlize receives a non-null product, because onClick checks isInitlized first.
 * Initlize also picks a compact or full look through the small flag, and ReloadSkin colours the
 * border and VAT text for the current skin.
 */
package pl.lorriren.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.actions.Runner;
import pl.lorriren.actions.ShowBuyAction;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.structs.Skin;

public class BuyButton extends LinearLayout implements View.OnClickListener, SkinReloader {
    private TextView BuyButtonPrice;
    private TextView BuyButtonVat;
    private View BuyButtonVBorder;

    private Product p;
    private boolean small;
    private Activity provider;
    private View Lay;
    private String category;

    public BuyButton(Context context) {
        super(context);
        init();
    }

    public BuyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    @Override
    public void ReloadSkin() {
        int borderRid = R.color.navigation_border;
        int textColorRid = R.color.shop_desc;
        switch (Skin.getSkin()) {
            case Skin.SKIN_PLAY:
                borderRid = R.color.navigation_border_play;
                textColorRid = R.color.navigation_border_play;
                break;
            case Skin.SKIN_WP:
                borderRid = R.color.navigation_border_wp;
                textColorRid = R.color.navigation_border_wp;
                break;
        }
        BuyButtonVBorder.setBackgroundResource(borderRid);
        BuyButtonVat.setTextColor(ZLAndroidApplication.Instance().getResources().getColor(textColorRid));

    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) ZLAndroidApplication.Instance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.buy_button, this);

        Lay = (LinearLayout) findViewById(R.id.Lay);
        BuyButtonPrice = (TextView) findViewById(R.id.BuyButtonPrice);
        BuyButtonVat = (TextView) findViewById(R.id.BuyButtonVat);
        BuyButtonVBorder = findViewById(R.id.BuyButtonVBorder);
        // The button is its own click listener, so a tap anywhere on it reaches onClick.
        setOnClickListener(this);
        ReloadSkin();
    }

    /**
     * A null product leaves every field untouched, so a later click does nothing. The stored
     * product is the ProductManager copy when one exists, otherwise the passed object, and its
     * file status is reset either way.
     */
    public void Initlize(Product p, Activity provider, boolean small, String category_) {
        if (p != null) {
            category = category_;
            this.small = small;
            this.provider = provider;
            this.p = ProductManager.getInstance().getProduct(p.getId(), p.getTorlatorId(), true);
            if (this.p == null)
                this.p = p;
            this.p.setFileStatus(Product.FILESTATUS_000);
            // The price comes from the passed product with two decimals in the default locale, so
            // 12.5 shows as 12.50 or 12,50 before the currency suffix.
            String cena = String.format("%.2f", p.getPrice());
            BuyButtonPrice.setText(cena + " z\u0142");
            // Small mode hides the VAT line and uses a plain face at a size from a dimension
            // resource; full mode only gives Lay a fixed width from a dimension resource and a
            // wrap_content height.
            if (this.small) {
                BuyButtonVat.setVisibility(View.GONE);
                BuyButtonPrice.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                BuyButtonPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, provider.getResources().getDimension(R.dimen.product_buy_button_text_size));
            } else {
                Lay.setLayoutParams(new LinearLayout.LayoutParams((int) provider.getResources().getDimension(R.dimen.product_buy_button_height), LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public boolean isInitlized() {
        return p != null;
    }

    public Product getInitlizeProduct() {
        return p;
    }


    @Override
    public void onClick(View v) {
        if (isInitlized()) {
            Runner.getInstance().Run(provider, new ShowBuyAction(p, category));
        }
    }

}
