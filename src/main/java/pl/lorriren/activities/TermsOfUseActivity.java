/*
 * Shows the terms of use in a WebView, loading a page on the partner domain through ShopHosts.url.
 * Analytics tracking starts in onStart and stops in onStop.
 */
package pl.lorriren.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.statistics.GoogleAnalytics;
import pl.lorriren.sapi.ShopHosts;
import pl.lorriren.structs.CompilationOwner;

public class TermsOfUseActivity extends Activity {

	public static final String ACTIVITY_TRACK_NAME = "WidokRegulamin";

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.StartTracting(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.StopTracting(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.regulamin);
		WebView wv = (WebView) findViewById(R.id.RegulaminView);
		// The page path and the media=mobile query are appended to the partner domain before
		// ShopHosts.url builds the final address.
		wv.loadUrl(ShopHosts.url(CompilationOwner.getPartnerDomain() + "regulaminnexpresso.xml?media=mobile"));
	}

}
