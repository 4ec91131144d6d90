// Stand-in for BridgeGate's Field: one inbound argument of a plugin item as the workflow designer keeps it.
package com.oidev.bridgegate;

import java.io.Serializable;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String argName;
	private final String value;

	public Field(String argName, String value) {
		this.argName = argName;
		this.value = value;
	}

	public String getArgName() {
		return argName;
	}

	public String getValue() {
		return value;
	}
}
