/*
 * Scans the .xml files under a fixed folder and writes every web link found in them to a fixed
 * output file, one link per line ending in CRLF. main opens the output stream and hands it, with
 * ExtractAction, to a DirBrowser. ExtractAction reads each file line by line and expects
 * browser.source to be a DataOutputStream.
 */
package com.evrinex.framework.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Used to extract links from seek partatom files.
 *
 */

public class LinkExtractor 
{

    public static void main( String[] argv ) 
    {
       	try 
        {
       		DataOutputStream dos = new DataOutputStream(new FileOutputStream("/data/link.txt"));
       		DirBrowser browse = new DirBrowser(dos, "/data/partatom/initial", ".xml", new ExtractAction(), argv);
       		browse.scanDirectory();
       		dos.close();
       	}
        catch( Exception e) 
        {
       		e.printStackTrace();
       	}
    }
    
    static class ExtractAction implements DirBrowser.FileAction 
    {
    	
        public void execute( DirBrowser browser, File file) throws ActionException 
        {
        	System.out.println("Extracting links from: " + file.getName());
	        try 
	        {
	        	DataInputStream dis = new DataInputStream(new FileInputStream(file));
	        	String line = null;
	        	// Only the first link of each kind on a line is taken.
	        	while ((line = dis.readLine()) != null) 
	        	{
	        		try
	        		{
	        			// look for standard downloadable ai
	        			int start = line.indexOf("http://");
	        			if (start != -1) {
		        			int end = line.indexOf("\"", start);
		        			String url = line.substring(start, end);
		        			if (url.indexOf(".") != -1) {
		        				((DataOutputStream)browser.source).writeBytes(url);
		        				((DataOutputStream)browser.source).writeBytes("\r\n");
		        			}
	        			}
	        			// look for hosted download ai's
	        			start = line.indexOf("{hosted}");
	        			if (start != -1) {
	        				// The path after the {hosted} marker is appended to the download base
	        				// address.
	        				start += "{hosted}".length();
		        			int end = line.indexOf("\"", start);
		        			String url = "http://downloads.example/content" + line.substring(start, end);
		        			if (url.indexOf(".") != -1) {
		        				((DataOutputStream)browser.source).writeBytes(url);
		        				((DataOutputStream)browser.source).writeBytes("\r\n");
		        			}
	        			}
	        		}
	        		catch (Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
	        	dis.close();
	        	
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
        }
    }
    
    
}
