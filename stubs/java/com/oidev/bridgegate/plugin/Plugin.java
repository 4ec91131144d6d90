// Stand-in for BridgeGate's Plugin: a plugin item's configuration as the workflow designer keeps it.
package com.oidev.bridgegate.plugin;

import com.oidev.bridgegate.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Plugin implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Object> inboundFieldList = new ArrayList<Object>();

	public void addInboundField(Field field) {
		inboundFieldList.add(field);
	}

	public List<Object> getInboundFieldList() {
		return inboundFieldList;
	}

	/** The inbound fields by argument name. */
	public HashMap<String, String> getInboundArgMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Object field : inboundFieldList) {
			map.put(((Field) field).getArgName(), ((Field) field).getValue());
		}
		return map;
	}
}
