package hob.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.util.List;

/** The native clipboard formats that a flavor maps to. */
public interface AwtClipboardAccess {

  List getNatives (SystemFlavorMap map, DataFlavor flavor);

  void setNatives (SystemFlavorMap map, DataFlavor flavor, String[] natives);
}
