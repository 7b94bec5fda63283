package com.evrinex.jni;

public class TestMain
{
    /**
    * Loads JNI library ContentParserAPI.
    * After that the native methods of the JNI routines can be called.
    */
    static
    {
        try
        {
            System.out.println("java.library.path is: '" + System.getProperty("java.library.path") + "'.");
            System.loadLibrary("ContentParserAPI");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
    * Handles the content extraction of DWG files
    * @param fileName File Name which is used to perform content extraction.
    * @param outXml Holder object which stores a result XML string and an error status (0=success).
    */
    public native void extract(String fileName, Holder outXml);
}
