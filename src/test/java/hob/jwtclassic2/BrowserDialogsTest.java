/*
 * Opens the server and application browser dialogs in a new AppWindow each time, backed by
 * LoadBalancingServer, and drives them from the test thread through onEdt, which runs a task on
 * the event thread and waits for it. Components are found by a recursive search by type and, for
 * buttons, by label text. Dialogs report their result codes to owner, which queues them, and
 * result waits up to ten seconds for the next one. tearDown closes the server and the window after
 * each test. check runs a field check on the event thread while the test thread closes any error
 * box it shows.
 */
package hob.jwtclassic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hob.awt.AppWindow;
import hob.awt.DialogListener;
import hob.awt.FormPanel;
import hob.awt.InputField;
import hob.hltc.AppEntry;
import hob.hltc.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LoadBalancingServer;

/** The browser dialogs in a window, against the stand-in load-balancing server; their buttons pressed. */
public class BrowserDialogsTest
{
   private LoadBalancingServer lb;
   private AppWindow window;
   /**
    * A blocking queue lets the test thread wait for codes the dialogs send from the event thread.
    */
   private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
   /**
    * The context is ignored; only the code is queued.
    */
   private final DialogListener owner = (code, context) -> results.add(code);

   @BeforeClass public static void loopbackBroadcast()
   {
      // Set once before any test of the class runs.
      System.setProperty("lb.broadcast", "127.255.255.255");
   }

   @After public void tearDown() throws Exception
   {
      if (lb != null)
         lb.close();
      // Disposed on the event thread and waited for, so no window is left for the next test.
      if (window != null)
         EventQueue.invokeAndWait(window::dispose);
   }

   /**
    * Runs the task on the event thread and returns its result, null for tasks that return null. A
    * checked exception is wrapped in RuntimeException, and invokeAndWait then throws it as
    * InvocationTargetException. WizardTest uses it too.
    */
   public static <T> T onEdt(Callable<T> task) throws Exception
   {
      AtomicReference<T> result = new AtomicReference<>();
      EventQueue.invokeAndWait(() -> {
         try
         {
            result.set(task.call());
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
      return result.get();
   }

   /** The dialog that make builds in a new window, which is then shown. */
   <T> T open(Function<FormPanel, T> make) throws Exception
   {
      // Disposing the previous window first means find only ever sees the newest dialog.
      return onEdt(() -> {
         if (window != null)
            window.dispose();
         window = new AppWindow("test");
         T dialog = make.apply(window.getPanel());
         window.pack();
         window.setVisible(true);
         return dialog;
      });
   }

   /**
    * Depth-first search that answers the first match or null. When text is not null the match is
    * cast to AbstractButton, so type must then be a button type.
    */
   static <T extends Component> T find(Container c, Class<T> type, String text)
   {
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
            return type.cast(child);
         T inner = child instanceof Container ? find((Container) child, type, text) : null;
         if (inner != null)
            return inner;
      }
      return null;
   }

   void press(String button) throws Exception
   {
      onEdt(() -> {
         // Throws NullPointerException if no button has that label.
         find(window, AbstractButton.class, button).doClick();
         return null;
      });
   }

   /** Waits until the table has rows rows, with an icon in each when icons; answers the table. */
   JTable rows(int rows, boolean icons) throws Exception
   {
      JTable table = find(window, JTable.class, null);
      // Polls every 50 ms for up to 20 seconds, doing each check on the event thread.
      long end = System.currentTimeMillis() + 20000;
      while (!onEdt(() -> filled(table, rows, icons)))
      {
         assertTrue("rows", System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
      return table;
   }

   static boolean filled(JTable table, int rows, boolean icons)
   {
      // The loop runs only when icons is set; a single row without an icon answers false.
      for (int i = 0; icons && i < table.getRowCount(); i++)
         if (icon(table, i) == null)
            return false;
      return table.getRowCount() == rows;
   }

   static ImageIcon icon(JTable table, int row)
   {
      // Takes the component the renderer gives for column 0, which must be a JLabel whose icon is
      // an ImageIcon.
      return (ImageIcon) ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 0), row, 0)).getIcon();
   }

   /** The view row whose first two columns hold a and b. */
   static int row(JTable table, String a, String b)
   {
      for (int i = 0; i < table.getRowCount(); i++)
         if (table.getValueAt(i, 0).equals(a) && table.getValueAt(i, 1).toString().startsWith(b))
            return i;
      return -1;
   }

   int result() throws Exception
   {
      // Null after 10 seconds fails the test.
      Integer code = results.poll(10, TimeUnit.SECONDS);
      assertNotNull(code);
      return code;
   }

   static Settings settings(String... pairs)
   {
      // Takes name, value pairs; an odd count throws at pairs[i + 1].
      Hashtable values = new Hashtable();
      for (int i = 0; i < pairs.length; i += 2)
         values.put(pairs[i], pairs[i + 1]);
      return new Settings(values);
   }

   @Test public void serverBrowserListsBroadcastAnswersAndReportsTheSelectedOne() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10", "beta,0,2,10" }, 0, -1);
      // The broadcast port goes through this settings key so the dialog's query reaches this
      // server.
      Settings settings = settings("STR_DLGBROWSLBSERVER_PORT_KEY", String.valueOf(lb.getBroadcastPort()));
      ServerBrowserDialog dialog = open(panel -> new ServerBrowserDialog(settings, false, panel, "Center", owner, null));
      press(Texts.refreshText);
      JTable table = rows(2, false);
      int alpha = onEdt(() -> row(table, "alpha", "127.0.0.1:" + lb.getPort(0)));
      int beta = onEdt(() -> row(table, "beta", "127.0.0.1:" + lb.getPort(1)));
      assertEquals("6000", table.getValueAt(alpha, 2));
      assertEquals("2000", table.getValueAt(beta, 2));
      // OK stays disabled until a row is selected.
      assertFalse(find(window, AbstractButton.class, Texts.okText).isEnabled());
      onEdt(() -> {
         table.setRowSelectionInterval(alpha, alpha);
         return null;
      });
      press(Texts.okText);
      // OK reports code 0.
      assertEquals(0, result());
      assertEquals("alpha", onEdt(dialog::getSelectedServer).netbiosName);
   }

   @Test public void applicationBrowserListsApplicationsWithIconsAndReportsTheSelectedOne() throws Exception
   {
      // Three rows are expected: the two names listed for alpha and the one listed for beta.
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10,Editor,Calc", "beta,0,2,10,Editor" }, -1, -1);
      PublicAppBrowserDialog dialog = open(panel -> {
         PublicAppBrowserDialog d = new PublicAppBrowserDialog(settings(), panel, "Center", owner, null);
         d.setServers(new String[] { "localhost", "127.0.0.1" }, new int[] { lb.getPort(0), lb.getPort(1) });
         d.start();
         return d;
      });
      JTable table = rows(3, true);
      // Refresh must end with the same three rows, not with more.
      press(Texts.refreshText);
      rows(3, true);
      int calc = onEdt(() -> row(table, "Calc", "alpha"));
      assertTrue(onEdt(() -> row(table, "Editor", "beta")) >= 0);
      ImageIcon icon = onEdt(() -> icon(table, calc));
      // The icon must be fully loaded before its pixels are checked.
      assertEquals(MediaTracker.COMPLETE, icon.getImageLoadStatus());
      BufferedImage pixels = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      pixels.getGraphics().drawImage(icon.getImage(), 0, 0, null);
      // The top byte is alpha: the corner must be fully transparent and the centre fully opaque.
      assertEquals("masked corner", 0, pixels.getRGB(0, 0) >>> 24);
      assertEquals("disc", 255, pixels.getRGB(8, 8) >>> 24);
      onEdt(() -> {
         table.setRowSelectionInterval(calc, calc);
         return null;
      });
      press(Texts.okText);
      assertEquals(0, result());
      AppEntry app = onEdt(dialog::getSelectedApplication);
      assertEquals("Calc", app.getName());
      assertEquals("alpha", app.getServer().netbiosName);
   }

   @Test public void applicationBrowserBroadcastsWhenNoServersAreSet() throws Exception
   {
      lb = new LoadBalancingServer(new String[] { "alpha,0,6,10,Editor,Calc" }, 0, -1);
      // No servers are set on this dialog, so the broadcast port in the settings is its only way
      // to find one.
      Settings settings = settings("STR_DLGBROWSPUBAPP_PORT_KEY", String.valueOf(lb.getBroadcastPort()));
      open(panel -> {
         PublicAppBrowserDialog d = new PublicAppBrowserDialog(settings, panel, "Center", owner, null);
         d.start();
         return d;
      });
      // Two rows are expected for the two names listed for alpha.
      rows(2, false);
   }

   @Test public void sortColumnAndOrderSurviveASecondOpen() throws Exception
   {
      Settings settings = settings();
      // Both dialogs share one Settings, the sort state is kept in it, and a cancelled server
      // browser reports 2 while an application browser reports 1.
      sortSurvives(panel -> new ServerBrowserDialog(settings, true, panel, "Center", owner, null), 2, 2);
      sortSurvives(panel -> new PublicAppBrowserDialog(settings, panel, "Center", owner, null), 1, 1);
   }

   /** Sorts the dialog that make builds by column both ways, cancels it (code cancelled) and opens it again. */
   void sortSurvives(Function<FormPanel, Object> make, int column, int cancelled) throws Exception
   {
      // Each order needs its own pass, since a single toggle may already land on it.
      for (SortOrder order : new SortOrder[] { SortOrder.ASCENDING, SortOrder.DESCENDING })
      {
         open(make);
         JTable table = find(window, JTable.class, null);
         onEdt(() -> {
            RowSorter sorter = table.getRowSorter();
            // Toggles once, then again if the first sort key is not yet the wanted order.
            sorter.toggleSortOrder(column);
            if (((RowSorter.SortKey) sorter.getSortKeys().get(0)).getSortOrder() != order)
               sorter.toggleSortOrder(column);
            return null;
         });
         press(Texts.cancelText);
         assertEquals(cancelled, result());
         open(make);
         // The reopened dialog has a new table, so the sort key must come from the saved state.
         RowSorter.SortKey key = (RowSorter.SortKey) find(window, JTable.class, null).getRowSorter().getSortKeys().get(0);
         assertEquals(column, key.getColumn());
         assertEquals(order, key.getSortOrder());
      }
   }

   /**
    * A marker object that no check answer can equal, null included.
    */
   private static final Object RUNNING = new Object();

   /** What check answers for the field's text, and the message that it shows, null for none. */
   String[] check(Function<InputField, Object> check, String text) throws Exception
   {
      InputField field = open(panel -> panel.getBuilder().addInputField(panel, "North", 4, 1));
      AtomicReference<Object> result = new AtomicReference<>(RUNNING);
      // invokeLater, not onEdt, since the check may block in a modal message box that the loop
      // below must close.
      EventQueue.invokeLater(() -> {
         field.setText(text);
         result.set(check.apply(field));
      });
      String message = null;
      // Closes each box that shows until the check answers, keeping the last message, and fails
      // after 10 seconds.
      for (long end = System.currentTimeMillis() + 10000; result.get() == RUNNING; Thread.sleep(50))
      {
         assertTrue("no answer", System.currentTimeMillis() < end);
         String shown = onEdt(BrowserDialogsTest::closeMessage);
         if (shown != null)
            message = shown;
      }
      // String.valueOf turns a null answer into "null".
      return new String[] { String.valueOf(result.get()), message };
   }

   /** Presses Close on the message box that shows, if one does; answers its message. */
   static String closeMessage()
   {
      for (Window w : Window.getWindows())
      {
         // Only showing windows count; the first with a JOptionPane is closed.
         JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, null) : null;
         if (pane != null)
         {
            // Every message box here must carry the error title.
            assertEquals(Texts.errorTitle, ((Dialog) w).getTitle());
            find(pane, AbstractButton.class, Texts.closeText).doClick();
            return (String) pane.getMessage();
         }
      }
      return null;
   }

   @Test public void emptyOrOutOfRangePortFieldShowsTheMessageAndNoPort() throws Exception
   {
      String range = "Port must be a number from 0 to 65535.";
      // Trace: "" and "70000" (above 65535) both answer -1 with the range message; " 4095" with a
      // leading space answers 4095 and shows no message.
      assertEquals("-1 " + range, String.join(" ", check(BrowserDialogBase::requirePortNoCallback, "")));
      assertEquals("-1 " + range, String.join(" ", check(BrowserDialogBase::requirePortNoCallback, "70000")));
      assertEquals("4095 null", String.join(" ", check(BrowserDialogBase::requirePortNoCallback, " 4095")));
      // The label "Server name:" shows up without its colon in the message.
      String[] empty = check(field -> BrowserDialogBase.requireTextNoCallback(field, "Server name:"), "");
      assertEquals("null", empty[0]);
      assertEquals("Please fill in the field Server name.", empty[1]);
      assertNull(check(field -> BrowserDialogBase.requireTextNoCallback(field, "Server name:"), "a")[1]);
   }
}
