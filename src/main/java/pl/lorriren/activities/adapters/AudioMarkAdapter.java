/*
 * Shows audio marks as list rows, each labelled with the mark's name. Tapping a row asks the
 * owning AudioActivity to jump to that mark and then closes the dialog registered through
 * setAlertDialogControl, if one was set. A long press opens a confirmation alert, and a confirmed
 * delete removes the mark from AudioMarkManager and from this adapter. Rows are inflated from the
 * layout id passed to the constructor, which must contain MarkName and MarkLay views.
 */
package pl.lorriren.activities.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.activities.AudioActivity;
import pl.lorriren.audio.AudioMark;
import pl.lorriren.audio.AudioMarkManager;

public class AudioMarkAdapter extends ArrayAdapter<AudioMark> {

	/**
	 * Dialog that a tap closes after jumping; while it is null a tap only jumps.
	 */
	private AlertDialog alertDialog;
	private int textViewResourceId;
	private AudioActivity provider;

	public AudioMarkAdapter(AudioActivity ctx, int textViewResourceId) {
		super(ctx, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
		provider = ctx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, but both listeners are set again on every call so they capture
		// the item now at this position.
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) provider.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(textViewResourceId, null);
		}

		final AudioMark o = getItem(position);

		if (o != null) {

			TextView text = (TextView) v.findViewById(R.id.MarkName);
			text.setText(o.getName());

			View lay = v.findViewById(R.id.MarkLay);

			lay.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ZLAndroidApplication.Instance().MakeAlert(provider,
							R.string.msg_del_marker, null, null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The manager deletes by id first, then remove drops the same
									// object from this adapter and refreshes the list.
									AudioMarkManager.getInstance().DeleteMark(o.getId());
									remove(o);
								}
							}, null, false);
					// Returning true consumes the long press, so the tap listener does not also
					// fire.
					return true;
				}
			});

			lay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					provider.jumpToMark(o);
					if (alertDialog != null)
						alertDialog.dismiss();
				}
			});
		}
		return v;
	}

	public void setAlertDialogControl(AlertDialog d) {
		alertDialog = d;
	}

	/**
	 * Appends in array order without clearing, so adding the same array twice duplicates rows; a
	 * null array adds nothing.
	 */
	public void Add(AudioMark[] tab) {
		if (tab != null)
			for (int i = 0; i < tab.length; i++)
				this.add(tab[i]);
	}

}
