/*
 * Lists an Album's tracks with a numbered label, a status text and highlights for the playing and
 * the downloading track. setAlbum must be called first, because it fills the items and sizes the
 * names and msg arrays that getView indexes by position. Afterwards the caller moves the
 * highlights with setCurent, setCurentDownload and releaseDownload and sets status texts with
 * updateMsg. Each of these calls notifyDataSetChanged so the visible rows redraw.
 */
package pl.lorriren.activities.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.ralsalor.pdf.viewer.audio.Track;

public class PlayerListAdapter extends ArrayAdapter<Track> {

	private int textViewResourceId;

	private Context context;

	private Album album;

	/**
	 * Row label for each position, built in setAlbum in the same order as the items.
	 */
	private String[] names;
	/**
	 * Status text for each position; entries stay null until updateMsg fills them.
	 */
	private String[] msg;
	
	/**
	 * Position of the playing track; -1 highlights no row.
	 */
	private int curent = -1;
	/**
	 * Position of the downloading track; -1 means none.
	 */
	private int curD = -1;

	public PlayerListAdapter(Context ctx, int textViewResourceId) {
		super(ctx, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
		context = ctx;
	}

	public int getCurrent()
	{
		return curent;
	}
	
	public void setCurent(int idx)
	{
		curent = idx;
		notifyDataSetChanged();
	}
	
	public void setAlbum(Album a)
	{
		album = a;
		// Clearing before re-adding keeps item positions aligned with the indexes of the new
		// arrays.
		clear();
		names = new String[album.getCount()];
		msg = new String[album.getCount()];
		for (int i = 0; i < album.getCount(); i++)
		{
			add(album.getTrack(i));
			// For example, the third of 5 tracks is labelled "fragment 3 / 5".
			names[i] = "fragment "+(i+1)+" / "+album.getCount();			
		}
	}
		
	public void setCurentDownload(int cur)
	{
		curD = cur;
		notifyDataSetChanged();
	}
	
	public void releaseDownload()
	{
		curD = -1;
		notifyDataSetChanged();
	}
	
	public void updateMsg(int indx, String ms)
	{
		// Does nothing before the first setAlbum. indx must lie within the album's count,
		// otherwise the array store throws ArrayIndexOutOfBoundsException.
		if (msg == null)
			return;
		
		msg[indx] = ms;
		notifyDataSetChanged();
	}

	public Album getAlbum() {
		return album;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(textViewResourceId, null);
		}

		final Track o = getItem(position);

		if (o != null) {

			View body = v.findViewById(R.id.PlayerListRowBody);
			TextView text = (TextView) v.findViewById(R.id.PlayerListRow);
			TextView time = (TextView) v.findViewById(R.id.PlayerListRowTime);
			TextView number = (TextView) v.findViewById(R.id.PlayerListRowNumber);
			View curI = v.findViewById(R.id.PlayerListRowCur);

			text.setText(names[position]);
			
			// On the downloading row the download label replaces any status message.
			if (position == curD)
				time.setText("Pobieranie");
			else
				time.setText(msg[position]);
			
			number.setText((position+1)+".");

			// Tracks that are not ready are shown gray, ready tracks already listened to use
			// navigation_focus_bcg, and ready tracks not yet heard are white.
			if (o.isReady())
			{
				if (o.getLisened())
				{
					text.setTextColor(ZLAndroidApplication.Instance().getResources()
							.getColor(R.color.navigation_focus_bcg));
					time.setTextColor(ZLAndroidApplication.Instance().getResources()
							.getColor(R.color.navigation_focus_bcg));
					number.setTextColor(ZLAndroidApplication.Instance().getResources()
							.getColor(R.color.navigation_focus_bcg));					
				} else
				{
					text.setTextColor(Color.WHITE);
					time.setTextColor(Color.WHITE);
					number.setTextColor(Color.WHITE);
				}
			} else
			{
				text.setTextColor(ZLAndroidApplication.Instance().getResources()
						.getColor(R.color.player_gray));
				time.setTextColor(ZLAndroidApplication.Instance().getResources()
						.getColor(R.color.player_gray));
				number.setTextColor(ZLAndroidApplication.Instance().getResources()
						.getColor(R.color.player_gray));
			}

			// Both branches set the background and the indicator on every call so a recycled row
			// loses a stale highlight; INVISIBLE keeps the indicator's space in the layout.
			if (position == curent)
			{				
				body.setBackgroundDrawable(new ColorDrawable(ZLAndroidApplication.Instance().getResources()
						.getColor(R.color.player_playing_bcg)));
						
				curI.setVisibility(View.VISIBLE);
			} else
			{				
				body.setBackgroundDrawable(new ColorDrawable(ZLAndroidApplication.Instance().getResources()
						.getColor(R.color.full_transparent)));
				
				curI.setVisibility(View.INVISIBLE);
			}
		}
		return v;
	}
}
