/*
 * Runs another workflow, chosen by group and workflow name within the calling session's account,
 * as a child of the current session and reports its outcome. execute expands the names with
 * session variables and clones the workflow it finds. It runs the clone in a fresh WFSession
 * seeded from the caller's test flags, values, account and transaction id. Afterwards it copies
 * global variable values into both sessions, fills RESULT, CWF_STATUS and TRANSACTION_ID, and
 * merges the child's values back into the caller.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Variable;
import com.oidev.bridgegate.WorkflowGroup;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.workflow.IWorkflowStatus;
import com.oidev.bridgegate.workflow.VariableItem;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.bridgegate.workflow.Workflow;
import com.oidev.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CallWorkflowPlugin extends PluginBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Local run whose argument map holds only EVENT_TYPE, so neither WORKFLOW_GROUP nor WORKFLOW
	 * is supplied; exits with status 0 only when execute returns.
	 */
	public static void main(String[] args) {
		HashMap<String, String> myArgs = new HashMap<>();
		myArgs.put("EVENT_TYPE",
				"KILL_ALL_WORKFLOWS");
		try {
			CallWorkflowPlugin plugin = new CallWorkflowPlugin();

			plugin.execute(myArgs);
			System.exit(0);
		} catch (BridgeGateException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("CALLWORKFLOW_PLUGIN_DESCRIPTION");
	}

	/**
	 * Output map kept as a field, so repeated execute calls on one instance write into the same
	 * map and keys from an earlier call, such as TRANSACTION_ID, stay unless overwritten.
	 */
	HashMap retVal = new HashMap();

	@Override
	public HashMap execute(HashMap args) throws BridgeGateException {
		String accountName = wfSession.getAccount().getAccountName();
		// Both names are expanded with session variables before lookup, while the status lines
		// below log the raw argument values.
		String wfGroupName = wfSession.expandWithSessionVars("", (String) args.get("WORKFLOW_GROUP"));
		String wfName = wfSession.expandWithSessionVars("", (String) args.get("WORKFLOW"));

		appendStatusMessage("ACCOUNT NAME: " + accountName);
		appendStatusMessage("WORKFLOW GROUP: " + args.get("WORKFLOW_GROUP"));
		appendStatusMessage("WORKFLOW NAME: " + args.get("WORKFLOW"));
		Workflow calledWf = null;
		WFSession newWfSession = new WFSession();
		try {
			WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(accountName, wfGroupName);
			Workflow wf = wfGroup != null ? wfGroup.getWorkflowByName(wfName) : null;

			if (wf == null) {
				retVal.put("RESULT", "");
				retVal.put("CWF_STATUS", IWorkflowStatus.STATUS_ERROR);
				appendErrorMessage(
						LocalizedText.getLocalizedString("ERR_ACC_WFGRP_WFNAME") + " account="
								+ accountName + " wfg=" + wfGroupName + " workflow=" + wfName);
			} else {

				calledWf = (Workflow) wf.clone();

				newWfSession.setTestWorkflow(wfSession.isTestWorkflow());
				newWfSession.setTestDBAccess(wfSession.isTestDBAccess());
				newWfSession.mergeConcurrentWFSessionValues(wfSession);
				newWfSession.isRealTimeWorkflow = false;
				newWfSession.setAccount(wfSession.getAccount());
				newWfSession.setTransaction(null);
				newWfSession.setWorkflow(calledWf);
				newWfSession.isRealTimeWorkflow = false;
				newWfSession.setParentTransactionId(wfSession.getTransaction().getTransactionId());
				newWfSession.setParentCallWorkflow(wfSession.getWorkflow());
				newWfSession.getTransaction().getTransactionId();

				Log.debug(this.getClass(), "executing workflow " + wfGroupName + "-" + wfName);
				calledWf.execute(newWfSession);
				retVal.put("TRANSACTION_ID",  calledWf.getTransactionId());
				retVal.put("CWF_STATUS", calledWf.getHighestPriorityStatus());
				// RESULT starts empty and is overwritten for each global variable item whose value
				// is found, so the last such item in item-list order wins; an item with no value
				// in either lookup is skipped.
				ArrayList vars = calledWf.getWfItemsByAction("VARIABLE_ITEM", calledWf.getItemList());
				retVal.put("RESULT", "");
				for (int i = 0; i < vars.size(); i++) {
					VariableItem variableItem = (VariableItem) vars.get(i);
					if (variableItem.isGlobal()) {
						// Values come from the caller's session: global workflow variables first,
						// then ordinary workflow variables.
						Object value = wfSession.getGlobalWfVariableValue(variableItem.getName());
						if (value == null) {
							value = wfSession.getWfVariableValue(variableItem.getName());
						}
						if (value != null) {
							wfSession.addSessionOnlyVariable(variableItem.getName(), value.toString());

							// TODO figure something out better here
							newWfSession.addSessionOnlyVariable(variableItem.getName(), value.toString());
							retVal.put("RESULT", value.toString());
							// When oblp is set, the Variable registered under this name in the top
							// parent call workflow's session is also put into oblp's master
							// variable map.
							if (oblp != null) {
								Variable variable = (Variable) wfSession.getTopParentCallWorkflow().getWfSession().getWorkflowVariableMap().get(variableItem.getName());
								if (variable != null) {
									oblp.getMasterVariableMap().put(variableItem.getName(), variable);
								}
							}
						}
					}
				}
				// Merging back happens only when the child workflow ran and the copy loop finished
				// without an exception.
				wfSession.mergeConcurrentWFSessionValues(newWfSession);
			}
		} catch (Exception e) {
			// Any exception from lookup, cloning or the child run becomes an error status with an
			// empty RESULT instead of being thrown.
			retVal.put("RESULT", "");
			retVal.put("CWF_STATUS", IWorkflowStatus.STATUS_ERROR);
			appendErrorMessage("Exception executing Workflow " + e.getMessage());
		}

		return retVal;
	}

	@Override
	public ArrayList getInboundArgumentNames() {
		ArrayList args = new ArrayList();
		args.add("WORKFLOW_GROUP");
		args.add("WORKFLOW");
		return args;
	}

	@Override
	public ArrayList getOutboundMapNames() {
		ArrayList args = new ArrayList();
		args.add("CWF_STATUS");
		args.add("TRANSACTION_ID");
		args.add("RESULT");
		return args;
	}
}
