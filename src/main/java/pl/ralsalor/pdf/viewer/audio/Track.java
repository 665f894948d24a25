/*
 * Serializable state of one audio track: remote path, local path, download readiness, and a
 * listened flag that can only be set, never cleared.
 */
package pl.ralsalor.pdf.viewer.audio;

import java.io.Serializable;

public class Track implements Serializable {
	private static final long serialVersionUID = -2140828314008204914L;
	private boolean ready;
	private boolean lisened;
	private String path;
	private String local = "";

	public Track(String path, boolean ready, String local) {
		this.path = path;
		this.ready = ready;
		this.local = local;
		lisened = false;
	}

	public boolean getLisened() {
		return lisened;
	}

	public void setLisened() {
		lisened = true;
	}

	/**
	 * An empty path marks the track ready but keeps the previous local path; path must be
	 * non-null.
	 */
	public void setReady(String path) {
		this.ready = true;
		if (!path.equals("")) {
			this.local = path;
		}
	}

	public String getLocalPath() {
		return local;
	}

	public String getRemotePath() {
		return path;
	}

	public boolean isReady() {
		return ready;
	}

}
