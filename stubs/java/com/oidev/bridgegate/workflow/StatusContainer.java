// Stand-in for BridgeGate's StatusContainer: the variables a workflow or an item keeps while it runs.
package com.oidev.bridgegate.workflow;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("rawtypes")
public class StatusContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map sessionVarMap = new ConcurrentHashMap();
	private final Map<String, Object> wfItemVariables = new ConcurrentHashMap<String, Object>();

	public Map getSessionVarMap() {
		return sessionVarMap;
	}

	public Object getWfItemVariable(String name) {
		return wfItemVariables.get(name);
	}

	public void setWfItemVariable(String name, Object value) {
		if (value == null) {
			wfItemVariables.remove(name);
		} else {
			wfItemVariables.put(name, value);
		}
	}
}
