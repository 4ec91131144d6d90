package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.util.FileUtil;
import com.oidev.util.FirstFileInDirectoryWatcher;
import com.oidev.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileWaitPlugin extends PluginBase {
	
	 private static final long serialVersionUID = 1L;	
	 
	 //
	 // Inbound parameters,
	 //
	 public final String LOCATION = "FILE_LOCATION";
	 public final String MASK = "FILE_NAME_MASK";
	 public final String TIMEOUT="TIMEOUT";
	 
	 //
     // Outbound data, that can be found by looking at the watch dir
     //
	 HashMap retVal = new HashMap();
	 public final String DATA_FOUND = "DATA_FOUND";
	 public final String FILENAME = "FILENAME";
	 
	 @Override
	 public HashMap execute(HashMap args) throws BridgeGateException {
		//
		// This is the file location, after we have substituted any session vars with actual values
		//
		 String directory="";
		 try {

			//
			// Set the retVal, before we get any location or timeout error.
			//
			 
			retVal.put(FILENAME, "");
			// Defaults that stay in place when the wait times out without a file. On an error the
			// method throws instead.
			retVal.put(DATA_FOUND, "FALSE");
			
			
		    
		    //
		    // Get the input args, expand any session vars with actual values.
		    //
			String fileLocation = (String) args.get(LOCATION);
			Log.debug(this.getClass(),"<FileWaitPlugin> [location,mask,time out (secs)] ="+String.format("[%s,%s,%s]",
					fileLocation,
					args.get(MASK),
					args.get(TIMEOUT)));

			 // Session variables are expanded before the path is normalised, so separators inside
			 // substituted values are normalised too.
			 directory = wfSession.expandWithSessionVars(wfItemId, fileLocation);

			directory = directory != null ? FileUtil.makePathConsistant(directory) : directory;
			
			Log.debug(this.getClass(),"<FileWaitPlugin> [directory(expanded)] ="+directory);

			
			// A missing, non-numeric or below-1 TIMEOUT throws an IOException here. The catch
			// below turns it into a BridgeGateException.
			int timeOut    = getTimeOutParameter((String) args.get(TIMEOUT));
			int pollInterval  = getPollInterval(timeOut);
			try (FirstFileInDirectoryWatcher watcher=new FirstFileInDirectoryWatcher(directory, (String) args.get(MASK), timeOut, pollInterval);) {
			//
		    // Tell the log for info purpose
		    //
			appendStatusMessage("FileWaitPlugin "+LOCATION+": "+ directory);
			appendStatusMessage("FileWaitPlugin "+MASK+": "+ args.get(MASK));
			appendStatusMessage("FileWaitPlugin "+TIMEOUT+": "+ args.get(TIMEOUT));
			
			//
			// Find the file, wait for it to appear, or just time out
			//
			watcher.FindOrWait();
			// A null filename means the wait timed out, so the "FALSE" defaults are returned.
			if(watcher.getFilename()!=null){
				retVal.clear();
				retVal.put(FILENAME, watcher.getFilename());
				retVal.put(DATA_FOUND, "TRUE");
				
			}
		}

		} catch (Exception e) {
			String msg ="";
			
			// Detection depends on the watcher's message text. If that prefix changes, the
			// localized invalid-directory error is no longer produced.
			if(e.getMessage() != null && e.getMessage().startsWith("Invalid Directory:")){
				msg = LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_WAIT_PLUGIN")
						+", location=<"+directory+">";
				
			}else{
				msg ="Error while executing FileWaitPlugin:" + e.getMessage();
			}			
			
			// The message is recorded on the work item before being rethrown, so it shows in the
			// workflow status as well.
			wfSession.getWfItemById(wfItemId).appendStatusMessage(msg);
			Log.debug(this.getClass(),msg);
			throw new BridgeGateException(msg);
		} 
		

		return retVal;
	 }
	
	 
	 private int getTimeOutParameter(String strTimeout) throws IOException{
		 //
		 // This method converts the input string to an int. Thereby ensuring,
		 // that our time out in secs is positive.
		 //
		 int timeOut = -1;
		 try{
			 // Integer.valueOf(null) also throws NumberFormatException, so a missing TIMEOUT is
			 // reported as a bad parameter.
			 timeOut = Integer.valueOf(strTimeout);
		 }catch (NumberFormatException e){
			 throw new IOException(String.format("Bad time out parameter <%s>.%s\n", strTimeout,e.getMessage()));
		 }
		 if(timeOut<1) {
			 throw new IOException("Time out must be at least 1 sec.");
		 }
		 return timeOut;
	 }

	 private  int getPollInterval(int timeOut){
		 //
		 // Set the default poll time to 5% of total wait time, or 100ms whichever is larger.
		 //
		double pollInterval  = timeOut*1000;
		pollInterval = 5*pollInterval/100.d;
		if(pollInterval<100) pollInterval=100;
		return (int) pollInterval;
				
	 }
	
	/**
	 *	Plugin description in UI
	 */	 
	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("FILE_WAIT_PLUGIN_DESCR");
	}
	
	 
    public ArrayList getInboundArgumentNames() {
    	ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(LOCATION);
		inboundArgumentNames.add(MASK);
		inboundArgumentNames.add(TIMEOUT);
		return inboundArgumentNames;
    }
    
    public ArrayList getOutboundMapNames() {
    	ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add(FILENAME);
		outboundMapNames.add(DATA_FOUND);
		return outboundMapNames;
    }

    
}
