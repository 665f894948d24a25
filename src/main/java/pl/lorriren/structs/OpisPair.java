/*
 * A serializable pair of a description text and an additional text.
 */
package pl.lorriren.structs;

import java.io.Serializable;

public class OpisPair implements Serializable {

	private static final long serialVersionUID = 2796024405705312396L;

	private String opis = "";
	private String dodatkowy = "";

	// Always reports that there is no description.
	public boolean isDescription() {
		if (opis.equals("")) {
		}
		return false;
	}

    /**
     * Both arguments replace the empty-string defaults, so a null dodatkowy makes isExtended throw
     * NullPointerException.
     */
    public OpisPair(String opis, String dodatkowy) {
        super();
        this.opis = opis;
        this.dodatkowy = dodatkowy;
    }

	public boolean isExtended() {
		return !dodatkowy.equals("");
	}

    public String getOpis() {
        return opis;
    }

    public String getDodatkowy() {
        return dodatkowy;
    }

}
