/*
 * Manages an app-specific directory on Android external storage. init resolves and creates it,
 * createContentDirectory makes a random-UUID subdirectory for each document, and the store methods
 * write files into such a subdirectory. getContent later wraps a stored directory as a
 * DocumentContent, choosing a decrypting view when both key and iv are given and a plain one
 * otherwise. Every write and create path, and removeDir, first requires external storage to be
 * mounted read-write. init must run before createContentDirectory, which otherwise throws
 * IllegalStateException.
 */
package com.torlator.drm;

import android.os.Environment;
import android.util.Log;

import com.torlator.api.DeviceConfigurationException;
import com.torlator.api.DocumentContent;
import com.torlator.api.IllegalStorageStateException;
import com.torlator.api.TorlatorStorageException;
import com.torlator.drm.exceptions.CryptographicException;
import com.torlator.drm.protocol.messages.RequestDocumentResponse;
import com.torlator.drm.protocol.streams.EndianReversingDataInput;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Used to create file access for client application.
 */
public class StorageManager {

  /**
   * Shared by every StoredContentImpl so that getFilenames lists only regular files and skips the
   * miniature image.
   */
  private static final FilenameFilter FILES_ONLY_FILTER = new FilesOnlyFilter();

  /**
   * Upper bound passed into createReadBuffer before its division by 20, so a copy buffer never
   * exceeds 131072 / 20 = 6553 bytes.
   */
  private static final int MAX_BUFFER_SIZE = 128 * 1024;

  /**
   * Root for all content directories; stays null until doInit runs, and createContentDirectory
   * relies on that null to detect a missing init.
   */
  private File torlatorDirectory;

  /**
   * Must be called before createContentDirectory; the name is resolved relative to the external
   * storage root.
   */
  public void init(String torlatorDirName) throws TorlatorStorageException {
    // may throw illegal state exception
    doInit(torlatorDirName);
  }

  private void doInit(String torlatorDirName) throws TorlatorStorageException {
    File esd = Environment.getExternalStorageDirectory();
    // The field is assigned before the mount check, so it is set even if the following check
    // throws.
    this.torlatorDirectory = new File(esd, torlatorDirName);
    checkExternalStorageState();
    // Creates missing parent directories too; an existing directory is reused unchanged.
    checkOrCreateDirectory(torlatorDirectory);

    // Guarded so the path string is built only when debug logging for this tag is enabled.
    if (Log.isLoggable("torlator.drm", Log.DEBUG)) {
      Log.d("torlator.drm", "Using torlator directory: " + torlatorDirectory.getAbsolutePath());
    }
  }

  /**
   * Removes allocated files on the external storage which are related to the SDK.
   */
  public void remove() {
    // Any failure, including runtime exceptions, is only logged, so callers never see an error
    // from cleanup.
    try {
      Utils.removeFile(torlatorDirectory);
    } catch (Exception ex) {
      Log.w("torlator.drm", ex);
    }
  }

  /**
   * Removes a directory on external storage.
   *
   * @param contentPath path returned by createContentDirectory method
   * @throws FileNotFoundException  if a directory does not exist
   * @throws TorlatorStorageException if storage is not mounted or the path is not a directory
   * @throws IOException            if, for some reason, a file can't be deleted
   */
  public void removeDir(String contentPath) throws TorlatorStorageException, IOException {
    checkExternalStorageState();

    File path = new File(contentPath);
    // A missing path is reported as FileNotFoundException, whereas an existing non-directory fails
    // in deleteDirectory with TorlatorStorageException.
    if (!path.exists()) {
      throw new FileNotFoundException(contentPath);
    }
    deleteDirectory(path);
  }

  /**
   * Depth-first: children are deleted before their parent because File.delete fails on a non-empty
   * directory. The first failing delete throws, leaving the tree partly removed.
   */
  private void deleteDirectory(File path) throws IOException, TorlatorStorageException {
    if (!path.isDirectory()) {
      throw new TorlatorStorageException("path is not a directory: " + path);
    }
    File[] inner = path.listFiles();
    for (int i = 0; i < inner.length; i++) {
      if (inner[i].isDirectory()) {
        deleteDirectory(inner[i]);
      } else {
        deleteFile(inner[i]);
      }
    }
    deleteFile(path);
  }

  private void deleteFile(File path) throws IOException {
    // File.delete reports failure by returning false rather than throwing, so the result is turned
    // into an IOException here.
    boolean ret = path.delete();
    if (!ret) {
      throw new IOException("unable to delete " + path.getAbsolutePath());
    }
  }

  /**
   * Creates a directory to store document files.
   *
   * @return path where document files need to be stored
   * @throws TorlatorStorageException if things go bad
   */
  public File createContentDirectory()
      throws TorlatorStorageException {
    if (torlatorDirectory == null) {
      throw new IllegalStateException();
    }

    // A random UUID gives each document its own directory name, so repeated calls do not collide
    // with earlier content.
    String torlatorDirName = UUID.randomUUID().toString();
    File ret = new File(torlatorDirectory, torlatorDirName);

    checkExternalStorageState();
    checkOrCreateDirectory(ret);
    return ret;
  }

  /**
   * Stores current response file into given location.
   *
   * @param resp          current file response
   * @param contentDir    directory to store file
   * @param contentDirRel file name
   * @throws TorlatorStorageException if - for some reason - a problem occurred
   */
  public void storeCurrentResponseFile(final RequestDocumentResponse resp,
                                       final File contentDir, final String contentDirRel) throws TorlatorStorageException {
    checkExternalStorageState();
    File contentFile = new File(contentDir, contentDirRel);
    // Makes sure the target exists; an existing file is kept here and then truncated when the
    // output stream opens it.
    checkOrCreateFile(contentFile);

    FileOutputStream fos = null;

    byte[] tmpBuffer = createReadBuffer(resp);

    try {
      try {
        fos = new FileOutputStream(contentFile);
      } catch (IOException ex) {
        Log.w("torlator.drm", ex);
        throw new TorlatorStorageException("Unable to write content into file", ex);
      }

      final int currFileLen = resp.getCurrentFileLength();
      int pos = 0;
      // Copies in chunks: with a length of 100000 the buffer is 5000 bytes and the loop runs 20
      // times, the last chunk being min(5000, 100000 - 95000).
      while (pos < currFileLen) {
        int c = Math.min(tmpBuffer.length, currFileLen - pos);

        // Passes the chunk size c and the running offset pos, then writes exactly c bytes from the
        // start of the buffer.
        resp.readCurrentFile(tmpBuffer, c, pos);
        fos.write(tmpBuffer, 0, c);
        pos += c;
      }

      // Closing inside the try reports a failed flush as TorlatorStorageException. The finally block
      // covers paths where open or write failed.
      fos.close();
    } catch (IOException ex) {
      Log.w("torlator.drm", ex);
      throw new TorlatorStorageException("Unable to write content into file", ex);
    } finally {
      // Runs on every path; after a successful close above, closing a FileOutputStream again has
      // no effect.
      tryClose(fos);
    }
  }

  private byte[] createReadBuffer(final RequestDocumentResponse resp) {
    // Example: a 1000000-byte file gives min(131072, 1000000) / 20 = 6553 bytes; a 10-byte file
    // gives 0, raised to 1 below; an empty file also gets 1 byte and the copy loop does not run.
    int size = Math.min(MAX_BUFFER_SIZE, resp.getCurrentFileLength()) / 20;

    // at least one byte, so that the copy loop always makes progress
    return new byte[Math.max(size, 1)];
  }

  /**
   * Stores bytes in specified file.
   *
   * @param content     file content
   * @param contentDir  directory to store file
   * @param contentName file name
   * @throws TorlatorStorageException if any unexpected problem occurs
   * @deprecated
   */

  @Deprecated
  public void storeFile(final byte[] content,
                        final File contentDir, final String contentName)
      throws TorlatorStorageException {
    // Same create, write and close sequence as storeCurrentResponseFile, but the whole array is
    // written in one call instead of in chunks.
    checkExternalStorageState();
    File contentFile = new File(contentDir, contentName);
    checkOrCreateFile(contentFile);

    FileOutputStream fos = null;
    try {
      try {
        fos = new FileOutputStream(contentFile);
      } catch (IOException ex) {
        Log.w("torlator.drm", ex);
        throw new TorlatorStorageException("Unable to write content into file", ex);
      }

      fos.write(content);

      fos.close();
    } catch (IOException ex) {
      Log.w("torlator.drm", ex);
      throw new TorlatorStorageException("Unable to write content into file", ex);
    } finally {
      tryClose(fos);
    }
  }

  /**
   * Obtain document content and decrypt if key and iv are provided.
   *
   * @param rootPath where to find the content
   * @param key      crypto parameter
   * @param iv       crypto parameter
   * @return ready to use document content (decrypted)
   * @throws DeviceConfigurationException if any unexpected problem occurs
   */
  public DocumentContent getContent(String rootPath, final byte[] key, final byte[] iv)
      throws DeviceConfigurationException {
    File rootDirectory = new File(rootPath);

    // A missing path also fails this check and throws IllegalArgumentException before any content
    // object is built.
    if (!rootDirectory.isDirectory()) {
      throw new IllegalArgumentException();
    }

    DocumentContent ret;
    // Both key and iv are needed for the decrypting view; if either is null, the files are served
    // as stored.
    if (key != null && iv != null) {
      ret = new StoredDrmContentImpl(rootDirectory, key, iv);
    } else {
      ret = new StoredContentImpl(rootDirectory);
    }
    return ret;
  }

  private void checkOrCreateFile(File contentFile) throws TorlatorStorageException {
    // Creates the file only when no regular file exists. createNewFile returns false if something
    // else, such as a directory, already has that name, and that becomes a
    // TorlatorStorageException.
    if (!contentFile.isFile()) {
      boolean ret;
      try {
        ret = contentFile.createNewFile();
      } catch (IOException ex) {
        Log.w("torlator.drm", ex);
        throw new TorlatorStorageException("Unable to create content file", ex);
      }
      if (!ret) {
        throw new TorlatorStorageException("Unable to create content file");
      }
    }
  }

  private void checkOrCreateDirectory(File dir) throws TorlatorStorageException {
    if (!dir.isDirectory()) {
      // mkdirs also creates parents and returns false when the path cannot be made a directory,
      // for example when a regular file occupies it.
      boolean ret = dir.mkdirs();

      if (!ret) {
        throw new TorlatorStorageException("Unable to create directory " + dir.getAbsolutePath());
      }
    }
  }

  private void checkExternalStorageState() throws IllegalStorageStateException {
    String state = Environment.getExternalStorageState();

    // Only MEDIA_MOUNTED passes; a read-only mount or any other state is rejected.
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      throw new IllegalStorageStateException("External storage is not mounted");
    }
  }

  /**
   * Null-safe close used in finally blocks; close failures are logged and swallowed so they do not
   * mask an earlier exception.
   */
  private void tryClose(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException ignored) {
      Log.w("torlator.drm", ignored);
    }
  }

  /**
   * Filter used to obtain content files for listed documents.
   * Ignores miniature.jpg file.
   */
  public static final class FilesOnlyFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
      // The miniature is excluded by name, and subdirectories are excluded by the isFile test
      // below.
      if (name.equals(StoredContentImpl.MINIATURE_FILENAME)) {
        return false;
      }
      File tmpFile = new File(dir, name);

      return tmpFile.isFile();
    }
  }

  /**
   * Filter used to obtain directories with document on external storage.
   */
  public static final class DirectoriesOnlyFilter implements FilenameFilter {
    /**
     * Accepts an entry only if it resolves to a directory inside dir.
     */
    public boolean accept(File dir, String name) {
      File tmpFile = new File(dir, name);

      return tmpFile.isDirectory();
    }
  }

  /**
   * Plain view of a content directory: files are read as stored, and missing files yield null
   * streams instead of exceptions.
   */
  private class StoredContentImpl implements DocumentContent {
    protected static final String MINIATURE_FILENAME = "miniature.jpg";

    /**
     * Sentinel bufferSize telling wrapStream to use BufferedInputStream's default size.
     */
    protected final int USE_DEFAULT_BUFFER = -1;

    protected final File contentDirectory;
    private final File contentMiniature;

    protected File getContentDirectory() {
      return contentDirectory;
    }

    public StoredContentImpl(File contentDirectory) {
      this.contentDirectory = contentDirectory;
      this.contentMiniature = new File(contentDirectory, MINIATURE_FILENAME);
    }

    public boolean hasMiniature() {
      return contentMiniature.isFile();
    }

    /**
     * Returns null when the miniature file cannot be opened, so callers should check hasMiniature
     * or the null result.
     */
    public InputStream getMiniature() {
      InputStream ret = null;
      try {
        ret = new FileInputStream(contentMiniature);
      } catch (FileNotFoundException ignored) {
      }
      return ret;
    }

    public List<String> getFilenames() {
      List<String> ret;
      // Entries are filtered through FILES_ONLY_FILTER, and Arrays.asList returns a fixed-size
      // list backed by that array.
      String[] lst = contentDirectory.list(FILES_ONLY_FILTER);

      ret = Arrays.asList(lst);
      return ret;
    }

    public InputStream openFile(String fileName) {
      InputStream ret = null;

      // The miniature cannot be opened through openFile; its name yields null, as does a missing
      // file.
      if (!fileName.equals(MINIATURE_FILENAME)) {
        File contentFile = new File(contentDirectory, fileName);
        try {
          ret = new FileInputStream(contentFile);
        } catch (FileNotFoundException ignored) {
        }
      }
      return ret;
    }

    public InputStream openFile(String fileName, boolean useBuffer) {
      InputStream ret = openFile(fileName);
      ret = wrapStream(ret, useBuffer, USE_DEFAULT_BUFFER);

      return ret;
    }

    public InputStream openFile(String fileName, boolean useBuffer, int bufferSize) {
      // A positive size is required only when buffering is requested; with useBuffer false, any
      // bufferSize is ignored.
      if (useBuffer && bufferSize <= 0) {
        throw new IllegalArgumentException("bufferSize");
      }
      InputStream ret = openFile(fileName);
      ret = wrapStream(ret, useBuffer, bufferSize);

      return ret;
    }

    protected InputStream wrapStream(InputStream in, boolean useBuffer, int bufferSize) {
      InputStream ret = null;

      // A null stream from openFile passes through as null instead of being wrapped.
      if (in != null) {
        ret = in;
        if (useBuffer) {
          if (bufferSize != USE_DEFAULT_BUFFER) {
            ret = new BufferedInputStream(in, bufferSize);
          } else {
            ret = new BufferedInputStream(in);
          }
        }
      }
      return ret;
    }

    @Override
    public long getContentLength(String fileName) throws IOException, CryptographicException {
      File contentFile = new File(contentDirectory, fileName);
      long ret;

      // Raw on-disk size in bytes; a missing file throws FileNotFoundException.
      if (contentFile.exists()) {
        ret = contentFile.length();
      } else {
        throw new FileNotFoundException();
      }

      return ret;
    }
  }

  /**
   * Decrypting view: the miniature is still served raw, while other files are opened through
   * DecryptingStream with the Cryptographic built from key and iv.
   */
  private final class StoredDrmContentImpl extends StoredContentImpl {
    /**
     * Algorithm version values accepted at the start of an encrypted file's header.
     */
    private final int AES_OLD = 0;
    private final int AES = 1;
    /**
     * Size of the trailing block that fixLength reads and decrypts for old-format files.
     */
    private final int END_OFFSET = 32;

    private Cryptographic cryptInstance;

    public StoredDrmContentImpl(final File contentDirectory, final byte[] key, final byte[] iv)
        throws DeviceConfigurationException {
      super(contentDirectory);
      this.cryptInstance = new Cryptographic(key, iv);
    }

    @Override
    public InputStream openFile(String fileName) {
      InputStream ret = null;
      if (fileName.equals(MINIATURE_FILENAME)) {
        ret = super.openFile(fileName);
      } else {
        try {
          // The plaintext length is computed from the file header first and handed to
          // DecryptingStream along with the file.
          long len = getContentLength(fileName);
          File fl = new File(contentDirectory, fileName);
          ret = new DecryptingStream(new RandomAccessFile(fl, "r"), cryptInstance, len);
        } catch (IOException ex) {
          Log.w("torlator.drm", ex);
        } catch (CryptographicException ex) {
          Log.w("torlator.drm", ex);
        }
      }
      return ret;
    }

    @Override
    public InputStream openFile(String fileName, boolean useBuffer) {
      // Dispatches to the decrypting openFile above, then wraps the result as the plain view does.
      InputStream ret = openFile(fileName);
      ret = wrapStream(ret, useBuffer, USE_DEFAULT_BUFFER);

      return ret;
    }

    @Override
    public InputStream openFile(String fileName, boolean useBuffer, int bufferSize) {
      if (useBuffer && bufferSize <= 0) {
        throw new IllegalArgumentException("bufferSize");
      }

      InputStream ret = openFile(fileName);
      ret = wrapStream(ret, useBuffer, bufferSize);

      return ret;
    }

    @Override
    public long getContentLength(String fileName) throws IOException, CryptographicException {
      long ret;

      if (fileName.equals(MINIATURE_FILENAME)) {
        ret = super.getContentLength(fileName);
      } else {
        // super.openFile reads the raw encrypted bytes, which is needed to parse the header.
        InputStream in = super.openFile(fileName);
        if (in == null) {
          throw new FileNotFoundException();
        }

        try {
          // Header read here: a short algorithm version followed by a long length, both read
          // through EndianReversingDataInput.
          EndianReversingDataInput inputStream = new EndianReversingDataInput(new DataInputStream(in));
          short algVer = inputStream.readShort();
          if (algVer != AES_OLD && algVer != AES) {
            throw new CryptographicException("unknown algorithm", null);
          }
          // For AES this stored value is returned as is; for AES_OLD it is adjusted by fixLength.
          ret = inputStream.readLong();

          switch (algVer) {
            case AES_OLD:
              // The stream is closed and nulled before fixLength opens the file again, so the
              // finally block does not close it twice.
              in.close();
              in = null;
              ret = fixLength(ret, fileName);
              break;
            default:
              break;
          }
        } catch (InvalidKeyException ex) {
          ex.printStackTrace();
          throw new CryptographicException("failed to get length", ex);
        } catch (InvalidAlgorithmParameterException ex) {
          ex.printStackTrace();
          throw new CryptographicException("failed to get length", ex);
        } catch (IllegalBlockSizeException ex) {
          ex.printStackTrace();
          throw new CryptographicException("failed to get length", ex);
        } catch (BadPaddingException ex) {
          ex.printStackTrace();
          throw new CryptographicException("failed to get length", ex);
        } finally {
          if (in != null) {
            in.close();
          }
        }
      }

      return ret;
    }

    private long fixLength(final long compressedLen, final String fileName)
        throws IOException, CryptographicException, InvalidKeyException, InvalidAlgorithmParameterException,
        IllegalBlockSizeException, BadPaddingException {
      long ret;
      RandomAccessFile raf = null;

      try {
        File contentFile = new File(getContentDirectory(), fileName);
        raf = new RandomAccessFile(contentFile, "r");

        // Positions the file pointer at the last 32 bytes of the file.
        raf.seek(raf.length() - END_OFFSET);
        byte[] footerBuf = new byte[END_OFFSET];

        int pos = raf.read(footerBuf);

        // Keeps reading until all 32 bytes are in footerBuf; a read returning 0 or -1 before that
        // throws IOException.
        while (pos < END_OFFSET) {
          int cc = raf.read(footerBuf, pos, END_OFFSET - pos);
          if (cc <= 0 && pos < END_OFFSET) {
            throw new IOException("failed to read file header");
          }
          pos += cc;
        }

        Cipher cipher = cryptInstance.initializeDecryptCipher();
        cipher.update(footerBuf);
        // Only the bytes returned by doFinal count toward the length; the output of update is not
        // used.
        byte[] tmpBuf = cipher.doFinal();

        // Example: a stored length of 1000 and 5 bytes from doFinal give 1000 - 16 + 5 = 989.
        ret = compressedLen - 16 + tmpBuf.length;
      } finally {
        if (raf != null) {
          raf.close();
        }
      }

      return ret;
    }
  }
}
