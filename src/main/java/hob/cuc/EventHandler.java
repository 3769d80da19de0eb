package hob.cuc;

/**
 * Receives named events, such as a certificate to show.
 */
public interface EventHandler {

	void handleEvent(Object data, String name);
}
