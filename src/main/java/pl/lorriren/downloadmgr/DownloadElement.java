package pl.lorriren.downloadmgr;

import java.io.Serializable;

import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.structs.Part;
import pl.lorriren.structs.TypeFile;

/**
 * Klasa opisuje pobierana pozycje z kolejki pobierania
 */

public class DownloadElement implements Serializable {
	/**
	 * Serializable, so field changes affect stored queue elements; cover is transient and comes
	 * back as null after deserialization.
	 */
	private static final long serialVersionUID = 2547230223881353353L;
	private int drmID = -1;
	/**
	 * -1 means no part is currently being downloaded; isCurDownload relies on this.
	 */
	private int curDownload = -1; //Aktualna pozycja.. listy stron/odcinków
	private boolean Mworking = true; //Czy wystartowa³a praca tego elementu 
	private boolean hidden = false; //czy linia z kolejk¹ jest ukryta czy widoczna
	private boolean drm = false; //Czy pobrany element zipowany czy drm tworzony na podstawie licencji czytnika
	private boolean xor = false;
	private boolean fullInfo = false;

	private String nazwa;
	private int id;
	private int typPliku;
	
	private boolean[] working; //Okre¶la czy watek pobierajacy ma nadal dzialac (lub czy dodac do kolejki pobrañ)..
	private boolean[] ready; //oznacze czy element z danego odcinka zostal juz pobrany (o ile nie bylo b³edu)
	private int[] proc;
	private Part[] urls; //tablica url-i (odcinków) do pobrania

	private transient String cover;

	/**
	 * DRM book: one slot in each array and no urls, so getCount returns 1 and getPartName must not
	 * be called.
	 */
	public DownloadElement(String name, int id, int drmID) {
		nazwa = name;
		this.drmID = drmID;
		this.id = id;
		typPliku = TypeFile.EPUB;
		working = new boolean[1];
		ready = new boolean[1];
		proc = new int[1];
		drm = true;
		xor = false;
		fullInfo = true;
		DownloadAll();
	}

	/**
	 * The xor flag is kept only for non-DRM files. fullInfo stays false, so getUrl returns the
	 * text "null" and getCount returns 1.
	 */
	public DownloadElement(String name, int id, int typpliku, int drmID, boolean isDRM, boolean isXor) {
		nazwa = name;
		this.drmID = drmID;
		this.id = id;
		typPliku = typpliku;
		working = new boolean[]{true};
		ready = new boolean[1];
		proc = new int[1];
		drm = isDRM;
		xor = false;
		if (!isDRM) {
			xor = isXor;
		}
		fullInfo = false;
		DownloadAll();
	}

	/**
	 * One working, ready and percent slot per part; urls must be non-null and its length fixes the
	 * slot count.
	 */
	public DownloadElement(String name, Part[] urls, int id, String cover, int typpliku, boolean isXor) {
		nazwa = name;
		this.urls = urls;
		this.id = id;
		typPliku = typpliku;
		working = new boolean[urls.length];
		ready = new boolean[urls.length];
		proc = new int[urls.length];
		drm = false;
		xor = isXor;
		this.cover = cover;
		fullInfo = true;
		DownloadAll();
	}

	/**
	 * Array references are shared, not copied, so later changes through either element show in
	 * both. hidden, Mworking and cover keep their own values.
	 */
	public void UpdateMe(DownloadElement update) {
		this.urls = update.urls;
		this.nazwa = update.nazwa;
		this.id = update.id;
		this.drmID = update.drmID;
		this.fullInfo = update.fullInfo;
		this.curDownload = update.curDownload;
		this.drm = update.drm;
		this.xor = update.xor;
		this.typPliku = update.typPliku;
		this.working = update.working;
		this.ready = update.ready;
		this.proc = update.proc;
	}

	/**
	 * For type 2 the result is the share of finished parts, e.g. 3 of 4 ready gives 75 (integer
	 * division). Other types report slot 0 only.
	 */
	public int getPercent() {
		if (proc != null) {
			if (this.typPliku == TypeFile.MP3) {
				int ready = countReady();
				int all = getCount();
				return ready * 100 / all;
			} else {
				return getPercent(0);
			}
		} else {
			return 0;
		}
	}

	public int getPercent(int poz) {
		if (proc == null) {
			return 0;
		} else {
			return proc[poz];
		}
	}

	/**
	 * Allocates proc sized by getCount when missing, so poz must be below that count.
	 */
	public void setPercent(int poz, int proc) {
		if (this.proc == null) {
			this.proc = new int[getCount()];
		}
		this.proc[poz] = proc;
	}

	public boolean isFullInfo() {
		return fullInfo;
	}

	public int countReady() {
		int re = 0;
		for (int i = 0; i < ready.length; i++) {
			if (ready[i]) {
				re++;
			}
		}
		return re;
	}

	public boolean isXOR() {
		return xor;
	}

	public boolean isDRM() {
		return drm;
	}

	public int getDrmID() {
		return drmID;
	}

	public boolean getHidden() {
		return hidden;
	}

	public void setHidden(boolean h) {
		hidden = h;
	}

	public void setMWorking(boolean md) {
		Mworking = md;
	}

	public boolean getMWorking() {
		return Mworking;
	}

	public int getTypPliku() {
		return typPliku;
	}

	public int getId() {
		return id;
	}

	public String getCover() {
		return cover;
	}

	/**
	 * Metoda zwraca informacjê, czy dany numer pozycji listy jest w³a¶nie
	 * ¶ci±gany
	 */
	public boolean isCurDownload(int eq) {
		if (curDownload == -1) {
			return false;
		}
		if (eq == curDownload) {
			return true;
		}
		return false;
	}

	public int getCurDownload() {
		return curDownload;
	}

	/**
	 * Metoda ustawia informacjê w elemencie, który plik aktualnie jest
	 * ¶ci±gany
	 */
	public void setCurDownload(int cur) {
		curDownload = cur;
	}

	/**
	 * Metoda ustawia wszystkie elementy do pobrania
	 */
	public void DownloadAll() {
		for (int i = 0; i < working.length; i++) {
			working[i] = true;
		}
	}

	/**
	 * Metoda zwraca nazwê pliku, do którego bêdzie zapisywany pobrany produkt
	 */
	public String getNazwa() {
		return nazwa;
	}

	/**
	 * Metoda zwraca iloœæ odcinków pliku lub 1 w przypadku ksi¹¿ki
	 */
	public int getCount() {
		return fullInfo && !drm ? urls.length : 1;
	}

	/**
	 * Metoda mówi, czy element był pobrany i przetworzony
	 * 
	 * @param index
	 *            numer elementu
	 * @return czy element był w pe³ni pobrany
	 */
	public boolean isReady(int index) {
		return ready[index];
	}

	/**
	 * Metoda ustawia stan pobierania wszystkich elementów kolejki zale¿nie od
	 * parametru
	 * 
	 * @param val
	 *            nowy stan kolejki
	 */
	public void setReady(boolean val) {
		for (int i = 0; i < ready.length; i++) {
			ready[i] = val;
		}
	}

	/**
	 * Ustawia stan pobierania elementu o wybranej pozycji zale¿nie od
	 * parametru
	 * 
	 * @param index
	 *            numer pozycji elementu
	 * @param val
	 *            jego nowy stan
	 */
	public void setReady(int index, boolean val) {
		ready[index] = val;
	}

	/**
	 * Metoda mówi, czy co¶ w elemencie jest jeszcze ¶ciagane
	 * 
	 * @return czy jest jeszcze co¶ ¶ci±gane
	 */
	public boolean isSomeWorking() {
		// True while any slot is neither ready nor stopped.
		for (int i = 0; i < working.length; i++) {
			if (!isReady(i) && isWorking(i))
				return true;
		}
		return false;
	}

	/**
	 * Metoda mów do poszczególnych elementów, czy jeszcze s¹ przetwarzane i
	 * pobierane
	 * 
	 * @param index
	 *            numer elementu
	 * @return czy dany element nadal nadaje siê do przetwarzania wg. poprzednich
	 *         ustawieñ
	 */
	public boolean isWorking(int index) {
		return working[index];
	}

	/**
	 * Metoda ustawia stan startu, stopu, pobierania, przetwarzania dla
	 * wszystkich elementów
	 * 
	 * @param val
	 *            nowy stan elementu
	 */
	public void setWorking(boolean val) {
		for (int i = 0; i < working.length; i++) {
			working[i] = val;
		}
	}

	/**
	 * Ustawia stan startu, stopu, pobierania, przetwarzania dla wybranego
	 * elementu zale¿nie od parametru
	 * 
	 * @param index
	 *            pozycja elementu do zmiany stanu
	 * @param val
	 *            jego nowy stan
	 * @throws StoptedCurentDownloadException
	 *             zatrzymujemy aktualnie ¶ci±gany element
	 */
	public void setWorking(int index, boolean val) throws StoptedCurentDownloadException {
		// The flag is stored before the throw, so the caller sees the new state even when stopping
		// the part in progress.
		if (isCurDownload(index)) {
			working[index] = val;
			throw new StoptedCurentDownloadException();
		} else {
			working[index] = val;
		}
	}

	public boolean getWorking(int index) {
		return working[index];
	}

	public String getUrl(int index) {
		// Without full info this returns the literal string "null", not a null reference.
		return !fullInfo ? "null" : urls[index].getUrl();
	}

	public String getPartName(int index) {
		return urls[index].getName();
	}
	
	public Product getProduct() {
		// Only a positive id maps to a product; otherwise null.
		return id > 0 ? ProductManager.getInstance().getProduct(id, drmID, true) : null;
	}
	
	public boolean equals(Object o) {
		// Matches on a positive id or a positive drmID. Null or a non-DownloadElement ends in the
		// catch and yields false.
		try {
			DownloadElement de = (DownloadElement)o;
			if((de.getId() == this.getId() && this.getId() > 0) || (de.getDrmID() == this.getDrmID() && de.getDrmID() > 0))
				return true;
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
