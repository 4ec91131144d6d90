// Stand-in for BridgeGate's PluginBase, the base class of every plugin (the host program is not served anywhere).
package com.oidev.bridgegate.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.workflow.IWorkflowItem;
import com.oidev.bridgegate.workflow.WFSession;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public abstract class PluginBase implements Iplugin, Serializable {
	private static final long serialVersionUID = 1L;

	protected WFSession wfSession;
	protected String wfItemId;
	/** The session whose master variables receive the called workflow's variables, when there is one. */
	protected WFSession oblp;

	private final ArrayList<String> statusMessages = new ArrayList<String>();
	private final ArrayList<String> errorMessages = new ArrayList<String>();

	/** The designer's variant: the inbound arguments for the plugin's configuration. */
	public ArrayList getInboundArgumentNames(Plugin plugin) {
		return getInboundArgumentNames();
	}

	/** The designer's variant: the outbound names for the plugin's configuration. */
	public ArrayList getOutboundMapNames(Plugin plugin) {
		return getOutboundMapNames();
	}

	/** Sets the outbound values before execution; the base has none. */
	public void initOutboundValues() {
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	public void setWfSession(WFSession wfSession) {
		this.wfSession = wfSession;
	}

	public String getWfItemId() {
		return wfItemId;
	}

	public void setWfItemId(String wfItemId) {
		this.wfItemId = wfItemId;
	}

	/** The key of the running workflow, for the log. */
	public String getWfKey() {
		return wfSession != null && wfSession.getWorkflow() != null ? wfSession.getWorkflow().getWfKey() : null;
	}

	public ArrayList<String> getStatusMessages() {
		return statusMessages;
	}

	public ArrayList<String> getErrorMessages() {
		return errorMessages;
	}

	public void appendStatusMessage(String message) {
		statusMessages.add(message);
		IWorkflowItem item = getWfItem();
		if (item != null) {
			item.appendStatusMessage(message);
		}
	}

	public void appendErrorMessage(String message) {
		errorMessages.add(message);
		IWorkflowItem item = getWfItem();
		if (item != null) {
			item.appendErrorMessage(message);
		}
	}

	public void saveUserEvent(String accountId, String userId, String eventKey, String text) {
		BridgeGateController.getInstance().saveUserEvent(accountId, userId, eventKey, text);
	}

	private IWorkflowItem getWfItem() {
		return wfSession != null ? wfSession.getWfItemById(wfItemId) : null;
	}
}
