package pl.ralsalor.pdf.viewer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
