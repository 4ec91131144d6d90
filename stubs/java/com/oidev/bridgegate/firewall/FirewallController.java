// Stand-in for BridgeGate's FirewallController: only named by the plugins (as a log category).
package com.oidev.bridgegate.firewall;

public class FirewallController {
}
