package hob.event;

/** A notification of a session to its listeners. */
public class SessionEvent {
}
