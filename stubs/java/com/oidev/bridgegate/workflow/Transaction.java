// Stand-in for BridgeGate's transaction of a workflow session.
package com.oidev.bridgegate.workflow;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	private final String transactionId = String.valueOf(lastId.incrementAndGet());

	public String getTransactionId() {
		return transactionId;
	}
}
