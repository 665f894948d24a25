package pl.lorriren.runonce;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.structs.Skin;

public class SetProperSkinAction implements RunOnceAction {
	private static final String KEY = "setProperSkinAction";

	@Override
	public void RunOnce() {
		switch (LuncherActivity.COMPLIE_FOR) {
		case 5:
			Skin.setSkin(2);
			break;
		default:
			Skin.setSkin(0);
			break;
		}
	}

	@Override
	public String getKey() {
		return KEY;
	}
	
}
