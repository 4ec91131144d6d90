/*
 * Creates a trading partner under an account through the shared TradingPartnerPersister, then
 * records an audit event for it. The caller passes partner, account and user names in a string map
 * and gets SUCCESS and STATUS back. A failed creation ends in a BridgeGateException, while a
 * failure in recording the event is only logged.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.db.TradingPartnerPersister;
import com.oidev.bridgegate.firewall.FirewallController;
import com.oidev.bridgegate.localization.DynamicText;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plugin functions
 * 
 */
@SuppressWarnings({ "serial", "rawtypes" })
public class CreateTradingPartnerPlugin extends PluginBase {
	private static final long serialVersionUID = -2046694873589463567L;

	/**
	 * Create new trading partner
	 * 
	 */
	@Override
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {

		// SUCCESS starts at "1" and STATUS is set to the success text before the insert, so only
		// the failure paths below overwrite them.
		final HashMap<String, String> retVal = new HashMap<>();
		retVal.put("SUCCESS","1");

		// Declared outside the try so the outer catch can name the partner in its status text.
		String newPartner = "";
		try {
			// gather the args
			newPartner = args.get("NEW_PARTNER_NAME");
			String accountName = args.get("ACCOUNT_NAME");
			String userName = args.get("USER_NAME");
			appendStatusMessage("CreateTradingPartner account=" + accountName + " newPartner= " + newPartner + " user_name=" + userName);

			retVal.put("STATUS","Successfully created trading partner: "+newPartner);

			TradingPartnerPersister db = TradingPartnerPersister.getInstance();
			boolean success = db.createNewTradingPartner(newPartner,accountName,userName);
			
			
			
			// A false result is turned into an exception; the outer catch then overwrites STATUS
			// with the exception message and throws a new BridgeGateException carrying that
			// message.
			if(!success) {
				retVal.put("SUCCESS","0");
				retVal.put("STATUS","Error creating trading partner: "+newPartner);

				throw new BridgeGateException("Cannot create Trading Partner for Account " + accountName);
			}
		
			
			
			
			// record a user event
			try {
				// Starts at "0", the value treated as "no user found"; each fallback lookup runs
				// only while the id is still "0". If a lookup throws, the id keeps its last value
				// and the event is still saved.
				String userId = "0";
				try {

					if (userName!=null && !userName.isEmpty()) {

						userId = db.getUserIdForUserName(userName);
					}
					if ("0".equals(userId)) {
						userId = db.getUserIdForUserName("adminoi");
					}

					if ("0".equals(userId)) {
						userId = db.getUserIdForUserName("admin");
					}
				}
				catch (Exception e) {
					Log.debug(FirewallController.class,()-> " reloadSFTPFirewallRules getting User error: "+e.getMessage());
				}

				// The event's actor is the workflow transaction id when a session and transaction
				// exist, otherwise UNKNOWN.
				String eventUserName = "UNKNOWN";
				if(getWfSession() != null && getWfSession().getTransaction() != null) {
					eventUserName = "TransID: " +getWfSession().getTransaction().getTransactionId();
				}


				// Placeholders are filled positionally by successive setNextPlaceHolder calls, so
				// this call order must match the localized template.
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC"));
				dt.setNextPlaceHolder(eventUserName);
				dt.setNextPlaceHolder("127.0.0.1/127.0.0.1");
				dt.setNextPlaceHolder(newPartner);
				dt.setNextPlaceHolder(accountName != null ? accountName : "UNKNOWN");
				String accountId = db.getAccountIdForAccountName(accountName);

				saveUserEvent(accountId, userId, "TRADING_PARTNED_ADDED_HISTORY_", dt.getText());


			} catch (Exception e) {
				if(Log.isDebug(CreateTradingPartnerPlugin.class)) {
					Log.debug(CreateTradingPartnerPlugin.class, " Error saving User event: ", e);
				}	
			}
			return retVal;



		} catch (Exception e) {
			retVal.put("SUCCESS","0");
			retVal.put("STATUS","Error creating trading partner: "+newPartner+" Exception:"+e.getMessage());

			throw new BridgeGateException(e.getMessage());

		}
	}

	/**
	 * Returns a list of the Strings that are needed as arguments to execute() in the HashMap
	 */
	public ArrayList<String> getInboundArgumentNames() {

		final ArrayList<String> inboundArgumentNames = new ArrayList<>();
		inboundArgumentNames.add("NEW_PARTNER_NAME");
		inboundArgumentNames.add("ACCOUNT_NAME");
		inboundArgumentNames.add("USER_NAME");
		return inboundArgumentNames;
	}

	/**
	 * Returns a list of the Strings that the return HashMap will contain
	 */
	public ArrayList<String> getOutboundMapNames() {

		final ArrayList<String> outboundMapNames = new ArrayList<>();
		outboundMapNames.add("SUCCESS");
		outboundMapNames.add("STATUS");

		return outboundMapNames;
	}

	/**
	 * Return a text description of what the plugin does
	 */
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("CREATE_TRADING_PARTNER_PLUGIN_DESCRIPTION");
	}
}
