/*
 * Decodes a Base64 or Base64URL string from the DATA argument and writes the resulting bytes to
 * the file named by TARGET_FILE. Missing parent directories are created first. execute reads and
 * normalises the arguments, then hands the string and target file to decode, which streams the
 * characters through Guava's decoder straight into the file. I/O failures are reported as an error
 * on the workflow session rather than thrown, and the returned map is always empty.
 */
package com.plugin;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSink;
import com.google.common.io.CharSource;
import com.google.common.io.Files;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.plugin.Iplugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Base64DecodingPlugin extends PluginBase implements Iplugin {

	@Override
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		HashMap<String, String> result = new HashMap<String, String>();

		String data = args.get("DATA");
		String fileName = args.get("TARGET_FILE");
		fileName = fileName != null ? FileUtil.makePathConsistant(fileName) : fileName;
		String method = args.get("METHOD");

		// Missing or empty DATA or TARGET_FILE makes the call a silent no-op: nothing is written
		// and no error message is recorded.
		if (data != null && !data.isEmpty() && fileName != null && !fileName.isEmpty()) {
			try {				
				File file = new File(fileName);
				// Without this, writing to a path whose directories do not exist yet would fail
				// with an IOException.
				Files.createParentDirs(file);
				decode(data, file, method);
			}
			catch(IOException e) {
				getWfSession().appendErrorMessage("Could not decode data: " + e.getMessage(), getWfItemId());
			}
		}

		return result;	
	}

	
	private void decode(String data, File file, String method) throws IOException  {
		try {
			CharSource source = CharSource.wrap(data);
			ByteSink target = Files.asByteSink(file);						
			// Only the exact, case-sensitive value BASE64URL selects the URL-safe alphabet; null
			// or any other METHOD falls back to standard Base64. Invalid input surfaces from
			// copyTo as an IOException.
			if ("BASE64URL".equals(method)) {
				BaseEncoding.base64Url().decodingSource(source).copyTo(target);
			}
			else {
				BaseEncoding.base64().decodingSource(source).copyTo(target);			
			}
		}
		catch(IOException e) {
			// The exception is printed and rethrown so execute can record its message on the
			// workflow session.
			e.printStackTrace();
			throw e;
		}	
	}
	
	public ArrayList getInboundArgumentNames() {
		ArrayList<PluginInboundArg> inboundArgs = new ArrayList<PluginInboundArg>();				
		inboundArgs.add(new PluginInboundArg("METHOD", new String[]{"BASE64", "BASE64URL"}));
		inboundArgs.add(new PluginInboundArg("DATA", new String[0]));			
		inboundArgs.add(new PluginInboundArg("TARGET_FILE", new String[0]));
		return inboundArgs;
	}
	public ArrayList getOutboundMapNames() {
		ArrayList<String> outbound = new ArrayList<String>();		
		return outbound;
	}
	
	@Override
	public String getPluginDescription() {
		return "Base64 decode data to file. Optionally choose BASE64URL.";
	} 
}
