package com.dorviza.mfu.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds one bundle for the whole class loader. Lookups fall back to the key text when no bundle is
 * loaded or the key is missing.
 */
public class Resources {

	/**
	 * The resource bundle, containing all resources for this
	 * MFU instance.
	 */
	private static ResourceBundle sBundle;

	/**
	 * Loads the resource bundle with the given base name, unless a
	 * bundle is already loaded. A missing bundle is ignored.
	 *
	 * @param pBaseName String
	 */
	public synchronized static void loadResources(String pBaseName) {
		try {
			// The first successful load wins; later calls with another base name or locale do
			// nothing. A failed load leaves the bundle null, so a later call can try again.
			if (sBundle == null) {
				sBundle = ResourceBundle.getBundle(pBaseName);
			}
		} catch (MissingResourceException e) {
		}
	}

	/**
	 * Loads the resource bundle with the given base name for the given
	 * locale, unless a bundle is already loaded. A missing bundle is ignored.
	 *
	 * @param pBaseName String
	 * @param pLocale Locale
	 */
	public synchronized static void loadResources(
			String pBaseName,
			Locale pLocale) {
		try {
			if (sBundle == null) {
				// The locale only matters on the first successful load.
				sBundle = ResourceBundle.getBundle(pBaseName, pLocale);
			}
		} catch (MissingResourceException e) {
		}
	}

	/**
	 * Constructor for this class. Private so no instances can
	 * be made.
	 */
	private Resources() {
	}

	/**
	 * Returns the resource with the given key.
	 *
	 * @param pKey String
	 * @return String
	 */
	private static String getResource(String pKey) {
		String retval = null;

		// Before any bundle loads, every lookup misses and translate returns the key itself.
		if (sBundle == null) {
			return retval;
		}

		try {
			retval = sBundle.getString(pKey);
		} catch (MissingResourceException e) {
		}

		return retval;
	}

	/**
	 * Searches first for a resource for the given key pKey, if not found then
	 * returns pKey.
	 *
	 * @param pKey String
	 * @return String
	 */
	public static String translate(String pKey) {
		String retval = getResource(pKey);

		if (retval == null) {
			retval = pKey;
		}

		return retval;
	}

	/**
	 * Translates the message with the given key pKey with the arguments given in
	 * pArguments. If there is no resource defined with the given key, then the
	 * key is used as the message pattern. If formatting fails, the unformatted
	 * message is returned.
	 *
	 * @param pKey
	 *            String
	 * @param pArguments
	 *            Object[]
	 * @return String
	 */
	public static String translate(String pKey, Object[] pArguments) {
		// A null argument array means no formatting, so braces and single quotes stay exactly as
		// written.
		if (pArguments == null) {
			return translate(pKey);
		}

		String TranslatedKey = translate(pKey);
		String ret=TranslatedKey;
		try
		{
			//à cause des parametres qui contiennent des "'"
			String s= TranslatedKey.replaceAll("'", "''");

			ret= MessageFormat.format(s, pArguments);
		}
		catch (Throwable e) {
			e.printStackTrace();
			ret=TranslatedKey;
		}

		return ret;
	}

	/**
	 * Translates the message with the given key pKey and the arguments
	 * pArgument1.It only accepts one argument, then call translate(pKey,
	 * pArguments).
	 *
	 * @param pKey
	 *            String
	 * @param pArgument1
	 *            Object
	 * @return String
	 */
	public static String translate(String pKey, Object pArgument1) {
		// A null argument still formats, as a one-element array; MessageFormat prints it as
		// "null".
		Object[] args = { pArgument1 };

		return translate(pKey, args);
	}

	/**
	 * Translates the message with the given key pKey and the arguments
	 * pArgument1 and pArgument2.It only accepts two arguments, then call
	 * translate(pKey, pArguments).
	 *
	 * @param pKey
	 *            String
	 * @param pArgument1
	 *            Object
	 * @param pArgument2
	 *            Object
	 * @return String
	 */
	public static String translate(String pKey,
			Object pArgument1,
			Object pArgument2) {
		Object[] args = { pArgument1, pArgument2 };

		return translate(pKey, args);
	}

	/**
	 * Translates the message with the given key pKey and the arguments pArgument1,
	 * pArgument2 and pArgument3.It only accepts 3 arguments, then call
	 * translate(pKey, pArguments).
	 *
	 * @param pKey
	 *            String
	 * @param pArgument1
	 *            Object
	 * @param pArgument2
	 *            Object
	 * @param pArgument3
	 *            Object
	 * @return String
	 */
	public static String translate(String pKey,
			Object pArgument1,
			Object pArgument2,
			Object pArgument3) {
		Object[] args = { pArgument1, pArgument2, pArgument3 };

		return translate(pKey, args);
	}

	/**
	 * Translates the given amount of bytes in a human readable string.
	 * Bytes are formatted in bytes, KB or MB.
	 *
	 * @param pNumberOfBytes
	 *            long
	 * @return String
	 */
	public static String formatNumberOfBytes(long pNumberOfBytes) {
		String retval = "";

		// Binary units: from 1048576 bytes up, MB as a Double (1572864 gives 1.5); from 1024, KB;
		// below that, whole bytes as a Long. The precision shown is set by the resource pattern.
		if (pNumberOfBytes >= 1024 * 1024) {
			retval = translate("mfu.feedback.MB",
					new Double(pNumberOfBytes / (1024.0 * 1024.0)));
		} else if (pNumberOfBytes >= 1024) {
			retval = translate("mfu.feedback.KB", new Double(
					pNumberOfBytes / 1024.0));
		} else {
			retval = translate("mfu.feedback.B", new Long(
					pNumberOfBytes));
		}

		return retval;
	}

	/**
	 * Translates the given time
	 * in a human readable string (hours, minutes, seconds).
	 *
	 * @param pElapsedTimeInMillis long
	 * @return String
	 */
	public static String formatElapsed(long pElapsedTimeInMillis) {
		String retval = "";

		// Integer division truncates each part: 3725999 ms gives 3725 s, 62 min and 1 h, shown as
		// 1, 2 and 5. Negative input gives negative parts.
		long seconds = pElapsedTimeInMillis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		retval = translate("mfu.feedback.TimeLeft",
				new Long(hours),
				new Long(minutes % 60),
				new Long(seconds % 60));

		return retval;
	}

	/**
	 * Translates the given number of bytes per second in a human readable
	 * string. Bytes are formatted in bytes, KB or MB.
	 *
	 * @param pInBytesPerSeconds
	 *            double
	 * @return String
	 */
	public static String formatTransferRate(double pInBytesPerSeconds) {
		String retval = "";

		// Same thresholds as formatNumberOfBytes, but even the bytes-per-second case is passed as
		// a Double.
		double KB = 1024;
		double MB = 1024 * 1024;

		if (pInBytesPerSeconds >= MB) {
			retval = translate("mfu.feedback.MBPerSecond",
					new Double(pInBytesPerSeconds / MB));
		} else if (pInBytesPerSeconds >= KB) {
			retval = translate("mfu.feedback.KBPerSecond", new Double(
					pInBytesPerSeconds / KB));
		} else {
			retval = translate("mfu.feedback.BPerSecond",
					new Double(pInBytesPerSeconds));
		}

		return retval;
	}
}
