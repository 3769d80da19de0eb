/*
 * Stand-in for the native clipboard notifier of the RDP engine, a library of the platform that is not
 * part of this program. create answers null, so the clipboard channel works on the Java clipboard;
 * the other members are never reached.
 */
package hob.rdp.clipboard;

class NativeNotif {

  private NativeNotif () {
  }

  static NativeNotif create (RdpSession session, int mode) {
    return null;
  }

  static int getFormatCount () {
    return 0;
  }

  int getFormats (int[] ids, String[] names) {
    return 0;
  }

  byte[] getData (int format) {
    return null;
  }

  boolean setFormats (int count, int[] ids, String[] names) {
    return false;
  }

  long getId () {
    return 0;
  }

  boolean isProvider () {
    return false;
  }

  void render (int format, byte[] data, int length) {
  }

  void close () {
  }
}
