package pl.lorriren.pages;

import android.graphics.Bitmap;

import java.util.Map;

import pl.lorriren.pdf.RenderingException;
import pl.lorriren.pdf.Tile;

/**
 * Interface to be realized for notifying {@link Tile}s were rendered.
 * 
 */
public interface OnImageRenderedListener {
	
	/**
	 * Notifies new {@link Tile}s were rendered.
	 * 
	 * @param map rendered {@link Tile}s with their bitmaps
	 */
	public void onImagesRendered(Map<Tile, Bitmap> map);
	
	/**
	 * Notifies exception was thrown during {@link Tile} rendering.
	 * 
	 * @param e exception thrown
	 */
	public void onRenderingException(RenderingException e);
}
