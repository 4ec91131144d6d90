/*
 * Runs one SQL statement on a pooled database connection, binding the full bytes of a file as the
 * statement's first parameter, and reports the affected row count, a STATUS of SUCCESS or ERROR
 * and, for inserts, the generated id. execute drives the order: setArguments fills the fields,
 * convertLocalizedConstants applies delimiter defaults, verifyArguments requires SQL, and the
 * statement then runs while the plugin is registered as running on the workflow session under a
 * random key. The connection, statement and result set live in fields so the finally block can
 * close them. The other methods derive outbound variable names from the configured SQL, trying the
 * SQL parser first and regular expressions as a fallback.
 */
package com.plugin;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.ResultColumnList;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.StatementNode;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.SessionBase;
import com.oidev.bridgegate.data.Tuple2;
import com.oidev.bridgegate.db.DBPool;
import com.oidev.bridgegate.db.DBUtils;
import com.oidev.bridgegate.function.Function;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.util.FileUtil;
import com.oidev.util.GeneralUtil;
import com.oidev.util.log.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class BinaryFileDatabasePlugin extends PluginBase 
{
	/*
	 *   Executes an SQL statement on a connected database, binding the contents of a binary file as its first parameter
	 */
	private static final long serialVersionUID = 2L;

	private String predefined;
	private String sql;
	private String inBinaryFileName = null;
	private String outputFieldDelim;
	private String outputRecordDelim;
	private String convertNullTo;
	/**
	 * Sentinel value meant for convertNullTo, naming the empty-string conversion.
	 */
	public static final String convertNullToEmptyString = "EMPTY_STRING";
	private String accountName = null;

	/**
	 * Held as fields so execute's finally block can close them; stmt and rs are only assigned for
	 * insert statements.
	 */
	private Connection connection = null;
	private ResultSet rs = null;
	private Statement  stmt = null;
	private boolean debug = false;

	public String getPredefined() {
		return predefined;
	}
	void setPredefined(String predefArg) {
		// Session variables are expanded first, then an empty result or any placeholder entry,
		// literal or localised, is treated as no selection and stored as null.
		predefined = wfSession.expandWithSessionVars("", predefArg);
		if(predefined != null && 
				(predefined.length() == 0 
					|| "-- Empty --".equals(predefined)
					|| "-- Select --".equals(predefined) 
					|| LocalizedText.getLocalizedString("SELECT").equals(predefined) 
					|| LocalizedText.getLocalizedString("EMPTY_COMBO").equals(predefined) ))		
			predefined = null;
	}

	public String getSql() {
		return sql;
	}
	void setSql(String sql) {
		this.sql = sql;
	}


	public String getInBinaryFileName() {
		return inBinaryFileName;
	}
	void setInBinaryFileName(String inBinaryFileName) {
		this.inBinaryFileName = inBinaryFileName;
	}	

	public String getConvertNullTo() {
		return convertNullTo;
	}
	void setConvertNullTo(String _convertNullTo) {
		convertNullTo = _convertNullTo;
	}

	public String getPluginDescription() 
	{
		return LocalizedText.encodeKey("BinaryFileDatabasePlugin_DESCR");
	}



	/**
	 * Nulls every argument whose value is the word CRLF or an actual CR-LF pair unless its key
	 * ends in DELIM, so only delimiter arguments may carry a line break. For example, SQL set to
	 * "CRLF" becomes null and then fails verifyArguments. Replacing the value of an existing key
	 * is not a structural change, so the keySet iteration is not disturbed.
	 */
	void fixCRLF(HashMap<String, String> args)
	{
		for(String key : args.keySet())
		{
			String val = args.get(key);
			if("CRLF".equals(val) || "\r\n".equals(val))
			{
				if(!key.endsWith("DELIM"))
					args.put(key, null);
			}
		}
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Must run before anything reads the fields and needs wfSession to be set. The args map is
	 * modified in place and later handed to DBPool.getConnection, so the ACCOUNT entry added here
	 * travels with it.
	 */
	public void setArguments(HashMap<String, String> args)
	{
		fixCRLF(args);

		setPredefined(args.get("PREDEFINED"));
		setSql(args.get("SQL"));
				
		// Session variables are expanded before the path is normalised; a null name stays null.
		String binaryFileName = wfSession.expandWithSessionVars("", args.get("BINARY_FILENAME"));
		setInBinaryFileName(binaryFileName != null ? FileUtil.makePathConsistant(binaryFileName) : binaryFileName);
		
		setDebug("TRUE".equals(args.get("DEBUG")));		



		// set account name if available
		try {
			// When the session has no account, the resulting NullPointerException is caught and
			// ACCOUNT is simply not added.
			args.put("ACCOUNT", getWfSession().getAccount().getAccountName());			
		}
		catch (NullPointerException npe)
		{
			Log.debug(getClass(), "No account info set. Ignoring.");
		}

	}	 
	/**
	 * Empty delimiters get defaults of CRLF for records and TAB for fields.
	 */
	public void convertLocalizedConstants()
	{	
		if(Strings.isNullOrEmpty(outputRecordDelim)){
			outputRecordDelim = "CRLF";
		}
		if(Strings.isNullOrEmpty(outputFieldDelim)) {
			outputFieldDelim = "TAB";
		}

		// Defaults are applied before these translations so a default token is also converted; for
		// example, an empty field delimiter becomes "TAB" and then "\t".
		if("CRLF".equals(outputFieldDelim)) outputFieldDelim = "\r\n";
		if("TAB".equals(outputFieldDelim)) outputFieldDelim = "\t";
		if("CRLF".equals(outputRecordDelim)) outputRecordDelim = "\r\n";
	}

	private void logArgumentValues()
	{

		// The guard avoids building the debug strings when debug logging is off.
		if(Log.isDebug(getClass()))
		{
			Log.debug(getWfKey(), getClass(), "Values found");
			Log.debug(getWfKey(), getClass(), "---------------------");
			Log.debug(getWfKey(), getClass(), "PREDEFINED: " + predefined );
			Log.debug(getWfKey(), getClass(), "SQL: " + sql );				
			Log.debug(getWfKey(), getClass(), "BINARY_FILENAME: " + getInBinaryFileName() );
			Log.debug(getWfKey(), getClass(), "DEBUG: " + debug ); 

		}
	}

	/**
	 * Used after failures to echo the effective arguments to the session; null values appear as
	 * empty text.
	 */
	private void logStatusMessages() {
		wfSession.appendStatusMessage("PREDEFINED: " + (predefined != null ? predefined : ""), wfItemId);
		wfSession.appendStatusMessage("SQL: " + (sql != null ? sql : ""), wfItemId);
		wfSession.appendStatusMessage("BINARY_FILENAME: " + (inBinaryFileName != null ? inBinaryFileName : ""), wfItemId);
		wfSession.appendStatusMessage("DEBUG: " + debug, wfItemId);
	}  



	/**
	 * Only SQL is required here. A missing BINARY_FILENAME is not checked; new File(null) then
	 * throws inside execute's inner try and is reported as an SQL execution error with STATUS
	 * ERROR.
	 */
	public boolean verifyArguments()
	{
		boolean paramError = false;

		if(sql == null || sql.length() == 0){
			paramError = true;
		}

		if( paramError ) {
			appendErrorMessage("Required params are not found in plugin.  Please review plugin documentation for required params.");                                
		}

		return !paramError;
	}
	@Override
	public HashMap<String, String> execute( HashMap<String, String> args ) throws BridgeGateException 
	{
		HashMap<String, String>  retVal = new HashMap<String, String>();		

		// A random suffix gives each run its own running-plugin entry, so the finally block
		// removes exactly this one.
		String stopKey = UUID.randomUUID().toString();

		setArguments(args);

		convertLocalizedConstants();


		Log.debug(getClass(), "<BinaryFileDatabasePlugin> Executing Plugin Logic");

		// Preset so NUM_OF_ROWS is present even on failure; when verification fails the map holds
		// only this entry, with no STATUS.
		retVal.put("NUM_OF_ROWS", "0");


		logArgumentValues();



		if(verifyArguments()){
			retVal.put("STATUS", "SUCCESS");

			String id;
			// The outer try catches pool and connection failures; the inner try catches statement
			// and file failures, so both report STATUS ERROR, but with different messages.
			try
			{
				DBPool.createInstance();
				connection = DBPool.getConnection(args,wfSession);
				wfSession.addRunningPlugin("BinaryFileDatabasePlugin-" + stopKey, this);

				try
				{	
					// Runs before the file is read, so anything it throws is reported through the
					// inner catch as an execution error.
					DBUtils.protectAgainstNoWhereClause(sql);

					File file = new File(getInBinaryFileName());
					if (!file.exists()) {
						retVal.put("STATUS", "ERROR");
						appendErrorMessage("Unable to find file " + getInBinaryFileName());
					}
					else {
						int count;
						// The whole file is read into memory and bound to parameter 1, the only
						// parameter bound. try-with-resources closes the prepared statement before
						// the insert-id query runs.
						try (PreparedStatement ps = connection.prepareStatement(getSql())) {
							byte[] fileBytes = Files.readAllBytes(file.toPath());
							ps.setBytes(1, fileBytes);
							ps.executeUpdate();						
							count = ps.getUpdateCount();
						}
						
						id = ""; 
						// Inserts are detected by a case-insensitive prefix check on the trimmed
						// SQL. lastval() is the PostgreSQL function for the value most recently
						// obtained from a sequence in this session; if no row comes back,
						// INSERT_ID is left unset.
						if(sql.toLowerCase().trim().startsWith("insert"))
						{
							stmt = connection.createStatement();
							rs = stmt.executeQuery("select lastval() as id");
							if(rs.next())
							{
								id = rs.getString("id");
								retVal.put("INSERT_ID", id);
							}
						}			

						this.appendStatusMessage("NUM_OF_ROWS=" + count);
						retVal.put("NUM_OF_ROWS", Integer.toString(count));                                
					}						
				}
				catch (Throwable e) 
				{
					retVal.put("STATUS", "ERROR");
					logException(e);

					this.logStatusMessages();
					appendErrorMessage("Exception executing SQL:" + GeneralUtil.removeMySQLTrace(e.getMessage()));
				}

			}
			catch (Throwable e)
			{
				retVal.put("STATUS", "ERROR");
				appendErrorMessage(GeneralUtil.removeMySQLTrace(e.getMessage()));
				logException(e);

				this.logStatusMessages();
				Log.debug(getClass(), e.getStackTrace());
			}
			finally
			{
				try
				{
					// A failure to deregister is ignored so the database objects below are still
					// closed.
					wfSession.removeRunningPlugin("BinaryFileDatabasePlugin-"+stopKey);
				}catch (Exception e) {
					// ignored
				}

				// rs and stmt are still null for non-insert statements.
				DBUtils.closeDBObjects(rs, stmt, connection);
			}            
		}

		return retVal;
	}
  

	private void logException(Throwable e) {
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));		
		Log.info(getClass(), stack.toString());
	}



	/**
	 * Replaces a null field with the configured convertNullTo value and returns non-null fields
	 * unchanged.
	 */
	private Function<String, String> convertNull = new Function<String, String>()
	{
		@Override
		@Nullable
		public String apply(@Nullable String field)
		{
			return field == null ? convertNullTo : field;
		}

	};

	/**
	 * The lazy prefix stops at the first whitespace-delimited AS, and the group takes the rest:
	 * "count(*) as total" yields "total".
	 */
	static final String asRegex = ".*?\\s+as\\s+(.*)\\s*";


	/**
	 * Retrieve field names for a result set
	 * @param rs
	 * @return Fields contained in the RS
	 * @throws Exception
	 */
	private List<String> extractFieldsFromResultSet(ResultSet rs) throws Exception {
		List<String> retVal = new ArrayList<String>();

		int columnCount = rs.getMetaData().getColumnCount();

		for(int i = 1 ; i <= columnCount; ++i)
		{
			try
			{
				// JDBC columns are 1-based. An unreadable label is replaced with "---", so the
				// list length always equals the column count and positions line up.
				retVal.add(rs.getMetaData().getColumnLabel(i));
			}catch(Exception e)
			{
				appendErrorMessage("Could not read column name for field " + i + ": " + e.getMessage());
				// log stacktrace too

				Log.debug(getClass(), "Could not read column name for field " + i, e);
				retVal.add("---");
			}
		}

		return retVal;
	}


	/**
	 * Use a SQL parser to retrieve the field names
	 * @param sql SQL Statement
	 * @return A list of column names
	 */
	@SuppressWarnings("rawtypes")
	List<String> parseSQLString(String sql)
	{
		ArrayList<String> fieldNames = new ArrayList<String>();

		try
		{
			// Only statements starting with SELECT yield names; anything else gives an empty list,
			// and null SQL ends in the NullPointerException catch with an empty list.
			if (sql.trim().toLowerCase().startsWith("select"))
			{
				fieldNames = new ArrayList<String>(getColumnNamesFromSQL(sql));
			}
		}catch (NullPointerException npe)
		{
			Log.debug(getClass(), "<BinaryFileDatabasePlugin>No SQL Defined!");
		}

		return fieldNames;
	}



	String getColumnVar(String columnName)
	{
		// Builds the outbound variable name for a column, for example total becomes SQL_TOTAL.
		return "SQL_" + columnName.toUpperCase();
	}



	/**
	 * Retrieves names of outbound workflow variables
	 * @param plugin plugin configuration whose SQL is parsed for column names
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList<String> getOutboundMapNames(Plugin plugin)
	{
		ArrayList<String> outboundMapNames = new ArrayList<String>();

		String sqlStr = "";

		try
		{                        
			if (plugin != null)
			{
				List<String> sqlColumns = new ArrayList<String>();

				// SQL_FROM_VAR is consulted only when SQL is missing or empty.
				sqlStr = (String)plugin.getInboundArgMap().get("SQL");
				if (sqlStr == null || sqlStr.isEmpty())
				{
					// check variable SQL
					if (plugin.getInboundArgMap().get("SQL_FROM_VAR") != null)
						sqlStr = (String)plugin.getInboundArgMap().get("SQL_FROM_VAR");
				}

				if (sqlStr != null && sqlStr.length() != 0)
					sqlColumns = parseSQLString(sqlStr);

				for(String column : sqlColumns)
				{
					outboundMapNames.add(getColumnVar(column));
				}
			}
		}catch (Exception e)
		{
			Log.info(getClass(), "Could not parse SQL string: " + sqlStr);
			Log.debug(getClass(), e);
		}

		// NUM_OF_ROWS and STATUS are always listed, even after a parse failure, and the insert
		// check still uses the SQL string that was read.
		outboundMapNames.add("NUM_OF_ROWS");
		outboundMapNames.add("STATUS");

		if(sqlStr != null && sqlStr.toLowerCase().trim().startsWith("insert"))
			outboundMapNames.add("INSERT_ID");

		return outboundMapNames;
	}


	/**
	 * Retrieves names of outbound workflow variables
	 */
	public ArrayList<String> getOutboundMapNames()
	{
		// With no plugin, sqlStr stays empty, so the result is just NUM_OF_ROWS and STATUS.
		return getOutboundMapNames(null);
	}



	/**
	 * Retrieves names of inbound workflow variables
	 */
	public ArrayList<Object> getInboundArgumentNames()
	{
		ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();

		inboundArgumentNames.add("SQL");

		// PREDEFINED offers the database connections returned by
		// SessionBase.getDatabaseDataConnections as its choices, while SQL and BINARY_FILENAME are
		// plain names.
		inboundArgumentNames.add(new PluginInboundArg("PREDEFINED", SessionBase.getDatabaseDataConnections("ALL")));
		
		inboundArgumentNames.add("BINARY_FILENAME");

		inboundArgumentNames.add(new PluginInboundArg("DEBUG", new String[]{"FALSE", "TRUE"}));
		
		return inboundArgumentNames;
	}


	/**
	 * Use Foundation DB SQLParser to retrieve column names
	 * @param sql SQL Statement
	 * @return A list of column names
	 */
	protected List<String> getColumnNamesFromSQL(String sql) {
		// Collects result-column names from every ResultSetNode in the parsed statements, skipping
		// null names and duplicates. If the parser rejects the SQL, the standardized text is
		// parsed with regular expressions instead.
		List<String> columnNames = new ArrayList<String>(1);
		SQLParser parser = new SQLParser();
		String standardized = standardizeSQL(sql);

		try {

			for (StatementNode stmt: parser.parseStatements(standardized)) {

				// The printed text is discarded; the call fills the parser context's
				// printed-objects map that is read next.
				stmt.treePrint(new StringWriter());

				@SuppressWarnings("rawtypes") 
				final Map printed = stmt.getParserContext().getPrintedObjectsMap();

				for (Object printedObj : printed.keySet()) {
					if (printedObj instanceof ResultSetNode) {
						ResultSetNode selectNode = (ResultSetNode) printedObj;
						ResultColumnList rcl = selectNode.getResultColumns();
						if(rcl != null) {
							for (int idx = 0; idx < rcl.size(); idx++) {
								ResultColumn rc = rcl.get(idx);
								if(rc.getName() != null && !columnNames.contains(rc.getName())) {
									columnNames.add(rc.getName());
								}
							}
						}
					}
				}
			}

		} 

		catch (StandardException th) {
			// SQL Parser failed, fall back to parsing with regular expressions
			columnNames = parseSQLStringUsingRegex(standardized);

		}

		return columnNames;

	}


	/**
	 * Fix minor things like tokens and special functions so Foundation DB Parser won't choke
	 * @param sql
	 * @return
	 */
	private String standardizeSQL(String sql) {
		// Each replacement is applied in list order and matched case-insensitively; for example,
		// "select top 10 a from t (NOLOCK)" becomes "select a from t ".
		String newSQL = sql;

		for (Tuple2<String, String> replacement : replacements()) {
			Pattern fix = Pattern.compile(replacement.getFirst(), Pattern.CASE_INSENSITIVE);
			newSQL = fix.matcher(newSQL).replaceAll(replacement.getSecond());
		}

		Log.info(this.getClass(), "Reparse SQL to " + newSQL);
		return newSQL;
	}


	/**
	 * List of manual replacements to use on the SQL string before trying to parse it
	 * @return List of manual replacements
	 */
	private List<Tuple2<String, String>> replacements() {
		final List<Tuple2<String, String>> replacements = new ArrayList<Tuple2<String, String>>();

		// MS Sql Server Top
		replacements.add(new Tuple2<String, String>("^select\\s+top\\s+\\d+", "select"));

		// Replace %token% placeholders with 1
		replacements.add(new Tuple2<String, String>("%.+?%", "1"));

		// MS SQL Nolock includes
		replacements.add(new Tuple2<String, String>("with \\(NOLOCK\\)", ""));
		// Runs after the "with (NOLOCK)" rule, so that form is removed together with its WITH, and
		// only bare hints are left for this rule.
		replacements.add(new Tuple2<String, String>("\\(NOLOCK\\)", ""));

		return replacements;
	}

	static final Pattern asPattern = Pattern.compile(asRegex,Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	List<String> getFieldNames(Iterable<String> fields)
	{
		return FluentIterable.from(fields)
				.transform(new Function<String, String>()
						{
					@Override
					public String apply(String field) 
					{
						Matcher asMatcher = asPattern.matcher(field);

						String name = asMatcher.find() ? asMatcher.group(1) : field;

						return name.replaceAll("\\W", "_").toLowerCase();
					}

						}).toList();
	}


	@SuppressWarnings("unchecked")
	Iterable<String> getFieldsFromList(String fieldList)
	{
		// Splits the field list on commas and trims each piece.
		return Splitter.on(",").trimResults().split(fieldList);
	}


	/**
	 * Use regex to retrieve field list from SQL
	 * @param sql SQL Statement
	 * @return Field List
	 */ 
	@SuppressWarnings("deprecation")
	String getFieldList(String sql)
	{
		String fieldList = null;

		// The lazy group takes the text between the first SELECT and the next FROM; "select a, b
		// as c from t" gives "a, b as c". Without DOTALL the dot does not match line breaks, so a
		// field list spanning lines does not match and null is returned.
		String fieldListRegex = "select\\s+(.*?)\\s+from\\s+";
		Pattern fieldListPattern  = Pattern.compile(fieldListRegex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		if (sql != null)
		{
			Matcher fieldListMatcher = fieldListPattern.matcher(sql);
			if (fieldListMatcher.find())
				fieldList = fieldListMatcher.group(1);
		}
		return fieldList;
	}



	/**
	 * Use regular expressions to retrieve the field names
	 * @param sql SQL Statement
	 * @return A list of column names
	 */

	@SuppressWarnings("rawtypes")
	List<String> parseSQLStringUsingRegex(String sql)
	{
		List<String> fieldNames = new ArrayList<String>();

		try
		{
			if (sql.trim().toLowerCase().startsWith("select"))
			{
				// If no field list is found, null is passed to the splitter, which throws; the
				// NullPointerException catch then returns an empty list.
				String fieldList = getFieldList(sql);
				Iterable<String> fields = getFieldsFromList(fieldList);

				fieldNames =  getFieldNames(fields);
			}
		}catch (NullPointerException npe)
		{
			Log.debug(getClass(), "<BinaryFileDatabasePlugin>No SQL Defined!");
		}

		return fieldNames;
	}

	
	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	 

}
