package vrts.vxcs.gui.util;

import java.util.HashMap;

import javax.swing.ImageIcon;

/** The one table of the GUI's images, each loaded from the jar on first use and kept. */
public class IconTable
{
	private static IconTable table = new IconTable();
	private HashMap icons = new HashMap();

	public static IconTable getIconTable()
	{
		return table;
	}

	/** Returns the image images/NAME.png beside this class. */
	public synchronized ImageIcon getImageIcon(String name)
	{
		// Each name keeps one ImageIcon object, so callers can compare icons with ==. The tests
		// use assertSame this way.
		ImageIcon icon = (ImageIcon)icons.get(name);
		if(icon == null) {
			// The path is relative to this class's package, so the images directory sits beside
			// IconTable.class.
			icon = new ImageIcon(IconTable.class.getResource("images/" + name + ".png"));
			icons.put(name, icon);
		}
		return icon;
	}
}
