// Stand-in for BridgeGate's IWorkflowItem: one step of a workflow.
package com.oidev.bridgegate.workflow;

public interface IWorkflowItem {
	String getId();

	void appendStatusMessage(String message);

	void appendErrorMessage(String message);

	void setIdentifier(String identifier);
}
