/*
 * Splits EDI files that hold several interchanges into one file per ISA segment, inside the same
 * directory. execute expands FILE_LOCATION and FILE_NAME_MASK with session variables and lists
 * matching regular files through populateFileListing and its WildcardFileFilter. For each file
 * that contains a second "ISA*", it writes each piece to a numbered sibling file and deletes the
 * original. The running total is kept in the retVal field under ISA_COUNT, which execute resets to
 * "0" before each run.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class EDISplitFileByISA  extends PluginBase 
{
	private static final long serialVersionUID = 1L;
	
    HashMap retVal =new HashMap();
	

	/**
	 * Orders files by last-modified time, oldest first, and breaks ties by name so equal
	 * timestamps still sort consistently.
	 */
	public class LastModifiedComparator implements Comparator<File> 
	{
		public int compare(File f1, File f2)
		{
			if (f1.lastModified() > f2.lastModified())
			{
				return 1;
			}
			else if (f1.lastModified() == f2.lastModified())
			{
				return f1.getName().compareTo(f2.getName());
			}
			else
			{
				return -1;
			}
		}
	}
	/**
	 * Orders files by name alone, using String ordering, which is case sensitive.
	 */
	public class FileNameComparator implements Comparator<File> 
	{
		public int compare(File f1, File f2)
		{
			return f1.getName().compareTo(f2.getName());
		}
	}
	/**
	 * Accepts names matching a glob that FileUtil converts to a regex, and a null or blank glob
	 * becomes "*". Names that match are still rejected when FileUtil.hasDotSshParent reports true.
	 */
	public class WildcardFileFilter implements FilenameFilter
	{
		String regex = null;
		public WildcardFileFilter(String glob)
		{
			if (glob == null || glob.trim().length() == 0)
				glob = "*";
			regex = FileUtil.getRegexFromGlob(glob);
		}
		public boolean accept(File dir, String name)
		{
			boolean accepted = name.matches(regex);
			if (accepted)
			{
				accepted = (accepted && (! FileUtil.hasDotSshParent(dir,name)));
			}
			return accepted;
		}
	}
	public EDISplitFileByISA()
	{
	}
    
    @Override
	public String getPluginDescription() 
	{
		return LocalizedText.getLocalizedString("EDISPLITFILE_BY_ISA_PLUGIN_DESCR");
	}
    
	/**
	 * Splits each matching file that holds more than one ISA segment into one file per ISA segment.
	 */
	@Override
	public HashMap execute(HashMap args) 
		throws BridgeGateException 
	{
		Log.debug(getWfKey(), getClass(),"<EDISplitFileByISA> Executing Plugin Logic");
		String fileLocation =  (String)args.get("FILE_LOCATION");

		
		fileLocation = wfSession.expandWithSessionVars(wfItemId, fileLocation);
		fileLocation = (fileLocation != null)?FileUtil.makePathConsistant(fileLocation):fileLocation;
		
		String fileMask = (String)args.get("FILE_NAME_MASK"); 
		fileMask = wfSession.expandWithSessionVars(wfItemId, fileMask);
		fileMask = (fileMask != null)?FileUtil.makePathConsistant(fileMask):fileMask;	

		this.appendStatusMessage("EDISplitFileByISA FILE_LOCATION: " + fileLocation);
		this.appendStatusMessage("EDISplitFileByISA FILE_NAME_MASK: " + fileMask);			
		retVal.put("ISA_COUNT", "0");

		ArrayList<File> files = populateFileListing(fileLocation, fileMask);
		for(Iterator<File> itr = files.iterator(); itr.hasNext(); )
		{
			File f = itr.next();
			try 
			{
				String content = FileUtils.readFileToString(f,"UTF-8");
				// Searching from index 4 skips an "ISA*" at the very start, so only files with a
				// later one are split; a file with a single interchange is left untouched.
				int secondIsa = content.indexOf("ISA*",4);
				if (secondIsa > 0) {
					// Splitting on the segment tag with limit -1 keeps empty pieces, so piece
					// numbers follow the order of the tags. For "ISA*a...ISA*b..." the pieces are
					// "", "a..." and "b...". Piece 0 is skipped as shorter than 5 characters, and
					// the others are written, each prefixed again with "ISA*".
					String[] isa = content.split("ISA\\*", -1);
					for (int i =0; i < isa.length;i++) {
						if (isa[i].length() >= 5)
						{
							// The piece number goes before the last extension: 834.edi becomes
							// 834-1.edi, and a name with no dot, such as name, becomes name-1.
							String filename = f.getName();
							int idx = filename.lastIndexOf(".");
							if(idx == -1)
								filename = filename+"-"+i;
							else
								filename = filename.substring(0,idx)+"-"+i+filename.substring(idx);
								
							File newTextFile = new File(fileLocation+File.separator +filename);
								
								try (FileWriter fw = new FileWriter(newTextFile, StandardCharsets.UTF_8)) {
									fw.write("ISA*"+isa[i]);
								}
						}						}
					// The original is deleted only after every piece has been written. An
					// exception while writing skips the delete and the count for that file and is
					// reported, and the loop moves on to the next file.
					f.delete();
					
					// Adds the number of splits, which is the piece count minus one, so the
					// three-piece example adds 2 to ISA_COUNT.
					retVal.put("ISA_COUNT", ""+(Integer.parseInt((String)retVal.get("ISA_COUNT")) + isa.length - 1));					
					}
			} catch (Exception e) {
				wfSession.appendErrorMessage("Unable to split file." + e.getMessage(), wfItemId);
			} 
		}

		
		return retVal;
	}
	/**
	 * Returns only regular files in the directory that match the mask. A null location, or a path
	 * that is not a directory, records an error and returns an empty list. A null result from
	 * listFiles is treated as empty, and a warning status is added when nothing matches.
	 */
	public ArrayList<File> populateFileListing(String fileLocation, String fileMask)
	{
		ArrayList<File> files = new ArrayList<File> ();
		WildcardFileFilter filter = new WildcardFileFilter(fileMask);
		File[] listing ;
		if (fileLocation != null)
		{
			File dir = new File(fileLocation);
			if (dir.exists() && dir.isDirectory())
			{
				listing = dir.listFiles(filter);			
				for (File f : listing != null ? listing : new File[0])
				{
					if (f.isFile())
						files.add(f);
				}
				if (files.size() == 0)
					wfSession.appendStatusMessage(LocalizedText.getLocalizedString("WARN_NO_FILES_FOUND_MATCHING_MASK"), wfItemId);
			}
			else
				wfSession.appendErrorMessage(LocalizedText.getLocalizedString("ERR_LOCATION_NOT_DIR"), wfItemId);
		}
		else
			wfSession.appendErrorMessage(LocalizedText.getLocalizedString("ERR_NO_LOCATION_SET_FOR_FILE_SORT_PLUGIN"), wfItemId);
		return files;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getOutboundMapNames() 
	{
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("ISA_COUNT");
		return outboundMapNames;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getInboundArgumentNames() 
	{
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("FILE_LOCATION");
		inboundArgumentNames.add("FILE_NAME_MASK");
		return inboundArgumentNames;
	}

	// For Testing only
		public static void main(String[] args)
		{
		HashMap hm = new HashMap();
		hm.put("FILE_LOCATION", "/Users/exampleuser/bridgegate");
		hm.put("FILE_NAME_MASK", "834_005010X220A1");

		EDISplitFileByISA isaSplit = new EDISplitFileByISA();
		WFSession wf = new WFSession();
		isaSplit.setWfSession(wf);
		try
		{
			HashMap results = isaSplit.execute(hm);
			String name = (String)results.get("ISA_COUNT");
			if (name != null)
			{
				Log.debug(FileSortPlugin.class,"Found file: " + name);
			}
			else
			{
				Log.debug(FileSortPlugin.class,isaSplit.getErrorMessages());
				Log.debug(FileSortPlugin.class,isaSplit.getStatusMessages());
			}
		} catch (BridgeGateException e)
		{
			e.printStackTrace();
		}
	}



}
