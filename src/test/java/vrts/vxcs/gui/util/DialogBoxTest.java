/*
 * Tests the DialogBox calls against real Swing dialogs, so a display is needed. Each call runs on
 * its own Shown thread because it blocks until its dialog closes. Meanwhile the test thread finds
 * the dialog by title among the open windows. It presses a button found by its localised label, or
 * closes the window, then reads the value the call returned. The message dialogs also have their
 * text, icon and owner checked. A time-out dialog is left untouched to show that it closes itself.
 */
package vrts.vxcs.gui.util;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import vrts.vxcs.gui.widgets.TimeOutDialog;

/** Shows each dialog under the display and answers it as a user would. */
public class DialogBoxTest {

	private static ResourceBundle labels = ResourceBundle.getBundle("vrts.vxcs.gui.util.GuiStrings");

	/** One DialogBox call on its own thread, since the call blocks until its dialog is closed. */
	static abstract class Shown extends Thread {
		/**
		 * Stays -99 if show never returns; result asserts the thread ended before reading it.
		 */
		int rc = -99;
		abstract int show();
		public void run() {
			rc = show();
		}
		Shown go() {
			start();
			return this;
		}
		int result() throws InterruptedException {
			// Waits at most 20 seconds, longer than the 10000 ms TimeOutDialog.TIMEOUT, so a
			// dialog that closes itself ends the thread in time.
			join(20000);
			assertFalse("dialog still open", isAlive());
			return rc;
		}
	}

	/** The showing dialog with the title, once the option pane has seen it shown. */
	static JDialog dialog(String title) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, for the dialog to show; otherwise
		// fails with its title.
		for(int i = 0; i < 100; i++) {
			Window [] windows = Window.getWindows();
			for(int j = 0; j < windows.length; j++)
				if(windows[j] instanceof JDialog && windows[j].isShowing() && title.equals(((JDialog)windows[j]).getTitle())) {
					// Gives the dialog 300 ms after it first shows before the caller reads or
					// presses it.
					Thread.sleep(300);
					return (JDialog)windows[j];
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The first component of the class in the tree, with the text when one is given. */
	static Component find(Container c, Class type, String text) {
		Component [] kids = c.getComponents();
		for(int i = 0; i < kids.length; i++) {
			// The text is compared through an AbstractButton cast, so a caller passing text must
			// ask for a button type; the search is depth-first and returns the first match.
			if(type.isInstance(kids[i]) && (text == null || text.equals(((AbstractButton)kids[i]).getText())))
				return kids[i];
			if(kids[i] instanceof Container) {
				Component found = find((Container)kids[i], type, text);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	static void press(String title, String key) throws Exception {
		// The label comes from the same GuiStrings bundle the dialogs use, so the test follows the
		// localised button text.
		final AbstractButton b = (AbstractButton)find(dialog(title), AbstractButton.class, labels.getString(key));
		// Clicks on the event thread and waits until the click has been handled, so the blocked
		// DialogBox call can return.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static void close(String title) throws Exception {
		final JDialog d = dialog(title);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Sends the same event as the window's close button; the tests expect this to
				// count as CANCEL for yes-no-cancel and NO for yes-no.
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/** Checks the dialog's message and icon, then presses OK. */
	static void check(String title, String msg, String icon) throws Exception {
		JOptionPane pane = (JOptionPane)find(dialog(title), JOptionPane.class, null);
		assertEquals(msg, pane.getMessage());
		// assertSame works because IconTable keeps one ImageIcon per name, so the pane must hold
		// the table's own object.
		assertSame(IconTable.getIconTable().getImageIcon(icon), pane.getIcon());
		press(title, "dlgbox.common.ok");
	}

	@Test
	public void asksYesNoCancel() throws Exception {
		Shown s = new Shown() { int show() { return DialogBox.showYesNoCancel("Save?", "ync1"); } }.go();
		press("ync1", "dlgbox.common.yes");
		assertEquals(DialogBox.YES, s.result());
		s = new Shown() { int show() { return DialogBox.showYesNoCancel(null, "Save?", "ync2"); } }.go();
		press("ync2", "dlgbox.common.no");
		assertEquals(DialogBox.NO, s.result());
		s = new Shown() { int show() { return DialogBox.showYesNoCancel("Save?", "ync3"); } }.go();
		press("ync3", "dlgbox.common.cancel");
		assertEquals(DialogBox.CANCEL, s.result());
		s = new Shown() { int show() { return DialogBox.showYesNoCancel("Save?", "ync4"); } }.go();
		close("ync4");
		assertEquals(DialogBox.CANCEL, s.result());
	}

	@Test
	public void asksYesNo() throws Exception {
		Shown s = new Shown() { int show() { return DialogBox.showYesNo("Go?", "yn1"); } }.go();
		press("yn1", "dlgbox.common.yes");
		assertEquals(DialogBox.YES, s.result());
		s = new Shown() { int show() { return DialogBox.showYesNo(null, "Go?", "yn2"); } }.go();
		press("yn2", "dlgbox.common.no");
		assertEquals(DialogBox.NO, s.result());
		s = new Shown() { int show() { return DialogBox.showYesNo("Go?", "yn3"); } }.go();
		close("yn3");
		assertEquals(DialogBox.NO, s.result());
	}

	@Test
	public void showsMessages() throws Exception {
		Shown s = new Shown() { int show() { DialogBox.showError("Failed", "err"); return 0; } }.go();
		// The dialog's owner must be DialogBox.parentFrame, not a new frame.
		assertSame(DialogBox.parentFrame, dialog("err").getOwner());
		check("err", "Failed", "error_dlg");
		s.result();
		s = new Shown() { int show() { DialogBox.showWarning("Careful", "warn"); return 0; } }.go();
		check("warn", "Careful", "warn_dlg");
		s.result();
		s = new Shown() { int show() { DialogBox.showInfo("Done", "info"); return 0; } }.go();
		check("info", "Done", "info_dlg");
		s.result();
	}

	@Test
	public void showsMessagesThatCloseThemselves() throws Exception {
		Shown s = new Shown() { int show() { DialogBox.showTimeOutError("Failed", "terr"); return 0; } }.go();
		assertSame(DialogBox.parentFrame, dialog("terr").getOwner());
		check("terr", "Failed", "error_dlg");
		s.result();
		s = new Shown() { int show() { DialogBox.showTimeOutWarning("Careful", "twarn"); return 0; } }.go();
		check("twarn", "Careful", "warn_dlg");
		s.result();
		// The start time is taken before the dialog is shown; nothing is pressed, so the call
		// returns only when the dialog closes itself.
		long start = System.currentTimeMillis();
		s = new Shown() { int show() { DialogBox.showTimeOutInfo("Done", "tinfo"); return 0; } }.go();
		dialog("tinfo");
		s.result();
		// For example, a close after 10000 ms or more passes; the 20-second join in result leaves
		// room for it.
		assertTrue(System.currentTimeMillis() - start >= TimeOutDialog.TIMEOUT);
	}

	@Test
	public void firstUseSetsLabelsAndIcon() throws Exception {
		assertNotNull(DialogBox.parentFrame);
		// The same Image object is expected because IconTable caches the vcs_frame icon.
		assertSame(IconTable.getIconTable().getImageIcon("vcs_frame").getImage(), JOptionPane.getRootFrame().getIconImage());
		Shown s = new Shown() { int show() { return DialogBox.showYesNoCancel("Labels?", "labels"); } }.go();
		JDialog d = dialog("labels");
		String [] keys = {"yes", "no", "cancel"};
		for(int i = 0; i < keys.length; i++)
			assertNotNull(find(d, AbstractButton.class, labels.getString("dlgbox.common." + keys[i])));
		press("labels", "dlgbox.common.cancel");
		s.result();
	}
}
