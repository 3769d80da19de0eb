/*
 * Shows a modal AWT dialog with the problem messages, the labelled certificate details and one
 * button per answer in Globals.certDialogButtons, and returns the index of the button pressed.
 * show blocks in setVisible until the dialog is disposed, then reads what the button handler
 * stored.
 */
package hob.hltc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog about a certificate problem: the messages, the certificate details and a button for
 * each answer.
 */
class CertificateDialog extends Dialog implements ActionListener {

	/**
	 * Starts at 2, reject, so closing the window rejects; volatile because the event thread writes
	 * it and show may read it on another thread.
	 */
	private volatile int result = 2;

	private CertificateDialog(Frame owner, String[] messages, String[] certInfo) {
		super(owner, Globals.certDialogTitle, true);
		Panel text = new Panel(new GridLayout(0, 1));
		for (int i = 0; i < messages.length; i += 1) {
			if (messages[i] != null) {
				text.add(new Label(messages[i]));
			}
		}
		for (int i = 0; i < certInfo.length; i += 1) {
			// Details are labelled by index, so certInfo may hold at most the six labels' worth.
			text.add(new Label(Globals.certInfoLabels[i] + ": " + certInfo[i]));
		}
		Panel buttons = new Panel(new FlowLayout());
		for (int i = 0; i < Globals.certDialogButtons.length; i += 1) {
			Button button = new Button(Globals.certDialogButtons[i]);
			// The command carries the button's index, which actionPerformed parses back: the
			// second button gives 1, accept always.
			button.setActionCommand(String.valueOf(i));
			button.addActionListener(this);
			buttons.add(button);
		}
		add(text, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		result = Integer.parseInt(e.getActionCommand());
		dispose();
	}

	/**
	 * Returns 0 for accept once, 1 for accept always, 2 for reject or a closed window. Null
	 * messages are left out.
	 */
	static int show(Frame owner, String[] messages, String[] certInfo) {
		CertificateDialog dialog = new CertificateDialog(owner, messages, certInfo);
		dialog.setVisible(true);
		return dialog.result;
	}
}
