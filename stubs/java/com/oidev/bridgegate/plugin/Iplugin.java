// Stand-in for BridgeGate's Iplugin, the interface through which the host calls a plugin.
package com.oidev.bridgegate.plugin;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public interface Iplugin {
	HashMap execute(HashMap<String, String> args);

	String getPluginDescription();

	ArrayList getInboundArgumentNames();

	ArrayList getOutboundMapNames();
}
