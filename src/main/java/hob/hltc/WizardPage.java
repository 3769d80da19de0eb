package hob.hltc;

/**
 * A page of the connection wizard (Wizard). The wizard asks each page whether it is selectable at a
 * position: 1 the next page going forward (at the start, after Next), 2 going back to a page
 * (after Cancel), 4 a page that Connect still leads through; this wizard does not ask about 0 (where
 * the pages answer whether the session may still be changed) and 3. advanced: the wizard only looks
 * ahead and does not show the page now. dx and dy are 0: no page reads them.
 */
interface WizardPage {

  /** Builds the page's parts in panel, placed by constraint. */
  void buildLayout (hob.awt.FormPanel panel, Object constraint, Session session);

  boolean isSelectable (Session session, boolean advanced, int pos, int dx, int dy);

  /** The page shows: it sets the buttons through controller and starts what it runs. */
  void begin (WizardControl controller, WizardHost host);

  /** Next (menuIndex 1) or Connect (4): the page hands its input to the session; 0 to go on, 1 to stay. */
  int connectSelected (Session session, int menuIndex);

  /** Cancel: 0 to go on without the page's input, 1 to stay. */
  int cancel (Session session, int menuIndex);

  void showHelp ();
}
