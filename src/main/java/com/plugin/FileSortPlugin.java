/*
 * Picks one file out of a directory for a workflow step. It lists the regular files that match a
 * glob mask, sorts them by modification time or by name, and returns the first or last one
 * together with the count. execute reads the four inbound arguments, picks a comparator and passes
 * it to populateFileListing, whose TreeSet keeps the files in order. A bad location or a lack of
 * matches is added to the workflow session as a message instead of being thrown, and execute then
 * returns an empty name and a count of zero.
 */
package com.plugin;

import com.google.common.base.Strings;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

public class FileSortPlugin extends PluginBase {
	
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every call on this instance. Both branches of execute put both keys, so each run
     * overwrites the previous FILE_NAME and NUMBER_OF_FILES.
     */
    HashMap retVal = new HashMap();   

    
	@Override
	public String getPluginDescription() {
		return LocalizedText.encodeKey("PLUGIN_DESC_FILE_SORT_PLUGIN");
	}

	public HashMap execute(HashMap args) throws BridgeGateException {
		Log.debug(getWfKey(), this.getClass(), "<FileSortPlugin> Executing Plugin Logic");

		String fileLocation = (String)args.get("FILE_LOCATION");
		fileLocation = fileLocation != null ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
		String sortBy = (String)args.get("SORT_BY");
		
		String fileMask = (String)args.get("FILE_NAME_MASK");
		fileMask = fileMask != null ? FileUtil.makePathConsistant(fileMask) : fileMask;
		String direction = (String)args.get("SORT_DIRECTION");	

		appendStatusMessage("FileSortPlugin FILE_LOCATION: "+fileLocation);
		appendStatusMessage("FileSortPlugin SORT_BY: "+sortBy);
		appendStatusMessage("FileSortPlugin FILE_NAME_MASK: "+fileMask);
		appendStatusMessage("FileSortPlugin SORT_DIRECTION: "+direction);
		

		Comparator comp = null;
		// The name sort needs an exact, case-sensitive FILE NAME or FILE_NAME. For example,
		// file_name and LAST_MODIFIED_DATE both get the modification-time comparator.
		if (Strings.isNullOrEmpty(sortBy) || !(sortBy.equals("FILE NAME") || sortBy.equals("FILE_NAME"))) {
			// Default is to sort by last modified date.  Only chose file name sort if specified
			comp = new LastModifiedComparator();			
		}
		else {
			comp = new FileNameComparator();
		}
		
        
		TreeSet<File> files = populateFileListing(fileLocation,fileMask,comp);
		if(files != null && files.size() > 0 ) {
			// first() is the smallest element under the comparator, meaning the oldest file or the
			// first name. Any direction other than DESC, in any case, keeps it.
			File target = files.first();
			if ("DESC".equalsIgnoreCase(direction)) {
				// Tree set is already sorted so get first or last.  Last will be sorted in ascending order which is desc direction
				target = files.last();
			}
			if (target != null) {
				retVal.put("FILE_NAME", target.getName());
				// Neither comparator returns zero for two files in one directory, so the set's
				// size equals the number of matching regular files.
				retVal.put("NUMBER_OF_FILES", Integer.valueOf(files.size()));
			}
			
		}
		else {
			retVal.put("FILE_NAME", "");
			retVal.put("NUMBER_OF_FILES", "0");
		}
		

		return retVal;
	}
	

	/**
	 * String.compareTo orders by character code, so the sort is case-sensitive, with B.txt before
	 * a.txt.
	 */
	public class FileNameComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareTo(f2.getName());
		}
	}
	
    /**
     * Wildcard filename filter
     *
     */
	public class WildcardFileFilter implements FilenameFilter {
				
		String regex = null;
		public WildcardFileFilter(String glob) {
			//
			// If we have null or empty glob lists, this implies, all files in this directory.
			//
			if( null == glob || glob.trim().length() == 0 )
				glob = "*";
			
			regex = FileUtil.getRegexFromGlob(glob);

		}
		
		/**
		 * String.matches anchors the regex to the whole name, not to a substring.
		 */
		@Override
		public boolean accept( File dir, String name ) {
			//
			// For unix systems,
			// We need to not pick up the $HOME/.ssh files
			//
			boolean accepted=name.matches(regex);
			if(accepted){
				accepted = accepted && !FileUtil.hasDotSshParent(dir, name);
			}
			return accepted;
		}
	};
	
	/**
	 * Older files sort first. Equal timestamps fall back to name order, so the TreeSet does not
	 * treat two different files as duplicates and drop one.
	 */
	public class LastModifiedComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			if (f1.lastModified() > f2.lastModified() ) {
				return 1;
			}
			else if (f1.lastModified() == f2.lastModified() ) {
				// If equal, then sort by name
				return f1.getName().compareTo(f2.getName());
			}
			else {
				return -1;
			}
		}
	}
	
	/**
	 * A null location, or a path that is not an existing directory, adds an error for wfItemId to
	 * the session and returns an empty set, never null.
	 */
	public TreeSet<File> populateFileListing(String fileLocation, String fileMask,Comparator comparator)  {
		TreeSet<File> files = new TreeSet<File>(comparator);
		WildcardFileFilter filter = new WildcardFileFilter(fileMask);
		
		if (fileLocation != null) {
			File dir = new File(fileLocation);
			if (dir.exists() && dir.isDirectory()) {
				File[] listing = dir.listFiles(filter);
		    	// listFiles returns null on an I/O error, which is treated as an empty listing.
		    	// isFile skips subdirectories whose names match the mask.
		    	for (File f : listing != null ? listing : new File[0]) {
		    		if (f.isFile()) {
		    			files.add(f);
		    		}
		    	}
		    	
				if (files.size() == 0) {
					this.wfSession.appendStatusMessage(LocalizedText.getLocalizedString("WARN_NO_FILES_FOUND_MATCHING_MASK"), this.wfItemId);
				}

			}
			else {
				this.wfSession.appendErrorMessage(LocalizedText.getLocalizedString("ERR_LOCATION_NOT_DIR"), this.wfItemId);
			} 

		}
		else {
			this.wfSession.appendErrorMessage(LocalizedText.getLocalizedString("ERR_NO_LOCATION_SET_FOR_FILE_SORT_PLUGIN"), this.wfItemId);
		}
		
		return files;
	}
	
    public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("FILE_NAME");
		outboundMapNames.add("NUMBER_OF_FILES");
		return outboundMapNames;
    }
    public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("FILE_LOCATION");
		// Whatever is offered here, execute treats any SORT_BY other than FILE_NAME or FILE NAME
		// as last-modified, and any direction other than DESC as ascending.
		inboundArgumentNames.add(new PluginInboundArg("SORT_BY", new String[] { "LAST_MODIFIED_DATE", "FILE_NAME" }));
		inboundArgumentNames.add("FILE_NAME_MASK");
		inboundArgumentNames.add(new PluginInboundArg("SORT_DIRECTION", new String[] { "ASC", "DESC" }));
		return inboundArgumentNames;
    }

	/**
	 * Needs exactly four positional arguments: location, mask, sort-by and direction. Backslashes
	 * are stripped from the mask, so \*.log becomes *.log.
	 */
	public static void main(String[] args) {
		HashMap inputs = new HashMap();
		inputs.put("FILE_LOCATION", args[0]);
		inputs.put("FILE_NAME_MASK", args[1].replace("\\", ""));
		inputs.put("SORT_BY", args[2]);
		inputs.put("SORT_DIRECTION", args[3]);
		FileSortPlugin sortPlugin = new FileSortPlugin();
		sortPlugin.setWfSession(new WFSession());
		try {
			HashMap results = sortPlugin.execute(inputs);
			String name = (String)results.get("FILE_NAME");
			if (name != null) {
				Log.debug(FileSortPlugin.class, "Found file: " + name);
				
			}
			else {
				Log.debug(FileSortPlugin.class, sortPlugin.getErrorMessages());
				Log.debug(FileSortPlugin.class, sortPlugin.getStatusMessages());
			}
		} catch (BridgeGateException e) {
			e.printStackTrace();
		}
	
			
	}

    
}
