/*
 * Shows recommended products as pages of a ViewPager, with a dot indicator counting and marking
 * the pages. The items and views lists run in parallel: addItem appends a product plus an empty
 * view slot, and instantiateItem inflates a row, fills its title, cover, trimmed description and
 * ratings, and stores it in that slot. UpdateELement, ReloadSkin and ReloadDesc then restyle or
 * refill the rows already built. onPageSelected records the current page, and a click on any row
 * opens ProductActivity for the product at that recorded page.
 */
package pl.lorriren.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.activities.ProductActivity;
import pl.lorriren.covers.CoverGenerator;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.Skin;
import pl.lorriren.views.RecomendedSelector;

/**
 * Klasa implementujaca interfejs pager ktora prezentuje polecane pozycje.
 */
public class RecomendedAdapter extends PagerAdapter implements View.OnClickListener,ViewPager.OnPageChangeListener {

	/**
	 * Kontekst
	 */
	private Context context;
	
	/**
	 * Lista pojedynczych pozycji w polecanych
	 */
	private List<LinearLayout> views;
	
	/**
	 * Lista produktow
	 */
	private List<Product> items;
	
	/**
	 * Ostatnio wybrany produkt
	 */
	private int lastSelected;
	
	/**
	 * Rodzic
	 */
	private ViewPager parent;
	
	/**
	 * Liczba charow do jakiej zostanie obcieta polecana pozycja
	 */
	private int trimTo = 0;
	
	/**
	 * Kontrolka wskazujaca liczbe polecanych pozycji
	 */
	private RecomendedSelector DotSelector;
	
	/**
	 * Poderana aktywnosc
	 */
	private Activity provider;
	
	/**
	 * Konstruktor polecanych
	 * 
	 * @param pContx kontekst
	 * @param pDotsSelector kontrolka wskazujaca liczbe polecanych pozycji
	 * @param pParent rodzic
	 * @param pProvider poderana aktywnosc
	 */
	public RecomendedAdapter(Context pContx,RecomendedSelector pDotsSelector,ViewPager pParent, Activity pProvider) {
		super();
		parent = pParent;
		context = pContx;
		items = new ArrayList<Product>();
		views = new ArrayList<LinearLayout>();
		
		DotSelector = pDotsSelector;
		provider = pProvider;
		
		// Uses the pager's single-listener setter, so this adapter replaces any page-change
		// listener set on the pager before.
		this.parent.setOnPageChangeListener(this);
		// Read once here as the portrait limit; trim triples it in landscape.
		trimTo = context.getResources().getInteger(R.integer.recomended_char_length);
	}
	
	/**
	 * Pobiera produkt z listy polecanych
	 * 
	 * @param pos pozycja na liscie
	 */
	public Product getItem(int pos) {
		Product res = null;
		
		// Out-of-range positions give null, and instantiateItem then leaves the inflated row
		// unfilled.
		if(pos >= 0 && pos < items.size()) {
			res = items.get(pos);
		}
		
		return res;
	}
	
	/**
	 * Dodaje produkt do listy polecanych
	 * 
	 * @param p produkt
	 */
	public void addItem(Product p) {
		items.add(p);
		
		// The null placeholder keeps views index-aligned with items; instantiateItem later
		// replaces it with views.set, which would throw without an existing slot.
		views.add(null);
		
		// The dot count follows the product count on every single add, so addItems updates it once
		// per product.
		DotSelector.setDotNumber(items.size());
	};
	
	/**
	 * Dodaje produkty do listy polecanych
	 * 
	 * @param p produkty
	 */
	public void addItems(Product [] p) {
		for(int i=0; i<p.length;i++) {
			addItem(p[i]);
		}
	}
	
	/**
	 * Aktualizuje element polecanych
	 * 
	 * @param p produkt
	 * @param desc opis
	 */
	public void UpdateELement(Product p,String desc) {
		if(items!= null) {
			LinearLayout ll = null;
			Product inAdapter = null;
			int i=0;
			while(i<items.size()) {
				inAdapter = items.get(i);
				// Only the first product equal to p is touched; if its row is not built yet the
				// slot is null and nothing changes, and instantiateItem fetches the description
				// itself later.
				if(inAdapter !=null && inAdapter.equals(p)) {
					ll = views.get(i);

					if(ll!=null) {
						ImageView RecomendedElementImage  = (ImageView) ll.findViewById(R.id.RecomendedElementImage);
						TextView RecomendedElementDescription = (TextView) ll.findViewById(R.id.RecomendedElementDescription);
						
						RecomendedElementImage.setImageBitmap(CoverGenerator.getInstance().GenerateBigCover(p, ProduktListAdapter.VIEW_TYPE_GRID).getBitmap());
						RecomendedElementDescription.setText(trim(desc));
					}
					
					break;
				}

				i++;
			}
		}
	}
	
	/**
	 * Laduje ponownie skurke dla elementow polecanych
	 */
	public void ReloadSkin() {
		int textColorRid = R.color.navigation_text_color;
		int bcgLayRid = R.drawable.recomended_element_bcg;
		
		// Nexto resources stay as the default unless the skin is PLAY or WP.
		switch (Skin.getSkin()) {
			case Skin.SKIN_PLAY:
				textColorRid = R.color.navigation_text_color_play;
				bcgLayRid = R.drawable.recomended_element_bcg_play;
			break;
			
			case Skin.SKIN_WP:
				textColorRid = R.color.navigation_text_color_wp;
				bcgLayRid = R.drawable.recomended_element_bcg_wp;
			break;
		}
		
		LinearLayout ll = null;
		// Every built row is restyled, including rows the pager has already removed, since slots
		// are never cleared on destroyItem.
		for(int i=0;i<views.size();i++) {
			ll = views.get(i);
			
			if(ll != null) {
				final View RecomendedLay = ll.findViewById(R.id.RecomendedLay);
				final TextView RecomendedElementDescription = (TextView) ll.findViewById(R.id.RecomendedElementDescription);
				final TextView RecomendedTitle = (TextView) ll.findViewById(R.id.RecomendedElementTitle);
				
				final RatingBar RecomendedElementRatingBarNexto = (RatingBar) ll.findViewById(R.id.RecomendedElementRatingBarNexto);
				final RatingBar RecomendedElementRatingBarPlay = (RatingBar) ll.findViewById(R.id.RecomendedElementRatingBarPlay);
				final RatingBar RecomendedElementRatingBarWP = (RatingBar) ll.findViewById(R.id.RecomendedElementRatingBarWP);
				
				RecomendedLay.setBackgroundResource(bcgLayRid);
				
				RecomendedTitle.setTextColor(ZLAndroidApplication.Instance().getResources().getColor(textColorRid));
				RecomendedElementDescription.setTextColor(ZLAndroidApplication.Instance().getResources().getColor(textColorRid));
				
				// Resetting to the Nexto bar first means exactly one of the three bars ends up
				// visible for any skin value.
				RecomendedElementRatingBarNexto.setVisibility(View.VISIBLE);
				RecomendedElementRatingBarPlay.setVisibility(View.GONE);
				RecomendedElementRatingBarWP.setVisibility(View.GONE);
				
				switch (Skin.getSkin()) {
					case Skin.SKIN_PLAY:
						RecomendedElementRatingBarNexto.setVisibility(View.GONE);
						RecomendedElementRatingBarPlay.setVisibility(View.VISIBLE);
						RecomendedElementRatingBarWP.setVisibility(View.GONE);
					break;
					
					case Skin.SKIN_WP:
						RecomendedElementRatingBarNexto.setVisibility(View.GONE);
						RecomendedElementRatingBarPlay.setVisibility(View.GONE);
						RecomendedElementRatingBarWP.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}
	
	/**
	 * Ustawia opisy dla polecanych pozycji
	 */
	public void ReloadDesc() {
		LinearLayout ll = null;
		for(int i=0;i<views.size();i++) {
			ll = views.get(i);
			
			if(ll != null) {
				// Relies on items and views sharing indexes, so the description is looked up for
				// the product of the same slot.
				final String desc = ImageDownloader.getInstance().getDesc(items.get(i));
				final TextView RecomendedElementDescription = (TextView) ll.findViewById(R.id.RecomendedElementDescription);
				
				RecomendedElementDescription.setText(trim(desc));
			}
		}
	}
	
	/**
	 * Obcina opis produktu do trimTo znakow
	 * 
	 * @param desc opis produktu
	 */
	private String trim(String desc) {
		String res;
		
		// A missing description yields an empty string, so ReloadDesc blanks the text rather than
		// leaving the old one.
		if(desc == null) {
			res = "";
		} else {
			final Configuration config = context.getResources().getConfiguration();
			final boolean portiat = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
			
			// Shadows the field; for example, if the resource gives 100, landscape allows 300
			// chars and a 350-char text becomes its first 300 chars plus " ...".
			final int trimTo = (portiat) ? this.trimTo : this.trimTo*3;
			
			// Newlines become spaces before the length check, so the cut applies to the flattened
			// text.
			res = desc.replace('\n',' ');
			if(res.length() > trimTo) {
				res = res.substring(0,trimTo) + " ...";
			}
		}
		
		return res;
	}
	
	/**
	 * Resetuje stan polecanych
	 */
	public void Clear() {
		items.clear();
		// Both lists are cleared together so their indexes stay aligned for the next adds.
		views.clear();
		DotSelector.setDotNumber(0);
	}
	
	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent; the pager becomes its parent through addView below.
		final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.recomended_row, null);
		
		if(v!=null) {
			final TextView RecomendedTitle = (TextView) v.findViewById(R.id.RecomendedElementTitle);
			final ImageView RecomendedElementImage  = (ImageView) v.findViewById(R.id.RecomendedElementImage);
			final RatingBar RecomendedElementRatingBarNexto = (RatingBar) v.findViewById(R.id.RecomendedElementRatingBarNexto);
			final RatingBar RecomendedElementRatingBarPlay = (RatingBar) v.findViewById(R.id.RecomendedElementRatingBarPlay);
			final RatingBar RecomendedElementRatingBarWP = (RatingBar) v.findViewById(R.id.RecomendedElementRatingBarWP);
			final TextView RecomendedElementDescription = (TextView) v.findViewById(R.id.RecomendedElementDescription);
			
			Product p = getItem(position);
			
			if(p != null) {				
				RecomendedTitle.setText(p.getName());
				
				RecomendedElementImage.setImageBitmap(CoverGenerator.getInstance().GenerateBigCover(p, ProduktListAdapter.VIEW_TYPE_GRID).getBitmap());

				final String desc = ImageDownloader.getInstance().getDesc(p);
				// With no description yet the layout's default text stays until UpdateELement or
				// ReloadDesc fills it.
				if(desc!=null) {
					RecomendedElementDescription.setText(trim(desc));
				}
	
				// The same score goes into all three bars, made read-only; ReloadSkin decides
				// which one is shown.
				RecomendedElementRatingBarNexto.setProgress(p.getOcenaKlientow());
				RecomendedElementRatingBarNexto.setEnabled(false);

				RecomendedElementRatingBarPlay.setProgress(p.getOcenaKlientow());
				RecomendedElementRatingBarPlay.setEnabled(false);
				
				RecomendedElementRatingBarWP.setProgress(p.getOcenaKlientow());
				RecomendedElementRatingBarWP.setEnabled(false);

				// The row is kept only when a product exists, so later refreshes skip rows built
				// for a null product.
				views.set(position, v);
			}
			
			// One listener serves all rows; onClick ignores which row was clicked and uses
			// lastSelected.
			v.setOnClickListener(this);
			((ViewPager) collection).addView(v,0);
			
			// Restyles all built rows, not only this new one, so the skin is applied before the
			// row shows.
			ReloadSkin();
		}

		return v;
	}
	  
	@Override
	public void destroyItem(View collection, int position, Object view) {
	    ((ViewPager) collection).removeView((LinearLayout) view);		
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check: the key returned by instantiateItem is the row view itself.
		return view == ((LinearLayout) object);
	}
	
	/**
	 * No-op callbacks; saveState returns null, so no page state survives a restore.
	 */
	@Override
	public void finishUpdate(View container) {}

	@Override public void restoreState(Parcelable state, ClassLoader loader) {}
	
	@Override public Parcelable saveState() {return null;}
	
	@Override public void startUpdate(View container) {}

	@Override
	public void onClick(View v) {
		// lastSelected is 0 until the first onPageSelected, so a click before any page change
		// opens the first product.
		final Product p = items.get(lastSelected);
		if(p !=null) {
			final Intent intent = new Intent(provider,ProductActivity.class);
			// The product travels under the key "produkt" and the category label under "katN".
			intent.putExtra("produkt", p);
			intent.putExtra("katN", "Polecane");
			
			provider.startActivity(intent);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pos) {
		// Keeps the click target and the dot indicator on the page the user landed on.
		lastSelected = pos;
		
		DotSelector.setSelectedDot(lastSelected);
	}
	
}
