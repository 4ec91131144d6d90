// Stand-in for BridgeGate's SessionBase.
package com.oidev.bridgegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionBase {
	/**
	 * The names of the predefined database connections, those NAMEs with a system property predefined.NAME.url.
	 * The stand-in has only database connections, so every type lists them all.
	 */
	public static List<String> getDatabaseDataConnections(String type) {
		List<String> names = new ArrayList<String>();
		for (String property : System.getProperties().stringPropertyNames()) {
			if (property.startsWith("predefined.") && property.endsWith(".url")) {
				names.add(property.substring("predefined.".length(), property.length() - ".url".length()));
			}
		}
		Collections.sort(names);
		return names;
	}
}
