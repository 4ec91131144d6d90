// Stand-in for BridgeGate's DynamicText: a text whose {} placeholders are filled in order.
package com.oidev.bridgegate.localization;

public class DynamicText {
	private static final String PLACEHOLDER = "{}";

	private String text;

	public DynamicText(String text) {
		this.text = text;
	}

	/** Fills the first placeholder still open. */
	public void setNextPlaceHolder(String value) {
		int idx = text.indexOf(PLACEHOLDER);
		if (idx >= 0) {
			text = text.substring(0, idx) + value + text.substring(idx + PLACEHOLDER.length());
		}
	}

	public String getText() {
		return text;
	}
}
