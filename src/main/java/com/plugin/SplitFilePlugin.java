/*
 * Splits one delimited text file into many output files, grouping each record by the value of a
 * chosen field and starting a new numbered file for a group once it reaches a set count of
 * records. execute resets the outbound values. processArgs then copies the inbound arguments into
 * fields after expanding session variables, and validateArgs checks them. Only when validation
 * passes does doFeature_SplitFile stream the input and append each record through a writer cached
 * by output path. Errors gather in retMap under ERRORS instead of being thrown, and SUCCESS is set
 * afterwards from whether any were gathered. Writers are flushed and closed when a split ends, and
 * every outbound value is copied into the workflow session.
 */
package com.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.WorkflowGroup;
import com.oidev.bridgegate.data.Option;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.util.TextUtil;
import com.oidev.bridgegate.workflow.CallPlugin;
import com.oidev.bridgegate.workflow.WFSession;
import com.oidev.bridgegate.workflow.Workflow;
import com.oidev.bridgegate.workflow.WorkflowItem;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class SplitFilePlugin extends PluginBase
{
	private static final long					serialVersionUID		= 1L;
	/**
	 * Outbound values returned by execute and copied into the workflow session; it lives on the
	 * instance, and execute resets its three keys at the start of each run.
	 */
	private HashMap<String, String>				retMap					= new HashMap<String, String>();
	
	//
	// PLUGIN OUTBOUND FIELDS
	//
	/** Appends Errors from the Action of this plugin. */
	private static final String					ERRORS					= "ERRORS";
	/** A flag indicating if this plugin was successful. */
	private static final String					SUCCESS					= "SUCCESS";
	/** The number of created files. */
	private static final String					FILES_PRODUCED			= "FILES_PRODUCED";
	//
	// PLUGIN INBOUND FIELDS
	//
	/** (Required) The file to split. */
	private static final String					IN_FILE_LOCATION		= "IN_FILE_LOCATION";
	/** (Required) The record limiter for the data in the file */
	private static final String					RECORD_DELIMITER		= "RECORD_DELIMITER";
	/**
	 * (Required) The field delimiter for record fields.
	 */
	private static final String					FIELD_DELIMITER			= "FIELD_DELIMITER";
	/** (Required) Field position to use for the target file grouping name of every line in the file */
	private static final String					UNIQUE_FIELD_NUMBER		= "UNIQUE_FIELD_NUMBER";
	/** (Required) Create another file after X records have been created for the initial target file */
	private static final String					SPLIT_AFTER_X_RECORDS	= "SPLIT_AFTER_X_RECORDS";
	/** (Required) The folder to write out the split files */
	private static final String					OUT_FILE_LOCATION		= "OUT_FILE_LOCATION";
	/** (Required) The out file extension */
	private static final String					OUT_FILE_EXTENSION		= "OUT_FILE_EXTENSION";
	
	//
	// Default PLUGIN INBOUND Values
	//
	private static final String					DEFAULT_REC_DELIM		= "CRLF";
	private static final String					DEFAULT_FLD_DELIM		= "|";
	
	//
	// INBOUND PLUGIN Values
	private String						recordDelim				= DEFAULT_REC_DELIM;
	private String						fieldDelim				= DEFAULT_FLD_DELIM;
	private String						inFileLocation			= "";
	private String						outFileLocation			= "";
	private String						outFileExtension		= "txt";
	private int							uniqueFieldNumber		= 1;
	private int							splitAfterXRecords		= 9999;
	/**
	 * Counts writers opened during the split, one per distinct output path; it is set only at
	 * construction, so it keeps counting if the same instance runs again.
	 */
	private long							filesProduced			= 0;
	/**
	 * For each group value, the zero-based index of the latest record seen: 0 after the first
	 * record, 1 after the second, and so on. Divided by splitAfterXRecords, it picks the file
	 * number; it also persists across runs of one instance.
	 */
	private Map<String, Integer>	filesMap			= Maps.newHashMap();
	/**
	 * Open writers keyed by absolute output path, so every record for the same group and file
	 * number appends through one writer; being transient, it may be null after deserialization,
	 * which getCachedWriters handles.
	 */
	private transient Map<String, BufferedWriter>	cachedWriters = Maps.newHashMap();
	
	
	public SplitFilePlugin()
	{
		retMap = new HashMap<String, String>();
		filesProduced = 0;
		filesMap = Maps.newHashMap();
		cachedWriters = Maps.newHashMap();
	}
	
	
	/**
	 * Perform
	 */
	private void performAction()
	{
		// Any exception from the split is logged and added to ERRORS instead of leaving execute,
		// so SUCCESS can still be derived in execute's finally block.
		try
		{
			try
			{
				doFeature_SplitFile();
			}
			catch (Exception ex)
			{
				String errorMessage = "Exception: " + ex.getMessage();
				Log.error(getWfKey(), getClass(), "<SplitFilePlugin> " + errorMessage);
				appendError(errorMessage);
			}
			
		}
		catch (Exception ex)
		{
			String errorMessage = "Exception: " + ex.getMessage();
			Log.error(getWfKey(), getClass(), "<SplitFilePlugin> " + errorMessage);
			appendError(errorMessage);
		}
	}
	
	/**
	 * @param errorMsg Error Message to write
	 * */
	private void appendError(String errorMsg)
	{
		// Records the message twice: through the base class's appendErrorMessage, and appended to
		// retMap ERRORS, whose non-empty state later makes SUCCESS FALSE. Each half has its own
		// try, so one failing does not skip the other.
		try
		{
			appendErrorMessage(errorMsg);
		}
		catch (Exception e)
		{
			Log.error(getClass(), " Error : ", e);
		}
		
		try
		{
			StringBuilder sb  = new StringBuilder();
			sb.append(Option.of((String)retMap.get(ERRORS)).getOrElse(""));
			if (sb.length() > 0)
			{
				// Messages are joined with \n\r, so after errors a and b the ERRORS value reads
				// a\n\rb.
				sb.append("\n\r");
			}
			sb.append(errorMsg);
			retMap.put(ERRORS, sb.toString());
		}
		catch (Exception e)
		{
			Log.error(getClass(), " Error : ", e);
		}
	}
	
	public void closeAllWriters()
	{
		try
		{
			if (getCachedWriters() == null)
			{
				return;
			}
			// Closes every cached writer and then empties the map, so a later split opens fresh
			// writers instead of reaching closed ones.
			getCachedWriters().values().forEach(this::closeWriter);
			getCachedWriters().clear();
		}
		catch (Exception e)
		{
			Log.error(getClass(), " Error : ", e);
		}
	}
	
	private void closeWriter(BufferedWriter writer)
	{
		if (writer != null)
		{
			// Flush and close are tried separately so close is still attempted when flush fails;
			// either failure is added to ERRORS.
			try
			{
				writer.flush();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				appendError("Error Writing File Error:" + ee.getMessage());
			}
			
			try
			{
				writer.close();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				appendError("Error Closing File Error:" + ee.getMessage());
			}
		}
	}
	
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve dot-dot segments and symbolic links before comparing, so
		// out/../x_0.txt resolves outside out and fails the test.
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator makes /data/out2/a.txt fail against /data/out, which a bare
		// prefix test would accept; the folder itself does not match either, only paths beneath
		// it.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	public Map<String, BufferedWriter> getCachedWriters()
	{
		// Rebuilds the map on demand, covering the null left by the transient field.
		if (cachedWriters == null)
		{
			cachedWriters = new HashMap<String, BufferedWriter>();
		}
		return cachedWriters;
	}
	
	private void doFeature_SplitFile()
	{
		try
		{
			// The status message reports the normalised path that is then opened; a missing file
			// raises the localized not-found error, which the outer catch adds to ERRORS.
			String sourceLocation = inFileLocation != null ? FileUtil.makePathConsistant(inFileLocation) : inFileLocation;
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Splitting File. Location: " + sourceLocation);
			File inFile  = new File(sourceLocation);
			if (!(inFile != null && inFile.exists()))
			{
				throw new BridgeGateException(LocalizedText.encodeKey("IN_FILE_NOT_FOUND_FOR_SPLITFILE_PLUGIN"));
			}
			long scannerCount  = 0;
			Map<String, String>
			resultsMap = Maps.newHashMap();
			try (Scanner s = new Scanner(inFile))
			{
				String recDelim  = recordDelim;
				// CRLF, LF and TAB are names for \r\n, \n and \t. Scanner treats any other value
				// as a regular expression, and the translated value is also what gets written
				// after each record.
				if ("CRLF".equals(recDelim))
				{
					recDelim = "\r\n";
				}
				if ("LF".equals(recDelim))
				{
					recDelim = "\n";
				}
				if ("TAB".equals(recDelim))
				{
					recDelim = "\t";
				}
				s.useDelimiter(recDelim);
				// Each token between record delimiters is one record; scannerCount numbers them
				// from 1, counting empty and skipped ones too, and is quoted in error messages.
				while (s.hasNext())
				{
					scannerCount++;
					String line = s.next();
					try
					{
						if (line != null && !line.isEmpty())
						{
							String fldDelim  = fieldDelim;
							if ("TAB".equals(fldDelim))
							{
								fldDelim = "\t";
							}
							
							// Non-empty records that lack the field delimiter are skipped without
							// an error.
							if (!line.contains(fldDelim))
							{
								continue;
							}
							
							// StringTokenizer splits on any single character of fldDelim and drops
							// empty fields, so a||b with | yields two tokens and field positions
							// count only non-empty fields.
							StringTokenizer fields = new StringTokenizer(line, fldDelim);
							// Records with fewer tokens than uniqueFieldNumber are dropped
							// silently. When the number is zero or negative, every record is
							// dropped, because idx starts at 1 and never matches.
							if (fields.countTokens() >= uniqueFieldNumber)
							{
								int idx = 0;
								while (fields.hasMoreTokens())
								{
									idx++;
									String token = fields.nextToken();
									if (idx == uniqueFieldNumber)
									{
										try
										{
											try
											{
												String fieldData = token;
												if (fieldData != null)
												{
													Integer recordCount;
													if (!filesMap.containsKey(fieldData))
													{
														recordCount = 0;
													}
													else
													{
														recordCount = filesMap.get(fieldData);
														recordCount++;
													}
													filesMap.put(fieldData, recordCount);
													// Integer division gives the file number. With
													// splitAfterXRecords 2, records indexed 0 and 1 go
													// to _0, and 2 and 3 go to _1; with the default
													// 9999, a group's 10000th record opens _1. A value
													// of zero throws ArithmeticException here, which the
													// catch below reports for that record.
													int	fileCount = Math.round((recordCount / splitAfterXRecords));
													// For group ACME, extension txt and file number 1,
													// the name is ACME_1.txt under outFileLocation.
													String filename  = fieldData + "_" + fileCount + "." + outFileExtension;
													String fullFilePath  = FileUtil.makePathConsistant(outFileLocation + File.separator + filename);
													File f  = new File(fullFilePath);
													// The group value comes from the input data, so the
													// resolved path must lie beneath the output folder
													// before any folder or file is created.
													if (!isInsideFolder(new File(FileUtil.makePathConsistant(outFileLocation)), f))
													{
														throw new IOException("Output file " + filename + " is outside " + OUT_FILE_LOCATION);
													}
													if (!f.exists())
													{
														f.getParentFile().mkdirs();
													}
													// Writers open in append mode, so an existing file
													// of the same name is extended rather than replaced.
													// filesProduced counts a path the first time this
													// run opens it, whether or not the file already
													// existed.
													if (cachedWriters.get(f.getAbsolutePath()) == null)
													{
														cachedWriters.put(f.getAbsolutePath(),new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8")));
														filesProduced++;
													}
													// The record is written with its delimiter restored,
													// since Scanner strips it from each token.
													cachedWriters.get(f.getAbsolutePath()).write(line + recDelim);
												}
											}
											catch (Exception ex)
											{
												// A failure here is recorded against this record
												// only, and scanning continues with the next one.
												appendError("Error Splitting File, Record=" + scannerCount + "  Error:" + ex.getMessage());
											}
										}
										catch (Throwable e)
										{
											// any other failure just ends processing of this record
										}
										// Only the grouping field matters, so the token loop stops
										// once it is handled.
										break;
									} // end of if ( idx == uniqueFieldNumber )
								} // end of while ( fields.hasMoreTokens() )
							} // end if ( fields.countTokens() >= uniqueFieldNumber )
						} // End of try + If + If
					}
					catch (Exception e)
					{
						appendError("Error Tokenizing line, Record=" + scannerCount + "  Error:" + e.getMessage());
					}
				} // End of while ( s.hasNext() )
			}
			catch (Exception e)
			{
				// A scanner failure ends reading; records already written stay in their writers
				// and are flushed by closeAllWriters.
				appendError("Error Scanning file, Record=" + scannerCount + "  Error:" + e.getMessage());
			}
			finally
			{
				// Recorded in finally so that files opened before a failure are still counted.
				resultsMap.put(FILES_PRODUCED, (filesProduced + ""));
			}
			 String errorStr = resultsMap.getOrDefault(ERRORS, "");
			
			if (errorStr != null && !errorStr.isEmpty())
			{
				appendError(errorStr);
			}
			retMap.put(FILES_PRODUCED, resultsMap.getOrDefault(FILES_PRODUCED, "0"));
		}
		catch (Exception e)
		{
			appendError("Error Splitting File " + e.getMessage());
		}
		finally
		{
			// Runs on every exit path, so buffered data reaches disk and file handles are released
			// even after an error.
			closeAllWriters();
		}
	}
	
	/**
	 * @see com.oidev.bridgegate.plugin.Plugin#execute(java.util.HashMap)
	 */
	public HashMap<String, String> execute( HashMap<String, String> args )
			throws BridgeGateException
	{
		
		try
		{
			
			Log.debug(getWfKey(), getClass(), () -> "<SplitFilePlugin> Executing Plugin Logic");
			// retMap persists on the instance, so the outbound keys are reset before each run.
			retMap.put(SUCCESS, "FALSE");
			retMap.put(ERRORS, "");
			retMap.put(FILES_PRODUCED, "0");
			
			// processArgs must run first, because validateArgs checks the fields it sets.
			processArgs(args);
			List<String> errors = new ArrayList<String>();
			
			// The split runs only when validation passes; otherwise the collected error lines are
			// stored in ERRORS, joined with newlines.
			if (validateArgs(args, errors))
			{
				performAction();
			}
			else if (!errors.isEmpty())
			{
				String errorMsg = TextUtil.join(errors, "\n");
				retMap.put(ERRORS, errorMsg);
				try
				{
					appendErrorMessage(errorMsg);
				}
				catch (Exception e)
				{
					Log.error(getClass(), " Error : ", e);
				}
			}
		}
		finally
		{
			try
			{
				// SUCCESS depends only on ERRORS in retMap. Messages sent only through
				// appendErrorMessage, as processArgs does for unparsable numbers, do not make it
				// FALSE.
				if (retMap.get(ERRORS) != null && !retMap.get(ERRORS).isEmpty())
				{
					retMap.put(SUCCESS, "FALSE");
				}
				else
				{
					retMap.put(SUCCESS, "TRUE");
				}
			}
			catch (Exception e)
			{
				Log.error(getClass(), " Error : ", e);
			}
			
			try
			{
				if (retMap != null)
				{
					// Publishes each outbound entry as a variable on this workflow item.
					retMap.entrySet().forEach((entry) ->
					{
						wfSession.addWfItemVar(wfItemId, entry.getKey(), entry.getValue());
					});
				}
			}
			catch (Exception e)
			{
				Log.error(getClass(), " Error : ", e);
			}
		}
		return retMap;
	}
	
	public ArrayList getInboundArgumentNames()
	{
		// Bare names are arguments without a default; each PluginInboundArg pairs a name with the
		// default it shows, matching the field initialisers.
		return Lists.newArrayList(
		new Serializable[]
			{ IN_FILE_LOCATION,
				new PluginInboundArg(RECORD_DELIMITER, new String[]
				{ DEFAULT_REC_DELIM }),
				new PluginInboundArg(FIELD_DELIMITER, new String[]
				{ DEFAULT_FLD_DELIM }),
					new PluginInboundArg(UNIQUE_FIELD_NUMBER, new String[]
					{ "1" }),
					new PluginInboundArg(SPLIT_AFTER_X_RECORDS, new String[]
					{ "9999" }),
					OUT_FILE_LOCATION,
					new PluginInboundArg(OUT_FILE_EXTENSION, new String[]
					{ "txt" })
			});
	}
	
	public ArrayList getOutboundMapNames()
	{
		return Lists.newArrayList(new String[]
				{ SUCCESS, ERRORS, FILES_PRODUCED });
	}
	
	/**
	 * @see com.oidev.bridgegate.plugin.PluginBase#getPluginDescription()
	 */
	public String getPluginDescription()
	{
		return LocalizedText.getLocalizedString("SPLITFILE_PLUGIN_DESCR");
	}
	
	/**
	 * Reads the inbound arguments and expands them with session variables
	 * @param args
	 * */
	private void processArgs(HashMap<String, String> args)
	{
		try
		{
			//
			// Process Inbound Params
			//
			//
			// Process IN_FILE_LOCATION into inFileLocation
			inFileLocation = args.get(IN_FILE_LOCATION) != null ? args.get(IN_FILE_LOCATION) : "";
			// Each argument is expanded with session variables before use and echoed as a status
			// message.
			inFileLocation = wfSession.expandWithSessionVars(wfItemId, inFileLocation);
			appendStatusMessage("SplitFilePlugin " + IN_FILE_LOCATION + ": " + inFileLocation);
			
			// Absent delimiters become empty strings rather than the CRLF and | defaults, and
			// validateArgs then rejects them.
			recordDelim = args.get(RECORD_DELIMITER) != null ? args.get(RECORD_DELIMITER) : "";
			recordDelim = wfSession.expandWithSessionVars(wfItemId, recordDelim);
			appendStatusMessage("SplitFilePlugin " + RECORD_DELIMITER + ": " + recordDelim);
			
			fieldDelim = args.get(FIELD_DELIMITER) != null ? args.get(FIELD_DELIMITER) : "";
			fieldDelim = wfSession.expandWithSessionVars(wfItemId, fieldDelim);
			appendStatusMessage("SplitFilePlugin " + FIELD_DELIMITER + ": " + fieldDelim);
			
			String uniqueFieldNumberArg = "";
			try
			{
				// When the argument is absent, the current field value as text is expanded instead
				// (1 unless an earlier run changed it); a non-integral value leaves the field
				// unchanged.
				uniqueFieldNumberArg = args.get(UNIQUE_FIELD_NUMBER) != null ? args.get(UNIQUE_FIELD_NUMBER) : "" + uniqueFieldNumber;
				uniqueFieldNumberArg = wfSession.expandWithSessionVars(wfItemId, uniqueFieldNumberArg);
				appendStatusMessage("SplitFilePlugin " + UNIQUE_FIELD_NUMBER + ": " + uniqueFieldNumberArg);
				if (TextUtil.isIntegralNumeric(uniqueFieldNumberArg))
				{
					uniqueFieldNumber = Integer.parseInt(uniqueFieldNumberArg);
				}
			}
			catch (Exception ex)
			{
				appendErrorMessage("SplitFilePlugin invalid " + UNIQUE_FIELD_NUMBER + " value=" + uniqueFieldNumberArg);
			}
			
			String splitAfterXRecordsArg = "";
			try
			{
				splitAfterXRecordsArg = args.get(SPLIT_AFTER_X_RECORDS) != null ? args.get(SPLIT_AFTER_X_RECORDS) : "" + splitAfterXRecords;
				splitAfterXRecordsArg = wfSession.expandWithSessionVars(wfItemId, splitAfterXRecordsArg);
				appendStatusMessage("SplitFilePlugin " + SPLIT_AFTER_X_RECORDS + ": " + splitAfterXRecordsArg);
				if (TextUtil.isIntegralNumeric(splitAfterXRecordsArg))
				{
					splitAfterXRecords = Integer.parseInt(splitAfterXRecordsArg);
				}
			}
			catch (Exception ex)
			{
				appendErrorMessage("SplitFilePlugin invalid " + SPLIT_AFTER_X_RECORDS + " value=" + splitAfterXRecordsArg);
			}
			
			outFileLocation = args.get(OUT_FILE_LOCATION) != null ? args.get(OUT_FILE_LOCATION) : "";
			outFileLocation = wfSession.expandWithSessionVars(wfItemId, outFileLocation);
			appendStatusMessage("SplitFilePlugin " + OUT_FILE_LOCATION + ": " + outFileLocation);
			
			// Unlike the other paths, an absent extension keeps the current value, txt by default.
			outFileExtension = args.get(OUT_FILE_EXTENSION) != null ? args.get(OUT_FILE_EXTENSION) : outFileExtension;
			outFileExtension = wfSession.expandWithSessionVars(wfItemId, outFileExtension);
			appendStatusMessage("SplitFilePlugin " + OUT_FILE_EXTENSION + ": " + outFileExtension);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Validate Required Arguments
	 * @param args
	 * @param errors
	 * */
	private boolean validateArgs(HashMap<String, String> args, List<String> errors)
	{
		boolean isValid = false;
		try
		{
			if (StringUtils.isBlank(inFileLocation))
			{
				errors.add(IN_FILE_LOCATION + " is Required");
			}
			
			if (StringUtils.isBlank(recordDelim))
			{
				errors.add(RECORD_DELIMITER + " is Required");
			}
			
			if (StringUtils.isBlank(fieldDelim))
			{
				errors.add(FIELD_DELIMITER + " is Required");
			}
			
			if (StringUtils.isBlank(outFileLocation))
			{
				errors.add(OUT_FILE_LOCATION + " is Required");
			}
			if (StringUtils.isBlank(outFileExtension))
			{
				errors.add(OUT_FILE_EXTENSION + " is Required");
			}
			// The numeric arguments are checked from the raw args, not the parsed fields, so a
			// blank or non-integral value fails validation even though processArgs would have kept
			// a default.
			String uniqueFieldNumberArg = wfSession.expandWithSessionVars(wfItemId, args.get(UNIQUE_FIELD_NUMBER));
			if (StringUtils.isBlank(uniqueFieldNumberArg))
			{
				errors.add(UNIQUE_FIELD_NUMBER + " is Required");
			}
			if (!TextUtil.isIntegralNumeric(uniqueFieldNumberArg))
			{
				errors.add(UNIQUE_FIELD_NUMBER + " must be a valid number");
			}
			
			String splitAfterXRecordsArg = wfSession.expandWithSessionVars(wfItemId, args.get(SPLIT_AFTER_X_RECORDS));
			if (StringUtils.isBlank(splitAfterXRecordsArg))
			{
				errors.add(SPLIT_AFTER_X_RECORDS + " is Required");
			}
			if (!TextUtil.isIntegralNumeric(splitAfterXRecordsArg))
			{
				errors.add(SPLIT_AFTER_X_RECORDS + " must be a valid number");
			}
			
			// Valid only when no rule added an error; an exception during checking leaves the
			// result false.
			if (errors.isEmpty())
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
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.oidev.bridgegate.plugin.IPluginBase#getInboundArgumentNames(com.oidev.bridgegate.plugin.Plugin)
	 */
	public ArrayList getInboundArgumentNames(Plugin plugin)
	{
		ArrayList<Object> inboundArgumentNames = getInboundArgumentNames();
		return inboundArgumentNames;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.oidev.bridgegate.plugin.IPluginBase#getOutboundMapNames(com.oidev.bridgegate.plugin.Plugin)
	 */
	public ArrayList getOutboundMapNames(Plugin plugin)
	{
		ArrayList<String> outboundMapNames = getOutboundMapNames();
		return outboundMapNames;
	}
	
	/**
	 * Returns the value of the first Field in the list whose argument name matches, or an empty
	 * string when none does; objects that are not Field are skipped.
	 */
	private String getInValue(String argName, List<Object> inboundFieldList)
	{
		String retVal = "";
		for (Object inboundField : inboundFieldList)
		{
			if (inboundField instanceof Field)
			{
				if (argName.equals(((Field) inboundField).getArgName()))
				{
					retVal = ((Field) inboundField).getValue();
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Main
	 * @param args
	 */
	public static void main(String args[])
	{
		HashMap myArgs  = new HashMap();
		myArgs.put(IN_FILE_LOCATION, "");// Location of input file.
		myArgs.put(RECORD_DELIMITER, "CRLF");
		myArgs.put(FIELD_DELIMITER, "|");
		myArgs.put(UNIQUE_FIELD_NUMBER, "1");
		myArgs.put(SPLIT_AFTER_X_RECORDS, "2");
		myArgs.put(OUT_FILE_LOCATION, "HOURS");
		
		try
		{
			// Standalone harness: builds a workflow group, a workflow and a session holding one
			// CallPlugin item with id 1234, so that the plugin's session and item lookups resolve.
			// It then runs execute and prints the returned map, and the finally block exits the
			// JVM either way.
			BridgeGateController.serverMode = "P";
			SplitFilePlugin plugin  = new SplitFilePlugin();
			WorkflowGroup wfg  = new WorkflowGroup();
			wfg.setAccountName("regtest");
			wfg.setName("SplitFilePlugin");
			
			Workflow wf  = new Workflow();
			wf.setName("SplitFilePluginTest");
			wf.setWfGroup(wfg);
			CallPlugin callPlugin  = new CallPlugin();
			callPlugin.setId("1234");
			ArrayList<WorkflowItem> itemList = Lists.newArrayList();
			itemList.add(callPlugin);
			wf.setItemList(itemList);
			WFSession wfSession  = new WFSession();
			wfSession.setWorkflow(wf);
			plugin.setWfSession(wfSession);
			plugin.setWfItemId("1234");
			HashMap<String, String>rm = plugin.execute(myArgs);
			System.out.println(rm.toString());
		}
		catch (BridgeGateException e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.exit(0);
		}
	}
}
