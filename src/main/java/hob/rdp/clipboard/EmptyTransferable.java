/*
 * Clipboard contents that offer nothing: the flavor list is empty, every flavor is refused, and
 * any request for data throws UnsupportedFlavorException naming the flavor asked for.
 */
package hob.rdp.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Clipboard contents with no data in any flavor. */
class EmptyTransferable implements Transferable {

  public DataFlavor[] getTransferDataFlavors () {
    return new DataFlavor[0];
  }

  public boolean isDataFlavorSupported (DataFlavor flavor) {
    return false;
  }

  public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException {
    throw new UnsupportedFlavorException(flavor);
  }
}
