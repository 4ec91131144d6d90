// Stand-in for BridgeGate's Workflow: a named list of steps that runs in a workflow session.
package com.oidev.bridgegate.workflow;

import com.oidev.bridgegate.WorkflowGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Workflow implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private WorkflowGroup wfGroup;
	private ArrayList<WorkflowItem> itemList = new ArrayList<WorkflowItem>();
	private StatusContainer statusContainer = new StatusContainer();
	private transient WFSession wfSession;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public WorkflowGroup getWfGroup() {
		return wfGroup;
	}

	/** Puts the workflow in its group. */
	public void setWfGroup(WorkflowGroup wfGroup) {
		this.wfGroup = wfGroup;
		wfGroup.addWorkflow(this);
	}

	public ArrayList<WorkflowItem> getItemList() {
		return itemList;
	}

	public void setItemList(ArrayList<WorkflowItem> itemList) {
		this.itemList = itemList;
	}

	public StatusContainer getStatusContainer() {
		return statusContainer;
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	void setWfSession(WFSession wfSession) {
		this.wfSession = wfSession;
	}

	public String getWfKey() {
		return (wfGroup != null ? wfGroup.getAccountName() + "/" + wfGroup.getName() + "/" : "") + name;
	}

	public WorkflowItem getWfItemById(String id) {
		for (WorkflowItem item : itemList) {
			if (item.getId() != null && item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	/** Runs the steps one after the other in the session. */
	public void execute(WFSession session) {
		if (session.getWorkflow() != this) {
			session.setWorkflow(this);
		}
		for (WorkflowItem item : itemList) {
			item.execute(session);
		}
	}

	/** The id of the transaction of the session the workflow runs in. */
	public String getTransactionId() {
		return wfSession != null ? wfSession.getTransaction().getTransactionId() : null;
	}

	/** The status of highest priority among the steps. */
	public int getHighestPriorityStatus() {
		int highest = IWorkflowStatus.STATUS_NOT_RUN;
		for (WorkflowItem item : itemList) {
			highest = Math.max(highest, item.getStatus());
		}
		return highest;
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getWfItemsByAction(String action, List<WorkflowItem> items) {
		ArrayList<WorkflowItem> found = new ArrayList<WorkflowItem>();
		for (WorkflowItem item : items) {
			if (action.equals(item.getAction())) {
				found.add(item);
			}
		}
		return found;
	}

	/** The nearest SendData or error handler step before the step with the id, or null. */
	public WorkflowItem getPreviousSendDataOrErrorHandler(String wfItemId) {
		WorkflowItem current = getWfItemById(wfItemId);
		int idx = current == null ? itemList.size() : itemList.indexOf(current);
		for (int i = idx - 1; i >= 0; i--) {
			WorkflowItem item = itemList.get(i);
			if (WorkflowItem.SEND_DATA.equals(item.getAction()) || WorkflowItem.ERROR_HANDLER.equals(item.getAction())) {
				return item;
			}
		}
		return null;
	}

	/** A copy with fresh steps and variables, to run in another session. */
	@Override
	public Workflow clone() {
		try {
			Workflow copy = (Workflow) super.clone();
			copy.itemList = new ArrayList<WorkflowItem>();
			for (WorkflowItem item : itemList) {
				copy.itemList.add(item.clone());
			}
			copy.statusContainer = new StatusContainer();
			copy.wfSession = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
