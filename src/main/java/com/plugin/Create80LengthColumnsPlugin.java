/*
 * Reflows a file in place by inserting a separator after every chunk of up to 80 bytes, then
 * rewriting the file with the result. execute reads the whole file into memory, deletes it and
 * writes the joined text back under the same path, returning an empty map.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.util.FileUtil;
import com.oidev.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Create80LengthColumnsPlugin extends PluginBase {

	private static final long serialVersionUID = 1L;

	public Create80LengthColumnsPlugin() {
	}

	public static void main(String args[]) {
		try {
			HashMap hm = new HashMap();
			hm.put("FILE_LOCATION", "./80co.in");
			hm.put("INSERT_STRING", "|");
			Create80LengthColumnsPlugin c80 = new Create80LengthColumnsPlugin();
			c80.execute(hm);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getPluginDescription() {
		return LocalizedText.encodeKey("ENCRYPT_Create80LengthColumnsPlugin_DESCR");
	}

	@Override
	public HashMap execute(HashMap args) throws BridgeGateException {
		Log.debug(this.getWfKey(), this.getClass(), "*********** START Create80LengthColumnsPlugin EXECUTE **************");
		HashMap retVal = new HashMap();

		try {
			String fileName = (String) args.get("FILE_LOCATION");
			fileName = (fileName != null) ? FileUtil.makePathConsistant(fileName) : fileName;
			String insertString = (String) args.get("INSERT_STRING");
			// A missing or empty INSERT_STRING falls back to a newline, giving lines of up to 80
			// characters.
			if (insertString == null || insertString.length() == 0)
				insertString = "\n";
			try(InputStream input = new FileInputStream(fileName)) {
				byte[]bytes = new byte[80];
				int numRead = 0;
				StringBuffer buffer = new StringBuffer();
				// The separator follows every chunk, including the last: a 170-byte file with |
				// becomes 80 bytes, |, 80 bytes, |, 10 bytes, |. An empty file reads -1 at once
				// and is rewritten empty.
				while ((numRead = input.read(bytes)) >= 0) {
					// Bytes are decoded with the platform default charset.
					buffer.append(new String(bytes, 0, numRead));

					Log.debug(this.getWfKey(), this.getClass(), "Appending " + numRead + " bytes: " + new String(bytes));
					buffer.append(insertString);
					// A fresh array each pass keeps the next full-array log string from showing
					// leftovers of a previous chunk past numRead.
					bytes = new byte[80];
				}
				Log.debug(this.getWfKey(), this.getClass(), "Closing source file " + fileName);
				File file = new File(fileName);
				Log.debug(this.getWfKey(), this.getClass(), "Deleting source file " + fileName);
				file.delete();
				Log.debug(this.getWfKey(), this.getClass(), "Creating new file " + fileName);
				try(BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
					Log.debug(this.getWfKey(), this.getClass(), "Writing data to file size=" + buffer.length());
					out.write(buffer.toString());
				}
			}
		} catch (Exception e) {
			Log.debug(this.getWfKey(), this.getClass(), "*********** EXCEPTION **************");
			e.printStackTrace();
			// Any failure, including a null FILE_LOCATION reaching FileInputStream, is rethrown as
			// a BridgeGateException carrying only the message.
			throw new BridgeGateException(e.getMessage());
		}

		Log.debug(this.getWfKey(), this.getClass(), "*********** END Create80LengthColumnsPlugin EXECUTE NO EXCEPTIONS **************");
		return retVal;
	}

	@Override
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		return outboundMapNames;
	}

	@Override
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("FILE_LOCATION");
		inboundArgumentNames.add("INSERT_STRING");
		return inboundArgumentNames;
	}

}
