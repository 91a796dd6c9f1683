package vrts.vxcs.gui.widgets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * A modal message dialog like JOptionPane's that also closes by itself once TIMEOUT has passed.
 */
public class TimeOutDialog
{
	/** Milliseconds after which the dialog closes by itself. */
	public static final int TIMEOUT = 10000;

	/** Shows the message and returns when the dialog is closed, by the user or by the time-out. */
	public void showMessageDialog(Component parent, Object msg, String title,
		int messageType, Icon icon)
	{
		JOptionPane pane = new JOptionPane(msg, messageType, JOptionPane.DEFAULT_OPTION, icon);
		final JDialog dialog = pane.createDialog(parent, title);
		// The timer fires on the event thread. Hiding the modal dialog makes setVisible(true)
		// below return.
		Timer timer = new Timer(TIMEOUT, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		// Fire once only.
		timer.setRepeats(false);
		timer.start();
		// Blocks until the user closes the dialog or the timer hides it.
		dialog.setVisible(true);
		// Stops the timer when the user closed the dialog first, so it does not fire on a disposed
		// dialog.
		timer.stop();
		dialog.dispose();
	}
}
