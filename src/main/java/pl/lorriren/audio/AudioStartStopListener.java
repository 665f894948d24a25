/*
 * Callback for playback changes: a new track with its index, count and title, or a STATE_PLAY or
 * STATE_PAUSE state.
 */
package pl.lorriren.audio;

public interface AudioStartStopListener {
	
	public static final int STATE_PLAY=1;
	public static final int STATE_PAUSE=2;
	
	public void OnNewPlaing(int index, int count, CharSequence title);
	public void onNewState(int state);

}
