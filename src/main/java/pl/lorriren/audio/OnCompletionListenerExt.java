/*
 * MediaPlayer completion callback that also passes a forward flag.
 */
package pl.lorriren.audio;

import android.media.MediaPlayer;

public interface OnCompletionListenerExt {
	public void onCompletion(MediaPlayer mp, boolean forward);
}
