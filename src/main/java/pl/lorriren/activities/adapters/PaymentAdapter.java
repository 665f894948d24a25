/*
 * Renders PayOption rows from the layout id given to the constructor, which must contain PayText
 * and PayImage views. Each row shows only the view that matches the option's type and fills it
 * from the option, either with text or with a bitmap.
 */
package pl.lorriren.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.ralsalor.pdf.viewer.R;

public class PaymentAdapter  extends ArrayAdapter<PayOption> {

	private  Context context;
	private int textViewResourceId;

	public PaymentAdapter(Context ctx, int textViewResourceId) {
		super(ctx, textViewResourceId);
		this.context = ctx;
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(textViewResourceId, null);
		}

		PayOption o = getItem(position);

		if (o != null) {

			TextView text = (TextView) v.findViewById(R.id.PayText);
			ImageView bmp = (ImageView) v.findViewById(R.id.PayImage);

			// Both visibilities are set on every call because a recycled row may have last shown
			// the other type; GONE also removes the hidden view from the layout.
			if (o.getType() == PayOption.PAY_TEXT)
			{
				text.setVisibility(View.VISIBLE);
				bmp.setVisibility(View.GONE);
				text.setText(o.getText());
			} else if (o.getType() == PayOption.PAY_IMAGE)
			{
				text.setVisibility(View.GONE);
				bmp.setVisibility(View.VISIBLE);
				bmp.setImageBitmap(o.getBitmap());
			} 	
		}
		return v;
	}
}
