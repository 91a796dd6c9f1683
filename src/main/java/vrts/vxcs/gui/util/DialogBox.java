/*
 * Shows modal message and confirmation dialogs through JOptionPane, each with an icon looked up by
 * key from IconTable. The static block runs once when the class loads: it gives the option pane's
 * shared root frame the application icon and replaces the default button labels with localized
 * strings, so every later dialog uses them. Each dialog kind has a two-argument overload that
 * supplies a default parent (parentFrame for the error forms, null otherwise) and delegates to the
 * three-argument form. Confirm methods map a close-without-choice to the class's own codes, and
 * the time-out forms pass the message to a fresh TimeOutDialog instead of JOptionPane.
 */
package vrts.vxcs.gui.util;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import vrts.vxcs.gui.widgets.TimeOutDialog;

public class DialogBox
{
	/**
	 * Return codes of the confirm methods; YES and NO equal JOptionPane.YES_OPTION and NO_OPTION,
	 * so those results pass through unchanged.
	 */
	public static final int YES = 0;
	public static final int NO = 1;
	public static final int CANCEL = 2;
	/**
	 * Default parent for showError and showTimeOutError; being public and mutable, reassigning it
	 * changes the parent of every later default error dialog.
	 */
	public static Component parentFrame = new JFrame();
	public static Component oldparentFrame = new JFrame();
	
	static {
		//This sets the Window Icons and localises the option pane buttons
		Frame dlgFrame = JOptionPane.getRootFrame();
		// The braced block below is not governed by this if, so the button labels are installed
		// even when no root frame is returned.
		if(dlgFrame != null)
			GuiUtil.setVCSFrameIcon(dlgFrame);  
		{
			Object buttonLabels[] = new Object[]{
				"OptionPane.cancelButtonText", 
				GuiUtil.getLocalString("dlgbox.common.cancel"),
				"OptionPane.noButtonText",
				GuiUtil.getLocalString("dlgbox.common.no"),
				"OptionPane.okButtonText",
				GuiUtil.getLocalString("dlgbox.common.ok"),
				"OptionPane.yesButtonText",
				GuiUtil.getLocalString("dlgbox.common.yes")
			};
			// putDefaults reads the array as alternating key/value pairs, so each label must stay
			// directly after its key and the length must stay even.
			UIManager.getDefaults().putDefaults( buttonLabels );
		}
	}
	
	public static int showYesNoCancel(String msg, String title )
	{
		// A null parent makes JOptionPane fall back to its shared root frame, the one given the
		// icon in the static block.
		return showYesNoCancel(null, msg, title ) ;
	}
	
	public static int showYesNoCancel(Component parent, String msg, 
		String title )
	{
		int rc = JOptionPane.showConfirmDialog( parent, msg, title, 
			       JOptionPane.YES_NO_CANCEL_OPTION, 
			       JOptionPane.QUESTION_MESSAGE,
			       IconTable.getIconTable().getImageIcon
			       ("question_dlg"));
		
		// Closing the window counts as Cancel; YES and NO come back unchanged because the class
		// constants match JOptionPane's 0 and 1.
		if( rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION )
			return CANCEL;
		
		// Only YES (0) or NO (1) can reach this return.
		return rc;
	}
	
	public static int showYesNo(String msg, String title )
	{
		return showYesNo(null, msg, title ) ;
	}
	
	public static int showYesNo(Component parent, String msg, String title )
	{
		int rc = JOptionPane.showConfirmDialog( parent, msg, title, 
			       JOptionPane.YES_NO_OPTION, 
			       JOptionPane.QUESTION_MESSAGE,
			       IconTable.getIconTable().getImageIcon
			       ("question_dlg"));
		
		// a dialog closed without a choice counts as No
		if ( rc == JOptionPane.CLOSED_OPTION ) {
			rc = JOptionPane.NO_OPTION;
		}			
		
		return rc;
	}

	public static void showError(String msg, String title )
	{
		showError( parentFrame, msg, title ) ;
	}
	
	public static void showError(Component parent, String msg, String title )
	{
		JOptionPane.showMessageDialog( parent, msg, title, 
			       JOptionPane.ERROR_MESSAGE,
			       IconTable.getIconTable().getImageIcon
			       ("error_dlg"));
	}
	
	public static void showTimeOutError
		(String msg, String title )
	{
		showTimeOutError( parentFrame, msg, title ) ;
	}
	
	public static void showTimeOutError
		(Component parent, String msg, String title )
	{
		ImageIcon imageIcon =
			IconTable.getIconTable().getImageIcon("error_dlg");
		// The icon comes from the same error_dlg key as showError, so both error forms look alike;
		// only the dialog class differs.
		TimeOutDialog dialog = new TimeOutDialog();
		dialog.showMessageDialog
			(parent, msg, title, JOptionPane.ERROR_MESSAGE, imageIcon);
	}

	// warnings

	public static void showWarning( String msg, String title )
	{
		// Unlike the error forms, warnings and info default to a null parent rather than
		// parentFrame.
		showWarning(null, msg, title ) ;
	}

	public static void showWarning
		(Component parent, String msg, String title )
	{
		JOptionPane.showMessageDialog( parent, msg, title, 
									   JOptionPane.ERROR_MESSAGE,
				  IconTable.getIconTable().getImageIcon
				  ("warn_dlg"));
	}

	public static void showTimeOutWarning( String msg, String title )
	{
		showTimeOutWarning(null, msg, title ) ;
	}

	public static void showTimeOutWarning
		(Component parent, String msg, String title )
	{
		ImageIcon imageIcon = IconTable.getIconTable().getImageIcon
			("warn_dlg");
		TimeOutDialog dialog = new TimeOutDialog();
		dialog.showMessageDialog
			(parent, msg, title, JOptionPane.ERROR_MESSAGE, imageIcon);
	}

	public static void showInfo( String msg, String title )
	{
		showInfo(null, msg, title ) ;
	}

	public static void showInfo
		(Component parent, String msg, String title )
	{
		JOptionPane.showMessageDialog( parent, msg, title, 
									   JOptionPane.INFORMATION_MESSAGE,
				  IconTable.getIconTable().getImageIcon
				  ("info_dlg"));
	}

	public static void showTimeOutInfo( String msg, String title )
	{
		showTimeOutInfo(null, msg, title ) ;
	}
	
	public static void showTimeOutInfo
		(Component parent, String msg, String title )
	{
		ImageIcon imageIcon = IconTable.getIconTable().getImageIcon
			("info_dlg");
		// Same flow as the other time-out forms, with INFORMATION_MESSAGE and the info_dlg icon.
		TimeOutDialog dialog = new TimeOutDialog();
		dialog.showMessageDialog
			(parent, msg, title, JOptionPane.INFORMATION_MESSAGE,
			 imageIcon);
	}
}
