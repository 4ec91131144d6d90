// Stand-in for BridgeGate's IWorkflowStatus: the statuses of workflow items, a higher one of higher priority.
package com.oidev.bridgegate.workflow;

public interface IWorkflowStatus {
	int STATUS_NOT_RUN = 0;
	int STATUS_SUCCESS = 1;
	int STATUS_SUCCESS_NO_DATA = 2;
	int STATUS_ERROR = 3;
}
