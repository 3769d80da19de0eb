package hob.awt;

import java.awt.Frame;

/**
 * The program's windows.
 */
public class AwtContext {

	/** The provider's frame; null, for a dialog without owner, when there is no provider. */
	public static Frame findFrame(FrameProvider provider) {
		return (provider == null) ? null : provider.getFrame();
	}
}
