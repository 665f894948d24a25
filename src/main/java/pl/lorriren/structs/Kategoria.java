/*
 * Holds one category's id, name and pozycji count, none of which change after construction; EBOOKI
 * and AUDIOBOOKI are type constants.
 */
package pl.lorriren.structs;

public class Kategoria {
	
	public static final int EBOOKI = 1;
	public static final int AUDIOBOOKI = 2;
	
	private int id;
	private String nazwa;
	private int pozycji;
	
	public Kategoria(int id, String nazwa, int pozycji) {
		super();
		this.id = id;
		this.nazwa = nazwa;
		this.pozycji = pozycji;
	}

	public int getId() {
		return id;
	}

	public String getNazwa() {
		return nazwa;
	}

	public int getPozycji() {
		return pozycji;
	}

	@Override
	public String toString() {
		// Example: id 5, nazwa "Poezja" and pozycji 12 give "5 - Poezja (12)".
		return id + " - " + nazwa + " (" + pozycji + ")";
	}
	
}
