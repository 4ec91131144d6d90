// Stand-in for BridgeGate's LocalizedText: the stand-in has no translations, so a text is its key.
package com.oidev.bridgegate.localization;

public class LocalizedText {
	public static String getLocalizedString(String key) {
		return key;
	}

	public static String encodeKey(String key) {
		return key;
	}

	/** The key of a text shown in the GUI; without translations the text is its own key. */
	public static String getGUIKey(String text) {
		return text;
	}
}
