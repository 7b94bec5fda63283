/*
 * Gives secure ajax handlers shared helpers for feed content stored in per-view directories.
 * getViewPath builds a feed's directory for a named view from configuration properties and the
 * hashed feed id. getMessages lists that directory through the file downloader, reads each error
 * file with XlsPartAtomGenerationErrorReporter and merges the results into one Messages object.
 * getPublishedXmlResponse fetches XML over HTTP and parses it into an XmlResponse.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.profile.Company;
import com.evrinex.plato.validation.xls.reporting.XlsPartAtomGenerationErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Base class for the content viewers.
 */
public abstract class AbstractContentViewer extends SecureHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractContentViewer.class);

    /**
     * Finds the error files in the directory that getViewPath gives for the view and feed, then
     * reads and merges them. For example, three error files holding 2, 0 and 3 messages yield one
     * Messages object with 5 messages. The result is null when there are no files or when every
     * file parses to null.
     */
    protected Messages getMessages(String feedId, String view) throws ServletException {

        Messages messages = null;

        InputStream is = null;

        try {

            List<String> files =
                FileFactory.getDownloaderInstance().getFileIdentifiers(getViewPath(view, feedId));

            // Narrows the identifiers to those matching the "*.error" pattern before any file is
            // opened.
            files = StringUtil.filterList(files, "*.error", true);

            IFileDownloader downloader = FileFactory.getDownloaderInstance();

            if (files != null && files.size() > 0) {

                for (int i = 0; i < files.size(); i++) {
                    // Closes the previous file's stream before the next one is opened, so only one
                    // stream is open at a time. The finally block closes the last one.
                    if (is != null) {
                        is.close();
                    }
                    is = downloader.downloadAsStream(files.get(i));

                    // The first non-null parse becomes the accumulator, and later files' messages
                    // are appended to it. If a file parses to null, the next file gets another
                    // chance to become the accumulator.
                    if (messages == null) {
                        messages = XlsPartAtomGenerationErrorReporter.fromXml(is);
                    }
                    else {

                        Messages tmpMessages = XlsPartAtomGenerationErrorReporter.fromXml(is);

                        if (tmpMessages != null && tmpMessages.getMessages() != null && !tmpMessages.getMessages().isEmpty()) {
                            for (Message message : tmpMessages.getMessages()) {
                                messages.addMessage(message);
                            }
                        }
                    }
                }
            }
        }
        catch (PersistenceException e) {
            // Persistence and I/O failures are only logged, so the caller gets whatever was merged
            // before the failure, possibly null.
            LOGGER.warn(e);
        }
        catch (IOException e) {
            LOGGER.warn(e);
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
                // Ignore.
            }
        }

        return messages;
    }

    /**
     * Joins four configured properties with no separators, then "/" and the hashed feed id. Each
     * property value must therefore carry its own slashes. A missing property appears in the path
     * as the text "null", because of Java string concatenation. The view name selects the
     * "com.evrinex.plato.spmt.view.<view>" property.
     */
    protected String getViewPath(String view, String feedId) throws ServletException {

        try {
            return PropertiesManager.getProperties()
                .getProperty("com.evrinex.data.dir")
                + PropertiesManager.getProperties().getProperty("com.evrinex.partatom.dir")
                + PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.dir")
                + PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.view." + view)
                + "/" + Company.feedidHashed(feedId, true);
        }
        catch (EncodingException e) {
            // Turns a failure to hash the feed id into a ServletException so callers need only
            // handle servlet errors.
            throw new ServletException(e);
        }
    }
    
    /**
     * Reads the response body line by line and rejoins the lines with '\n'. This normalizes line
     * endings and always adds a trailing newline before the XML is parsed. The stream is decoded
     * with the platform default charset because no charset is given to the reader.
     */
    protected XmlResponse getPublishedXmlResponse(String location) throws MalformedURLException, IOException{
       URL url = new URL(location);
       HttpURLConnection conn = (HttpURLConnection) url.openConnection();

       StringWriter writer = new StringWriter();
       BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                writer.write(line);
                writer.write('\n');
            }
        }
        finally {
            in.close();
        }
        String xml = writer.toString();
        return XmlResponse.fromXml(xml);
    }
}
