// Stand-in for BridgeGate's PluginInboundArg: an inbound argument with the choices the designer offers.
package com.oidev.bridgegate.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginInboundArg implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> choices;

	public PluginInboundArg(String name, String[] choices) {
		this(name, Arrays.asList(choices));
	}

	public PluginInboundArg(String name, List<String> choices) {
		this.name = name;
		this.choices = new ArrayList<String>(choices);
	}

	public String getName() {
		return name;
	}

	public List<String> getChoices() {
		return choices;
	}

	@Override
	public String toString() {
		return name + choices;
	}
}
