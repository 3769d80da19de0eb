package hob.tools;

import hob.headm.K;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

/**
 * Modal message box: one label per line of the text and one button for each K.BTN_* bit of the
 * style, in the order of the bits.
 */
public class MessageDialog extends Dialog implements ActionListener {

	static final String[] BUTTONS = { "OK", "Cancel", "Yes", "No", "Help", "Yes to all", "No to all", "Add", "Update" };
	private int pressed = 0;

	MessageDialog(Frame parent, String text, int style) {
		super(parent, "", true);
		setLayout(new BorderLayout());
		Panel lines = new Panel(new GridLayout(0, 1));
		for (StringTokenizer st = new StringTokenizer(text, "\n"); st.hasMoreTokens();)
			lines.add(new Label(st.nextToken()));
		add(lines, BorderLayout.CENTER);
		Panel buttons = new Panel();
		for (int i = 0; i < BUTTONS.length; i++) {
			if ((style & K.BTN_MASK & (1 << i)) != 0) {
				Button b = new Button(BUTTONS[i]);
				b.setActionCommand(Integer.toString(1 << i));
				b.addActionListener(this);
				buttons.add(b);
			}
		}
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
	}

	/**
	 * Shows the text and waits; answers the K.BTN_* value of the button pressed, 0 when the box is
	 * closed without one.
	 */
	public static int messageBox(Frame parent, String text, int style) {
		MessageDialog box = new MessageDialog(parent, text, style);
		box.setVisible(true);
		return box.pressed;
	}

	public void actionPerformed(ActionEvent e) {
		pressed = Integer.parseInt(e.getActionCommand());
		dispose();
	}
}
