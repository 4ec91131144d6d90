// Stand-in for BridgeGate's VariableItem: the workflow step that sets a workflow or global variable.
package com.oidev.bridgegate.workflow;

public class VariableItem extends WorkflowItem {
	private static final long serialVersionUID = 1L;

	public static final String VARIABLE_ITEM = "VARIABLE_ITEM";

	private final String name;
	private final String value;
	private final boolean global;

	public VariableItem(String name, String value, boolean global) {
		super(VARIABLE_ITEM);
		this.name = name;
		this.value = value;
		this.global = global;
	}

	public String getName() {
		return name;
	}

	public boolean isGlobal() {
		return global;
	}

	/** Sets the variable to its value, with the session's variables expanded in it. */
	@Override
	public void execute(WFSession session) {
		String expanded = session.expandWithSessionVars(getId(), value);
		if (global) {
			WFSession.setGlobalWfVariableValue(name, expanded);
		} else {
			session.setWfVariableValue(name, expanded);
		}
		super.execute(session);
	}
}
