/*
 * Serializable description of a downloaded e-book: name, optional file path, id, type code, and
 * DRM and XOR flags. FullDownloaded checks the path on disk, and DeSerializeElement restores a
 * Book from an "ini" file in a folder named by MD5 of the id under the e-book folder.
 */
package pl.ralsalor.pdf.viewer.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.structs.CompilationOwner;

public class Book implements Serializable {
	private static final long serialVersionUID = -1142641843706813640L;
	private String name;
	private String path;
	private int id;
	private int typ;
	private boolean drm;
	private boolean xor;

	/**
	 * Leaves path null, so FullDownloaded on such a book returns false through the caught
	 * exception.
	 */
	public Book(String name, int id, int typ, boolean drm, boolean xor) {
		this.name = name;
		this.id = id;
		this.typ = typ;
		this.drm = drm;
		this.xor = xor;
	}

	/**
	 * @param path
	 *            Sciezka do pliku
	 */
	public Book(String name, String path, int id, int typ, boolean drm,
			boolean xor) {
		this.path = path;
		this.name = name;
		this.id = id;
		this.typ = typ;
		this.drm = drm;
		this.xor = xor;
	}

	public int getTyp() {
		return typ;
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isDRM() {
		return drm;
	}

	public boolean isXOR() {
		return xor;
	}

	public boolean FullDownloaded() {
		boolean re = false;
		try {
			File ftemp = new File(path);
			if (ftemp.exists())
				re = true;
			else
				re = false;
		} catch (Exception e) {
		}
		return re;
	}

	public static Book DeSerializeElement(int id) {
		Book re = null;
		try {
			FileInputStream fis;
			ObjectInputStream ois;
			String s = CompilationOwner.getEBookFolder() + "/"
					+ DownloadManager.MD5(String.valueOf(id)) + "/ini";
			File file = new File(s);
			if (file.exists()) {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				// The ObjectInputStream constructor has already consumed the header, so a
				// header-only file yields null; any read failure also returns null.
				if(fis.available() > 0) {
					re = ((Book) ois.readObject());
				}
				ois.close();
			}
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}

		return re;
	}
}
