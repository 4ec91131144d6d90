// Stand-in for BridgeGate's WFSession: the state of one run of a workflow (the host program is not served anywhere).
package com.oidev.bridgegate.workflow;

import com.oidev.bridgegate.Account;
import com.oidev.bridgegate.Variable;
import com.oidev.bridgegate.plugin.PluginBase;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WFSession implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Pattern SESSION_VAR = Pattern.compile("%([^%\\s]+)%");

	/** Global variables, seen by every session. */
	private static final Map<String, Object> globalVariables = new ConcurrentHashMap<String, Object>();

	public boolean isRealTimeWorkflow = false;

	private Account account;
	private Transaction transaction;
	private Workflow workflow;
	private String parentTransactionId;
	private Workflow parentCallWorkflow;
	private boolean testWorkflow;
	private boolean testDBAccess;
	private final Map<String, String> sessionOnlyVariables = new ConcurrentHashMap<String, String>();
	private final Map<String, Variable> workflowVariables = new ConcurrentHashMap<String, Variable>();
	private final Map<String, PluginBase> runningPlugins = new ConcurrentHashMap<String, PluginBase>();

	/** The session's account; by default the account of the workflow's group. */
	public Account getAccount() {
		if (account == null && workflow != null && workflow.getWfGroup() != null) {
			account = new Account(workflow.getWfGroup().getAccountName());
		}
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	/** The session's transaction, begun when first asked for. */
	public Transaction getTransaction() {
		if (transaction == null) {
			transaction = new Transaction();
		}
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
		if (workflow != null) {
			workflow.setWfSession(this);
		}
	}

	public void setParentTransactionId(String parentTransactionId) {
		this.parentTransactionId = parentTransactionId;
	}

	public void setParentCallWorkflow(Workflow parentCallWorkflow) {
		this.parentCallWorkflow = parentCallWorkflow;
	}

	/** The workflow at the top of the chain of calling workflows, or this session's own. */
	public Workflow getTopParentCallWorkflow() {
		Workflow top = parentCallWorkflow != null ? parentCallWorkflow : workflow;
		while (top != null && top.getWfSession() != null && top.getWfSession().parentCallWorkflow != null) {
			top = top.getWfSession().parentCallWorkflow;
		}
		return top;
	}

	public boolean isTestWorkflow() {
		return testWorkflow;
	}

	public void setTestWorkflow(boolean testWorkflow) {
		this.testWorkflow = testWorkflow;
	}

	public boolean isTestDBAccess() {
		return testDBAccess;
	}

	public void setTestDBAccess(boolean testDBAccess) {
		this.testDBAccess = testDBAccess;
	}

	public IWorkflowItem getWfItemById(String id) {
		return workflow != null ? workflow.getWfItemById(id) : null;
	}

	public void appendStatusMessage(String message, String wfItemId) {
		IWorkflowItem item = getWfItemById(wfItemId);
		if (item != null) {
			item.appendStatusMessage(message);
		}
	}

	public void appendErrorMessage(String message, String wfItemId) {
		IWorkflowItem item = getWfItemById(wfItemId);
		if (item != null) {
			item.appendErrorMessage(message);
		}
	}

	/** Sets a variable of the item, as its outbound value. */
	public void addWfItemVar(String wfItemId, String name, Object value) {
		WorkflowItem item = workflow != null ? workflow.getWfItemById(wfItemId) : null;
		if (item != null) {
			item.getStatusContainer().setWfItemVariable(name, value);
		}
	}

	public void addSessionOnlyVariable(String name, String value) {
		sessionOnlyVariables.put(name, value);
	}

	public Map<String, Variable> getWorkflowVariableMap() {
		return workflowVariables;
	}

	/** The variables that the called workflows hand back to this session. */
	public Map<String, Variable> getMasterVariableMap() {
		return workflowVariables;
	}

	public Object getWfVariableValue(String name) {
		Variable variable = workflowVariables.get(name);
		return variable != null ? variable.getValue() : null;
	}

	public void setWfVariableValue(String name, Object value) {
		workflowVariables.put(name, new Variable(name, value));
	}

	public Object getGlobalWfVariableValue(String name) {
		return globalVariables.get(name);
	}

	public static void setGlobalWfVariableValue(String name, Object value) {
		globalVariables.put(name, value);
	}

	/** Takes over the session-only and workflow variables of another session. */
	public void mergeConcurrentWFSessionValues(WFSession other) {
		sessionOnlyVariables.putAll(other.sessionOnlyVariables);
		workflowVariables.putAll(other.workflowVariables);
	}

	public void addRunningPlugin(String key, PluginBase plugin) {
		runningPlugins.put(key, plugin);
	}

	public void removeRunningPlugin(String key) {
		runningPlugins.remove(key);
	}

	/**
	 * Replaces each %NAME% in the value with the session-only, workflow or global variable NAME, in that order;
	 * names that are none of these stay as they are.
	 */
	public String expandWithSessionVars(String wfItemId, String value) {
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		Matcher matcher = SESSION_VAR.matcher(value);
		StringBuffer expanded = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			Object replacement = sessionOnlyVariables.get(name);
			if (replacement == null) {
				replacement = getWfVariableValue(name);
			}
			if (replacement == null) {
				replacement = globalVariables.get(name);
			}
			matcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement != null ? replacement.toString() : matcher.group()));
		}
		matcher.appendTail(expanded);
		return expanded.toString();
	}
}
