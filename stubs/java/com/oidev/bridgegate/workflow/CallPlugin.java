// Stand-in for BridgeGate's CallPlugin: the workflow step that runs a plugin.
package com.oidev.bridgegate.workflow;

public class CallPlugin extends WorkflowItem {
	private static final long serialVersionUID = 1L;

	public CallPlugin() {
		super("CALL_PLUGIN");
	}
}
