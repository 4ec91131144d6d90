/*
 * Keeps named dictionaries, each mapping a key to a list of string values, as session variables of
 * the workflow's status container, so every execution in that workflow sees the same data. execute
 * obtains the dictionary through getMap, then branches: when INIT_SQL is set it loads rows from a
 * database and ignores ACTION. Otherwise it handles REMOVE, REMOVE ALL, FILL (parsed by
 * fillOption) or a lookup-and-set path that writes through setValue. Each branch reports the value
 * found before the change as PREVIOUS_VALUE and the entry count as DICTIONARY_SIZE.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.SessionBase;
import com.oidev.bridgegate.db.DBPool;
import com.oidev.bridgegate.db.DBUtils;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Iplugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.workflow.StatusContainer;
import com.oidev.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class DictionaryPlugin extends PluginBase implements Iplugin {

	private static final long serialVersionUID = 1L;

	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("DICTIONARY_PLUGIN_DESC");
	}

	// The dictionary is kept as a session variable of the workflow's status container
	private Map<String,ArrayList<String>> getMap(String key) {
		// Double-checked creation: the second read under the status container lock keeps two
		// concurrent first callers from each storing a separate map under the same name.
		StatusContainer sc = getWfSession().getWorkflow().getStatusContainer();
		Map sessVar = sc.getSessionVarMap();
		String varName = "__DICTIONARY_PLUGIN_MAP_" + key;
		Map<String,ArrayList<String>> map = (Map)sessVar.get(varName);
		if (map==null) {
			synchronized(sc) {
				map = (Map)sessVar.get(varName);
				if (map==null) {
					map = new ConcurrentHashMap<String,ArrayList<String>>();
					sessVar.put(varName , map);
				}
			}
		}
		return map;
	}
	
	public HashMap<String,String> execute(HashMap<String,String> args) throws BridgeGateException {

		HashMap<String,String> retVal = new HashMap<String,String>();

		String dict = args.get("DICTIONARY");
		if (dict ==null || dict.trim().length()==0) {
			appendErrorMessage("DICTIONARY value must be specified");
			return retVal;
		}
		// INFO or any other value keeps both flags true; "ERROR ONLY" clears both; "INIT and
		// ERROR" keeps only the INIT_SQL and FILL source messages.
		boolean log = true;
		boolean loginit = true;
		if ("ERROR ONLY".equals( args.get("LOGGING") ) ) {
			log = false;
			loginit = false;
		} else if ("INIT and ERROR".equals(  args.get("LOGGING") ) ) {
			log = false;
			loginit = true;
		}

		if (log) {
			appendStatusMessage("DICTIONARY = " + dict);
			appendStatusMessage("ACTION = " + ( args.get("ACTION") ));
		}

		Map<String,ArrayList<String>> map = getMap(dict);
		String valueIdx = args.get("VALUE_INDEX");
		int valueIndex=0;
		// VALUE_INDEX is 1-based for callers: "3" becomes 2, "0" stays 0, and a missing or
		// non-numeric value leaves 0 because the parse exception is ignored.
		try {valueIndex = Integer.parseInt(valueIdx); if (valueIndex>0) valueIndex--;}catch(Exception e) {}
				   				  
		if (args.get("INIT_SQL") != null && args.get("INIT_SQL").length() > 0) {
			if (loginit) {
				appendStatusMessage("Executing INIT SQL " + (args.get("INIT_SQL")) + " with PDC " + (args.get("PREDEFINED")));
			}
			if (args.get("PREDEFINED") == null ||  args.get("PREDEFINED").length() == 0) {
				appendErrorMessage("Database PREDEFINED is required to use the INIT_SQL function");
				return retVal;

			}
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			// The account name is added to args before DBPool.getConnection, which receives the
			// whole args map.
			args.put("ACCOUNT",getWfSession().getAccount().getAccountName());
			int valueCnt = 1;
			try {
				HashMap h = 
						BridgeGateController.getInstance().getPredefinedSettings(getWfSession().getAccount().getAccountName(), args.get("PREDEFINED"), "");
				if (h == null ) {
					appendErrorMessage("Unable to connect to database using PREDEFINED " + args.get("PREDEFINED"));
				} else {

					conn = DBPool.getConnection(args,getWfSession());
					if (conn == null) {
						appendErrorMessage("Unable to connect to database using PREDEFINED " + args.get("PREDEFINED"));
						return retVal;
					}

					stmt = conn.createStatement();
					rs = stmt.executeQuery(args.get("INIT_SQL"));
					// Column 1 is the key and columns 2 onward are the values; a single-column row
					// stores one empty string. Rows with a null key are skipped. Null values
					// become "". Same keys overwrite earlier rows.
					synchronized (map) {
						while (rs.next()) {
							// valueCnt is reset per row, so the logged count is the last row's
							// value columns, or 1 when no row came back.
							valueCnt=0;
							ResultSetMetaData rsmd = rs.getMetaData();
							int columnsNumber = rsmd.getColumnCount();
							String key = rs.getString(1);
							ArrayList list = new ArrayList();
							if (columnsNumber<2) {
								list.add("");
							}
							for (int i = 2; i <= columnsNumber; i++) {
								valueCnt++;
								String value = rs.getString(i);
								if (value==null) value = "";
								list.add(value);
							}
							if (key != null)
								map.put(key, list);
						}

					}
				}

				if (loginit) {
					appendStatusMessage("Dictionary Size = " + map.size() + " Value count = " + valueCnt);
				}
			} catch (SQLException se) {
				appendErrorMessage("Exception executing INIT SQL " + se.getMessage());

			} catch (Exception e) {
				appendErrorMessage("Exception processing results " + e.getMessage());
				e.printStackTrace();
			} finally {
				// Closes the result set, statement and connection on every outcome, including the
				// early return when no connection is obtained.
				DBUtils.closeDBObjects(rs, stmt, conn);
			}

		} else if ("REMOVE".equals(args.get("ACTION"))) {
			String key = args.get("KEY"); 
			if (key ==null || key.trim().length()==0) {
				if (log)
				{
					appendStatusMessage("KEY value not specified for Remove Action.");
				}
				return retVal;
			}
			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Removing " + dict + "[" + key + "]");	
			String prev="";
			// The whole list for the key is removed, and PREVIOUS_VALUE is its element at the
			// value index, or "" when the key was absent or the list is shorter.
			ArrayList al = map.remove(key);
			if (al != null) {
				try {
					prev = (String)al.get(valueIndex); } catch(Exception e) {}
				if (prev==null) {prev="";}
			}
			retVal.put("PREVIOUS_VALUE", prev);
			retVal.put("DICTIONARY_SIZE", "" + map.size());
		} else if ("REMOVE ALL".equals(args.get("ACTION"))) {
			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Clearing the dictionary " + dict);	
			map.clear();
			retVal.put("PREVIOUS_VALUE", "");
			retVal.put("DICTIONARY_SIZE", "0");
		} else if ("FILL".equals(args.get("ACTION"))) {
			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Fill the dictionary " + dict);	
			String keyDelm = args.get("KEY DELIMITER"); 
			if (keyDelm ==null || keyDelm.trim().length()==0) {
				if (log)
				{
					appendStatusMessage("KEY DELIMITER value not specified for FILL Action.");
				}
				return retVal;
			}
			String groupDelm = args.get("GROUP DELIMITER"); 
			if (groupDelm ==null || groupDelm.trim().length()==0) {
				if (log)
				{
					appendStatusMessage("GROUP DELIMITER value not specified for FILL Action.");
				}
				return retVal;
			}
			String source = args.get("SOURCE"); 
			if (source ==null || source.trim().length()==0) {
				if (log || loginit)
				{
					appendStatusMessage("SOURCE value not specified for FILL Action.");
				}
				return retVal;
			}
			if (log || loginit)
			{
				appendStatusMessage("Filling Dictionary will SOURCE: " + source);
			}
			// Each parsed entry replaces the whole stored list for its key, not one index.
			// PREVIOUS_VALUE and DICTIONARY_SIZE are overwritten per entry, so the reported
			// previous value is the last entry in the HashMap's unspecified order.
			Map<String,ArrayList<String>> hashMap=fillOption(source,keyDelm,groupDelm);
			Set entrySet = hashMap.entrySet();
			Iterator <Map.Entry<String, ArrayList<String>>> i = entrySet.iterator();
            while(i.hasNext()){
                Map.Entry<String, ArrayList<String>> entry = i.next();
                String key = entry.getKey();
                ArrayList<String> value = entry.getValue();
                Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Setting " + dict + "[" + key + "] to [" + value + "]");	
    			String prev = "";
    			try {
    				prev = map.get(key).get(valueIndex);
    				} catch (Exception e) {}
    			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Returning previous value: [" + prev + "]");
    			// Blank keys, such as one produced by a leading group delimiter, are skipped
    			// without being stored.
    			if (key ==null || key.trim().length()==0) {
    				if (log)
    				{
    					appendStatusMessage("KEY value not specified.");
    				}
    				continue;
    			}
    			map.put(key, value);
    			if (log) {
    				appendStatusMessage("Dictionary Fill Adding Key = " + key + " value = " + value);
    			}
    			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Filling " + dict + "[" + key + ", " + value + "]");
    			if (prev==null) {prev="";}
    			retVal.put("PREVIOUS_VALUE", prev);
    			retVal.put("DICTIONARY_SIZE", "" + map.size());
            }
            if (log) {
				appendStatusMessage("Dictionary size = " + map.size());
			}
		} else {
			// Handles LOOKUP, SET, LOOKUP OR SET, READ, a missing ACTION and any unrecognised
			// action.
			String action = args.get("ACTION");
			String key = args.get("KEY");
			if (log) appendStatusMessage("Key =" + key);
			if (log) appendStatusMessage("Value Index=" + (valueIndex+1));
			if (key ==null || key.trim().length()==0) {
				if (log)
				{
					appendStatusMessage("KEY value not specified.");
				}
				return retVal;
			}
			String value = args.get("VALUE"); 
			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Setting " + dict + "[" + key + "] to [" + value + "]");	
			String prev = "";
			// If the list is shorter than the value index, the caught exception leaves prev as "".
			// Example: stored ["a"] with VALUE_INDEX 2 gives "".
			ArrayList al = map.get(key);
			
			if (al != null) {
			  try {	prev = (String)al.get(valueIndex); } catch(Exception e) {}
			  if (prev==null)  {
				  if("TRUE".equalsIgnoreCase( args.get("RETURN_KEY_WHEN_NOT_FOUND") ) && "LOOKUP".equals(action) && !map.containsKey(key)) {
					prev = key;
				  } else {
					  prev="";
				  }
			  }
			  if (log) appendStatusMessage("Dictionary Lookup set PREVIOUS_VALUE = [" + prev + "]");
			} else if ("TRUE".equalsIgnoreCase( args.get("RETURN_KEY_WHEN_NOT_FOUND") ) && "LOOKUP".equals(action)) {
				prev = key;
			}
	  
			Log.debug(getWfKey(),this.getClass(),"[" +  getWfSession().getTransaction().getTransactionId() + "] Returning previous value: [" + prev + "]");
			// SET always writes, storing "" for a missing value. A missing action, "LOOKUP OR SET"
			// or "LOOKUP_OR_SET" writes only a non-empty value. LOOKUP and READ never write.
			if ( "SET".equals(action) 
					|| ( (action==null || "LOOKUP OR SET".equals(action)
							|| "LOOKUP_OR_SET".equals(action)
					) 
							&& value != null && value.length()>0)
			) {
				map.put(key, setValue(al,value,valueIndex)) ;
				if (log) appendStatusMessage("Value =" + value);
				if (log) appendStatusMessage("Dictionary Updated new size = " + map.size());
			}
			retVal.put("PREVIOUS_VALUE", prev);
			retVal.put("DICTIONARY_SIZE", "" + map.size());
		}
		// The INIT_SQL branch sets no DICTIONARY_SIZE of its own, so it gets one here only when
		// INFO logging is on.
		if (log) retVal.put("DICTIONARY_SIZE", "" + map.size());
		return retVal;
	}
	
	/**
	 * Builds a new list rather than changing the one held by the map, and the caller replaces the
	 * entry with it. Gaps are padded with "", so ["x"] with index 2 and value "y" gives ["x", "",
	 * "y"].
	 */
	private ArrayList<String> setValue(ArrayList<String> vList, String value, int valueIndex) {
		if (value==null) value="";
		vList = (vList==null) ? new ArrayList<String>() : new ArrayList<String>(vList);
		// Pad the list so that valueIndex is a valid position
		for (int i=0; i<=valueIndex; i++) {
			if (i>=vList.size()) vList.add("");
		}
		vList.set(valueIndex, value);
		return vList;
	}

	public ArrayList<String> getOutboundMapNames() {

		ArrayList<String> outboundMapNames = new ArrayList<String>();
		outboundMapNames.add("PREVIOUS_VALUE"); 
		outboundMapNames.add("DICTIONARY_SIZE");

		return outboundMapNames;

	}

	public ArrayList getInboundArgumentNames() {

		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("DICTIONARY");
		inboundArgumentNames.add(new PluginInboundArg("ACTION", new String[] {"LOOKUP OR SET","SET","LOOKUP", 
				"REMOVE ALL","REMOVE","FILL","READ"}));
		inboundArgumentNames.add("KEY");
		inboundArgumentNames.add(new PluginInboundArg("RETURN_KEY_WHEN_NOT_FOUND", new String[] {"FALSE", "TRUE"})); 
		inboundArgumentNames.add("VALUE");
		inboundArgumentNames.add("VALUE_INDEX"); 
		inboundArgumentNames.add("INIT_SQL"); 
		inboundArgumentNames.add("SOURCE");
		inboundArgumentNames.add("KEY DELIMITER");
		inboundArgumentNames.add("GROUP DELIMITER");
		inboundArgumentNames.add(new PluginInboundArg("PREDEFINED", SessionBase.getDatabaseDataConnections("ALL")));
		inboundArgumentNames.add(new PluginInboundArg("LOGGING", new String[] {"INFO", "INIT and ERROR", "ERROR ONLY"}));
		return inboundArgumentNames;

	}
	
/**
 * Example: source "a=1=2;b=3" with key delimiter "=" and group delimiter ";" gives a → [1, 2] and
 * b → [3]. Pattern.quote makes both delimiters literal rather than regular expressions. split
 * drops trailing empty strings. A group without the key delimiter becomes a key with an empty
 * list, and a repeated key keeps the later group.
 */
public static Map<String,ArrayList<String>> fillOption(String source, String keyDelimiter, String groupDelimiter) {
		
		Map<String,ArrayList<String>> hashMap= new HashMap<String,ArrayList<String>>();
		String[] groups = source.split(Pattern.quote(groupDelimiter));
		for (int a=0; a<groups.length; a++) {
			ArrayList al = new ArrayList();
			String[] keyvals = groups[a].split(Pattern.quote(keyDelimiter));
			String key = keyvals[0];
			for(int b=1; b<keyvals.length; b++) {
				al.add(keyvals[b]);
			}
			hashMap.put(key,al);
		}
		return hashMap;
	}

}
