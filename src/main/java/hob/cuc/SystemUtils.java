package hob.cuc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

/** System properties, files, streams and weak references. */
public final class SystemUtils {

  private static final SystemUtils instance = new SystemUtils();

  private SystemUtils () {
  }

  public static SystemUtils getInstance () {
    return instance;
  }

  public static void setProperty (String name, String value) {
    System.setProperty(name, value);
  }

  public static String pathOf (File file) {
    return file.getAbsolutePath();
  }

  /** The root of the file system that holds the file, null when there is none. */
  public static File rootOf (File file) {
    Path root = file.toPath().toAbsolutePath().getRoot();
    return root == null ? null : root.toFile();
  }

  /** Reads the stream to its end and closes it. */
  public static byte[] readAll (InputStream in) throws IOException {
    return IoUtil.readFully(in);
  }

  public static byte[] readFully (InputStream in) throws IOException {
    return IoUtil.readFully(in);
  }

  public URL toURL (File file) throws MalformedURLException {
    return file.toURI().toURL();
  }

  /** The file of a file: URL, null for another URL. */
  public File toFile (URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException ex) {
      return null;
    }
  }

  /** A reference that does not keep value alive; deref gives it back while it lives. */
  public Object makeRef (Object value) {
    return new WeakReference(value);
  }

  public Object deref (Object ref) {
    return ((WeakReference) ref).get();
  }
}
