/*
 * Action that, when run, asks the owning activity to open the text option panel.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

public class ShowTextOptionAction extends FBAndroidAction {

	ShowTextOptionAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run() {
		BaseActivity.showTextOptionPanel();
	}

}
