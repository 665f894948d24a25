/*
 * Read-only pair of a page number and a zoom value.
 */
package pl.lorriren;

public class PageZoomPair {
	private int page,zoom;
	public PageZoomPair(int page,int zoom){
		this.page=page;
		this.zoom=zoom;
	}
	public int getZoom(){
		return zoom;
	}
	public int getPage(){
		return page;
	}
}
