package com.evrinex.framework.util;

import com.evrinex.framework.Initializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Image utilities which depend on ImageMagick installation.
 *
 */
public class ImageMagickUtils {
	
	static {
		Initializer.init();
	}
	
	// this class needs its own logger
	private static final Logger logger = Logger.getLogger(ImageMagickUtils.class);
    
    // load the resize command from properties file
    private static final String resizeCommand = PropertiesManager.getProperties().getProperty("com.evrinex.imagemagick.resize.command"); 
    private static final String convertCommand = PropertiesManager.getProperties().getProperty("com.evrinex.imagemagick.convert.command");
    
    // strings of name/value pairs for shell exe, first field=name, second=value, delimiter is '|'
    private static final String[] commandEnv = extractEnv(PropertiesManager.getProperties().getProperty("com.evrinex.imagemagick.resize.env"));

    private static String[] extractEnv( String envTokens ) {
        if ( envTokens == null ) return null;
        StringTokenizer tok = new StringTokenizer( envTokens, "|");
        String[] retVal = new String[tok.countTokens()];
        int ii=0;
        while ( tok.hasMoreTokens() )
            retVal[ii++] = tok.nextToken();
        return retVal;
    }
    
    /**
     * Convert an image using ImageMagick convert
     * @param inputFileName input file name
     * @param outputFileName output name
     * @return true if the conversion succeeded
     */
    public static boolean convertImage(String inputFileName, String outputFileName) {
    	
    	boolean convertWorked = false;
      	if (convertCommand != null) {
        	 logger.info("ImageMagick start convert Image: " + inputFileName);
             try {
            	// process the command for this call
            	String cmd = convertCommand;
                // convert the image, with the input and output file names for the place-holders
            	Process procCmd = Runtime.getRuntime().exec(execArgs(cmd, inputFileName, outputFileName), commandEnv);
            	// read its output while it runs, so that it cannot block on a full pipe
            	byte[][] output = readOutput(procCmd);
            	// wait for process to complete
            	int exitVal = procCmd.waitFor();
                // if it didn't work, then ... report the error in logs
                if (exitVal != 0 ) {
                	reportProcError( output, inputFileName + "-->" + outputFileName );
                	convertWorked = false;
                }
                else {
                	convertWorked = true;
                	logger.info("ImageMagick END convert Image: " + inputFileName);
                }
            }
            catch (Exception e) {
           	 	logger.error("ImageMagick convert threw unexpected Exception for input file " + inputFileName + " and output file " + outputFileName);
       	 		convertWorked = false;      
            }
    	}
        return convertWorked;

    }
    
    
    /**
     * Resize an image using ImageMagick resize command
     * @param inputFileName input file name
     * @param outputFileName output name
     * @return true if the resize succeeded
     */
    
    public static boolean resizeImage( String inputFileName, String outputFileName, int width, int height) {
    	
    	boolean resizeWorked = false;
    	if (resizeCommand != null) {
        	 logger.info("ImageMagick START Resize Image: " + inputFileName);

             try {
            	// process the command for this call
            	String cmd = resizeCommand;
            	String execCmd = null;
            	// substitute the width and height parameters into the command
            	execCmd = cmd.replace("%w", Integer.toString(width));
            	execCmd = execCmd.replace("%h", Integer.toString(height));
                // resize the image, with the input and output file names for the place-holders
            	Process procCmd = Runtime.getRuntime().exec(execArgs(execCmd, inputFileName, outputFileName), commandEnv);
            	// read its output while it runs, so that it cannot block on a full pipe
            	byte[][] output = readOutput(procCmd);
            	// wait for process to complete
            	int exitVal = procCmd.waitFor();
                // if it didn't work, then ... report the error in logs
                if (exitVal != 0 ) {
                	reportProcError( output, inputFileName + "-->" + outputFileName );
                	resizeWorked = false;
                }
                else {
                	resizeWorked = true;
                	logger.info("ImageMagick END Resize Image: " + inputFileName);
                }
            }
            catch (Exception e) {
           	 	logger.error("ImageMagick resize threw unexpected Exception for input file " + inputFileName + " and output file " + outputFileName);
       	 		resizeWorked = false;
      
            }
    	}
        return resizeWorked;

    }

    /**
     * Splits the command into its words, then substitutes the input and output file names for
     * the place-holders, so that a file name with spaces stays one argument.
     */
    private static String[] execArgs(String execCmd, String inputFileName, String outputFileName) {
    	StringTokenizer tok = new StringTokenizer(execCmd);
    	String[] args = new String[tok.countTokens()];
    	for (int ii = 0; ii < args.length; ii++)
    		args[ii] = tok.nextToken().replace("<1>", inputFileName).replace("<2>", outputFileName);
    	return args;
    }

    /**
     * Reads the process's stderr (on a second thread) and stdout to their ends.
     * @return the stderr bytes and the stdout bytes
     */
    private static byte[][] readOutput(Process procCmd) throws IOException, InterruptedException {
    	ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    	Thread errReader = IOUtils.drain(procCmd.getErrorStream(), errBytes);
    	ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    	IOUtils.transfer(procCmd.getInputStream(), outBytes);
    	errReader.join();
    	return new byte[][] { errBytes.toByteArray(), outBytes.toByteArray() };
    }

    private static void reportProcError(byte[][] output, String entity) {
    	// the first 1024 bytes of each
    	byte[] errBytes = Arrays.copyOf(output[0], 1024);
    	byte[] outBytes = Arrays.copyOf(output[1], 1024);
    	logger.error( "ImageMagick FAILED Resize Image: " + entity + " resize exec error stderr: " + new String(errBytes));
    	logger.error( "ImageMagick FAILED Resize Image: " + entity + " resize exec error stdout: " + new String(outBytes));
    }
    
    public static void main (String[] args) {
    	StopWatch watch = new StopWatch();
    	watch.start();
    	resizeImage("c:\\test.jpg", "c:\\test.thumb.jpg", 200, 200);
    	watch.stopNPrint();
    }
    
}
