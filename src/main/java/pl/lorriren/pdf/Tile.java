package pl.lorriren.pdf;

/**
 * One rectangle of a rendered page: page number, zoom in thousandths, the top-left pixel of the
 * rectangle in the scaled page, rotation and the wanted size in pixels.
 */
public class Tile {
	private final int page, zoom, x, y, rotation, prefXSize, prefYSize;

	public Tile(int page, int zoom, int x, int y, int rotation, int prefXSize, int prefYSize) {
		this.page = page;
		this.zoom = zoom;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.prefXSize = prefXSize;
		this.prefYSize = prefYSize;
	}

	public int getPage() {return page;}
	public int getZoom() {return zoom;}
	public int getX() {return x;}
	public int getY() {return y;}
	public int getRotation() {return rotation;}
	public int getPrefXSize() {return prefXSize;}
	public int getPrefYSize() {return prefYSize;}
}
