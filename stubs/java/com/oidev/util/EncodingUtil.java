// Stand-in for the encoding helpers of BridgeGate's maker's library.
package com.oidev.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EncodingUtil {
	/** The encodings that can be chosen for data: the server's default, then every one the JVM has. */
	public static String[] getSendDataEncodings() {
		List<String> encodings = new ArrayList<String>();
		encodings.add("DEFAULT_ENCODING");
		encodings.addAll(Charset.availableCharsets().keySet());
		return encodings.toArray(new String[0]);
	}
}
