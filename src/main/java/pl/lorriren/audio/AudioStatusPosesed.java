/*
 * Callback that receives a position value together with a message string.
 */
package pl.lorriren.audio;

public interface AudioStatusPosesed {
	public void posesed(int pos, String msg);
}
