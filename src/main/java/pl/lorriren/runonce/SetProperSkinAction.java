/*
 * A run-once action that picks the skin from the build target: SKIN_WP for COMPILE_WP, and
 * SKIN_NEXTO for any other owner.
 */
package pl.lorriren.runonce;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.structs.Skin;

public class SetProperSkinAction implements RunOnceAction {
	private static final String KEY = "setProperSkinAction";

	@Override
	public void RunOnce() {
		switch (LuncherActivity.COMPLIE_FOR) {
		case CompilationOwner.COMPILE_WP:
			Skin.setSkin(Skin.SKIN_WP);
			break;
		default:
			Skin.setSkin(Skin.SKIN_NEXTO);
			break;
		}
	}

	@Override
	public String getKey() {
		return KEY;
	}
	
}
