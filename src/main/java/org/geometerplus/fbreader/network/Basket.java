/*
 * Declares a basket of network books: listing items and ids, membership checks, total cost, and
 * adding, removing or clearing entries.
 */
package org.geometerplus.fbreader.network;

import java.util.List;

import org.geometerplus.zlibrary.core.money.Money;

public interface Basket {
	List<String> bookIds();
	List<NetworkBookItem> books();

	boolean contains(NetworkBookItem book);

	Money cost();

	void add(NetworkBookItem book);
	void remove(NetworkBookItem book);
	void clear();
}
