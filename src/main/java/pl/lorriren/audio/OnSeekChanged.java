/*
 * Callback that reports the current playback time and the total duration.
 */
package pl.lorriren.audio;

public interface OnSeekChanged {

	public void newPosition(int currentTime, int duration);

}
