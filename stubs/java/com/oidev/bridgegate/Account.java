// Stand-in for BridgeGate's account of a workflow session.
package com.oidev.bridgegate;

import java.io.Serializable;

public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String accountName;

	public Account(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return accountName;
	}
}
