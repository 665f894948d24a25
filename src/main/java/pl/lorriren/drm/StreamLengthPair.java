package pl.lorriren.drm;

import java.io.InputStream;

/**
 * Pair of a stream and its length, returned from DRM class when a new stream
 * is required.
 * 
 *
 */
public class StreamLengthPair {

  public StreamLengthPair(InputStream is, long length) {
    this.IS = is;
    this.LENGTH = length;
  }

  /**
   * Public mutable fields; a LENGTH that is not positive makes JNIInputStream use available()
   * instead.
   */
  public InputStream IS;
  public long LENGTH;
}
