package pl.lorriren.pdf;

/**
 * The reading position kept for one file: page count, page, zoom in thousandths, rotation and
 * horizontal offset.
 */
public class BookmarkEntry {
	public int numberOfPages;
	public int page;
	public float zoom;
	public int rotation;
	public int offsetX;

	public BookmarkEntry(int numberOfPages, int page, float zoom, int rotation, int offsetX) {
		this.numberOfPages = numberOfPages;
		this.page = page;
		this.zoom = zoom;
		this.rotation = rotation;
		this.offsetX = offsetX;
	}
}
