/*
 * Integer file-type codes, with a lookup that turns a code into its upper-case display name.
 */
package pl.lorriren.structs;

public class TypeFile {

	public static final int PDF = 1;
	public static final int MP3 = 2;
	public static final int EPUB = 3;
	public static final int WMA = 4;

	public static final int UNKNOWN = 65535;

	private TypeFile() {
	}

	/**
	 * UNKNOWN and any other value give an empty string.
	 */
	public static String resolveType(int typeFile) {
		String type = "";
		// Example: resolveType(3) matches EPUB and returns "EPUB". Each case breaks, so no later
		// label overwrites the result.
		switch (typeFile) {
		case PDF:
			type = "PDF";
			break;
		case MP3:
			type = "MP3";
			break;
		case EPUB:
			type = "EPUB";
			break;
		case WMA:
			type = "WMA";
			break;
		default:
			break;
		}
		return type;
	}

}
