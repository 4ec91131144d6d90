// Stand-in for BridgeGate's Tuple3: three values.
package com.oidev.bridgegate.data;

public class Tuple3<A, B, C> extends Tuple2<A, B> {
	private final C third;

	public Tuple3(A first, B second, C third) {
		super(first, second);
		this.third = third;
	}

	public C getThird() {
		return third;
	}
}
