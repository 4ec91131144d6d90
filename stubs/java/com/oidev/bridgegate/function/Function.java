// Stand-in for BridgeGate's Function, a Guava Function so that FluentIterable.transform takes it.
package com.oidev.bridgegate.function;

public interface Function<F, T> extends com.google.common.base.Function<F, T> {
}
