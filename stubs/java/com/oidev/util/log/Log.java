// Stand-in for the log of BridgeGate's maker's library: every level goes to standard error.
package com.oidev.util.log;

import java.util.function.Supplier;

public class Log {
	public static boolean isDebug(Class<?> c) {
		return true;
	}

	public static void debug(Class<?> c, Object message) {
		write("DEBUG", null, c, message, null);
	}

	public static void debug(Class<?> c, Supplier<String> message) {
		write("DEBUG", null, c, message.get(), null);
	}

	public static void debug(Class<?> c, Supplier<String> message, Throwable t) {
		write("DEBUG", null, c, message.get(), t);
	}

	public static void debug(Class<?> c, String message, Throwable t) {
		write("DEBUG", null, c, message, t);
	}

	public static void debug(String wfKey, Class<?> c, Object message) {
		write("DEBUG", wfKey, c, message, null);
	}

	public static void debug(String wfKey, Class<?> c, Supplier<String> message) {
		write("DEBUG", wfKey, c, message.get(), null);
	}

	public static void debug(String wfKey, Class<?> c, String message, Throwable t) {
		write("DEBUG", wfKey, c, message, t);
	}

	public static void info(Class<?> c, String message) {
		write("INFO", null, c, message, null);
	}

	public static void warn(String wfKey, Class<?> c, String message, Throwable t) {
		write("WARN", wfKey, c, message, t);
	}

	public static void error(Class<?> c, String message) {
		write("ERROR", null, c, message, null);
	}

	public static void error(Class<?> c, String message, Throwable t) {
		write("ERROR", null, c, message, t);
	}

	public static void error(String wfKey, Class<?> c, String message) {
		write("ERROR", wfKey, c, message, null);
	}

	public static void error(String wfKey, Class<?> c, String message, Throwable t) {
		write("ERROR", wfKey, c, message, t);
	}

	public static void exception(Class<?> c, Throwable t) {
		write("ERROR", null, c, "", t);
	}

	private static void write(String level, String wfKey, Class<?> c, Object message, Throwable t) {
		if (message instanceof Object[]) {
			message = java.util.Arrays.toString((Object[]) message);
		}
		System.err.println(level + " " + (wfKey != null ? "[" + wfKey + "] " : "") + c.getSimpleName() + ": " + message);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
