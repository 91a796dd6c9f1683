package vrts.vxcs.gui.util;

import java.awt.Frame;
import java.util.ResourceBundle;

/** The GUI's localised strings and window icons. */
public class GuiUtil
{
	/**
	 * Loaded once with the class, in the default locale. A missing bundle makes the class fail to
	 * initialise.
	 */
	private static ResourceBundle strings =
		ResourceBundle.getBundle("vrts.vxcs.gui.util.GuiStrings");

	/** Returns the GUI's string for the key. */
	public static String getLocalString(String key)
	{
		// An unknown key throws MissingResourceException rather than returning null.
		return strings.getString(key);
	}

	/** Gives the frame the console's icon. */
	public static void setVCSFrameIcon(Frame frame)
	{
		frame.setIconImage(IconTable.getIconTable().getImageIcon("vcs_frame").getImage());
	}
}
