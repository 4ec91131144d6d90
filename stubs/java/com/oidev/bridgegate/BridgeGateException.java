// Stand-in for BridgeGate's BridgeGateException (the host's own library is not served anywhere).
package com.oidev.bridgegate;

/**
 * Unchecked: plugins throw it from methods that do not declare it.
 */
public class BridgeGateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BridgeGateException(String message) {
		super(message);
	}
}
