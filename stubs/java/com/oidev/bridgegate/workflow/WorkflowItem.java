// Stand-in for BridgeGate's WorkflowItem: a step of a workflow with its action, status, messages and variables.
package com.oidev.bridgegate.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkflowItem implements IWorkflowItem, IWorkflowStatus, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SEND_DATA = "SEND_DATA";
	public static final String ERROR_HANDLER = "ERROR_HANDLER";

	private String id;
	private String action;
	private String identifier;
	private int status = STATUS_NOT_RUN;
	private StatusContainer statusContainer = new StatusContainer();
	private List<String> statusMessages = new ArrayList<String>();
	private List<String> errorMessages = new ArrayList<String>();

	public WorkflowItem() {
	}

	public WorkflowItem(String action) {
		this.action = action;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusAsString() {
		switch (status) {
			case STATUS_SUCCESS:
				return "SUCCESS";
			case STATUS_SUCCESS_NO_DATA:
				return "SUCCESS_NO_DATA";
			case STATUS_ERROR:
				return "ERROR";
			default:
				return "NOT_RUN";
		}
	}

	public StatusContainer getStatusContainer() {
		return statusContainer;
	}

	public List<String> getStatusMessages() {
		return statusMessages;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void appendStatusMessage(String message) {
		statusMessages.add(message);
	}

	public void appendErrorMessage(String message) {
		errorMessages.add(message);
	}

	/** Runs the step in the session; a step with error messages ends in error. */
	public void execute(WFSession session) {
		status = errorMessages.isEmpty() ? STATUS_SUCCESS : STATUS_ERROR;
	}

	@Override
	public WorkflowItem clone() {
		try {
			WorkflowItem copy = (WorkflowItem) super.clone();
			copy.status = STATUS_NOT_RUN;
			copy.statusContainer = new StatusContainer();
			copy.statusMessages = new ArrayList<String>();
			copy.errorMessages = new ArrayList<String>();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
