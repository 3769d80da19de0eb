package hob.cuc;

/** A whole message of a virtual channel: length bytes of data from offset. */
public final class RdpMessage {

  public final byte[] data;
  public final int offset;
  public final int length;

  public RdpMessage (byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }
}
