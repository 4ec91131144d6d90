package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.Field;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.Plugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.bridgegate.util.TextUtil;
import com.oidev.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;

/**
 * The Class JavaScriptPlugin.
 */
public class JavaScriptPlugin extends PluginBase {

    /**
     * plugin serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Constant JAVASCRIPT_IN.
     */
    public static final String JAVASCRIPT_IN = "JAVASCRIPT";

    /** The Constant FUNCTION_IN. */
    public static final String FUNCTION_IN = "FUNCTION";

    /**
     * The Constant CONSOLE_OUT.
     */
    public static final String CONSOLE_OUT = "CONSOLE";

    /**
     * The Constant RESULT_OUT.
     */
    public static final String RESULT_OUT = "RESULT";

    /**
     * The Constant DEBUG_IN.
     */
    public static final String DEBUG_IN = "DEBUG";

    /**
     * The ret val.
     */
    public HashMap<String, String> retVal = new HashMap<>();

    /**
     * This is an instance field, so a DEBUG value from one execute call stays in effect for later
     * calls on the same instance unless DEBUG is given again.
     */
    private Boolean showLog = true;

    /*
     * (non-Javadoc)
     * 
     * @see com.oidev.bridgegate.plugin.PluginBase#getPluginDescription()
     */
    /**
     * Gets the plugin description.
     * 
     * @return the plugin description
     */
    public String getPluginDescription() {
        return LocalizedText.getLocalizedString("JAVASCRIPT_PLUGIN_DESCR");
    }

    public void appendConsole(String message) {
        if(showLog) {
            String s = retVal.get(CONSOLE_OUT);
            if (s != null) {
                // Messages are joined with a newline. Nothing is recorded while logging is off.
                retVal.put(CONSOLE_OUT, s + "\n" + message);

            } else {
                retVal.put(CONSOLE_OUT, message);
            }
        }
    }

    /**
     * Appends error in the errorMessages.
     * 
     * @param ex the exception whose message is added.
     */
    public void appendErrorMessage(Exception ex) {
        getErrorMessages().add(ex.getMessage());
    }

    /**
     * Appends msg in the statusMessages.
     *
     * @param message the msg.
     */
    @Override
    public void appendStatusMessage(String message) {
        if(showLog) {
            getStatusMessages().add(message);
        }
    }

    /**
     * The Method Set the value to javaScript output variable.
     *
     * @param key the output name.
     * @param value the output value.
     */
    public void setPluginOutValue(String key, String value) {
        // A null value is stored as "", so values set this way are never null.
        retVal.put(key, (value != null) ? value : "");
    }

    /**
     * Replaces data variables in the given text with data from the session.
     * 
     * @param value the value.
     * @return the replaced string.
     */
    public String expandWithSessionVars(String value) {
        return getWfSession().expandWithSessionVars("", value);
    }

    /**
     * Executes the plugin. Returns HashMap with the output values of the
     * execution.
     * 
     * @param args the args.
     * @return the hash map
     * @throws BridgeGateException the bridge gate exception.
     */
    public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {

        try {
            // Set before the engine is created at 155-156, so the Nashorn compatibility mode that
            // bindProperties relies on is in effect for that engine.
            System.setProperty("polyglot.js.nashorn-compat", "true");
            Log.debug(getWfKey(), getClass(), "<JavaScriptPlugin> Executing Plugin Logic");

            // Used DEBUG functionality to check console and plugin error messages
            // If debug equals TRUE then plugin is "verbose", otherwise plugin is quiet mode.
            final String ENGINE_NAME = "graal.js";

            // An absent or empty DEBUG keeps the current setting. Any other value except "true"
            // (any case) turns console and status logging off.
            if(args.get(DEBUG_IN) != null && args.get(DEBUG_IN).length() > 0){
                showLog = Boolean.parseBoolean(args.get(DEBUG_IN));
            }

            // Lookups and parameter reads below use this copy, not the caller's map.
            HashMap inputArgs = new HashMap(args);

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName(ENGINE_NAME);

            String javascript = (String) inputArgs.get(JAVASCRIPT_IN);
            String function = (String) inputArgs.get(FUNCTION_IN);

            if(!(StringUtils.isNotBlank(javascript) && StringUtils.isNotBlank(function))) {
                StringBuffer errorMsg = new StringBuffer();
                // Names JAVASCRIPT when the script is blank, otherwise FUNCTION.
                errorMsg.append("The given ")
                        .append((!StringUtils.isNotBlank(javascript)) ? JAVASCRIPT_IN : FUNCTION_IN)
                        .append(" is not valid");
                appendErrorMessage(errorMsg.toString());
                return retVal;
            }

            // Parameter names come from the script text, not the engine. Each name is then used as
            // a key into the inbound arguments, so for "var f = function(a, b)" the args "a" and
            // "b" are passed, and a missing key passes null.
            List<Object> argList = new ArrayList<Object>(getParameterFunction(javascript, function));
            
            inputArgs.forEach((k, v) -> appendStatusMessage("\n"+k + ": " + (v != null ? v.toString() : "")));
            // Makes sure CONSOLE exists when logging is on; if it already holds text, only a
            // newline is added.
            appendConsole("");
            // RESULT is present as "" even when eval or invoke fails below.
            setPluginOutValue(RESULT_OUT, "");

            // Both handles are taken before the user script runs, so a script that reassigns the
            // global Object cannot change what bindProperties is called on.
            Object global = engine.eval("this");
            Object jsObject = engine.eval("Object");

            try {
                engine.eval(javascript);

            } catch (ScriptException se) {
                // The Graal exception class prefix is removed so the error text starts with the
                // script's own message.
                final String err = TextUtil.replace(se.getMessage(), "org.graalvm.polyglot.PolyglotException:", "");
                appendErrorMessage("ScriptException(): Error while eval() :\n\n " + err);
                Log.warn(getWfKey(), getClass(), "ScriptException: ", se);
                return retVal;
            }

            Invocable inv = (Invocable) engine;
            // bindProperties is the Nashorn Object extension, enabled here by the compat property
            // set at the top. It copies this plugin's public methods (setPluginOutValue,
            // appendConsole, expandWithSessionVars and others) onto the script's global object. It
            // runs after the script is evaluated, so top-level statements in the script cannot
            // call those methods yet; only function bodies invoked below can.
            inv.invokeMethod(jsObject, "bindProperties", global, this);

            String invokeSuccessMessage = "\nExecuted invoke function successfully\n";
            try {
                Object returnValue = null;
                if (null != argList && argList.size() > 0) {
                    Object parameters[] = new Object[argList.size()];
                    for (int i = 0; i < argList.size(); i++) {
                        // Arguments are passed in the order the parameters are declared.
                        parameters[i] = inputArgs.get(argList.get(i));
                    }
                    // The name is trimmed and called as a global function defined by the script.
                    returnValue = inv.invokeFunction(function.trim(), parameters);
                } else {
                    returnValue = inv.invokeFunction(function.trim());
                }

                retVal.put(RESULT_OUT, returnValue!=null? returnValue.toString():"");

            } catch (NoSuchMethodException | ScriptException ex) {
                invokeSuccessMessage = "\nExecute invoke function failed\n";
                final String err = TextUtil.replace(ex.getMessage(), "org.graalvm.polyglot.PolyglotException:", "");
                appendErrorMessage("\n\n JavascriptPlugin(): Error while invoking : " + err);
                Log.warn(getWfKey(), getClass(), "Exception: ", ex);
            }
            appendStatusMessage(invokeSuccessMessage);
            retVal.forEach((k, v) -> appendStatusMessage("\n"+k + ": " + (v != null ? v.toString() : "")));

        } catch (Exception e) {
            final String err = TextUtil.replace(e.getMessage(), "org.graalvm.polyglot.PolyglotException:", "");
            appendErrorMessage("JavascriptPlugin(): Error while returning :\n\n " + err);
            Log.error(getWfKey(), getClass(), "Exception: ", e);
        }
        return retVal;
    }

    public ArrayList getOutboundMapNames() {
        ArrayList outboundMapNames = new ArrayList();
        outboundMapNames.add(CONSOLE_OUT);
        outboundMapNames.add(RESULT_OUT);
        return outboundMapNames;
    }

    public ArrayList getInboundArgumentNames() {
        ArrayList inboundArgumentNames = new ArrayList();
        inboundArgumentNames.add(JAVASCRIPT_IN);
        inboundArgumentNames.add(FUNCTION_IN);
        inboundArgumentNames.add(DEBUG_IN);
        return inboundArgumentNames;
    }

    /**
     * Gives the names of the functions declared as "var name = function" in the
     * given javaScript.
     */
    public List<String> getFunctionNames(String javascript) {
        List<String> func = new ArrayList<String>(1);
        if (javascript != null) {
            String str[] = javascript.split("\n");
            String functionName = "";
            try {
                if (str != null && str.length > 0) {
                    for (String line : str) {
                        // Only lines that begin with "var" are looked at. Lines that mention
                        // Java.type or setPluginOutValue are skipped even if they declare a
                        // function.
                        if (line != null && !line.isEmpty() && !line.contains("Java.type")
                                && !line.contains("setPluginOutValue") && line.trim().startsWith("var")) {
                            // Splitting on the whole word "var" turns "var parseJSON =
                            // function(data) {" into " parseJSON = function(data) {", and the text
                            // before "=" gives "parseJSON". A piece containing "function" but no
                            // "=" makes substring throw, which is rethrown as BridgeGateException.
                            String[] s = line.split("\\bvar\\b");
                            functionName = "";
                            for (String piece : s) {
                                if (piece.contains("function")) {
                                    int idx = piece.indexOf("=");
                                    functionName = piece.substring(0, idx).trim();
                                    func.add(functionName);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.debug(getWfKey(), getClass(), "Exception: ", e);
                throw new BridgeGateException(e.getMessage());
            }
        }
        return func;
    }

    /**
     * Gets the parameter names of the selected inbound function.
     * 
     * @param javascript the javascript string.
     * @param inBoundVal the selected function name.
     * @return inbound fun(a,b,..) parameter list
     */
    public List<String> getParameterFunction(String javascript, String inBoundVal) {
        List<String> func = new ArrayList<String>(1);
        if (inBoundVal != null && inBoundVal.length() > 0) {
            // Every "var" part whose text before the first "=" equals the name is parsed, and a
            // later match replaces an earlier one. Here javascript must not be null when the name
            // is non-empty.
            String[] parts = javascript.split("\\bvar\\b");
            if (parts != null && parts.length > 0) {
                for (String s : parts) {
                    try {
                        if (s != null && !s.isEmpty() && s.contains("=") && s.substring(0, s.indexOf("=")).trim().equals(inBoundVal)) {
                            func = getFunction(s);
                        }
                    } catch (Exception e) {
                        Log.debug(getWfKey(), getClass(), "Exception: ", e);
                    }
                }
            }
        }
        return func;
    }

    /**
     * Gives the parameters of the function in that given javaScript.
     * 
     * @param javascript javaScript as a string.
     */
    public List<String> getFunction(String javascript) {
        List<String> list = new ArrayList<String>(1);
        // st[1] is the text after the first occurrence of "function" anywhere in the part. With no
        // occurrence, st[1] throws, the error is logged, and the list stays empty.
        String[] st = javascript.split("function");
        if (st != null && st.length > 0) {
            try {
                addParameters(javascript, list, st[1]);
            } catch (Exception e) {
                Log.debug(getWfKey(), getClass(), "Exception: ", e);
            }
        }
        return list;
    }

    /**
     * Adds the parameter names of the function to the list.
     *
     * @param javascript input string.
     * @param list       the parameter list of the function.
     * @param s          the text following the "function" keyword.
     */
    private void addParameters(String javascript, List<String> list, String s) {
        if (s != null && !s.isEmpty()) {
            String parameterText = "";
            // Text up to the first ")". For "(a, b) {", this gives [a, b]. With no ")", substring
            // throws, parameterText stays "" and nothing is added.
            int idx = s.indexOf(")");
            try {
                parameterText = s.substring(0, idx);

            } catch (Exception e) {
                Log.debug(getWfKey(), getClass(), "Exception: ", e);
            }

            if (parameterText != null && parameterText.length() > 0) {

                parameterText = parameterText.trim();
                if (parameterText.startsWith("(")) {
                    parameterText = parameterText.substring(1);
                }

                if (parameterText.contains(",")) {
                    String[] parameters = parameterText.split(",");
                    for (String item : parameters) {
                        if (item != null && !item.isEmpty()) {
                            // All whitespace, including line breaks, is removed from each name.
                            list.add(item.trim().replaceAll("(\\r|\\n|\\s)", ""));
                        }
                    }
                } else if (!parameterText.trim().isEmpty()) {
                    list.add(parameterText.trim().replaceAll("(\\r|\\n|\\s)", ""));
                }
            }
        }
    }

    /**
     * Will get the list of setPluginOutValue() functions within func() or at root
     * level of script
     * 
     * @param javascript, input broken up javaScript.
     * @param value,  the method value.
     * @return outbound list of fun(a,b,..) method.
     */
    private List<String> getOutboundFunction(String javascript, String value) {
        List<String> list = new ArrayList<String>(1);
        if (javascript != null && javascript.contains("setPluginOutValue")) {
            // Each piece after a setPluginOutValue call whose trimmed text starts with "(" is
            // parsed. For ("FIRST NAME", obj.first_name); the first argument with its surrounding
            // quotes removed gives FIRST NAME.
            String[] st = javascript.split("setPluginOutValue");
            if (st != null && st.length > 0) {
                for (String s : st) {
                    try {
                        if (s != null && !s.isEmpty() && s.trim().startsWith("(")) {
                            String argumentText = "";
                            int idx = s.indexOf(")");
                            try {
                                argumentText = s.substring(0, idx);

                            } catch (Exception e) {
                                Log.debug(getWfKey(), getClass(), "Exception: ", e);
                                // A call with "(" but no ")" ends outbound name discovery with a
                                // BridgeGateException.
                                throw new BridgeGateException(e.getMessage());

                            }

                            if (argumentText != null && argumentText.length() > 0) {
                                argumentText = argumentText.trim();
                                if (argumentText.startsWith("(")) {
                                    argumentText = argumentText.substring(1);
                                }

                                if (argumentText.contains(",")) {
                                    String[] arguments = argumentText.split(",");
                                    if (arguments != null && arguments.length > 0) {
                                        // We're starting at index 0 when getting the first OUT value
                                        // <br>JavaScript: setPluginOutValue("first", fname);
                                        // <br>INDEX: 0            1
                                        String outName = arguments[0].trim().replaceAll("^\"|\"$", "");
                                        list.add(outName);
                                    }
                                } else {
                                    // With a single argument, the text is kept as written, quotes
                                    // included.
                                    list.add(argumentText.trim());
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.debug(getWfKey(), getClass(), "Exception: ", e);
                        throw new BridgeGateException(e.getMessage());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gets function parameter list.
     * 
     * @param javascript input string.
     * @return list of function params
     */
    public List<Object> getFunctionParams(String javascript) {
        List<Object> list = new ArrayList<>();
        String[] st = javascript.split("function");
        
        // st[1] contains the argument list. i.e. "ping(data, type, dest)" should be converted to "data, type, dest"
        String functionParam = st[1].substring(st[1].indexOf("(") + 1, st[1].indexOf(")"));
        if (functionParam.contains(",")) {
            String[] parameters = functionParam.split(",");
            for (String param : parameters) {
                list.add(param.replaceAll("\\s+", ""));
            }
        } else {
            list.add(functionParam.replaceAll("\\s", ""));
        }
        return list;
    }

    /**
     * Returns Inbound arguments based on the workflow configuration. Inbound
     * arguments contain Javascript (code to execute) and parameters (arguments
     * for the Javascript method).
     *
     * @param plugin the plugin
     * @return the inbound argument names
     */
    public ArrayList getInboundArgumentNames(Plugin plugin) {
        ArrayList inboundArgumentNames = new ArrayList();
        if (plugin != null && plugin.getInboundFieldList() != null && hasJavascript(plugin.getInboundFieldList())) {
            inboundArgumentNames.add(JAVASCRIPT_IN);
            ArrayList<String> debugValues = new ArrayList<>();

            String inValue = getInValue(JAVASCRIPT_IN, plugin.getInboundFieldList());
            List<String> key = getFunctionNames(inValue);
            if (key != null && !key.isEmpty()) {
                // FUNCTION is offered as a choice of the declared function names; it is free text
                // only when none are found.
                inboundArgumentNames.add(new PluginInboundArg(FUNCTION_IN, key.toArray(new String[0])));

            } else {
                inboundArgumentNames.add(FUNCTION_IN);
            }

            try {
                String inBoundVal = getInValue(FUNCTION_IN, plugin.getInboundFieldList());
                debugValues.add("TRUE");
                debugValues.add("FALSE");
                inboundArgumentNames.add(new PluginInboundArg(DEBUG_IN, debugValues));
                // Parameter names are appended after JAVASCRIPT, FUNCTION and DEBUG. They become
                // inbound arguments that execute later reads by name.
                List<String> params = getParameterFunction(inValue, inBoundVal);
                if (params != null && !params.isEmpty()) {
                    for (String s : params) {
                        inboundArgumentNames.add(s);
                    }
                }
            } catch (Exception e) {
                Log.debug(getWfKey(), getClass(), "Exception: ", e);
            }

        } else {
            inboundArgumentNames = getInboundArgumentNames();
        }
        return inboundArgumentNames;
    }

    /**
     * Returns Outbound arguments based on the workflow configuration. Outbound
     * arguments contain the console, the result and the names set through
     * setPluginOutValue() in the Javascript.
     *
     * @param plugin the plugin
     * @return the outbound map names
     */
    public ArrayList getOutboundMapNames(Plugin plugin) {
        ArrayList<String> outboundMapNames = new ArrayList<>();
        if (plugin != null && plugin.getInboundFieldList() != null && hasJavascript(plugin.getInboundFieldList())) {
            outboundMapNames.add(CONSOLE_OUT);
            outboundMapNames.add(RESULT_OUT);
            String outValue = getInValue(CONSOLE_OUT, plugin.getInboundFieldList());
            String inValue = getInValue(JAVASCRIPT_IN, plugin.getInboundFieldList());

            // Names are added in script order after CONSOLE and RESULT, and duplicates are kept.
            List<String> outNames = getOutboundFunction(inValue, outValue);
            if (outNames != null && !outNames.isEmpty()) {
                for (String s : outNames) {
                    outboundMapNames.add(s);
                }
            }
        } else {
            outboundMapNames = getOutboundMapNames();
        }
        return outboundMapNames;
    }

    /**
     * Checks for javascript arguments in the list.
     *
     * @param inboundFieldList the inbound field list
     * @return true, if successful
     */
    private boolean hasJavascript(List<Object> inboundFieldList) {
        boolean hasJavascript = false;
        for (Object inboundField : inboundFieldList) {

            if (inboundField instanceof Field) {
                // Only Field entries count; other objects in the list are ignored.
                if (JAVASCRIPT_IN.equals(((Field) inboundField).getArgName())) {
                    hasJavascript = true;
                    break;
                }
            }
        }
        return hasJavascript;
    }

    /**
     * Gets inbound argument value.
     *
     * @param argName          argument name
     * @param inboundFieldList the inbound field list
     * @return retVal value for the given argument
     */
    private String getInValue(String argName, List<Object> inboundFieldList) {
        // "" when no Field has this name. The first matching Field wins.
        String retVal = "";
        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field) {
                if (argName.equals(((Field) inboundField).getArgName())) {
                    retVal = ((Field) inboundField).getValue();
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * The main method.
     *
     * @param args the arguments
     * @throws Exception
     */
    public static void main(String args[]) throws Exception {
        JavaScriptPlugin jp = new JavaScriptPlugin();
        HashMap<String, String> inputArgs = new HashMap<String, String>();
        inputArgs.put(JAVASCRIPT_IN, "" +
                "var parseJSON = function(data) {\n" +
                "\tvar obj = JSON.parse(data);\n" +
                " \n" +
                "    setPluginOutValue(\"FIRST NAME\", obj.first_name);\n" +
                "    setPluginOutValue(\"LAST NAME\", obj.last_name);\n" +
                "    setPluginOutValue(\"DOB\", obj.dob);\n" +
                "    setPluginOutValue(\"STATE\", obj.state);\n" +
                "    return obj.first_name+\" \" +obj.last_name;\n" +
                "}");
        inputArgs.put(FUNCTION_IN, "parseJSON");

        HashMap<String, String> outArgs = jp.execute(inputArgs);
        System.out.println(outArgs.toString());
    }
}
