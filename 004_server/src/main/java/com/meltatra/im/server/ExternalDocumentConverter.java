package com.meltatra.im.server;

import com.sun.im.provider.MessageConverter;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ExternalDocumentConverter extends MessageConverter {
    static final String INPUTFILE_MACRO = "%i";
    static final String OUTPUTFILE_MACRO = "%o";
    static final String FILENAME_MACRO = "%f";
    static final String CONTENTTYPE_MACRO = "%c";

    static final String FORMAT_OPTION = "iim_server.conversion.external.command";

    /**
     * Read once, when the class is loaded.
     */
    static String _cmdFormat;

    static {
        ServerConfig sc = ServerConfig.getServerConfig();
        _cmdFormat = sc.getSetting(FORMAT_OPTION);
    }

    /**
     * convert plugin implementation
     */
    public void convert(MessagePart part) throws Exception {
        Log.debug("Invoking external converter: ");
        String contentType = part.getContentType();
        // Parts with a text/ content type are never converted.
        if (!contentType.startsWith("text/")) {
            InputStream in = part.getInputStream();

            InputStream converted =
                convertAttachment(contentType, part.getContentName(), in);

            // The stream returned decides the outcome. The same stream leaves the part as is, null
            // empties it, and anything else replaces it.
            if (converted == in) {
                // No change, do nothing.
            } else if (converted == null) {
                part.clearContent();
            } else {
                // set to null content type to force content type detection
                // based on the converted content.
                part.setContent(converted, null);
            }
        }
    }

    /**
     * convert public API
     */

    public InputStream convertAttachment(String type,
                                         String filename,
                                         InputStream in)
        throws Exception {

        // copy the input stream to a temporary file
	File inputFile = File.createTempFile("edc_", null);
        FileOutputStream fos = new FileOutputStream(inputFile, false);
        byte[] b = new byte[1024];
        int len;
        while ((len = in.read(b)) != -1) {
	    fos.write(b, 0, len);
        }
        fos.close();
	// The output path is the input path plus ".cvt", e.g. edc_123.tmp becomes edc_123.tmp.cvt.
	String outputFileName = inputFile.getAbsolutePath() + ".cvt";

	// substitute the macros in the configured command
	String cmd = StringUtility.substitute(_cmdFormat,
					      INPUTFILE_MACRO,
                                              inputFile.getAbsolutePath());
        cmd = StringUtility.substitute(cmd,
				       OUTPUTFILE_MACRO,
                                       outputFileName);
	
	cmd = StringUtility.substitute(cmd, CONTENTTYPE_MACRO, type);
	cmd = StringUtility.substitute(cmd, FILENAME_MACRO, filename == null ? "" : filename);

        // substitute per argument so values cannot add arguments
        StringTokenizer st = new StringTokenizer(_cmdFormat);
        String[] cmdArray = new String[st.countTokens()];
        for (int k = 0; k < cmdArray.length; k++) {
            String arg = StringUtility.substitute(st.nextToken(), INPUTFILE_MACRO, inputFile.getAbsolutePath());
            arg = StringUtility.substitute(arg, OUTPUTFILE_MACRO, outputFileName);
            arg = StringUtility.substitute(arg, FILENAME_MACRO, filename == null ? "" : filename);
            cmdArray[k] = StringUtility.substitute(arg, CONTENTTYPE_MACRO, type);
        }

        Log.debug("Invoking external command: " + cmd);
        Process p = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
        p.getOutputStream().close();
        InputStream pout = p.getInputStream();
        while (pout.read(b) != -1) {
            // discard the converter's console output
        }
        pout.close();
        p.getErrorStream().close();
        int status = p.waitFor();
	Log.debug("external command status: " + status);
	inputFile.delete();
	// Status -1 means the result is in the output file; if that file is missing, null is returned
	// and the part's content is cleared. Status 0 returns the original stream, which convert
	// treats as unchanged. On Unix an exit status of -1 arrives as 255.
	switch(status == 255 ? -1 : status) {
        case -1:
            // external file converter will return -1
	    // meaning that the output file is returned.
	    FileInputStream out = null;
            File outputFile = new File(outputFileName);
            if (outputFile.exists()) {
		out = new FileInputStream(outputFile);
		outputFile.delete();
            } 
            return out;	

        case 0:
	    // return same input stream, do nothing
	    return in;

        default:
            // any other status is a failure
            throw new Exception("converter failed with status " + status);
	}
    }

}
