// Stand-in for BridgeGate's BridgeGateController, the server's singleton (the host program is not served anywhere).
package com.oidev.bridgegate;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeGateController {
	/** The server's mode, "P" for production. */
	public static String serverMode = "P";

	private static final BridgeGateController instance = new BridgeGateController();

	private final Map<String, WorkflowGroup> wfGroups = new ConcurrentHashMap<String, WorkflowGroup>();
	private final List<String[]> userEvents = new ArrayList<String[]>();
	private volatile boolean processingPaused = false;

	public static BridgeGateController getInstance() {
		return instance;
	}

	public static String getDefaultEncoding() {
		return Charset.defaultCharset().name();
	}

	/** Registers a workflow group under its account and name. */
	public void addWfGroup(WorkflowGroup wfGroup) {
		wfGroups.put(wfGroup.getAccountName() + "/" + wfGroup.getName(), wfGroup);
	}

	public WorkflowGroup getWfGroupByName(String accountName, String wfGroupName) {
		return wfGroups.get(accountName + "/" + wfGroupName);
	}

	/**
	 * The settings of the predefined database connection NAME, read from the system properties
	 * predefined.NAME.url, .user and .password; null when NAME is not defined.
	 * The stand-in keeps one set of connections for every account and ignores the type.
	 */
	public HashMap<String, String> getPredefinedSettings(String accountName, String name, String type) {
		String url = name == null ? null : System.getProperty("predefined." + name + ".url");
		if (url == null) {
			return null;
		}
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("URL", url);
		settings.put("USER", System.getProperty("predefined." + name + ".user", ""));
		settings.put("PASSWORD", System.getProperty("predefined." + name + ".password", ""));
		return settings;
	}

	public boolean isProcessingPaused() {
		return processingPaused;
	}

	public void setProcessingPaused(boolean processingPaused) {
		this.processingPaused = processingPaused;
	}

	/** The saved user events: account id, user id, event key, text. */
	public synchronized List<String[]> getUserEvents() {
		return new ArrayList<String[]>(userEvents);
	}

	public synchronized void saveUserEvent(String accountId, String userId, String eventKey, String text) {
		userEvents.add(new String[] {accountId, userId, eventKey, text});
	}
}
