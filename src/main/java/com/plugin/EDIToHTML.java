/*
 * Turns an EDI file into HTML through one of two EDI parsers and returns the markup as
 * HTML_RESULTS. execute expands its arguments with session variables, picks the parser from
 * EDI_DOCUMENT and reports any failure as a workflow error instead of throwing.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.edi.EDIParser;
import com.oidev.edi.e271v5010.EDI271ParserX279;
import com.oidev.edi.e850.EDI850Parser;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used to perform translation on an EDI file based on a specific translation format.
 */
public class EDIToHTML extends PluginBase
{
	private static final long serialVersionUID = 2;
	
    /**
     * Indicates a short description of the plugin functionality.
     */
    public String getPluginDescription() 
    {
    	return LocalizedText.encodeKey("EDI_TO_HTML");
    }
    
    /**
     * Translates an EDI file to HTML and returns it as HTML_RESULTS.
     * 
     * @param args				Holds the name of the EDI file to translate and the translation format.
     */
    public HashMap<String,String> execute(HashMap<String,String>args) throws BridgeGateException
    {
         HashMap<String,String> retVal = new HashMap<String,String>();		
		// FILE_LOCATION is the path of the EDI file itself, not a directory, and is passed
		// straight to the parser constructor.
		String fileLocation = wfSession.expandWithSessionVars(wfItemId, args.get("FILE_LOCATION"));
		fileLocation = (fileLocation != null)?FileUtil.makePathConsistant(fileLocation):fileLocation;
		String ediType = wfSession.expandWithSessionVars(wfItemId, args.get("EDI_DOCUMENT"));

		// Only the exact value "850" selects the 850 parser; any other value, including null or
		// "271", falls through to the 271 parser.
		if("850".equals(ediType))
		{
    		try 
    		{  
    			// Any Throwable from parsing or translating is logged and appended as an error,
    			// and HTML_RESULTS is then absent from the returned map.
    			EDIParser p = new EDI850Parser(fileLocation);
    			retVal.put("HTML_RESULTS", p.translate());
    		} 
    		catch (Throwable e) 
    		{
    			Log.debug(getClass(),e.getStackTrace());
    			this.appendErrorMessage("Error executing plugin " + e.getMessage());
    		}
		}		
		else
		{
			try 
			{  
    			EDIParser p = new EDI271ParserX279(fileLocation);
    			retVal.put("HTML_RESULTS", p.translate());				
    		} 
    		catch (Throwable e) 
    		{
    			Log.debug(getClass(),e.getStackTrace());
    			this.appendErrorMessage("Error executing plugin " + e.getMessage());
    		}
		}
		return retVal;
	    
    }

	@Override
	public ArrayList<String> getOutboundMapNames() {
		ArrayList<String> outArgumentNames = new ArrayList<String>();
		outArgumentNames.add("HTML_RESULTS");
		return outArgumentNames;
	}

	@Override
	public ArrayList<Object> getInboundArgumentNames() {
		ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();
		inboundArgumentNames.add("FILE_LOCATION");
		// EDI_DOCUMENT offers the two document types that execute distinguishes, while
		// FILE_LOCATION is a plain name that takes the EDI file path.
		inboundArgumentNames.add(new PluginInboundArg("EDI_DOCUMENT", new String[] {"271","850"} ));
		return inboundArgumentNames;
	}	
//  For testing only
    public static void main(String[] args)
    {
       // Test harness that translates a local 850 file with a fresh WFSession and prints any
       // exception.
       HashMap hm = new HashMap();
       hm.put("FILE_LOCATION", "/bridgegate/850.edi");
       hm.put("EDI_DOCUMENT", "850");
        EDIToHTML edi = new EDIToHTML();
        WFSession wf = new WFSession();
        edi.setWfSession(wf);
       try
       {
       edi.execute(hm);
       }
        catch (Exception e)
       {
            e.printStackTrace();
        }
    }
}
