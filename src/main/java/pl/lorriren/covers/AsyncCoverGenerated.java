/*
 * Bundles an image view, an id and a list adapter, so the three can be passed on as a single
 * object. It only stores them and returns them through getters.
 */
package pl.lorriren.covers;

import android.widget.ImageView;

import pl.lorriren.activities.adapters.ProduktListAdapter;

public class AsyncCoverGenerated {
	private ImageView imgView;
	private int id;
	private ProduktListAdapter adapter;

	public AsyncCoverGenerated(ImageView imgView, int id,
			ProduktListAdapter adapter) {
		this.imgView = imgView;
		this.id = id;
		this.adapter = adapter;
	}

	public ImageView getImgView() {
		return imgView;
	}

	public int getId() {
		return id;
	}

	public ProduktListAdapter getAdapter() {
		return adapter;
	}
}
