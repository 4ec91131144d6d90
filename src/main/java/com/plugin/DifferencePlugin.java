/*
 * Compares two files as a workflow plugin step and appends the outcome to a results file. The step
 * returns DIFFERENT and ERRORS to the workflow. execute resolves the three file arguments,
 * replacing blank or sentinel values with paths derived from the nearest earlier SendData (or
 * error-handler) item in the same workflow. It then writes a header line with the workflow name,
 * checks that both inputs exist and only then runs Diff. Problems found along the way are gathered
 * in one error buffer rather than thrown, so the step always returns a map, and that buffer is
 * reported to the workflow and also appended to the results file.
 */
package com.plugin;

import com.oidev.ant.Diff;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.workflow.IWorkflowStatus;
import com.oidev.bridgegate.workflow.WorkflowItem;
import com.oidev.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>The DifferencePlugin compares two files (COMPARE_FILE_1 and COMPARE_FILE_2) and
 * appends the differences to RESULTS_FILE.
 *   
 *  By default the file written by the previous SendData step is compared against
 *  its copy in the GOLDEN_TEST directory.
 *  
 **/
public class DifferencePlugin extends PluginBase
{
	private static final long	serialVersionUID	= 1L;
	
	/* (non-Javadoc)
	 * @see com.oidev.bridgegate.plugin.PluginBase#getPluginDescription()
	 */
	@Override
	public String getPluginDescription()  { return LocalizedText.getLocalizedString("DIFF_PLUGIN_DESC");}
	
	/**
	 * Returns DIFFERENT as "TRUE" or "FALSE" and ERRORS as the gathered messages, which is empty
	 * on success. DIFFERENT starts as TRUE and stays TRUE whenever the comparison does not run, so
	 * a failed setup is never reported as a match.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public HashMap execute(HashMap args) 
					throws BridgeGateException
	{        
		HashMap retVal = new HashMap();
		retVal.put("DIFFERENT","TRUE");
		retVal.put("ERRORS","");

        boolean 		different = true;
		StringBuilder 	errors = new StringBuilder();
        String			results = "";
        try 
        {
			String file1 = (String)args.get("COMPARE_FILE_1"); 
			file1 = (file1 != null)?FileUtil.makePathConsistant(file1):file1;
			String file2 = (String)args.get("COMPARE_FILE_2"); 
			file2 = (file2 != null)?FileUtil.makePathConsistant(file2):file2;
			results = (String)args.get("RESULTS_FILE"); 
			
        	// Blank arguments fall back to the same sentinel values that getInboundArgumentNames
        	// advertises, so leaving an argument empty behaves like choosing its sentinel.
        	if (file1 == null || file1.length() == 0)
        		file1 = "Previous SendData";
        	if (file2 == null || file2.length() == 0)
        		file2 = "Golden File";
        	if (results == null || results.length() == 0)
        		results = "Regression Test";
        	// The regression sentinel maps to a fixed path relative to the process working
        	// directory.
        	if ("Regression Test".equals(results))
        	{
        		results = "../build_scripts/regression-diff.txt";
        	}
        	
        	String excludeStr = (String)args.get("EXCLUDE_STRING"); 
        	if (excludeStr != null && excludeStr.length() > 0)
        	{
        		this.appendStatusMessage("EXCLUDE_STRING=" + excludeStr);
        	}

        	// Compares against the file the earlier SendData item wrote. If that item cannot be
        	// found, or it ended with no data or an error, an error is recorded. In that case
        	// file1 keeps the sentinel text, which then also fails the existence check below.
        	if ("Previous SendData".equals(file1))
        	{
	   	    	WorkflowItem sd = this.wfSession.getWorkflow().getPreviousSendDataOrErrorHandler(this.wfItemId);
	    		if (sd == null)
	    			errors.append( "Unable to locate Previous SendData ");
	    		else
	    		{
	    			if ((sd.getStatus()) == IWorkflowStatus.STATUS_SUCCESS_NO_DATA ||
	    				(sd.getStatus()) == IWorkflowStatus.STATUS_ERROR)
	    			{
	    				errors.append( "No SendData File Created. Workflow Status=" + sd.getStatusAsString() );
	    			}
	    			else
	    			{
	    				file1 = sd.getStatusContainer().getWfItemVariable("FILE_LOCATION") 
	    					+ "/" + sd.getStatusContainer().getWfItemVariable("FILENAME");
	    				file1 = (file1 != null)?FileUtil.makePathConsistant(file1):file1;
	    			}
	    		}
	        	this.appendStatusMessage("Previous SendData - COMPARE_FILE_1=" + file1);
        	}
        	else
        		this.appendStatusMessage("COMPARE_FILE_1=" + file1);
        	
        	if ("Golden File".equals(file2) || file2.length() == 0)
        	{
	   	    	WorkflowItem sd = this.wfSession.getWorkflow().getPreviousSendDataOrErrorHandler(this.wfItemId);
	    		if (sd == null)
	    			errors.append( "Unable to locate Previous SendData ");
	    		else
	    		{
	    			if ((sd.getStatus()) == IWorkflowStatus.STATUS_SUCCESS_NO_DATA ||
	    				(sd.getStatus()) == IWorkflowStatus.STATUS_ERROR)
	    			{
	    				errors.append( "No SendData File Created. Workflow Status=" + sd.getStatusAsString());
	    			}
	    			else
	    			{
	    				// Derives the golden copy from the SendData FILE_LOCATION. A trailing
	    				// slash is dropped and, if the path then ends in "out", that suffix is cut
	    				// off before GOLDEN_TEST and the file name are added. For example
	    				// /data/wf/out/ becomes /data/wf/ and then /data/wf//GOLDEN_TEST/ plus the
	    				// file name, before makePathConsistant is applied.
	    				String s = FileUtil.makePathConsistant((String)sd.getStatusContainer().getWfItemVariable("FILE_LOCATION"));
	    				if (s != null && s.endsWith("/"))
	    					s = s.substring(0,s.length()-1);
	    				if (s != null && s.endsWith("out"))
	    					file2 = s.substring(0,s.lastIndexOf("out"));
	    				else
	    					file2 = s;
	    				file2 += "/GOLDEN_TEST/"
	    					+ sd.getStatusContainer().getWfItemVariable("FILENAME");
	    				file2 = (file2 != null)?FileUtil.makePathConsistant(file2):file2;
	    			}
	    		}
	        	this.appendStatusMessage("Golden File - COMPARE_FILE_2=" + file2);
        	}
        	else
        		this.appendStatusMessage("COMPARE_FILE_2=" + file2);

        	// Appends a CRLF and the workflow name to the results file so that the diff output
        	// written next lands after this label; any write failure here is ignored.
        	if (wfSession.getWorkflow() != null && wfSession.getWorkflow().getName() != null)
			{
				try 
				( 
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(results),true), "UTF-8")); 
				)
				{
					bw.write("\r\n" + wfSession.getWorkflow().getName() + ": ");
				}
				catch (Exception e) {}
			}

        	appendStatusMessage("RESULTS_FILE="  + results);
        	
        	// Messages are appended with no separator, so two missing files produce one run-on
        	// message.
        	if (!new File(file1).exists())
        		errors.append("Unable to locate COMPARE_FILE_1 " + file1);
        	if (!new File(file2).exists())
        		errors.append("Unable to locate COMPARE_FILE_2 " + file2);
    			
	        // Diff runs only when no earlier step recorded an error. The results file's parent
	        // directories are created first so it can be written, and a null EXCLUDE_STRING is
	        // passed to Diff as is.
	        if (errors.length() == 0)
	        {
	        	Diff diff = new Diff();
	        	diff.setFile1(file1);
	        	diff.setFile2(file2);
	        	
	        	File resultsParent = (new File(results)).getParentFile();
	        	if (resultsParent != null)
	        		resultsParent.mkdirs();
	        	// Diff.execute returns whether the files differ, and that value becomes DIFFERENT
	        	// after upper-casing.
	        	different = diff.execute(results,excludeStr);
	        }
	        retVal.put("DIFFERENT",(different+"").toUpperCase());
    	} 
        catch (Exception e) 
        {
			// Any exception becomes an error message instead of propagating to the caller. The
			// message carries the workflow key when available, the exception message and its full
			// stack trace.
			StringBuffer msg = new StringBuffer();
			msg.append("ERROR IN DifferencePlugin. ");
			if (this.wfSession != null && wfSession.getWorkflow() != null && 
					wfSession.getWorkflow().getWfKey() != null)
			{
				msg.append(" While Executing Workflow : " + wfSession.getWorkflow().getWfKey());
			}
			msg.append("\r\n" + e.getMessage());
			try
			{
				StringWriter s = new StringWriter();
				e.printStackTrace(new PrintWriter(s));
				msg.append("\r\n" + s.toString());
			}
			catch (Throwable t) { }
        	errors.append(msg.toString());
    	}
        // Errors are both reported to the workflow and written to the results file on an "ERROR:"
        // line, so a regression run shows them next to the diff output. A failure to write that
        // line is ignored.
        if (errors.length() > 0)
        {
        	this.appendErrorMessage(errors.toString());
			try 
			( 
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(results),true), "UTF-8")); 
			)
			{
				bw.write("ERROR:" + errors.toString() + "\r\n");
			}
			catch (Exception e) {}        		
        }
        retVal.put("ERRORS",errors.toString());
        return retVal;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getOutboundMapNames() 
	{
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("DIFFERENT");
		outboundMapNames.add("ERRORS");
		return outboundMapNames;
	}
	
	@Override	
	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames() 
	{
		// Each file argument is paired with the sentinel value that execute recognises;
		// EXCLUDE_STRING is a plain name with no such value.
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(new PluginInboundArg("COMPARE_FILE_1", new String[] {"Previous SendData"} ));
		inboundArgumentNames.add(new PluginInboundArg("COMPARE_FILE_2", new String[] {"Golden File"} ));
		inboundArgumentNames.add(new PluginInboundArg("RESULTS_FILE", new String[] {"Regression Test"} ));
		inboundArgumentNames.add("EXCLUDE_STRING");
		return inboundArgumentNames;
	}
}
