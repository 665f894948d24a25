package pl.lorriren.structs;

import java.io.Serializable;

/**
 * One downloadable file of a product, as the shop lists it: file name, address and size.
 * Saved with the download queue; parts sort by file name.
 */
public class Part implements Serializable, Comparable<Part> {

	private static final long serialVersionUID = 4127608841390511427L;

	private String file;
	private String url;
	private int size;

	public Part(String file, String url, int size) {
		this.file = file;
		this.url = url;
		this.size = size;
	}

	public String getName() {
		return file;
	}

	public String getUrl() {
		return url;
	}

	public int compareTo(Part another) {
		return file.compareTo(another.file);
	}
}
