/*
 * Answers whether a stored part atom exists for the feed id in the request. It returns "1" when
 * the downloader returns bytes for the feed's part atom file name. It returns "2" when the
 * download returns null or anything is thrown. It returns an empty string if reading the request
 * parameters throws.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.plato.partatom.PartAtomUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This handler checks to see if there is an existing part atom for the feed.
 * Returns "1" if one exists, "2" otherwise.
 */
public class CheckForPartAtom extends AjaxHandler {


    private static final Logger LOGGER = Logger.getLogger(CheckForPartAtom.class);

    @Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
		
        String username = "";
        String companyname = "";
        String feedid = "";

        try {
            //get parameters
            username    = request.getParameter("username");
            companyname = request.getParameter("companyname");
            feedid      = request.getParameter("feedid");

        }catch (Exception e) {
            //print error
            LOGGER.error("failed to get request parameters for ContentViewer. " + e.getMessage());
            // An empty string lets the caller tell a parameter failure apart from the "1"/"2"
            // answers.
            return "";
        }

        byte[] partAtomBytes;

        try {

            IFileDownloader dlClass = null;
            dlClass = FileFactory.getDownloaderInstance();
			// first up, we need to get the part atom
            partAtomBytes = dlClass.download(PartAtomUtils.getPartAtomFileName(feedid));

            // Only a null result counts as absent, so an empty byte array still yields "1".
            if(partAtomBytes != null){
                return "1";
            }

        } catch (Exception ex) {
            LOGGER.error(ex);
            ex.printStackTrace();
            System.out.println(String.format("Exception caught while uploading spreadsheet %s",
                                             ex.getMessage()));

            // Any exception from the download, whatever its cause, is reported the same way as a
            // missing part atom.
            return "2";
        } catch (Throwable e) {
            LOGGER.error(e);
            e.printStackTrace();
            System.out.println(String.format("Exception caught while getting multipart file stream %s",
                                             e.getMessage()));

            // Catching Throwable also turns Errors into the "2" answer, so the caller never sees a
            // failure.
            return "2";
        }
        partAtomBytes = null;
        return "2";
    }
}
