package hob.hltc;

import hob.awt.AppWindow;
import hob.awt.ComponentFactory;
import hob.awt.FormPanel;
import hob.awt.PushButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The connection wizard: a window that shows a session's pages one after another before it
 * connects. With a server for the user to select, the start options come first and the selection
 * page after them; else the waiting page, which picks by itself, runs alone. Next and Connect hand
 * the page's input to the session and show the next page selectable at position 1 (Next) or 4
 * (Connect). Cancel lets the page drop out and goes back to the page before it (position 2): from
 * the start options, a cancelled load balancer's page is skipped. With no page left the wizard is
 * done; closing its window closes the session.
 */
class Wizard implements WizardControl, WizardHost {

  private final Session session;
  private final WizardPage[] pages;
  private final AppWindow window = new AppWindow(App.wizardTitle);
  private final FormPanel cards;
  private final PushButton next;
  private final PushButton connect;
  private int current = -1;
  private boolean done;

  private Wizard (Session session, WizardPage[] pages) {
    this.session = session;
    this.pages = pages;
    ComponentFactory builder = window.getBuilder();
    FormPanel panel = window.getPanel();
    cards = builder.addPanel(panel, BorderLayout.CENTER, new CardLayout());
    FormPanel buttons = builder.addButtonPanel(panel, BorderLayout.SOUTH, 5, false);
    next = builder.addButton(buttons, null, App.nextText);
    connect = builder.addButton(buttons, null, App.connectText);
    next.addActionListener(e -> go(1));
    connect.addActionListener(e -> go(4));
    builder.addButton(buttons, null, App.cancelText).addActionListener(e -> cancel());
    builder.addButton(buttons, null, App.helpText).addActionListener(e -> pages[current].showHelp());
    for (int i = 0; i < pages.length; i++)
      pages[i].buildLayout(builder.addPanel(cards, String.valueOf(i), new BorderLayout()), BorderLayout.CENTER, session);
    window.addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) {
        session.close();
      }
    });
  }

  /** Opens the wizard over owner when the session has a load balancer's page to show; else null. */
  static Wizard open (Session session, Frame owner) throws Exception {
    LoadBalanceSelectPage select = new LoadBalanceSelectPage();
    LoadBalanceWaitPage wait = new LoadBalanceWaitPage();
    WizardPage[] pages;
    if (select.isSelectable(session, true, 1, 0, 0))
      pages = new WizardPage[] { new StartOptionsPage(), select };
    else if (wait.isSelectable(session, true, 1, 0, 0))
      pages = new WizardPage[] { wait };
    else
      return null;
    Wizard[] wizard = new Wizard[1];
    EventQueue.invokeAndWait(() -> {
      Wizard w = wizard[0] = new Wizard(session, pages);
      w.window.setMinimumSize(new Dimension(480, 320));
      w.window.pack();
      w.window.setLocationRelativeTo(owner);
      w.window.setVisible(true);
      w.show(w.find(1));
    });
    return wizard[0];
  }

  /** Read under the session's lock, which the session waits on. */
  boolean isDone () {
    return done;
  }

  void dispose () {
    EventQueue.invokeLater(window::dispose);
  }

  /** The first page after the one showing that is selectable at pos; -1 when there is none. */
  private int find (int pos) {
    for (int i = current + 1; i < pages.length; i++)
      if (pages[i].isSelectable(session, false, pos, 0, 0))
        return i;
    return -1;
  }

  /** Shows page i and begins it; with i -1 the wizard is done. */
  private void show (int i) {
    if (i < 0) {
      synchronized (session) {
        done = true;
        session.notifyAll();
      }
      return;
    }
    current = i;
    ((CardLayout) cards.getLayout()).show(cards, String.valueOf(i));
    window.setCursor(Cursor.getDefaultCursor());
    pages[i].begin(this, this);
  }

  /** Next (1) or Connect (4). */
  private void go (int pos) {
    if (!done && pages[current].connectSelected(session, pos) == 0)
      show(find(pos));
  }

  /** The page drops out: back to the page before it that is selectable at 2, else on as Next goes. */
  private void cancel () {
    if (done || pages[current].cancel(session, 1) != 0)
      return;
    int i = current;
    while (--i >= 0 && !pages[i].isSelectable(session, false, 2, 0, 0))
      ;
    show(i >= 0 ? i : find(1));
  }

  public void signal (int code) {
    if (done)
      return;
    switch (code) {
      case 0:
      case 1:
        next.setEnabled(code == 1);
        connect.setEnabled(code == 1);
        break;
      case 2:
      case 3:
        go(code == 2 ? 1 : 4);
        break;
      case 6:
        window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        break;
      case 9:
      case 10:
        window.setCursor(Cursor.getDefaultCursor());
        break;
    }
  }

  public void update () {
    window.validate();
    window.repaint();
  }

  public AppWindow getWindow () {
    return window;
  }
}
