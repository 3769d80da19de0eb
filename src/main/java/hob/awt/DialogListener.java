package hob.awt;

/** Told how a dialog placed in a caller's window ended. */
public interface DialogListener {

  /** code: what the dialog says it means (for instance 0 OK, 2 cancel); context: the caller's, handed back. */
  void onResult (int code, Object context);
}
