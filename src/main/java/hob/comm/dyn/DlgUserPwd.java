package hob.comm.dyn;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog asking for a user name and password; the constructor returns when it is closed.
 * p[0] and p[1] come in as the user and password shown, p[2] is the title. OK writes the typed
 * user and password to p[0] and p[1]; Cancel or closing the window leaves p[0] null.
 */
public class DlgUserPwd extends Dialog implements ActionListener {

	private final String[] p;
	private final TextField user;
	private final TextField pwd;
	private final Button ok = new Button("OK");

	public DlgUserPwd(Frame parent, String[] p) {
		super(parent, p[2], true);
		this.p = p;
		user = new TextField(p[0] == null ? "" : p[0], 20);
		pwd = new TextField(p[1] == null ? "" : p[1], 20);
		pwd.setEchoChar('*');
		p[0] = null;
		Panel fields = new Panel(new GridLayout(2, 2));
		fields.add(new Label("User"));
		fields.add(user);
		fields.add(new Label("Password"));
		fields.add(pwd);
		Panel buttons = new Panel();
		Button cancel = new Button("Cancel");
		ok.addActionListener(this);
		cancel.addActionListener(this);
		buttons.add(ok);
		buttons.add(cancel);
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			p[0] = user.getText();
			p[1] = pwd.getText();
		}
		dispose();
	}
}
