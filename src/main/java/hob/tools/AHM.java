package hob.tools;

import java.awt.Component;
import java.awt.Frame;

public class AHM {

	/**
	 * The component itself when it is a Frame, else the first Frame among its parents; null when
	 * there is none, as for a null component.
	 */
	public static Frame getNearestFrame(Component comp) {
		while (comp != null && !(comp instanceof Frame))
			comp = comp.getParent();
		return (Frame) comp;
	}
}
