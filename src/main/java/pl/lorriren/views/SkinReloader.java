package pl.lorriren.views;

/**
 * Widok stylowany na konkretną skórkę.
 */
public interface SkinReloader {
	/**
	 * Implementations reapply their drawables for the current Skin.getSkin() value.
	 */
	abstract void ReloadSkin();
}
