package hob.hltc;

/** What holds the wizard's pages: its window owns their message boxes. */
interface WizardHost {

  hob.awt.AppWindow getWindow ();
}
