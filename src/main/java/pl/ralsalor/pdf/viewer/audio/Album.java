/*
 * Serializable audiobook album holding its tracks, name and id, with checks of whether all or any
 * tracks are downloaded. DeSerializeElement restores an album from an "ini" file in a folder named
 * by MD5 of the id under the audiobook folder, the same name OpenBookAction passes as albumName.
 */
package pl.ralsalor.pdf.viewer.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.structs.CompilationOwner;

public class Album implements Serializable {

	private static final long serialVersionUID = 3188797273617200057L;
	// field name is part of the serialized form
	private Track[] party;
	private String name;
	private int id;

	public Album(String name, Track[] tracks, int id) {
		this.party = tracks;
		this.name = name;
		this.id = id;
	}

	public int getCount() {
		return this.party.length;
	}

	public Track getTrack(int index) {
		return party[index];
	}

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * True only if every track is ready; an empty album counts as fully downloaded.
	 */
	public boolean FullDownloaded() {
		boolean re = true;
		try {
			for (int i = 0; i < party.length; i++) {
				if (!party[i].isReady()) {
					return false;
				}
			}
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
		return re;
	}

	/**
	 * False for an empty album or when no track is ready.
	 */
	public boolean EvenOneDownloaded() {
		try {
			for (int i = 0; i < party.length; i++) {
				if (party[i].isReady()) {
					return true;
				}
			}
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static Album DeSerializeElement(int id) {
		Album re = null;
		FileInputStream fis = null;
		try {
			ObjectInputStream ois;

			String s = CompilationOwner.getAudioBookFolder() + "/"
					+ DownloadManager.MD5(String.valueOf(id)) + "/ini";
			File file = new File(s);
			if (file.exists()) {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				// The ObjectInputStream constructor has already read the stream header, so a file
				// holding only a header yields null rather than an exception.
				if(fis.available() > 0) {
					re = ((Album) ois.readObject());
				}
				ois.close();
			}
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return re;
	}
}
