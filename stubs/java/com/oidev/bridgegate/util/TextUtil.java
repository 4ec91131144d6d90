// Stand-in for BridgeGate's TextUtil.
package com.oidev.bridgegate.util;

import java.util.List;

public class TextUtil {
	public static boolean isIntegralNumeric(String text) {
		return text != null && text.trim().matches("[-+]?\\d+");
	}

	public static boolean isPositiveIntegralNumeric(String text) {
		return isIntegralNumeric(text) && Long.parseLong(text.trim()) > 0;
	}

	public static String join(List<String> parts, String separator) {
		return String.join(separator, parts);
	}

	/** The text with every occurrence of find replaced; null stays null. */
	public static String replace(String text, String find, String replacement) {
		return text == null ? null : text.replace(find, replacement);
	}
}
