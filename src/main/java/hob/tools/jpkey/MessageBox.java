package hob.tools.jpkey;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box: the title, one label per line of text and an OK button that closes it.
 * An error box shows its lines in red.
 */
class MessageBox extends Dialog implements ActionListener
{
   public MessageBox(Frame parent, String title, String[] text, boolean bError)
   {
      super(parent, title, true);
      setLayout(new BorderLayout());
      Panel lines = new Panel(new GridLayout(0, 1));
      for (int i = 0; i < text.length; i++)
      {
         Label label = new Label(text[i]);
         if (bError)
            label.setForeground(Color.red);
         lines.add(label);
      }
      add(lines, BorderLayout.CENTER);
      Panel buttons = new Panel();
      Button ok = new Button("OK");
      ok.addActionListener(this);
      buttons.add(ok);
      add(buttons, BorderLayout.SOUTH);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            dispose();
         }
      });
      pack();
   }

   public void actionPerformed(ActionEvent event)
   {
      dispose();
   }
}
