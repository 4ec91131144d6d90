// Stand-in for the charset provider of BridgeGate's maker's library.
package com.oidev.charset;

import java.nio.charset.Charset;

public class OI_CharsetProvider {
	/** The charset of the name, or null when there is none. */
	public static Charset forName(String name) {
		try {
			return Charset.forName(name);
		} catch (Exception e) {
			return null;
		}
	}
}
