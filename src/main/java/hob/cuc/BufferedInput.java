package hob.cuc;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** Buffered input of a socket stream. */
public class BufferedInput extends BufferedInputStream {

  public BufferedInput (InputStream in, int size) {
    super(in, size);
  }
}
