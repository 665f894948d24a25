package pl.lorriren.pages;

import android.graphics.Bitmap;

import java.util.Collection;

import pl.lorriren.pdf.Tile;

/**
 * Base class for providers of PDF content.
 * 
 */
public abstract class PagesProvider {
  
  /**
   * Method to introduce Tile into rendering pipeline.
   * 
   * @param tile tile to start rendering
   * @return image for this tile
   */
  public abstract Bitmap getPageBitmap(Tile tile);
  
  /**
   * Gets sizes of all pages contained in PDF file.
   * 
   * @return page sizes
   */
  public abstract int[][] getPageSizes();
  
  /**
   * Gets page count of displayed PDF.
   * 
   * @return page count
   */
  public abstract int getPageCount();
  
  /**
   * Sets the Tiles currently visible on screen.
   * 
   * @param usedTiles visible tiles
   */
  public abstract void setVisibleTiles(Collection<Tile> usedTiles);
  
  /**
   * Does nothing by default, so subclasses that never notify a listener need not override it.
   */
  public void setOnImageRenderedListener(OnImageRenderedListener renderedL) { }
  
  /**
   * Method to get text content from PDF.
   * 
   * @param page number this content is about
   * @return extracted text
   */
  public abstract String getTextFromPdf(int page);
  
}
