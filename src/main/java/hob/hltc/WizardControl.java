package hob.hltc;

/**
 * The wizard's buttons as a page sets them. Signals: 0 Next and Connect off, 1 on, 2 presses Next,
 * 3 presses Connect; 6 the page's query runs (the window shows it is busy), 10 the page takes input
 * while it runs, 9 it is done.
 */
interface WizardControl {

  void signal (int code);

  /** The page changed what it shows: the window lays it out again. */
  void update ();
}
