package hob.awt;

import java.awt.Frame;

/**
 * Hands out the frame that owns the program's dialogs.
 */
public interface FrameProvider {

	Frame getFrame();
}
