// Stand-in for BridgeGate's Option: a value that may be missing.
package com.oidev.bridgegate.data;

public class Option<T> {
	private final T value;

	private Option(T value) {
		this.value = value;
	}

	public static <T> Option<T> of(T value) {
		return new Option<T>(value);
	}

	public T getOrElse(T other) {
		return value != null ? value : other;
	}
}
