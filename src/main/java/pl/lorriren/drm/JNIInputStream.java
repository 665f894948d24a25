package pl.lorriren.drm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.protection.xor.XorFileInputStream;

/**
 * Input stream read in chunks, backed either by a DRM provided stream or by a
 * XOR protected file.
 *
 */
public class JNIInputStream {
  public final static int BUFFER_SIZE_IS = 1024 * 128;
  public final static int GC_COLLECT = 1024 * 100;
  public final static int BUFFER_SIZE_ARRAY = 4096;
  public final static int PROTECTION_ID_INVALID = -1;
  /**
   * Marker drmID meaning reset reopens the XOR file from path and key instead of asking DRM.
   */
  public final static int PROTECTION_ID_XOR = -9999;

  // Constants used by seek, matching the lseek whence values
  public final static int SEEK_SET = 0;
  public final static int SEEK_CUR = 1;
  public final static int SEEK_END = 2;

  private InputStream is;
  /**
   * Total document length, fixed at open; reads never decrease it.
   */
  private int available = -1;
  /**
   * Bytes read or skipped since the stream was last opened.
   */
  private int streamPoz = 0;
  private boolean isopen = false;
  private byte[] main_buffer = null;
  private int drmID = PROTECTION_ID_INVALID;
  private String path;
  private String key;

  /**
   * Prepares stream based on passed InputStream and it's length.
   * 
   * @param is
   *          InputStream with PDF document inside.
   * @param streamLength
   *          length of document inside that stream. When not positive,
   *          available() of the stream is used instead.
   * @param drmID
   *          id used to get a new stream from DRM when the stream is reset
   */
  public JNIInputStream(InputStream is, long streamLength, int drmID) throws IOException {
    makeStream(is, streamLength);
    main_buffer = new byte[BUFFER_SIZE_ARRAY];
    this.drmID = drmID;
  }

  public JNIInputStream(String path, String key) throws IOException {
    this.path = path;
    this.key = key;
    InputStream is = getXorStream();
    makeStream(is, is.available());
    main_buffer = new byte[BUFFER_SIZE_ARRAY];
    this.drmID = PROTECTION_ID_XOR;
  }

  private InputStream getXorStream() throws IOException {
    if (path == null || key == null) {
      throw new IOException("Key and Path have to be != null");
    }
    return new XorFileInputStream(new File(path), key);
  }

  public boolean isOpen() {
    return isopen;
  }

  private void makeStream(InputStream is, long streamLength) throws IOException {
    // Closes any previous stream first, ignoring failures.
    if (this.is != null) {
      try {
        this.close();
      }
      catch (Exception e) {
        if (LuncherActivity.DEBUG_MODE) {
          e.printStackTrace();
        }
      }
    }
    this.is = is;
    if (streamLength > 0) {
      this.available = (int) streamLength;
    }
    else {
      this.available = is.available();
    }
    this.isopen = true;
  }

  public byte[] read(int length) throws IOException {
    byte[] temp;
    // A full read of this size returns main_buffer itself; the next such read overwrites it.
    if (length == BUFFER_SIZE_ARRAY) {
      int readed = is.read(main_buffer, 0, length);
      // End of stream yields an empty array, never null.
      if (readed == -1) {
        temp = new byte[0];
      }
      else {
        streamPoz += readed;
        // Short reads are trimmed, e.g. 1000 of 4096 bytes gives a 1000-byte array.
        if (length > readed) {
          temp = new byte[readed];
          System.arraycopy(main_buffer, 0, temp, 0, readed);
        }
        else {
          temp = main_buffer;
        }
      }
    }
    else {
      byte[] buffer = new byte[length];
      int readed = is.read(buffer, 0, length);
      if (readed == -1) {
        buffer = new byte[0];
      }
      else {
        streamPoz += readed;
        if (length > readed) {
          byte[] temp1 = new byte[readed];
          System.arraycopy(buffer, 0, temp1, 0, readed);
          buffer = temp1;
        }
      }
      temp = buffer;
    }
    return temp;
  }

  public int available() throws IOException {
    return available;
  }

  public void close() throws IOException {
    isopen = false;
    is.close();
    is = null;
  }

  /**
   * The same as seek(offset, SEEK_SET)
   * 
   * @throws IOException
   */
  public int seek(int offset) throws IOException {
    return seek(offset, SEEK_SET);
  }

  /**
   * The underlying streams only go forward, so going back means reopening at position zero.
   */
  private void reset() throws IOException {
    if (drmID == PROTECTION_ID_XOR) {
      InputStream is = getXorStream();
      makeStream(is, is.available());
    }
    else {
      StreamLengthPair pair = DRM.getInstance().getStreamForId(drmID);
      makeStream(pair.IS, pair.LENGTH);
    }
  }

  public int seek(int offset, int whence) throws IOException {
    int pozostalo;
    switch (whence) {
    case SEEK_END:
      // Only moves streamPoz to the end; the underlying stream stays where it is.
      if (offset == 0) {
        streamPoz = this.available;
      }
      else {
        reset();
        // E.g. length 10000 and offset 200 skips to 9800.
        int offset_back = this.available - offset;
        if (offset > 0) {
          streamPoz = 0;
          int skiped = 0;
          try {
            // skip may move fewer bytes than asked, so repeat until the target or the end is reached.
            do {
              skiped = (int) is.skip(offset_back - streamPoz);
              streamPoz += skiped;
            } while (skiped > 0 && streamPoz < offset_back);
          }
          catch (Exception e) {
          }
        }
      }
      break;
    case SEEK_SET:
      if (offset > 0) {
        // Backward targets reopen and skip from zero; forward ones skip just the gap, e.g. 5000 to
        // 8000 skips 3000.
        if (streamPoz > offset) {
          reset();
          streamPoz = 0;
          pozostalo = offset;
        }
        else {
          pozostalo = offset - streamPoz;
        }
        // skip may move fewer bytes than asked, so repeat until the target is reached; at the end of
        // the stream it moves none, and the position stays there.
        while (pozostalo > 0) {
          int skiped = (int) is.skip(pozostalo);
          if (skiped <= 0) {
            break;
          }
          pozostalo -= skiped;
          streamPoz += skiped;
        }
      }
      else if (offset == 0) {
        reset();
        streamPoz = 0;
      }
      break;
    case SEEK_CUR:
      int skiped = (int) is.skip(offset);
      streamPoz += skiped;
      break;
    default:
      return -1;
    }
    return streamPoz;
  }

}
