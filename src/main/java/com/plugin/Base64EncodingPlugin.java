/*
 * Reads the file named by FILE, encodes its bytes as Base64 or Base64URL and returns the text
 * under RESULT, optionally deleting the file afterwards. execute checks that the file exists,
 * delegates to encode, and deletes the file only after encoding succeeds. encode streams the bytes
 * through a Guava encoding stream into an in-memory StringBuilder, so the whole encoded file is
 * held in memory at once. Failures are appended to the workflow session as an error and leave
 * RESULT absent.
 */
package com.plugin;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSource;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.plugin.Iplugin;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class Base64EncodingPlugin extends PluginBase implements Iplugin {
	/**
	 * Key that execute reads and getInboundArgumentNames advertises, so both stay in step.
	 */
	private static final String DELETE_FILE = "DELETE_FILE";

	@Override
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		HashMap<String, String> result = new HashMap<String, String>();

		String fileName = args.get("FILE");
		fileName = fileName != null ? FileUtil.makePathConsistant(fileName) : fileName;
		String method = args.get("METHOD");
		// parseBoolean ignores case and gives false for null or any value other than "true", so a
		// missing DELETE_FILE keeps the file.
		boolean delete = Boolean.parseBoolean(args.get(DELETE_FILE));
		
		if (fileName != null && !fileName.isEmpty()) {
			File file = new File(fileName);
			// A missing file, like an empty name, returns an empty map without any error message.
			if (file.exists()) {
				try {
					CharSequence encoded = encode(file, method);			
					result.put("RESULT", encoded.toString());
					// Deletion comes after RESULT is stored; if encode throws, control jumps to
					// the catch first and the file is kept.
					if (delete) {
						file.delete();
					}
				}
				catch(IOException e) {
					getWfSession().appendErrorMessage("Could not encode file " + fileName + ": " + e.getMessage(), getWfItemId());
				}
			}
		}

		return result;	
	}

	
	private CharSequence encode(File file, String method) throws IOException  {
		StringBuilder data = new StringBuilder(); 
		try {
			ByteSource source = Files.asByteSource(file);
			
			// The URL variant omits padding while the standard one keeps it: a single input byte
			// encodes to four characters with standard Base64 (two data characters plus two '=')
			// but to only two with BASE64URL.
			if ("BASE64URL".equals(method)) {
				// Resources close in reverse order, so the encoding stream is closed first and
				// flushes its final partial group into the writer; data is complete only after
				// this block ends.
				try (Writer writer = CharStreams.asWriter(data);
						OutputStream outputStream = BaseEncoding.base64Url().omitPadding().encodingStream(writer)) {					
					source.copyTo(outputStream);										
				}
			}
			else {
				try (Writer writer = CharStreams.asWriter(data);
						OutputStream outputStream = BaseEncoding.base64().encodingStream(writer)) {					
					source.copyTo(outputStream);										
				}			
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
		// The StringBuilder itself is returned as the CharSequence; execute converts it with
		// toString.
		return data;
	}
	
	public ArrayList getInboundArgumentNames() {
		ArrayList<PluginInboundArg> inboundArgs = new ArrayList<PluginInboundArg>();				
		inboundArgs.add(new PluginInboundArg("METHOD", new String[]{"BASE64", "BASE64URL"}));
		inboundArgs.add(new PluginInboundArg("FILE", new String[0]));
		inboundArgs.add(new PluginInboundArg(DELETE_FILE, new String[]{"TRUE", "FALSE"}));
		return inboundArgs;
	}
	public ArrayList getOutboundMapNames() {
		ArrayList<String> outbound = new ArrayList<String>();		
		outbound.add("RESULT");
		return outbound;
	}
	
	@Override
	public String getPluginDescription() {
		return "Base64 encode file data to string. optionally choose Base64URL and optionally choose to delete the file.";
	}
	
}
