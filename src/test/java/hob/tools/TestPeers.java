package hob.tools;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;

/** What the helper library tests talk to: an echo server on loopback, and the user of a dialog. */
public class TestPeers
{
   interface Job { void run() throws Exception; }

   static void daemon(Job job)
   {
      Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { } });
      t.setDaemon(true);
      t.start();
   }

   /** Port of a new server on 127.0.0.1 that sends back what it gets. */
   public static int echoServer() throws Exception
   {
      ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
      daemon(() -> { for (;;) { Socket s = server.accept(); daemon(() -> s.getInputStream().transferTo(s.getOutputStream())); } });
      return server.getLocalPort();
   }

   /** A class whose loader gives each resource as a stream that fails on its second read and then goes on, as a lost connection. */
   public static Class<?> brokenResources()
   {
      URLStreamHandler handler = new URLStreamHandler()
      {
         protected URLConnection openConnection(URL u)
         {
            return new URLConnection(u)
            {
               int reads;
               public void connect() {}
               public InputStream getInputStream()
               {
                  return new InputStream()
                  {
                     public int read() { return -1; }
                     public int read(byte[] b, int off, int len) throws IOException
                     {
                        if (++reads == 2) throw new IOException("connection lost");
                        return reads > 3 ? -1 : 1;
                     }
                  };
               }
            };
         }
      };
      var loader = new ClassLoader()
      {
         Class<?> job() throws IOException
         {
            byte[] b = TestPeers.class.getResourceAsStream("TestPeers$Job.class").readAllBytes();
            return defineClass(Job.class.getName(), b, 0, b.length);
         }

         public URL getResource(String name)
         {
            try { return new URL(null, "test:" + name, handler); } catch (MalformedURLException e) { return null; }
         }
      };
      try { return loader.job(); } catch (IOException e) { throw new IllegalStateException(e); }
   }

   /** Sends a line and checks what comes back: the same line, or reversed where reversed is set. */
   public static void exchange(Socket s, boolean reversed) throws Exception
   {
      s.getOutputStream().write("ping\n".getBytes());
      byte[] back = new byte[5];
      for (int n = 0; n < 5;) n += s.getInputStream().read(back, n, 5 - n);
      assertEquals(reversed ? "gnip\n" : "ping\n", new String(back));
      s.close();
   }

   /** Dialogs seen showing at an earlier look: one is pressed only then, once its modal loop runs. */
   static final Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());

   /**
    * In the background: waits for a showing dialog of the type, types texts into its text fields in
    * their order and presses the button labelled label. The task gives the texts of its labels.
    */
   public static FutureTask<String> answer(Class<?> type, String label, String... texts)
   {
      FutureTask<String> task = new FutureTask<>(() -> {
         StringBuilder shown = new StringBuilder();
         while (shown.length() == 0)
         {
            Thread.sleep(50);
            EventQueue.invokeAndWait(() -> {
               for (Window w : Window.getWindows())
                  if (type.isInstance(w) && w.isShowing() && shown.length() == 0 && !seen.add(w))
                     press(w, label, texts, shown);
            });
         }
         return shown.toString();
      });
      daemon(task::run);
      return task;
   }

   static void press(Window w, String label, String[] texts, StringBuilder shown)
   {
      List<Component> all = new ArrayList<>();
      collect(w, all);
      Button button = null;
      int field = 0;
      for (Component c : all)
      {
         if (c instanceof Label) shown.append(((Label) c).getText()).append('\n');
         if (c instanceof TextField && field < texts.length) ((TextField) c).setText(texts[field++]);
         if (c instanceof Button && ((Button) c).getLabel().equals(label)) button = (Button) c;
      }
      button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
   }

   static void collect(Container c, List<Component> all)
   {
      for (Component child : c.getComponents())
      {
         all.add(child);
         if (child instanceof Container) collect((Container) child, all);
      }
   }
}
