/*
 * Backs a list or grid of Product rows: library items with download state and covers, shop items
 * with author, rating and buy button, and a loading placeholder that sits at the end of the list.
 * Callers fill it with addElements, where the placeholder takes over the first new product's data,
 * and drop it with RemoveLoading. Sorting, id lookups, status updates and a literal name filter
 * all act on the adapter's own item list. Refreshes that may come from other threads are posted to
 * a Handler, and getView picks the row layout from viewType and rebuilds recycled rows made for
 * the other mode.
 */
package pl.lorriren.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.ralsalor.pdf.viewer.reader.Book;
import pl.lorriren.covers.BitmapExtraInfo;
import pl.lorriren.covers.CoverGenerator;
import pl.lorriren.covers.CoverOptions;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;
import pl.lorriren.views.BuyButton;

public class ProduktListAdapter extends ArrayAdapter<Product>
{
	/*Zmienne klasowe*/
	private int viewType=VIEW_TYPE_LIST;
	public static final int VIEW_TYPE_LIST=1;
	public static final int VIEW_TYPE_GRID=2;
	/**
	 * When set, library covers with status 050 or PRENUM are generated with 100 instead of 50 as
	 * their value argument.
	 */
	private boolean libraryFlag=false;
	/**
	 * Current filter text; null means no filter is applied.
	 */
	private String search=null;
	/**
	 * Read by Sort() and written by Sort(int) and addElements, so a later parameterless sort
	 * repeats the most recent order.
	 */
	private int lastOrder=ProduktComparator.ORDER_NONE;
	/**
	 * Handed to each shop row's buy button in getView.
	 */
	private String katN=null;
	
	
	/*Zmienne instancji*/
	private LayoutInflater inflater;
	private static final int textViewResourceId_grid=R.layout.row_grid;
	private static final int textViewResourceId_list=R.layout.row_list;
	
	/**
	 * new Handler() binds to the looper of the thread that builds the adapter, so that thread
	 * needs a looper (normally the UI thread), and every posted refresh runs there.
	 */
	private Handler myHandler =new Handler();
	/**
	 * Passed to each shop row's buy button together with katN.
	 */
	private Activity provider;

	public ProduktListAdapter(int view_type,Activity prov)
	{
		super(ZLAndroidApplication.Instance().getApplicationContext() ,view_type==VIEW_TYPE_GRID ? textViewResourceId_grid : textViewResourceId_list);
		inflater = (LayoutInflater)ZLAndroidApplication.Instance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.provider=prov;
		ImageDownloader.getInstance(); /*wymusza utworzenie downloadera*/
		this.setView(view_type);
	}
	
	/*
	 * Ustawia status pliku elementu o danym id
	 * 
	 * @param 	id - wanted Produkt id
	 * @param 	state - nowy status pliku
	 */
	
	public void setProductsStateById(int id,int state)
	{
		// Changes the product object itself, so the status holds until something overwrites it; an
		// unknown id changes nothing and triggers no refresh, and the refresh here is direct, not
		// posted.
		Product p=getItemById(id);
		if(p!=null)
		{
			p.setFileStatus(state);
			notifyDataSetChanged();
		}
	}
	
	/*
	 * Odda element o danym id
	 * 
	 * @param 	id - wanted Produkt id
	 * @return - element albo null
	 */
	
	public Product getItemById(int id)
	{
		Product re=null;
		// Linear scan that keeps the first product with the id, so later duplicates are never
		// returned; an empty adapter gives null.
		for(int i=0;i<getCount();i++)
			if(getItem(i).getId()==id)
			{
				re=getItem(i);
				break;
			}
		return re;
	}
	
	/*
	 * Ustawia flage ze ten adapter sluzy do wyswietlania ksiazek z biblioteki
	 */
	
	public void setLibraryFlag()
	{
		libraryFlag=true;
	}
	public void clearLibraryFlag()
	{
		libraryFlag=false;
	}
	public boolean getLibraryFlag()
	{
		return libraryFlag;
	}
	
	public void setKatName(String katName)
	{
		this.katN=katName;
	}
	
	/***
	 * 
	 * Sprawdza czy adapter posiada element o danym Id
	 * 
	 * @param id - Identyfikator Produktu
	 * @return true jesli znaleziono, w przeciwnym wypadku false
	 */
	public boolean contains(int id)
	{
		// Same scan as getItemById, reporting only whether a match exists.
		for(int i=0;i<getCount();i++)
			if(getItem(i).getId()==id)
				return true;
		return false;
	}
	/**
	 * Czysci adapter
	 */
	public void clear()
	{
		super.clear();
	}
	
	/*
	 * Sortuje elementy
	 * @param none - uzywa ostatniego porzadku sortowania
	 * @return none
	 */
	public void Sort()
	{
		sort(new ProduktComparator(this.lastOrder));
	}
	/*
	 * Sortuje elementy
	 * @param orderType - rodzaj sortowania
	 * @return none
	 */
	public void Sort(int orderType)
	{
		// Stored before sorting so later Sort() calls reuse this order.
		this.lastOrder=orderType;
		sort(new ProduktComparator(orderType));
	}
	/*
	 * Ustawia nowy status pliku produktom o statusie innym niz -1 i 5
	 * @param newStatus - nowy status pliku
	 * @return none
	 */
	public void UpdateFileStatus(int newStatus)
	{
		for(int i=0;i<getCount();i++)
		{
			Product p=getItem(i);
			if(p.getFileStatus()!=Product.FILESTATUS_CATALOG && p.getFileStatus()!=Product.FILESTATUS_PRENUM)
				p.setFileStatus(newStatus);
		}
		// Unlike NotifyAdapter this notifies directly, so call it on the adapter's own thread.
		notifyDataSetChanged();
	}
	/*Metoda do filtrowania po tekscie nazwy produktu*/
	private void textFiltrate()
	{
		if(search!=null)
		{
			// The search text is quoted, so it is matched literally: "." or "+" match only
			// themselves. Matching is case-insensitive because both sides are lowercased.
			Pattern exp = Pattern.compile(Pattern.quote(search.toLowerCase()));
			// Matches are collected first and the adapter is refilled afterwards, since clearing
			// during the scan would shift indexes. Example: filter "pan" keeps "Pan Tadeusz" and
			// "Kapan" and drops "Lalka". Dropped items leave the adapter itself, so a later, wider
			// filter cannot bring them back.
			List<Product> temp=new ArrayList<Product>();
			for (int i=0;i<getCount();i++)
			{
				Product p=getItem(i);
				Matcher matcher = exp.matcher(p.getName().toString().toLowerCase());
	            if (matcher.find())
	            	temp.add(p);
			}
			clear();
			for (int i=0;i<temp.size();i++)
				add(temp.get(i));
			NotifyAdapter();
		}
	}
	
	/*
	 * Metoda do dostarczania filtrowania po tekscie nazwy ksiazki
	 * @param f - wyrazenie filtra
	 * @return none
	 */
	public void addTextFilter(String f)
	{
		// Filters at once; a null argument stores null and leaves the list untouched.
		search=f;
		textFiltrate();
	}
	
	/*
	 * 
	 * Metoda do wyczyszczania filtra
	 */
	public void clearTextFilter()
	{
		// Only forgets the text; items removed by an earlier filter stay removed until they are
		// added again.
		search=null;
	}
	
	/***
	 * Metoda powodujaca przerysowanie adaptera na ekranie
	 */
	public void NotifyAdapter()
	{
		// Posting moves notifyDataSetChanged onto the handler's thread, so background loaders can
		// call this; each call posts its own refresh.
		myHandler.post(new Runnable()
		{
			public void run()
			{
				notifyDataSetChanged();
			}
		});
	}
	
	/*
	 * 
	 * Metoda do aktualizacji produktu
	 * @param id produktu
	 */
	public void NotifyProduct(final int id)
	{
		// The search and image update run on the handler's thread; only the first product with the
		// id is updated, and an unknown id does nothing.
		myHandler.post(new Runnable()
		{
			public void run()
			{
				ProduktListAdapter adapt=ProduktListAdapter.this;
				if(adapt!=null)
				{
					for(int i=0;i<adapt.getCount();i++)
					{
						if(adapt.getItem(i).getId()==id)
						{
							adapt.getItem(i).ReaderImageReady();
							// Posts a further refresh instead of notifying directly.
							NotifyAdapter();
							break;
						}
					}
				}
			}
		});
	}
	
	/*
	 * 
	 * Metoda odajaca ilosc elementow wlasciwych czyli tych ktore nie sa elementem wczytywania
	 * @param none
	 */
	public int getCountProperElements()
	{
		// Looks for the placeholder only at the last position. Example: 11 items with a loading
		// last item give 10, 11 ordinary items give 11, an empty adapter gives 0.
		return getCount()>0 ? getItem(getCount()-1).isLoading() ? getCount()-1 : getCount() : 0;
	}
	
	/*
	 * 
	 * Metoda ktora sprawdza czy aktualnie adapter zawiera element wczytywania
	 * @param none
	 */
	public boolean hasLoadingElement()
	{
		// Checking only the last item relies on addLoadingElement appending the placeholder at the
		// end.
		return getCount()>0 ? getItem(getCount()-1).isLoading() : false;
	}
	
	public void addElements(Product prd[])
	{
		// Adds without sorting and still records ORDER_NONE as the last order.
		this.addElements(prd,ProduktComparator.ORDER_NONE);
	}
	
	public void addElements(Product prd[],int orderType)
	{
		if(prd!=null)
		{
			if(prd.length!=0)
			{
				// Sorts the caller's array in place and only this batch; products already in the
				// adapter keep their positions.
				if(orderType!=ProduktComparator.ORDER_NONE)
					Arrays.sort(prd, new ProduktComparator(orderType));
				int start=0;
				// A trailing placeholder is updated with the first new product's data and becomes
				// that product, so the loop starts at index 1. Example: three products plus a
				// placeholder, given a batch of five, end as eight products and no placeholder.
				if(hasLoadingElement())
				{
					start=1;
					getItem(getCount()-1).Update(prd[0]); /*element wczytywania przejmuje dane pierwszego nowego elementu*/
				}
				// Null entries from index start on are skipped.
				for (int i=start;i<prd.length;i++)
					if(prd[i]!=null)
						add(prd[i]);
				// Recorded even when the order is ORDER_NONE.
				lastOrder=orderType;
				NotifyAdapter();
			}
		}
	}
	
	public void Insert(Product p)
	{
	}
	
	public void addLoadingElement()
	{
		// Appended at the end, where hasLoadingElement and getCountProperElements look for it.
		add(new Product(true));
	}
	
	public void RemoveLoading()
	{
		// remove(Product) would not find the placeholder: a product without an id equals nothing.
		if(hasLoadingElement())
		{
			// Copies every item but the last, then clears and refills, so the placeholder is
			// dropped and the rest keep their order; with no placeholder nothing changes.
			List<Product> rest=new ArrayList<Product>();
			for(int i=0;i<getCount()-1;i++)
				rest.add(getItem(i));
			clear();
			addAll(rest);
		}
	}
	
	/*
	 * Metoda zwracajata element na podstawie jego id
	 * @param id elementu
	 */
	public Product GetElement(int id)
	{
		// Same lookup as getItemById: first match or null.
		for(int i=0;i<getCount();i++)
			if(getItem(i).getId()==id)
				return getItem(i);
		return null;
	}
	
	/*
	 * Metoda zwracajata element na podstawie id jego dziecka
	 * @param id dziecka
	 */
	public Product GetRootForChild(int id)
	{
		// Returns the first product whose containsChild accepts the id, so a child listed under
		// two products resolves to the earlier one.
		for(int i=0;i<getCount();i++)
		{
			if(getItem(i).containsChild(id))
				return getItem(i);
		}
		return null;
	
	}
	
	public boolean RemoveElement(int id)
	{
		Product tr=null;
		// Only the first product with the id is removed; false means none matched.
		for(int i=0;i<getCount();i++)
			if(getItem(i).getId()==id)
			{
				tr=getItem(i);
				break;
			}
		if(tr!=null)
		{
			remove(tr);
			return true;
		}
		return false;
	}
	
	public void setView(int view_type)
	{
		// A real change posts a refresh, after which getView discards recycled rows whose holder
		// still records the old mode.
		if(viewType!=view_type)
		{
			viewType=view_type;
			NotifyAdapter();
		}
	}
	
	public int getViewType()
	{
		return viewType;
	}
	
	/*View Holder - dzieki ktoremu w getView nie musimy za kazdym razem wywolywac findViewById*/
	private void holdAllViews(View v,ProductViewHolder viewHolder)
	{
		// Recorded so getView can recognise rows inflated for the other layout.
		viewHolder.viewMode=viewType;
		// Grid rows are used only through tab, progres, imgview and ProduktListZdjecieOptions, so
		// the other views are needed only in the list layout.
		viewHolder.tab = (LinearLayout) v.findViewById(R.id.LayoutRow);
		viewHolder.progres = (RelativeLayout) v.findViewById(R.id.ProgresLayoutRow);
		viewHolder.imgview = (ImageView) v.findViewById(R.id.ProduktListZdjecie);
		viewHolder.libLay = (LinearLayout) v.findViewById(R.id.ProductLibLay);
		viewHolder.shopLay=(LinearLayout) v.findViewById(R.id.ProductShopLay);
		viewHolder.ProduktListZdjecieOptions=(LinearLayout) v.findViewById(R.id.ProduktListZdjecieOptions);
		viewHolder.nazwa = (TextView) v.findViewById(R.id.ProduktListNazwa);
		viewHolder.button = (BuyButton) v.findViewById(R.id.ProductBuyButton);
		viewHolder.typLib=(TextView) v.findViewById(R.id.ProduktListTypLib);
		viewHolder.typShop=(TextView) v.findViewById(R.id.ProduktListTypShop);
		viewHolder.author=(TextView) v.findViewById(R.id.ProduktListAuthor);
		viewHolder.sync=(TextView) v.findViewById(R.id.ProduktLIBsync);
		viewHolder.ratingNexto=(RatingBar) v.findViewById(R.id.ProduktRatingBarNexto);
		viewHolder.ratingPlay=(RatingBar) v.findViewById(R.id.ProduktRatingBarPlay);
		viewHolder.ratingWP=(RatingBar) v.findViewById(R.id.ProduktRatingBarWP);
		// The holder rides on the row as its tag and is read back in getView when the row is
		// recycled.
		v.setTag(viewHolder);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ProductViewHolder viewHolder;
		if (v == null)
		{
			if(viewType==VIEW_TYPE_GRID)
				v = inflater.inflate(R.layout.row_grid, parent, false); 
			else
				v = inflater.inflate(R.layout.row_list, parent, false); 
			viewHolder= new ProductViewHolder();
			holdAllViews(v,viewHolder);
			
		}
		else
		{
			viewHolder = (ProductViewHolder) v.getTag();
			// The holder remembers the view mode it was built for. After setView changes the mode,
			// a recycled row of the other layout is not reused and a new row is inflated.
			if(viewHolder.viewMode!=viewType)
				return getView(position,null,parent);
		}
		Product o = getItem(position);
		if (o != null)
		{
			// Cleared first so a recycled row does not keep the previous product's cover,
			// including when no cover is produced below.
			viewHolder.imgview.setImageResource(android.R.color.transparent); /*przezroczyste tlo zastepcze*/ 
			if(viewType==VIEW_TYPE_LIST)
			{
				int rowDrawable=R.drawable.list_hover;
				int textColorRid=R.color.navigation_text_color;
				int buyBcgRid=R.drawable.buy_button_lay;
				viewHolder.ratingNexto.setVisibility(View.VISIBLE);
				viewHolder.ratingPlay.setVisibility(View.GONE);
				viewHolder.ratingWP.setVisibility(View.GONE);
				
				// In list mode the skin chooses the row background, text colour, buy button
				// background and the one visible rating bar; any other skin keeps the defaults set
				// above.
				switch (Skin.getSkin())
				{
					case Skin.SKIN_PLAY:
						rowDrawable=R.drawable.list_hover_play;
						textColorRid=R.color.navigation_text_color_play;
						buyBcgRid=R.drawable.buy_button_lay_play;
						viewHolder.ratingNexto.setVisibility(View.GONE);
						viewHolder.ratingPlay.setVisibility(View.VISIBLE);
						viewHolder.ratingWP.setVisibility(View.GONE);
					break;
					case Skin.SKIN_WP:
						rowDrawable=R.drawable.list_hover_wp;
						textColorRid=R.color.navigation_text_color_wp;
						buyBcgRid=R.drawable.buy_button_lay_wp;
						viewHolder.ratingNexto.setVisibility(View.GONE);
						viewHolder.ratingPlay.setVisibility(View.GONE);
						viewHolder.ratingWP.setVisibility(View.VISIBLE);
					break;
					default:
					break;
				}
				// Resolved once and applied to every text view in the row.
				int textColor=ZLAndroidApplication.Instance().getResources().getColor(textColorRid);
				viewHolder.tab.setBackgroundResource(rowDrawable);
				viewHolder.nazwa.setTextColor(textColor);
				viewHolder.typLib.setTextColor(textColor);
				viewHolder.typShop.setTextColor(textColor);
				viewHolder.author.setTextColor(textColor);
				viewHolder.sync.setTextColor(textColor);
				viewHolder.button.ReloadSkin();
				viewHolder.button.setBackgroundResource(buyBcgRid);
			}
			if(o.isLoading())
			{
				viewHolder.tab.setVisibility(View.GONE);
				viewHolder.progres.setVisibility(View.VISIBLE);
				if(viewType==VIEW_TYPE_LIST)
					viewHolder.nazwa.setTextColor(Color.parseColor("#451D00"));
			}
			else
			{
				if(o.isLibFile())
				{
					// A recycled row may have shown the loading placeholder.
					viewHolder.progres.setVisibility(View.GONE);
					viewHolder.tab.setVisibility(View.VISIBLE);
					if(viewType==VIEW_TYPE_LIST)
					{
						viewHolder.libLay.setVisibility(View.VISIBLE);
						viewHolder.shopLay.setVisibility(View.GONE);
						viewHolder.author.setText(o.getAuthor());
						viewHolder.typLib.setText(TypeFile.resolveType(o.getFileType()));
						viewHolder.typShop.setText(TypeFile.resolveType(o.getFileType()));
					}
					BitmapExtraInfo bmp=null;
					// A product counts as downloading when the download manager holds it, or, for
					// non-DRM MP3, EPUB and PDF files, when its saved Album or Book exists but is
					// not fully downloaded; without a saved record the manager's answer stands.
					boolean downloading=DownloadManager.getInastnce().ContainsId(o.getId(),o.getTorlatorId());
					if(!downloading && !o.isDRM())
					{
					    if(o.getFileType() == TypeFile.MP3){
					     Album temp = Album.DeSerializeElement(o.getId());
					     if(temp != null)
					     {
					      if(temp.FullDownloaded())
					       downloading=false;
					      else downloading=true;
					     }
					    }
					    else if (o.getFileType() == TypeFile.EPUB || o.getFileType() == TypeFile.PDF){
					     Book temp = Book.DeSerializeElement(o.getId());
					     if(temp != null)
					     {
					      if(temp.FullDownloaded())
					       downloading=false;
					      else downloading=true;
					     }
					    }
					}
					
					// Writes the status into the product itself, so the change outlives this row.
					if(downloading && o.getFileStatus()!=Product.FILESTATUS_PRENUM)
						o.setFileStatus(Product.FILESTATUS_050); /*Jesli pobieramy ksiazke to zmuszamy ja do pobierajacej sie okladki*/
					// Statuses without a case here, such as CATALOG, generate no cover and leave
					// the transparent image.
					switch (o.getFileStatus())
					{
						case Product.FILESTATUS_000:
							if(viewType==VIEW_TYPE_LIST)
							{
								viewHolder.nazwa.setText(o.getName());
								viewHolder.sync.setText(R.string.lib_sync_text_000);
							}
							CoverOptions.CleanView(viewHolder.ProduktListZdjecieOptions);
							bmp=CoverGenerator.getInstance().GenerateCover(o,viewType,false,false,50,this);
						break;
						case Product.FILESTATUS_050:
							if(viewType==VIEW_TYPE_LIST)
							{
								viewHolder.nazwa.setText(o.getName());
								viewHolder.sync.setText(R.string.lib_sync_text_050);
							}
							// The progress overlay is built only while downloading; a product that
							// merely carries status 050 gets a cleared overlay.
							if(downloading)
							{
								CoverOptions.BuildView(CoverOptions.VIEW_PROGRESS,viewHolder.ProduktListZdjecieOptions,viewType,o);
							}
							else
								CoverOptions.CleanView(viewHolder.ProduktListZdjecieOptions);
							bmp=CoverGenerator.getInstance().GenerateCover(o,viewType,false,false,libraryFlag ? 100 : 50,this);
						break;
						case Product.FILESTATUS_100:
						if(viewType==VIEW_TYPE_LIST)
						{
							viewHolder.nazwa.setText(o.getName());
							viewHolder.sync.setText(R.string.lib_sync_text_100);
						}
						CoverOptions.CleanView(viewHolder.ProduktListZdjecieOptions);
						bmp=CoverGenerator.getInstance().GenerateCover(o,viewType,true,false,100,this);
					break;
					case Product.FILESTATUS_PRENUM:
						if(viewType==VIEW_TYPE_LIST)
						{
							// PRENUM rows show the group name instead of the product name.
							viewHolder.nazwa.setText(o.getGroupName());
							viewHolder.sync.setText(R.string.lib_sync_text_prenum);
						}
						CoverOptions.CleanView(viewHolder.ProduktListZdjecieOptions);
						bmp=CoverGenerator.getInstance().GenerateCover(o,viewType,false,false,libraryFlag ? 100 : 50,this);
					break;
					}
					if(bmp!=null)
						viewHolder.imgview.setImageBitmap(bmp.getBitmap());
				}
				else
				{
					if(viewType==VIEW_TYPE_LIST)
					{
						viewHolder.libLay.setVisibility(View.GONE);
						viewHolder.shopLay.setVisibility(View.VISIBLE);
						if(o.getAuthor()!=null)
						{
							viewHolder.author.setVisibility(View.VISIBLE);
							// Html.fromHtml renders the b tag, so the author appears in bold after
							// the label.
							viewHolder.author.setText(Html.fromHtml("Autor: <b>"+o.getOneAuthor()+"</b>"));
						}
						else
							viewHolder.author.setVisibility(View.GONE);
						viewHolder.nazwa.setText(o.getName());
						// Rebound on every draw because a recycled row still holds the previous
						// product's button state.
						viewHolder.button.Initlize(o,this.provider,true,katN);
						viewHolder.typLib.setText(TypeFile.resolveType(o.getFileType()));
						viewHolder.typShop.setText(TypeFile.resolveType(o.getFileType()));
						// All three bars get the same value and are disabled so they only display;
						// the skin block above decides which one is visible.
						viewHolder.ratingNexto.setEnabled(false);
						viewHolder.ratingNexto.setProgress(o.getOcenaKlientow());
						viewHolder.ratingPlay.setEnabled(false);
						viewHolder.ratingPlay.setProgress(o.getOcenaKlientow());
						viewHolder.ratingWP.setEnabled(false);
						viewHolder.ratingWP.setProgress(o.getOcenaKlientow());
					}
					viewHolder.progres.setVisibility(View.GONE);
					viewHolder.tab.setVisibility(View.VISIBLE);
					// Shop covers pass null where library covers pass this adapter as the last
					// argument.
					BitmapExtraInfo bmp=CoverGenerator.getInstance().GenerateCover(o,viewType,false,false,100,null);
					if(bmp!=null)
						viewHolder.imgview.setImageBitmap(bmp.getBitmap());
				}
			}
		}
		return v;
	}
	
	/**
	 * One holder per inflated row, so getView reads cached views instead of calling findViewById
	 * each time.
	 */
	static class ProductViewHolder
	{
		int viewMode;
		RelativeLayout progres;
		LinearLayout tab;
		ImageView imgview;
		LinearLayout libLay;
		LinearLayout shopLay;
		TextView nazwa;
		BuyButton button;
		TextView typLib;
		TextView typShop;
		TextView author;
		TextView sync;
		LinearLayout ProduktListZdjecieOptions;
		RatingBar ratingNexto;
		RatingBar ratingPlay;
		RatingBar ratingWP;
	}

}
