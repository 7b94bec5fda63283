/*
 * Answers a GET with the IDrop XML for the file named in the designFile parameter. The clip format
 * comes from appName when it mentions dwg or rfa, otherwise from the file's extension. A missing
 * file or an unresolvable format ends with status 400 and no body. A relative file path is made
 * absolute using the request URL, the image comes from srcImg or a per-format default, and the XML
 * is written as UTF-8.
 */
package com.evrinex.site.servlet;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet in charge of returning the IDrop XML file.
 *
 */
public class IDropXMLGenerator extends HttpServlet {
    private static Logger LOGGER = Logger.getLogger(IDropXMLGenerator.class);
    private static String DESIGN_FILE = "designFile";
    private static String SOURCE_IMAGE = "srcImg";
    private static String APP_NAME = "appName";
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Writer writer = null;
        try {
        
            String designFile = request.getParameter(DESIGN_FILE);
            String sourceImage = request.getParameter(SOURCE_IMAGE);
            if (StringUtil.isEmpty(designFile)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                LOGGER.error("invalid request. empty 'designFile' parameter.");
                return;
            }
            
            String appName = request.getParameter(APP_NAME);
            String clipFormat = null;
            if (StringUtil.isEmpty(appName)) {
            	// look for the case where the appname is not in the request parameter
            	clipFormat = getClipFormatFromFile(designFile);
            } else {
            	// removing case sensitivity from the appNAme param
                appName = appName.toLowerCase();
            	// Matching is by substring after lower-casing, so an appName such as "Viewer_DWG"
            	// selects the dwg format; dwg is checked before rfa.
            	if (appName.contains("dwg")) {
					clipFormat = IDrop.DWG_CLIP_FORMAT;
				} else if (appName.contains("rfa")) {
					clipFormat = IDrop.RFA_CLIP_FORMAT;
				} else {
		            // get clip format assuming design file possibly the source of appname
					clipFormat = getClipFormatFromFile(designFile);
				}
            }
            if (clipFormat == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                LOGGER.error("invalid request. could not retrieve the clip format from designFile: '" + designFile + "'" + "\n" + " and appName: '" + appName + "'");
                return;
            }
          
            if (!designFile.toLowerCase().startsWith("http")) {
                String url = request.getRequestURL().toString();
                int index = url.indexOf("//");
                if (index != -1) {
                    index = url.indexOf("/", index + 2);
                    if (index != -1) {
                        designFile = url.substring(0, index) + designFile;
                    }
                }
            }

            IDrop idrop = new IDrop(clipFormat, designFile, getImageFromClip(sourceImage, clipFormat));
            // The PrintWriter wraps the response stream, so closing it in finally also closes the
            // response output.
            writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
            writer.write(idrop.toXML());
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    /**
     * Takes the text from the last '.', lower-cased, and checks it by substring: "plan.DWG" gives
     * ".dwg" and the dwg format, while a name with no dot or another extension gives null.
     */
    private String getClipFormatFromFile(String file) {
    	// search for the right clip format based on the file extension
        int index = file.lastIndexOf('.');
        if (index != -1) {
            String extension = file.substring(index, file.length()).toLowerCase();
            if (extension.contains("dwg")) {
				return IDrop.DWG_CLIP_FORMAT;
			} else if (extension.contains("rfa")) {
				return IDrop.RFA_CLIP_FORMAT;
			}
        }
        return null;
    }
    
    /**
     * A non-empty srcImg wins; otherwise the dwg.image or rfa.image property is used, defaulting
     * to "/dwg.jpg" or "/rfa.jpg", and any other format gets null.
     */
    private String getImageFromClip(String sourceImage, String clipFormat) {
    	if (!StringUtil.isEmpty(sourceImage)) {
			return sourceImage;
		}
    	if (IDrop.DWG_CLIP_FORMAT.equals(clipFormat)) {
    		return PropertiesManager.getProperties().getProperty("dwg.image", "/dwg.jpg");
    	} else if (IDrop.RFA_CLIP_FORMAT.equals(clipFormat)) {
    		return PropertiesManager.getProperties().getProperty("rfa.image", "/rfa.jpg");
    	}
		return null;
	}
}
