/*
 * Serializable player settings: volume, current part, position and duration, plus one listened
 * flag per album track. syncLisened must run before seLisened or getLisened, because it allocates
 * the flag array.
 */
package pl.lorriren.audio;

import java.io.Serializable;

import pl.ralsalor.pdf.viewer.audio.Album;

public class PlayerConfiguration implements Serializable {

	private static final long serialVersionUID = -6637045778063216356L;
	private boolean[] lisened;
	private int volume = 50;
	private int part = 0;
	private int poz = 0;
	private int duration = 0;

	public int getPart() {
		return part;
	}

	public void syncLisened(Album alb) {
		if (lisened == null) {
			// The array is sized from the album only on the first sync; later calls keep the saved
			// flags and mark each flagged track on the album.
			lisened = new boolean[alb.getCount()];
		}

		for (int z = 0; z < lisened.length; ++z) {
			if (lisened[z]) {
				alb.getTrack(z).setLisened();
			}
		}
	}

	public void seLisened(int indx) {
		lisened[indx] = true;
	}

	public boolean getLisened(int indx) {
		return lisened[indx];
	}

	public int getPoz() {
		return poz;
	}

	public int getVolume() {
		return volume;
	}

	public void setPart(int part) {
		this.part = part;
	}

	public void setPoz(int poz) {
		this.poz = poz;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public void setVolume(int volume) {
		// Clamps to the range 0 to 100, so 150 stores 100 and -5 stores 0.
		if (volume > 100) {
			this.volume = 100;
		} else if (volume < 0) {
			this.volume = 0;
		} else {
			this.volume = volume;
		}
	}

}
