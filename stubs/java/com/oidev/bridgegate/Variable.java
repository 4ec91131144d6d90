// Stand-in for BridgeGate's Variable: a named workflow variable.
package com.oidev.bridgegate;

import java.io.Serializable;

public class Variable implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
