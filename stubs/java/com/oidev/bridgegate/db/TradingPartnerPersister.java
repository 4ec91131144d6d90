// Stand-in for BridgeGate's TradingPartnerPersister: an in-memory store of trading partners, accounts and users.
package com.oidev.bridgegate.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TradingPartnerPersister {
	private static final TradingPartnerPersister instance = new TradingPartnerPersister();

	private final Set<String> partners = new HashSet<String>();
	private final Map<String, String> accountIds = new HashMap<String, String>();
	private final Map<String, String> userIds = new HashMap<String, String>();

	public static TradingPartnerPersister getInstance() {
		return instance;
	}

	/** Creates the partner in the account for the user; false when the account already has a partner of that name. */
	public synchronized boolean createNewTradingPartner(String partnerName, String accountName, String userName) {
		if (partnerName == null || partnerName.isEmpty() || !partners.add(accountName + "/" + partnerName)) {
			return false;
		}
		idFor(accountIds, accountName);
		if (userName != null && !userName.isEmpty()) {
			idFor(userIds, userName);
		}
		return true;
	}

	/** The id of a known user, "0" for any other. */
	public synchronized String getUserIdForUserName(String userName) {
		return userIds.getOrDefault(userName, "0");
	}

	/** The id of a known account, "0" for any other. */
	public synchronized String getAccountIdForAccountName(String accountName) {
		return accountIds.getOrDefault(accountName, "0");
	}

	private static void idFor(Map<String, String> ids, String name) {
		ids.putIfAbsent(name, String.valueOf(ids.size() + 1));
	}
}
