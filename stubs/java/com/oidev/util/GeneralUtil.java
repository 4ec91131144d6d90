// Stand-in for the general helpers of BridgeGate's maker's library.
package com.oidev.util;

public class GeneralUtil {
	/** The message without the stack trace lines that a JDBC driver appends to it. */
	public static String removeMySQLTrace(String message) {
		if (message == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String line : message.split("\\r?\\n")) {
			if (!line.trim().startsWith("at ")) {
				sb.append(sb.length() > 0 ? "\n" : "").append(line);
			}
		}
		return sb.toString();
	}
}
