package com.valmeto.mdm.localeUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the localized strings of the "localize" bundle for ConvertDirLocaleTask.
 */
public class LocalizeStringUtil {

	private static final String BUNDLE = "localize";

	/**
	 * Turns "ja", "pt_BR" or "pt-BR" into a Locale.
	 */
	public static Locale getLocale(String locale) {
		// A null locale throws NullPointerException here. Only the first two parts are used, so
		// "pt_BR_x" gives pt_BR.
		String[] parts = locale.trim().split("[_-]");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
	}

	/**
	 * Returns the text of key for the locale, or the key itself when the bundle lacks it; with
	 * useUnistr every character outside printable ASCII, and the backslash, is written as an
	 * Oracle UNISTR escape such as \00E9.
	 */
	public static String getLocalizeString(Locale locale, String key, boolean useUnistr) {
		String value;
		try {
			value = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		} catch (MissingResourceException e) {
			// This also catches a missing bundle, not only a missing key. The key text is then
			// escaped like bundle text.
			value = key;
		}
		if (!useUnistr) {
			return value;
		}
		StringBuilder unistr = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash is escaped because UNISTR uses it as the escape prefix. Each UTF-16 char
			// is escaped on its own, so a surrogate pair becomes two escapes.
			if (c < 0x20 || c > 0x7E || c == '\\') {
				unistr.append(String.format("\\%04X", (int) c));
			} else {
				unistr.append(c);
			}
		}
		return unistr.toString();
	}
}
