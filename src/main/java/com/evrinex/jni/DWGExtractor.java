package com.evrinex.jni;

/**
 * JNI interface class for the DWG content parser
 */
public class DWGExtractor
{
    /**
     * Loads JNI library DesignFileParser.AutoCAD.
     * After that the native methods of the JNI routines can be called.
     */
    static 
    {
        try {        
			System.out.println("java.library.path is: '" + System.getProperty("java.library.path") + "'.");
            System.loadLibrary("DesignFileParser.AutoCAD");
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);            
        }
    }
    
    /**
     * Sets up the initial conditions in order to use the DWG content parser.
     * Must be the first function call invoked.
     * @param log Access to the Log interface implementation.
     */
    public native void start(Log log);

    /**
     * Performs the DWG files content extraction
     * @param fileName File name which is used to perform content extraction.
     * @param holder Holder object which stores a result XML string and an error status 
     *                                                     of the extraction (0 = success).
     */
    public native void extract(String fileName, Holder holder);
    
    /**
     * Releases all used resources instantiated from this library.
     * Must be called as the last function call.
     * 
     */
    public native void stop();      

    public void run() throws Exception {	    
        // anonymous class that implement the Log interface to
        // handle parser messages
        Log log = new Log() {
		    public void messageLog(int logLevel, String message, int errorStatus) {
                System.out.println("message log called.");
                System.out.println("log level is: " + logLevel);
	            System.out.println("string message is: " + message);
	            System.out.println("error status is: " + errorStatus);
            }
        };
        start(log);

        Holder holder = new Holder();
        extract("D:\\testjni\\1.dwg",holder);
        System.out.println("Return Error: "+ holder.getErrorStatus());
        System.out.println("Return xml: ");
        System.out.println(holder.getXml());
        
        System.out.println("Return MessageOut: " + holder);
        stop();  
		
    }
    
	public static void main(String args[]) throws Exception {

        DWGExtractor dwgExtractor = new DWGExtractor();
		dwgExtractor.run();
	}
}
