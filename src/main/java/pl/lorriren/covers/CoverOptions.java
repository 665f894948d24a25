/*
 * Fills a cover-sized overlay container with either a download button image or a progress bar
 * bound to the download queue, and CleanView empties and hides it again. The container is sized
 * from the product's small bitmap, so nothing is built when that bitmap is null.
 */
package pl.lorriren.covers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.downloadmgr.DownloadElement;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.views.DownloadProgress;

public class CoverOptions {

	public static final int VIEW_PROGRESS = 1;

	public static final int VIEW_BUTTON = 2;

	private CoverOptions() {

	}

	public static void CleanView(LinearLayout parent) {
		parent.removeAllViews();
		parent.setVisibility(View.GONE);
	}

	public static void BuildView(int option, LinearLayout parent, int viewMode, Product p) {
		if (parent != null) {
			Bitmap bmp = p.getSmallBitmap();
			if (bmp != null) {
				final int margin = 0;
				parent.removeAllViews();
				parent.setLayoutParams(new FrameLayout.LayoutParams(bmp.getWidth() + margin, bmp
						.getHeight()));
				parent.setVisibility(View.VISIBLE);
				switch (option) {
				// Any option other than VIEW_PROGRESS falls through to the button.
				default:
				case VIEW_BUTTON:
					ImageView img = new ImageView(parent.getContext());
					img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					img.setImageResource(R.drawable.cover_dwn);
					parent.addView(img);
					break;
				case VIEW_PROGRESS:
					// The 5 px side padding matches the MAX_WIDTH - 10 width given to the progress
					// bar below, and the 20 px bottom padding raises the bar above the container's
					// lower edge.
					parent.setPadding(5, 0, 5, 20);

					int progressHeight = (int) ZLAndroidApplication.Instance().getResources()
							.getDimension(R.dimen.progress_bar_height);
					DownloadProgress dp = new DownloadProgress(parent.getContext());

					// When a download for this id is already known, the bar starts at its current
					// percent; the binding below then connects it to the queue.
					DownloadElement de = DownloadManager.getInastnce().findElementById(p.getId());
					if (de != null) {
						dp.setProgress(de.getPercent(), ImageDownloader.MAX_WIDTH - 10);
					}
					dp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							progressHeight));
					parent.addView(dp);

					dp.bindWithDownloadQueue(p);
					break;
				}
				bmp.recycle();
			}
		}
	}
}
