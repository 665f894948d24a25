/*
 * Integer product-type codes in a class that has only a private constructor.
 */
package pl.lorriren.structs;

public class TypeProduct {

	public static final int EBOOK = 1;
	public static final int AUDIOBOOK = 2;
	public static final int EPRASA = 3;

    private TypeProduct() {
    }

}
