// Stand-in for BridgeGate's Cluster: only named by the plugins; the stand-in server has no cluster.
package com.oidev.bridgegate.cluster;

public class Cluster {
}
