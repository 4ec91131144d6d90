/*
 * Deletes files older than a configured age from a remote directory over SFTP, FTPS or plain FTP,
 * as a workflow plugin. execute resets the shared result map, processArgs copies and
 * session-expands each argument into fields, validateArgs checks them, and performAction converts
 * the age to hours and runs the delete. buildListingQuery must run before a connection is
 * initialised, because it fills the dir field that the connection and the delete call both use.
 * Results and errors gather in retMap, which execute returns to the caller.
 */
package com.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.WorkflowGroup;
import com.oidev.bridgegate.connection.FTPConnection;
import com.oidev.bridgegate.connection.SSHFTPConnection;
import com.oidev.bridgegate.connection.SSLFTPConnection;
import com.oidev.bridgegate.data.Option;
import com.oidev.bridgegate.data.Tuple2;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.util.TextUtil;
import com.oidev.bridgegate.workflow.CallPlugin;
import com.oidev.bridgegate.workflow.IWorkflowItem;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.bridgegate.workflow.Workflow;
import com.oidev.bridgegate.workflow.WorkflowItem;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FTPPlugin extends PluginBase
{


	private static final long serialVersionUID = 1L;


	/**
	 * Result map returned by execute; it lives on the instance, so execute resets every key at the
	 * start of each run before filling it again.
	 */
	private HashMap<String, String> retMap = new HashMap<String, String>();
	private static final String ERRORS = "ERRORS";
	private static final String SUCCESS = "SUCCESS";
	private static final String FILES_FOUND = "FILES_FOUND";
	private static final String FILES_DELETED = "FILES_DELETED";
	private static final String FILES_DELETE_FAILED = "FILES_DELETE_FAILED";
	private static final String FILES_SKIPPED = "FILES_SKIPPED";
	private static final String FILES_OLDER_THAN = "FILES_OLDER_THAN";

	private static final String ACTION = "ACTION";
	private static final String CONNECTION_TYPE = "CONNECTION_TYPE";
	private static final String SERVER_IP = "SERVER_IP";
	private static final String USER = "USER";
	private static final String PASSWORD = "PASSWORD";
	private static final String DIRECTORY = "DIRECTORY";
	private static final String FILE_MASK = "FILE_NAME_MASK";

	private static final String AGE_TYPE = "AGE_TYPE";

	/**
	 * Argument fields below hold the values from the latest processArgs call and are read by
	 * validation, age conversion and connection setup.
	 */
	private String action = DEL_GRTR_THAN_KEY;
	private String connectionType = SFTP;
	private String serverIP = "";
	private String user = "";
	private String password = "";
	private String directory = "";
	private String filesOlderThan = "";
	private String ageType = "";

	private static final String DEL_GRTR_THAN_KEY = "DEL_GRTR_THAN";
	public static final String DEL_GRTR_THAN = "Delete greater than";

	private static final String DAYS = "DAYS";
	private static final String HOURS = "HOURS";
	private static final String MONTHS = "MONTHS";
	private static final String YEARS = "YEARS";

	private static final String FTP = "FTP";
	private static final String FTPS_EXPLICIT = "FTPS_EXPLICIT";
	private static final String FTPS_IMPLICIT = "FTPS_IMPLICIT";
	private static final String SFTP = "SFTP";

	private String fileMask = "*.*";
	/**
	 * Normalised directory without the mask, written only by buildListingQuery and passed both to
	 * the connection and to deleteOlderThan.
	 */
	private String dir;
	 
		
	
	private void performAction()
	{
		try
		{
			
			// getKeyForAction returns DEL_GRTR_THAN_KEY for every input, so this branch runs
			// whenever validation passed.
			if(DEL_GRTR_THAN_KEY.equalsIgnoreCase(getKeyForAction(action)))
			{				
				String hoursOlderThan = calcHoursOlderThan();
				// "-999" is the sentinel from calcHoursOlderThan for a non-integral count or an
				// age type other than HOURS or DAYS.
				if("-999".equalsIgnoreCase(hoursOlderThan))
				{
					String errorMessage = "Exception: filesOlderThan is not valid.";
					Log.error(getWfKey(), this.getClass(), "<FTPPlugin> " + errorMessage);
					appendError(errorMessage);
				}
				else
				{
					// The literal "*.*" only appears in the status message; the mask actually used
					// comes from the fileMask field through buildListingQuery.
					doFeature_Delete_Greater_Than(directory, "*.*", hoursOlderThan);
				}
				
			}
		}
		catch (Exception ex)
		{
			String errorMessage = "Exception: " + ex.getMessage();
			Log.error(getWfKey(), this.getClass(), "<FTPPlugin> " + errorMessage);
			appendError(errorMessage);
		}
	}

	/**
	 * append an error message on error message 
	 * @param errorMsg error message to append
	 */
	private void appendError(String errorMsg)
	{
		// Each of the two recording steps has its own try, so a failure posting to the workflow
		// does not stop the message reaching retMap, and the reverse.
		try{
			appendErrorMessage(errorMsg);
		}catch(Exception e){
			Log.error(getClass(),  " Error : ", e);
		}
		
		try{
			final StringBuilder sb = new StringBuilder();
			sb.append(Option.of(retMap.get(ERRORS)).getOrElse(""));
			if (sb.length() > 0)
			{
				// Separator goes only between messages: with "A" already stored, appending "B"
				// gives "A\n\rB", while the first message is stored bare.
				sb.append("\n\r");
			}
			sb.append(errorMsg);
			retMap.put(ERRORS, sb.toString());
					
		}catch(Exception e){
			Log.error(getClass(),  " Error : ", e);
		}
	}

	/**
	 * calculate the hours older than files should be deleted with.
	 * examples:
	 * 1 DAY == 24 Hours
	 * 
	 * Only hours and days are supported; anything else yields "-999".
	 * 
	 */
	private String calcHoursOlderThan()
	{
		String retval = "-999";
		try
		{
			// A non-integral count leaves retval at "-999"; validation rejects that case earlier,
			// so this guards direct calls.
			if(TextUtil.isIntegralNumeric(filesOlderThan))
			{
				if(HOURS.equalsIgnoreCase(ageType))
				{	
					// Hours pass through unchanged as text, so "5" stays "5"; a negative value
					// such as "-5" also passes here and is rejected later by the positive-number
					// check.
					retval = filesOlderThan;
				}
				else if(DAYS.equalsIgnoreCase(ageType))
				{
					try{
		                long numDays = Long.parseLong(filesOlderThan);
		                // Days become hours by multiplying by 24, for example "3" DAYS gives "72".
		                retval = String.valueOf(numDays * 24);
					}catch(NumberFormatException nfe){
						nfe.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			appendError("Error Deleting File/Folder " + e.getMessage());
		}

		return retval;
	}

	/**
	 * deletes all files matching the file mask in the configured directory on the server, which are older than the number of hours provided in the hoursOlderThan parameter.
	 * 
	 * @param fileLocation the location shown in the status message
	 * @param _fileMask the file mask shown in the status message
	 * @param hoursOlderThan anytime a file is found that is older than this number of hours, then delete it
	 */
	private void doFeature_Delete_Greater_Than(String fileLocation, String _fileMask, String hoursOlderThan){
		try
		{
			// Both values are normalised only for the status message; null values are left null.
			fileLocation = fileLocation != null ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
			_fileMask = _fileMask != null ? FileUtil.makePathConsistant(_fileMask) : _fileMask;			
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting Old Files. Location: " + fileLocation + " File Mask: " + _fileMask + " Older Than: " + hoursOlderThan + " " + ageType);
			
    		// Only a positive whole number reaches the server; empty, zero or negative values fall
    		// to the else branch and become an error entry.
    		if(	hoursOlderThan != null && hoursOlderThan.trim().length() != 0 && TextUtil.isPositiveIntegralNumeric( hoursOlderThan ) )
    		{
    		
    			long hoursOlderThanNum = -999;
    			try{
		    		hoursOlderThanNum = Long.parseLong(hoursOlderThan);
		    	}catch(NumberFormatException nfe){
		    		// Parsing can still fail here for a value too large for a long, which is
		    		// reported with the same missing-hours key.
		    		throw new BridgeGateException(LocalizedText.encodeKey("NO_HOURS_SET_FOR_FTP_PLUGIN"));
		    	}
								
				// The returned query is not passed on; the call is kept because it refreshes dir
				// from the current directory and mask.
				String listingQuery = buildListingQuery();
				// getConnection opens a new connected session on each call, so this method owns it
				// and must close it.
				FTPConnection connection = getConnection().getSecond();
				Map<String,String> resultsMap = Maps.newHashMap();
				try {
					resultsMap = connection.deleteOlderThan(dir, listingQuery, String.valueOf(hoursOlderThanNum), resultsMap);			
				} finally {
					connection.disconnect();
				}
				
				// SUCCESS becomes TRUE once the delete call returns, even if it reported errors in
				// its map; those errors are appended separately below.
				retMap.put(SUCCESS, "TRUE");
				String errorStr = resultsMap.getOrDefault(ERRORS, "");
				if(errorStr != null && !errorStr.isEmpty()) 
				{
					appendError(errorStr);
				}
				// Counts missing from the connection's map default to "0", keeping every outbound
				// key present.
				retMap.put(FILES_FOUND, resultsMap.getOrDefault(FILES_FOUND, "0"));
				retMap.put(FILES_DELETED, resultsMap.getOrDefault(FILES_DELETED, "0"));
				retMap.put(FILES_DELETE_FAILED, resultsMap.getOrDefault(FILES_DELETE_FAILED, "0"));
				retMap.put(FILES_SKIPPED, resultsMap.getOrDefault(FILES_SKIPPED, "0"));

			
    		}
    		else
    		{
				throw new BridgeGateException(LocalizedText.encodeKey("NO_HOURS_SET_FOR_FTP_PLUGIN")); 
    		}
		}catch(Exception e){
			appendError("Error Deleting File/Folder " + e.getMessage());
		}
	}

	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException
	{
		Log.debug(this.getWfKey(), this.getClass(), () -> "<FTPPlugin> Executing Plugin Logic");
		// Defaults are written first so that an early return or a failure still yields SUCCESS
		// FALSE and zero counts rather than values from a previous run.
		retMap.put(SUCCESS, "FALSE");

		retMap.put(ERRORS, "");
		retMap.put(FILES_FOUND, "0");
		retMap.put(FILES_DELETED, "0");
		retMap.put(FILES_DELETE_FAILED, "0");
		retMap.put(FILES_SKIPPED, "0");

		processArgs(args);
		List<String> errors = new ArrayList<String>();
		// validateArgs returns false with an empty list when it hits an exception, in which case
		// nothing is recorded and only the defaults are returned.
		if (validateArgs(args, errors))
		{
			performAction();
		}
		else if (errors.isEmpty() == false)
		{
			// Validation messages replace ERRORS outright, joined by "\n", instead of going
			// through appendError.
			final String errorMsg = TextUtil.join(errors, "\n");
			retMap.put(ERRORS, errorMsg);	
			try{
				appendErrorMessage(errorMsg);
			}catch(Exception e){
				Log.error(getClass(),  " Error : ", e);
			}			
		}

		return retMap;
	}
	
	
	
	/**
	 * Builds, configures and connects a fresh connection; the caller must disconnect it, and the
	 * Boolean in the returned pair is always false.
	 */
	public synchronized Tuple2<Boolean, FTPConnection> getConnection() throws Exception
	{
		FTPConnection connection=null;
		
		// Matching is exact and case-sensitive: "SFTP" gives SSH, the literal "FTPS" gives SSL,
		// "FTP" gives plain, and any other value, including FTPS_EXPLICIT or FTPS_IMPLICIT,
		// throws.
		if (SFTP.equals(connectionType))
		{

			connection = new SSHFTPConnection();
		}
		else if ("FTPS".equals(connectionType))
		{
			connection = new SSLFTPConnection();
		}
		else if(FTP.equals(connectionType))
		{
			connection = new FTPConnection();
		}
		else
		{
			throw new BridgeGateException("<FTPPlugn> Invalid connection type : " +connectionType+ " . Only SFTP is supported");
		}
		
		// Settings must be applied before connect, since connect uses the host, user, password and
		// directory set here.
		initConnection(wfItemId, connection);
		connection.connect();
		
		// attach the work flow item to the connection and identify it by user and host
		try {
			IWorkflowItem wfItem = getWfSession().getWfItemById(wfItemId); 
			if(wfItem != null && connection != null){
				connection.setWorkFlowItem(wfItem);
				// The identifier is "user,host"; a failure here is logged at debug level only and
				// does not abort the connection.
				wfItem.setIdentifier(connection.getUser() + "," + connection.getHost());
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), () -> "getConnection() calling wfItem.setIdentifier() error: ", ex);
		}
		
		return new Tuple2 (false, connection);
	}


	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames()
	{
		// Full argument list in display order; entries with an array carry their selectable
		// values, and plain strings are free-text fields.
		return Lists.<Serializable>newArrayList(new PluginInboundArg(ACTION, new String[]{DEL_GRTR_THAN}), //
				SERVER_IP,		//
				new PluginInboundArg(CONNECTION_TYPE, new String[]{SFTP}),
				USER, PASSWORD,  //
				DIRECTORY, //
				new PluginInboundArg(FILE_MASK, new String[]{"*.*"}), //
				FILES_OLDER_THAN,
				new PluginInboundArg(AGE_TYPE, new String[]{DAYS, HOURS})		

		);
	}


	@SuppressWarnings("rawtypes")
	public ArrayList getOutboundMapNames()
	{
		// Lists.newArrayList returns a new list on each call, so callers may add to it without
		// changing later results.
		return Lists.newArrayList(SUCCESS, ERRORS, FILES_DELETED, FILES_FOUND);
	}

	
	@Override
	public String getPluginDescription()
	{
		return LocalizedText.getLocalizedString("FTP_PLUGIN_DESCR");
	}

	
	@SuppressWarnings("rawtypes")
	private void initConnection(String id, FTPConnection connection)
	{
		// Called for its side effect of setting dir, which setDir reads two lines below.
		buildListingQuery();
		
		connection.setId(id);
		connection.setHost(serverIP);
		connection.setUser(user);
		connection.setPassword(password);
		connection.setDir(dir);
		connection.setFileMask(fileMask);
		connection.setPasv("FALSE");
		connection.setAscii("FALSE");
		connection.setSsl("FALSE");
		connection.setConnectionStrategy(null);
		// The SSH flag is "true" only for SFTP; the FTPS and FTP types get "false".
		connection.setSsh(String.valueOf(SFTP.equals(connectionType)));
		connection.setKey(null);
		connection.setKeyPassword(null);
		
		
		IWorkflowItem idItem = getWfSession().getWfItemById(id); 
		connection.setWorkFlowItem(idItem);
		
	}

 
	private void processArgs(HashMap<String, String> args){
		
		try{
			
			// Each argument follows the same pattern: take the value or a default when absent,
			// expand session variables, then post a status line.
			String actionARG = args.get(ACTION)!= null ? args.get(ACTION) : "";
			if (actionARG != null && actionARG.length() > 0)
			{
				action = actionARG;
			}	
			
			action = wfSession.expandWithSessionVars(wfItemId, action);
			
			appendStatusMessage("FTPPlugin ACTION: " + action);
			
			serverIP = args.get(SERVER_IP)!= null ? args.get(SERVER_IP):"";
			serverIP  = wfSession.expandWithSessionVars(wfItemId, serverIP);
			
			appendStatusMessage("FTPPlugin SERVER_IP: " + serverIP);
			
			connectionType = args.get(CONNECTION_TYPE)!= null ? args.get(CONNECTION_TYPE):SFTP;
			connectionType = wfSession.expandWithSessionVars(wfItemId, connectionType);
			appendStatusMessage("FTPPlugin CONNECTION_TYPE: " + connectionType);
			
			user = args.get(USER)!= null ? args.get(USER):"";
			user = wfSession.expandWithSessionVars(wfItemId, user);
			
			appendStatusMessage("FTPPlugin USER: " + user);
			
			password = args.get(PASSWORD)!=null ? args.get(PASSWORD) : "";
			password = wfSession.expandWithSessionVars(wfItemId, password);
			
			// The password itself is never written to the status; only whether one was supplied.
			appendStatusMessage("FTPPlugin PASSWORD: " + ((password != null && !password.isEmpty()) ? "password provided": "password missing"));
			
			filesOlderThan = args.get(FILES_OLDER_THAN)!= null ? args.get(FILES_OLDER_THAN):"";
			filesOlderThan = wfSession.expandWithSessionVars(wfItemId, filesOlderThan);
			
			appendStatusMessage("FTPPlugin FILES_OLDER_THAN: " + filesOlderThan);
			
			ageType = args.get(AGE_TYPE)!= null ? args.get(AGE_TYPE):"";
			ageType = wfSession.expandWithSessionVars(wfItemId, ageType);
			
			appendStatusMessage("FTPPlugin AGE_TYPE: " + ageType);
			
			directory = args.get(DIRECTORY)!= null ? args.get(DIRECTORY):"";
			directory = wfSession.expandWithSessionVars(wfItemId, directory);
			
			appendStatusMessage("FTPPlugin DIRECTORY: " + directory);
			
			fileMask = args.get(FILE_MASK)!= null ? args.get(FILE_MASK):"*.*";
			fileMask = wfSession.expandWithSessionVars(wfItemId, fileMask);
			
			appendStatusMessage("FTPPlugin FILE_NAME_MASK: " + fileMask);
			
		}catch(Exception ex){
			// An exception stops processing here, leaving later fields with their previous values;
			// validateArgs then judges whatever the fields hold.
			ex.printStackTrace();
		}
		
	}
	
	
	
	private boolean validateArgs(HashMap<String, String> args, List<String> errors)
	{
		boolean isValid = false;
		
		try 
		{
			// All checks run and add messages, so the caller sees every problem at once rather
			// than only the first.
			if (StringUtils.isBlank(serverIP))
			{
				errors.add("Server IP is Required");
			}
			
			if (StringUtils.isBlank(user))
			{
				errors.add("User is Required");
			}
			
			if (StringUtils.isBlank(password))
			{
				errors.add("Password is Required");
			}
			
			if(DEL_GRTR_THAN_KEY.equalsIgnoreCase(getKeyForAction(action)))
			{
				if(StringUtils.isBlank(filesOlderThan))
				{
					errors.add("Files older than is Required");
				}
				else if(!TextUtil.isIntegralNumeric(filesOlderThan))
				{
					errors.add("Files older than must be a valid numerical value.");	
				}
				
				if(StringUtils.isBlank(ageType))
				{
					errors.add("Age type is Required");
				}
				
				// Both comparisons ignore case, so "days" and "Hours" are accepted; a blank age
				// type gets this message as well as the previous one.
				if(!(DAYS.equalsIgnoreCase(ageType)) && !(HOURS.equalsIgnoreCase(ageType)))
				{
					errors.add("Age type must be either DAYS or HOURS");
				}
				
				// The mask may name files only, not paths, since the delete does not descend into
				// subdirectories; it is normalised first so a slash in any form is caught.
				if(fileMask != null && ("**/**".equalsIgnoreCase(fileMask) || FileUtil.makePathConsistant(fileMask).contains("/")))
				{
					errors.add("FILE_NAME_MASK should not contain a slash. The FTPPlugin does not traverse directories.");	
				}
			}	
			
			// Valid only when no message was added; an exception leaves the result false.
			if(errors.isEmpty())
			{
				isValid = true;
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return isValid;
	}

	  
	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames(Plugin plugin)
	{
		ArrayList inboundArgumentNames = new ArrayList(); 
		// The tailored list applies only when the stored plugin fields include an ACTION field;
		// otherwise the full default list is used.
		if (plugin != null && plugin.getInboundFieldList() != null && hasAction(plugin.getInboundFieldList()))
		{
			
			inboundArgumentNames.add(new PluginInboundArg(ACTION, new String[]{DEL_GRTR_THAN})); // "Delete greater than"

			inboundArgumentNames.add( SERVER_IP);
			inboundArgumentNames.add( new PluginInboundArg(CONNECTION_TYPE, new String[]{SFTP})); // SFTP
			inboundArgumentNames.add( USER );
			inboundArgumentNames.add( PASSWORD );

			String inValue = getInValue( ACTION, plugin.getInboundFieldList());

			// The first five arguments are shared; the delete-specific arguments follow only for
			// the delete action.
			if(DEL_GRTR_THAN_KEY.equalsIgnoreCase(getKeyForAction(inValue)))
			{
				inboundArgumentNames.add( DIRECTORY);
				inboundArgumentNames.add(  new PluginInboundArg(FILE_MASK, new String[]{"*.*"}));
				inboundArgumentNames.add( FILES_OLDER_THAN);
				inboundArgumentNames.add( new PluginInboundArg(AGE_TYPE, new String[]{DAYS, HOURS}));		
			}
			else
			{
				inboundArgumentNames = getInboundArgumentNames();
			}

		}
		else
		{
			inboundArgumentNames = getInboundArgumentNames();
		}
		return inboundArgumentNames;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getOutboundMapNames(Plugin plugin)
	{
		 
		
		ArrayList outboundMapNames = getOutboundMapNames();

		// For the delete action the two extra counters are appended to a fresh copy of the base
		// outbound list.
		if (plugin != null && plugin.getInboundFieldList() != null && hasAction(plugin.getInboundFieldList()))
		{
			String inValue = getInValue( ACTION, plugin.getInboundFieldList());

			if(DEL_GRTR_THAN_KEY.equalsIgnoreCase(getKeyForAction(inValue)))
			{ 
				outboundMapNames.add( FILES_DELETE_FAILED );
				outboundMapNames.add( FILES_SKIPPED );
			}
			else
			{
				outboundMapNames = getOutboundMapNames();
			}
		}
		else
		{
			outboundMapNames = getOutboundMapNames();
		}

		return outboundMapNames;
	}
	 
	 
	/**
	 * Scans for the first Field named ACTION; entries that are not Field instances are skipped.
	 */
	private boolean hasAction(List<Object> inboundfieldList)
	{
		boolean hasAction = false;

		for (Object inboundField : inboundfieldList)
		{
			if (inboundField instanceof Field)
			{
				if (ACTION.equals( ((Field)inboundField).getArgName()))
				{
					hasAction = true;
					break;
				}
			}
		}
		return hasAction;
	}

	 
	/**
	 * Returns the value of the first Field whose arg name matches, or "" when none matches.
	 */
	private String getInValue(String argName, List<Object> inboundfieldList)
	{
		String retVal = "";

		for (Object inboundField : inboundfieldList)
		{
			if (inboundField instanceof Field)
			{
				if (argName.equals( ((Field)inboundField).getArgName()))
				{
					retVal = ((Field)inboundField).getValue();
					break;
				}
			}
		}
		return retVal;
	}

	 
	private String getKeyForAction(String actionStr)
	{
		
		// Defaults to DEL_GRTR_THAN_KEY, and the only branch sets the same key, so every input,
		// including null, maps to it.
		String actionKey = DEL_GRTR_THAN_KEY;
		
		try{
			
			if ( DEL_GRTR_THAN.equalsIgnoreCase(actionStr) || DEL_GRTR_THAN_KEY.equalsIgnoreCase(actionStr))
			{
				actionKey = DEL_GRTR_THAN_KEY;
			}
		
		}
		catch(Exception ex) 
		{
			 ex.printStackTrace();
		}
		
		return actionKey;
	}


	/**
	 * Main Method
	 * 
	 */
	public static void main(String[] args)
	{

		// Runs the plugin stand-alone with a hard-coded delete request of files older than one
		// hour over SFTP.
		HashMap myArgs = new HashMap();

		myArgs.put(ACTION, DEL_GRTR_THAN);
		myArgs.put(CONNECTION_TYPE, SFTP);
		myArgs.put(SERVER_IP, "192.168.10.48");
		myArgs.put(USER, "admin");
		myArgs.put(PASSWORD, "admin"); 
		myArgs.put(DIRECTORY, "admin/test");
		myArgs.put(FILES_OLDER_THAN, "1");
		myArgs.put(AGE_TYPE, HOURS);
		 
		
		try
		{
			BridgeGateController.serverMode = "P";
			final FTPPlugin ftpPlugin = new FTPPlugin();
			final WorkflowGroup wfg = new WorkflowGroup();
			wfg.setAccountName("regtest");
			wfg.setName("ftpplugin");
			Workflow wf = new Workflow();
			wf.setName("FTPPluginTest");
			wf.setWfGroup(wfg);
			
			CallPlugin callPlugin = new CallPlugin();
			// The item id matches the id given to setWfItemId, so getWfItemById can find the item
			// for status messages and connection setup.
			callPlugin.setId("1234");
			ArrayList<WorkflowItem> itemList = Lists.newArrayList();
			itemList.add(callPlugin);
			wf.setItemList(itemList);
			WFSession wfSession = new WFSession();
			wfSession.setWorkflow(wf);
			ftpPlugin.setWfSession(wfSession);
			
			ftpPlugin.setWfItemId("1234");
			HashMap<String,String> rm = ftpPlugin.execute(myArgs);
			System.out.println(rm.toString());
			 
		}
		catch (BridgeGateException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// exit in finally ends the JVM even if connection threads are still running.
			System.exit(0);
		}
 
	}


	/**
	 * Builds the listing query (directory plus file mask) and stores the normalized directory in dir.
	 * 
	 * @return the listing query
	 */
	private String buildListingQuery()
	{
		
		String listingQuery = "";
		try{
			if (directory != null && directory.length() > 0)
			{
				listingQuery += directory;
			}
	
			listingQuery = listingQuery.replace('\\', '/').trim();
			// dir is taken before the slash and mask are added, so it holds the bare directory; an
			// empty directory gives dir "" and a query of just the mask.
			dir = listingQuery;
	
			if (listingQuery.length() > 0 && !listingQuery.endsWith("/"))
			{
				listingQuery += "/";
			}
	
			listingQuery += fileMask;
			
		}catch(Exception e){
			// On failure the error is logged at debug level and whatever was built so far is
			// returned.
			Log.debug(this.getClass(), () ->""+ ((e != null)? e.getMessage():""));
		}
	
		return listingQuery;
	
	}

 
	
}
