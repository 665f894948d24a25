/*
 * Lists categories, each row showing the category name and its item count in parentheses, coloured
 * for the current skin. setCollection replaces the whole content. The application context from
 * ZLAndroidApplication is used for construction, inflation and resources, so no activity has to be
 * passed in.
 */
package pl.lorriren.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Kategoria;
import pl.lorriren.structs.Skin;

public class KategoriaListAdapter extends ArrayAdapter<Kategoria> {

	/**
	 * Must name the same layout that the constructor passes to super.
	 */
	private static final int textViewResourceId = R.layout.katrow;

	public KategoriaListAdapter() {
		super(ZLAndroidApplication.Instance().getApplicationContext(), R.layout.katrow);
	}
	
	public void setCollection(Kategoria[] kats)
	{
		// A null array leaves the current rows untouched, while an empty array clears them all.
		if (kats == null)
			return;
		
		this.clear();
		
		for (int i = 0; i < kats.length; i++)
		{
			this.add(kats[i]);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) ZLAndroidApplication.Instance().getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(textViewResourceId, null);
		}

		// Defaults apply to any skin other than SKIN_PLAY and SKIN_WP.
		int bcgColorRid = R.drawable.list_hover;
		int textColorRid  = R.color.navigation_text_color;

		switch (Skin.getSkin())
		{	
		case Skin.SKIN_PLAY:
			{
				bcgColorRid = R.drawable.list_hover_play;
				textColorRid = R.color.navigation_text_color_play;
				break;
			}
		case Skin.SKIN_WP:
			{
				bcgColorRid = R.drawable.list_hover_wp;
				textColorRid = R.color.navigation_text_color_wp;
				break;
			}
		default:
		}

		// The background is set before the null-item check, so every row, recycled ones included,
		// gets the current skin's background.
		v.setBackgroundResource(bcgColorRid);

		final Kategoria o = getItem(position);

		if (o != null) {

			TextView element = (TextView) v.findViewById(R.id.TextViewElement);
			
			element.setText(o.getNazwa());
			element.setTextColor(ZLAndroidApplication.Instance().getResources().getColor(textColorRid));
			TextView pozycji = (TextView) v.findViewById(R.id.TextViewPozycji);
			// For example, a count of 12 is shown as "( 12 )".
			pozycji.setText("( "+o.getPozycji()+" )");
			pozycji.setTextColor(ZLAndroidApplication.Instance().getResources().getColor(textColorRid));
			
		}
		return v;
	}

}
