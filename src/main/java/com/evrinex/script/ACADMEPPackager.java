/*
 * Rewrites an XML catalog line by line. Each link to an existing .dwg file is replaced with a link
 * to a new zip holding the drawing, its matching .xml file and, when found, an image linked on the
 * next line. Links carry a {hosted} placeholder that replaceHosted maps to a local directory
 * before any file check. A dwg whose xml is not found is copied through unchanged, while a line
 * whose dwg file is missing is left out of the output.
 */
package com.evrinex.script;

import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ACADMEPPackager {
	
	public static void main(String[] args) throws Exception {
		BufferedReader reader  = null;
		Writer writer = null;
		try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream("/data/partatom/initialtemp/temp10/adsk_acad-mep_2008.xml"), "UTF-8"));
				writer =  new OutputStreamWriter(new FileOutputStream("/data/partatom/initialtemp/temp10/adsk_acad-mep_2008_S.xml"), "UTF-8");
			
			
	        String line;
	        while((line=reader.readLine())!=null){
	        	String line2 = null;
	        	String zipLink = null;
	        	int index;
	        	// Only lines with both an href attribute and ".dwg" somewhere on them are
	        	// candidates. The link is the text from the opening quote up to the next quote.
	        	if(( index =line.indexOf(" href=\""))!=-1 && line.contains(".dwg")){
	        		String dwgLink = line.substring(index+" href=\"".length(), line.indexOf('"', index+" href=\"".length()+1));
	        		//filter not exist link
	        		File file = new File(replaceHosted(dwgLink));
	        		// The continue also skips the write below, so this input line never reaches
	        		// the output.
	        		if(!file.exists()){
	        			continue;
	        		}
	        		//try type one first
	        		String xmlLink = null;
	        		String imageLink = null;
	        		// Links under a /dwgs/ folder map to an xml stored elsewhere, as
	        		// getType1XMLLink shows, while other links expect the xml beside the dwg with
	        		// the same name.
	        		if(dwgLink.contains("/dwgs/")){
	        			xmlLink = getType1XMLLink(dwgLink);
	        			if(xmlLink != null){
	        				//assume image appear below the dwg link
	        				line2 = reader.readLine();
	        				if(line2 != null){
	        					imageLink = getImageLink(line2);
	        				}
	        				zipLink = packageZip(dwgLink, xmlLink,imageLink);
	        			}
	        			
	        		}else{
	        			xmlLink = getType2XMLLink(dwgLink);
	        			if(xmlLink != null){
	        				//assume image appear below the dwg link
	        				line2 = reader.readLine();
	        				if(line2 != null){
	        					imageLink = getImageLink(line2);
	        				}
	        				zipLink = packageZip(dwgLink, xmlLink,imageLink);
	        			}
	        		}
		        }
	        	
	        	// When a zip was made, only the href value is swapped for the zip path. Everything
	        	// before the href and from its closing quote on is kept.
	        	if(zipLink != null){
	        		//write new link
	        		String newLine = line.substring(0,index)+" href=\"" + zipLink + line.substring(line.indexOf('"', index+" href=\"".length()+1),line.length());
	        		writer.write(newLine);
	        		System.out.println("new Line is: '" + newLine +"'");
	        	}else
	        		writer.write(line);
	        	
	        	writer.write("\n");
	        	
	        	// The line read ahead for the image is written after the current one, so it is not
	        	// lost from the output.
	        	if(line2!=null){
	        		writer.write(line2);
	        		writer.write("\n");
	        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {			
			if (writer != null) {
				writer.close();
			}
			if(reader != null){
				reader .close();
			}
		}	
	}
	
	
	
	/**
	 * Zips the local dwg, xml and, if given, image files into the path from getZipFilename, and
	 * returns that path still in {hosted} form for the rewritten link. Each entry is named by its
	 * full local path.
	 */
	private static String packageZip(String dwgLink, String xmlLink,
			String imageLink) throws Exception {
		
		//create file name from link
		String[] filenames = null;
		if(!StringUtil.isEmpty(imageLink)){
			filenames = new String[]{replaceHosted(dwgLink), replaceHosted(xmlLink), replaceHosted(imageLink)};
		}else{
			filenames = new String[]{replaceHosted(dwgLink), replaceHosted(xmlLink)};
		}
		
		
		// Files are copied into the zip through a 1 KB buffer.
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;
		
		
		try {
			String outFilename = getZipFilename(dwgLink);
		    // Create the ZIP file
		    out = new ZipOutputStream(new FileOutputStream(replaceHosted(outFilename)));
		    
		    for (int i=0; i<filenames.length; i++) {
		        FileInputStream in = new FileInputStream(filenames[i]);
		        
		        // Add ZIP entry to output stream.
		        out.putNextEntry(new ZipEntry(filenames[i]));
		        
		        // Transfer bytes from the file to the ZIP file
		        int len;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		        
		        // Complete the entry
		        out.closeEntry();
		        in.close();
		    }		    
		    return outFilename;
		}finally{
			if(out != null){
				out.close();
			}
		}
	}



	/**
	 * Drops the dwg's parent folder and swaps .dwg for .zip. For example,
	 * {hosted}/a/dwgs/Lib_x.dwg gives {hosted}/a/Lib_x.zip: index2 is the last slash, and index1
	 * is the slash before "dwgs".
	 */
	private static String getZipFilename(String link) {
		int index2 = link.lastIndexOf('/');
		int index1 = link.substring(0,index2-1).lastIndexOf('/');
		return link.substring(0,index1)+link.substring(index2,link.indexOf(".dwg"))+".zip";
	}



	/**
	 * Removes every "/dwgs", turns ".dwg" into ".xml" and removes every "Lib_", so
	 * {hosted}/a/dwgs/Lib_x.dwg becomes {hosted}/a/x.xml. Returns null unless that file exists
	 * locally.
	 */
	private static String getType1XMLLink(String dwgLink) throws Exception{
		String link  = dwgLink.replaceAll("/dwgs", "");
		link = link.replaceAll("\\.dwg", ".xml");
		link = link.replaceAll("Lib_", "");
		File file = new File(replaceHosted(link));
		if(file.exists()){
			return link;
		}
		return null;
	}
	
	private static String getType2XMLLink(String dwgLink) throws Exception{
		String link  = dwgLink.replaceAll("\\.dwg", ".xml");
		File file = new File(replaceHosted(link));
		if(file.exists()){
			return link;
		}
		return null;
	}

	/**
	 * Takes the first href on the line. A link ending in "/" or pointing to a missing local file
	 * gives null.
	 */
	private static String getImageLink(String line) throws Exception{
        int index;
    	if((index =line.indexOf(" href=\""))!=-1){
    		String link = line.substring(index+" href=\"".length(), line.indexOf('"', index+" href=\"".length()+1));
        	if(!link.endsWith("/")){
        		File file = new File(replaceHosted(link));
        		if(file.exists()){
        			return link;
        		}
	   		}
    	}
    	return null;
	}

	/**
	 * Replaces every literal {hosted} with the local content root. The braces are escaped because
	 * replaceAll takes a regex.
	 */
	private static String replaceHosted(String filename){
		return filename.replaceAll("\\{hosted\\}", "/data/content");
	}
	
}
