/*
 * Plugin that calls Utils.pauseBridgeGteProcessing once and reports the outcome under the SUCCESS
 * and ERROR keys. It takes no inbound arguments. execute reads the success flag and error list
 * from the returned tuple and writes a status message. Any exception is caught, so a failure is
 * reported in the map rather than thrown.
 */
package com.plugin;

import com.google.common.collect.Lists;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.cluster.Cluster;
import com.oidev.bridgegate.data.Tuple3;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.util.Utils;
import com.oidev.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StopRealtimeAndSchedulesPlugin extends PluginBase
{
	private static final long	serialVersionUID	= 1L;
	private static Cluster cluster;
	
	/**
	 * Result map kept on the instance; each execute call overwrites SUCCESS and ERROR.
	 */
	HashMap retVal  = new HashMap();
	
	/**
	 * @param args
	 */
	public static void main( String args[] )
	{
		// Runs with an empty argument map; the JVM is exited only when execute returns normally.
		HashMap myArgs = new HashMap();
		try
		{
			StopRealtimeAndSchedulesPlugin plugin = new StopRealtimeAndSchedulesPlugin();

			plugin.execute(myArgs);
			System.exit( 0 );
		}
		catch ( BridgeGateException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * @see com.oidev.bridgegate.plugin.PluginBase#getPluginDescription()
	 */
	public String getPluginDescription()
	{
		return LocalizedText.getLocalizedString( "STOP_RTP_SCHED_PLUGIN_DESCR" );
	}

	@Override
	public HashMap execute(HashMap args) throws BridgeGateException {
		boolean success = false;
		try
		{
			List<String> errors = Lists.newArrayList();
			Log.debug(getClass(), () -> "<StopRealtimeAndSchedulesPlugin> Executing Plugin Logic");
			
			// The first element is the success flag and the second the error list; a null result
			// leaves success false, which is reported as a failure.
			final Tuple3<Boolean, List<String>, Object> results = Utils.pauseBridgeGteProcessing(false);
			if(results != null) {
				success = results.getFirst();
				errors = results.getSecond();
			}
			
			// check for errors and report success
			if(!success || errors != null && !errors.isEmpty()) {
				success = false;
				retVal.put("ERROR", String.join(", ", errors));
				appendStatusMessage("StopRealtimeAndSchedulesPlugin - errors occurred while trying to pause/stop BridgeGate processing.");
			} else {
				retVal.put("ERROR", "");
				appendStatusMessage("StopRealtimeAndSchedulesPlugin - successfully  paused/stopped BridgeGate processing.");
			}
			
			// Stored as TRUE or FALSE.
			retVal.put("SUCCESS", String.valueOf(success).toUpperCase());
			
		}
		catch (Exception ex)
		{
			// An exception keeps whatever success held at that point, and ERROR gets the exception
			// message.
			retVal.put("SUCCESS", String.valueOf(success).toUpperCase());
			retVal.put("ERROR", "" + ex.getMessage());
		}
		return retVal;
	}
	
	@Override
	public ArrayList<String> getOutboundMapNames(Plugin plugin)
	{
		return getOutboundMapNames();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getOutboundMapNames() {
		
		return Lists.newArrayList(new String[] {  "SUCCESS", "ERROR" });
	}
	
	@Override
	public ArrayList<String> getInboundArgumentNames(Plugin plugin) {
		
		return getInboundArgumentNames();
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames() {
		
		ArrayList inboundArgumentNames = new ArrayList();

		return inboundArgumentNames;
	}
}
