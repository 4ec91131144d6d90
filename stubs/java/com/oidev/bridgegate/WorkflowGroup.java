// Stand-in for BridgeGate's WorkflowGroup: the workflows of one group of an account.
package com.oidev.bridgegate;

import com.oidev.bridgegate.workflow.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkflowGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private String accountName;
	private String name;
	private final List<Workflow> workflows = new ArrayList<Workflow>();

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addWorkflow(Workflow workflow) {
		if (!workflows.contains(workflow)) {
			workflows.add(workflow);
		}
	}

	public Workflow getWorkflowByName(String workflowName) {
		for (Workflow workflow : workflows) {
			if (workflow.getName() != null && workflow.getName().equals(workflowName)) {
				return workflow;
			}
		}
		return null;
	}
}
