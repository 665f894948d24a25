/*
 * Shows one shop product from the "produkt" extra: name, author, the reader for MP3 products only,
 * type, rating, cover and description. It hands the buy button the product and a category label,
 * and asks ImageDownloader for the cover, which arrives later through ImageIsReady and replaces
 * the loading spinner. A tap on the cover opens BigImageActivity. A tap on the free sample either
 * plays an MP3 sample in a dialog or hands the sample URL to another app. The sample player is
 * kept in the player field, and stopFragment releases it when the dialog closes or the screen
 * pauses.
 */
package pl.lorriren.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.actions.Runner;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.covers.ImageDownloader;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.Skin;
import pl.lorriren.structs.TypeFile;
import pl.lorriren.views.BuyButton;
import pl.lorriren.views.FreePlayButton;
import pl.lorriren.views.NavigationBar;

/**
 * Strona produktu ze sklepu: okladka, opis, ocena, przycisk kupna i darmowy fragment.
 * Extras: "produkt" (Product), "katN" (kategoria) i opcjonalnie "tabN" (zakladka sklepu).
 */
public class ProductActivity extends BaseActivity implements ImageDownloader.BigImageReady, View.OnClickListener {

	public static final String ACTIVITY_TRACK_NAME = "WidokProdukt";

	private Product p;
	private ImageView ProductImage;
	private ProgressBar ProductLoading;
	private TextView ProductDescription;
	private View ProductDescLay;
	private FreePlayButton ProductFreePlay;
	private RatingBar ProductRatingBarNexto;
	private RatingBar ProductRatingBarPlay;
	private RatingBar ProductRatingBarWP;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.produkt);

		body = (LinearLayout) findViewById(R.id.Body);

		Bundle bundle = getIntent().getExtras();
		// onCreate reads the extras with no null checks, so the activity must be started with a
		// Bundle holding a Product under "produkt".
		p = (Product) bundle.getSerializable("produkt");
		String katN = bundle.getString("katN");
		String tabN = bundle.getString("tabN");
		// The label gets the shop tab in front only when one was passed, e.g. tabN "Top" and katN
		// "Fantasy" give "Top - Fantasy", while no tabN gives just "Fantasy".
		String category = tabN != null ? tabN + " - " + katN : katN;

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);
		// The header shows only the category; the combined label goes to the buy button alone.
		navigation.HeaderSetText(katN);
		navigation.HideSeparator();
		navigation.ButtonAddHide();
		navigation.ButtonsAddListener(this);

		ProductImage = (ImageView) findViewById(R.id.ProductImage);
		ProductLoading = (ProgressBar) findViewById(R.id.ProductLoading);
		ProductDescription = (TextView) findViewById(R.id.ProductDescription);
		ProductDescLay = findViewById(R.id.ProductDescLay);
		ProductFreePlay = (FreePlayButton) findViewById(R.id.ProductFreePlay);
		ProductRatingBarNexto = (RatingBar) findViewById(R.id.ProductRatingBarNexto);
		ProductRatingBarPlay = (RatingBar) findViewById(R.id.ProductRatingBarPlay);
		ProductRatingBarWP = (RatingBar) findViewById(R.id.ProductRatingBarWP);

		((TextView) findViewById(R.id.ProductName)).setText(p.getName());
		((TextView) findViewById(R.id.ProductAuthor)).setText(p.getAuthor());
		TextView lektor = (TextView) findViewById(R.id.ProductLektor);
		if (p.getFileType() == TypeFile.MP3) {
			lektor.setText(p.getLektor());
		} else {
			lektor.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.ProductType)).setText(TypeFile.resolveType(p.getFileType()));
		((TextView) findViewById(R.id.ProductDescriptionTitle)).setText(R.string.shop_desc_title);

		// All three bars get the same customer rating and are read-only; ReloadSkin later leaves
		// only the bar that matches the skin visible.
		RatingBar[] bars = { ProductRatingBarNexto, ProductRatingBarPlay, ProductRatingBarWP };
		for (RatingBar bar : bars) {
			bar.setProgress(p.getOcenaKlientow());
			bar.setEnabled(false);
		}

		ProductImage.setOnClickListener(this);
		// The sample button listens only when the product reports a fragment URL; otherwise it is
		// hidden, so onClick never receives it.
		if (p.isFragentURL()) {
			ProductFreePlay.setOnClickListener(this);
		} else {
			ProductFreePlay.setVisibility(View.GONE);
		}

		((BuyButton) findViewById(R.id.ProductBuyButton)).Initlize(p, this, false, category);

		// The cover request returns at once; the spinner stays shown until ImageIsReady runs.
		ImageDownloader.getInstance().getBigImage(p, this, ProduktListAdapter.VIEW_TYPE_LIST);
	}

	public void ReloadSkin() {
		// These backgrounds and the Nexto bar are what the default branch keeps.
		int descLayRid = R.drawable.product_lay_description;
		int freePlayRid = R.drawable.free_play_button_lay;
		// All bars are hidden first so exactly one is visible after the switch, e.g. SKIN_WP
		// leaves only ProductRatingBarWP shown.
		ProductRatingBarNexto.setVisibility(View.GONE);
		ProductRatingBarPlay.setVisibility(View.GONE);
		ProductRatingBarWP.setVisibility(View.GONE);
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			descLayRid = R.drawable.product_lay_description_play;
			freePlayRid = R.drawable.free_play_button_lay_play;
			ProductRatingBarPlay.setVisibility(View.VISIBLE);
			break;
		case Skin.SKIN_WP:
			descLayRid = R.drawable.product_lay_description_wp;
			freePlayRid = R.drawable.free_play_button_lay_wp;
			ProductRatingBarWP.setVisibility(View.VISIBLE);
			break;
		default:
			ProductRatingBarNexto.setVisibility(View.VISIBLE);
			break;
		}
		ProductDescLay.setBackgroundResource(descLayRid);
		ProductFreePlay.setBackgroundResource(freePlayRid);
		// The button also refreshes its own skin-dependent look once its background is set.
		ProductFreePlay.ReloadSkin();
	}

	@Override
	protected void onResume() {
		// The screen is reskinned only when the current skin differs from curentSkin, and before
		// the base class resumes.
		if (curentSkin != Skin.getSkin())
			ReloadSkin();
		super.onResume();
	}

	@Override
	public void ImageIsReady(Product product, final Bitmap bmp, final String desc) {
		// Wolane z watku pobierania, widoki zmieniamy w watku UI.
		myHandler.post(new Runnable() {
			public void run() {
				ProductLoading.setVisibility(View.GONE);
				ProductImage.setImageBitmap(bmp);
				ProductDescription.setText(desc);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ProductImage:
			Intent intent = new Intent(this, BigImageActivity.class);
			// The full-size screen gets the product's URL under the "url" extra.
			intent.putExtra("url", p.getUrl());
			startActivity(intent);
			break;
		case R.id.ProductFreePlay:
			// MP3 samples play inside the app; any other type goes out as an ACTION_VIEW intent
			// for the fragment URL, handled by whichever app accepts it.
			if (p.getFileType() == TypeFile.MP3)
				playFragment();
			else
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p.getFragmentURL())));
			break;
		}
	}

	/**
	 * Odtwarza darmowy fragment audiobooka w oknie z paskiem postepu i przyciskiem pauza/graj.
	 */
	private void playFragment() {
		View lay = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.freeplay, null);
		final ProgressBar pasek = (ProgressBar) lay.findViewById(R.id.FreePlayPasek);
		final ImageButton pausePlay = (ImageButton) lay.findViewById(R.id.FreePlayPausePlay);
		// Close has no listener of its own; every way of closing the dialog ends in the dismiss
		// listener below.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(p.getName()).setView(lay)
				.setNegativeButton("Zamknij", null).create();
		// Dismissal on any path, including the error paths below, releases the player.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				stopFragment();
			}
		});
		player = new MediaPlayer();
		// mp pins this dialog's player, so its callbacks keep using it even after the player field
		// is cleared or replaced.
		final MediaPlayer mp = player;
		final Runnable progress = new Runnable() {
			public void run() {
				// The progress loop polls every 500 ms and stops once playback pauses or ends, or
				// once the player field no longer holds mp; the identity check comes first, so a
				// released player is not queried.
				if (mp == player && mp.isPlaying()) {
					pasek.setProgress(mp.getCurrentPosition());
					myHandler.postDelayed(this, 500);
				}
			}
		};
		pausePlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pausing shows the play icon; starting shows pause and reposts the progress loop,
				// which ended when playback stopped.
				if (mp.isPlaying()) {
					mp.pause();
					pausePlay.setImageResource(R.drawable.player_play);
				} else {
					mp.start();
					pausePlay.setImageResource(R.drawable.player_pause);
					myHandler.post(progress);
				}
			}
		});
		// The button stays disabled until onPrepared, so it cannot be pressed before the player is
		// prepared.
		pausePlay.setEnabled(false);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer m) {
				// The bar's maximum is the duration in milliseconds, the same unit as
				// getCurrentPosition.
				pasek.setMax(m.getDuration());
				pausePlay.setEnabled(true);
				// The simulated click goes through the toggle: mp is not yet playing, so playback
				// starts, the pause icon appears and the progress loop begins.
				pausePlay.performClick();
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				// Only the icon is reset at the end; a later tap calls start, which plays from the
				// beginning again.
				pausePlay.setImageResource(R.drawable.player_play);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer m, int what, int extra) {
				ZLAndroidApplication.Instance().ToastMessage(R.string.msg_free_fragment_error);
				dialog.dismiss();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		// The dialog is shown before the source is set, so a failure in either step can dismiss
		// it.
		dialog.show();
		try {
			mp.setDataSource(p.getFragmentURL());
			// Preparation runs asynchronously, keeping the UI thread free until onPrepared or
			// onError follows.
			mp.prepareAsync();
		} catch (Exception e) {
			ZLAndroidApplication.Instance().ToastMessage(R.string.msg_free_fragment_error);
			dialog.dismiss();
		}
	}

	private void stopFragment() {
		// This can run twice, once from onPause and again on dismissal; the null check turns the
		// second call into nothing.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onPause() {
		stopFragment();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to the Runner singleton before the default handling runs.
		Runner.getInstance().NotifyActivityResultBack(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
