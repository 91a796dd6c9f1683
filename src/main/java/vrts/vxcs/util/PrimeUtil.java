package vrts.vxcs.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** The cluster side's localised strings. */
public class PrimeUtil {

	/** The locale the console runs in. */
	public static Locale m_curr_locale = Locale.getDefault();

	public static String getLocalString(Locale locale, String key) {
		// The bundle for the locale, falling back to the base bundle. An unknown key throws
		// MissingResourceException.
		return ResourceBundle.getBundle("vrts.vxcs.util.PrimeStrings", locale).getString(key);
	}

	/**
	 * Uses m_curr_locale at call time, so changing that field changes the language of later
	 * strings.
	 */
	public static String getLocalString(String key, Object [] args) {
		return getLocalString(m_curr_locale, key, args);
	}

	/** Returns the string for the key with its {n} places filled from args. */
	public static String getLocalString(Locale locale, String key, Object [] args) {
		// A single quote in the string starts quoted text in MessageFormat and must be doubled to
		// be shown.
		return new MessageFormat(getLocalString(locale, key), locale).format(args);
	}
}
