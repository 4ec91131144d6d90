/*
 * Converts a DICOM file to JSON or XML with the dcm4che Dcm2Json or Dcm2Xml tools, either writing
 * a destination file or returning the text in the output map. The plugin framework calls execute
 * with the inbound argument map, whose keys getInboundArgumentNames lists. execute checks the
 * source folder and file, then picks the file path or the session path. The session path converts
 * into a temporary file and reads it back. Results go into a map keyed by the names from
 * getOutboundMapNames.
 */
package com.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.dcm4che3.tool.dcm2json.Dcm2Json;
import org.dcm4che3.tool.dcm2xml.Dcm2Xml;

public class DICOMConverterPlugin extends PluginBase{

	private static final long serialVersionUID = 1L;

		
	/**
	 * Runs execute once with sample arguments for the session feature in JSON, logging any failure
	 * at debug level instead of rethrowing it.
	 */
	public static void main(String args[]){

		HashMap hm = new HashMap();
		try {
			hm.put("FEATURE","Dicom To Session"); //Dicom To File or Dicom To Session
			hm.put("SOURCE_FILE_LOCATION","C:/Users/sampleuser/Downloads");
			hm.put("SOURCE_FILE_NAME","0002.dcm");
			hm.put("DESTINATION_FILE_LOCATION",null);
			hm.put("DESTINATION_FILE_NAME",null);
			hm.put("FORMAT","JSON");
			
			DICOMConverterPlugin dcmObj = new DICOMConverterPlugin();
			dcmObj.execute(hm);

		}
		catch(Exception e)
		{
			Log.debug(DICOMConverterPlugin.class,
					"ERROR in DICOMConverterPlugin: " + e.getMessage());
		}

	}

	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("PLUGIN_DESC_DICOM_CONVERTER_PLUGIN"); 
	}

	/**
	 * Argument keys are read as Strings, so a non-String value fails with ClassCastException. A
	 * missing SOURCE_FILE_LOCATION reaches new File(null) and FEATURE or FORMAT are dereferenced
	 * without null checks.
	 */
	public HashMap execute(HashMap args) throws BridgeGateException {


		String sourcePath;
		String sourceFileLocation;
		String destinationPath;
		String sourceFileName;
		String destinationFileLocation;
		String destinationFileName;
		String feature;
		String format;
		HashMap retrieveValues = new HashMap();

		sourceFileLocation = (String)args.get("SOURCE_FILE_LOCATION");
		File f = new File(sourceFileLocation);
		if (!f.exists()) { 
			throw new BridgeGateException(LocalizedText.getLocalizedString("SOURCE_PATH_EXCEPTION"));
		} else {
			sourceFileName = (String)args.get("SOURCE_FILE_NAME");
			// The file name is joined to the folder with the platform separator, so a name holding
			// its own path parts is resolved under the folder.
			sourcePath = sourceFileLocation+File.separator+sourceFileName;
			File dicomSourceFile = new File(sourcePath);
			if(!dicomSourceFile.exists()){
				throw new BridgeGateException(LocalizedText.getLocalizedString("SOURCE_FILE_EXCEPTION"));
			} else {
				feature = (String)args.get("FEATURE");
				destinationFileLocation = (String)args.get("DESTINATION_FILE_LOCATION");
				destinationFileName = (String)args.get("DESTINATION_FILE_NAME");
				format = (String)args.get("FORMAT");

				//If feature is Dicom To File and if destinationFileLocation or destinationFileName does not have any input, then throw an exception
				if((destinationFileLocation != null && destinationFileName != null) || !feature.equals("Dicom To File")){
				// Reached when both destination values are given or the feature is anything but
				// "Dicom To File"; otherwise the final throw below fires.
				retrieveValues.put("DESTINATION_FILE_LOCATION",destinationFileLocation);
				retrieveValues.put("FORMAT",format);

					if((destinationFileLocation != null && destinationFileName != null)){
						// Any string with a letter, digit, space or other symbol matches, so
						// directory creation is skipped only when both values are empty or made
						// only of underscores. mkdirs also creates missing parents; the exists
						// check afterward is what reports a folder that could not be made.
						if(destinationFileLocation.matches(".*\\d+.*") || destinationFileLocation.matches(".*[a-zA-Z]+.*") || destinationFileLocation.matches(".*\\s+.*") || destinationFileLocation.matches(".*[^\\w\\s]+.*") || 
								destinationFileName.matches(".*\\d+.*") || destinationFileName.matches(".*[a-zA-Z]+.*") || destinationFileName.matches(".*\\s+.*") || destinationFileName.matches(".*[^\\w\\s]+.*")){
							File fileObj = new File(destinationFileLocation);
							fileObj.mkdirs();
							f = new File(destinationFileLocation);
							if (!f.exists()) { 
								throw new BridgeGateException(LocalizedText.getLocalizedString("DESTINATION_PATH_EXCEPTION"));
							}
						}

						destinationPath = destinationFileLocation+File.separator+destinationFileName;
						File dicomDestinationFile = new File(destinationPath);
						// The check uses contains, so "scan.xml.json" with FORMAT JSON is
						// rejected, while mixed case such as ".Xml" is not caught.
						if(format.equals("JSON") && ((destinationFileName.contains(".xml") || destinationFileName.contains(".XML")))){
							throw new BridgeGateException("FIle format is "+format+" and destination file Name is "+destinationFileName+". Either change the format or change the extension of destination file name.");
						}
						else if(format.equals("XML") && ((destinationFileName.contains(".json") || destinationFileName.contains(".JSON")))){
							throw new BridgeGateException("FIle format is "+format+" and destination file name is "+destinationFileName+". Either change the format or change the extension of destination file name.");
						}
						else {
							try {
								// Only "Dicom To File" writes the destination and returns here; a
								// FORMAT other than JSON or XML writes nothing yet still returns.
								// The session feature with destination values falls through to the
								// temporary-file conversion below.
								if(feature.equals("Dicom To File")){
									if(format.equals("JSON")){
										Dcm2Json obj = new Dcm2Json();
										obj.convert(dicomSourceFile, dicomDestinationFile);
									} else if(format.equals("XML")){
										Dcm2Xml obj = new Dcm2Xml();
										obj.convert(dicomSourceFile, dicomDestinationFile);
									}
								return retrieveValues;
								}
							} catch (Exception e) {
								appendErrorMessage("Error converting Dicom file to desire file format: "+e.getMessage());
								return retrieveValues;
							}
						}
					}
					File tempFile = null;
					try {
						// The converter writes to a stream, so its output goes to a temporary file
						// first and is then read back into memory.
						tempFile = File.createTempFile("dicom", ".txt");
						try (OutputStream os = new FileOutputStream(tempFile)) {
							// Any FORMAT other than JSON produces XML on this path.
							if(format.equals("JSON")){
								Dcm2Json obj = new Dcm2Json();
								obj.convert(dicomSourceFile, os);
							} else {
								Dcm2Xml obj = new Dcm2Xml();	
								obj.convert(dicomSourceFile, os);
							}
						}

						ByteArrayOutputStream output = new ByteArrayOutputStream();
						try (InputStream is = new FileInputStream(tempFile)) {
							int length;
							byte[] byteArray = new byte[1024];

							// Copies the file in 1024-byte chunks until read returns -1 at end of
							// file.
							while ((length = is.read(byteArray)) != -1) {
								output.write(byteArray, 0, length);
							}
						}
						// Bytes are decoded as UTF-8 to form the FILE_OUTPUT value; a conversion
						// failure is appended as an error and leaves FILE_OUTPUT unset.
						String text = output.toString("utf-8");
						System.out.println(text);

						retrieveValues.put("FILE_OUTPUT",text);

					} catch (Exception e) {
						appendErrorMessage("Error converting Dicom file to desire file format: "+e.getMessage());
					} finally {
						// Deletion in finally removes the temporary file whether or not conversion
						// or reading failed.
						if (tempFile != null)
							tempFile.delete();
					}
					return retrieveValues;
				}
				throw new BridgeGateException(LocalizedText.getLocalizedString("PATH_AND_FILE_MISSING_EXCEPTION"));
			}
		}
	}

	/**
	 * Names the keys execute may put into its result map.
	 */
	public ArrayList getOutboundMapNames() {

		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("FILE_OUTPUT");
		outboundMapNames.add("DESTINATION_FILE_LOCATION");
		outboundMapNames.add("FORMAT");

		return outboundMapNames;

	}

	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		// FEATURE and FORMAT are offered as fixed choices; the other arguments are free values.
		inboundArgumentNames.add(new PluginInboundArg("FEATURE", new String[] {"Dicom To File","Dicom To Session"}));
		inboundArgumentNames.add("SOURCE_FILE_LOCATION");
		inboundArgumentNames.add("SOURCE_FILE_NAME");
		inboundArgumentNames.add("DESTINATION_FILE_LOCATION");
		inboundArgumentNames.add("DESTINATION_FILE_NAME");
		inboundArgumentNames.add(new PluginInboundArg("FORMAT", new String[] {"JSON","XML"}));

		return inboundArgumentNames;

	}
}
