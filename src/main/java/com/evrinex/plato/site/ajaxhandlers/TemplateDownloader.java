package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheReplacementLRU;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Downloads template files, if found.
 */
public class TemplateDownloader extends AjaxHandler {
    private static final Logger LOGGER = Logger.getLogger(TemplateDownloader.class);

    /* Cache for the downloaded data object. */
    private static ICache dataCache = CacheFactory.create(new CacheReplacementLRU(), PropertiesManager
            .getProperties().getIntProperty("com.evrinex.data.cache.size", 20000));

    /**
     * Get file in request parameter and write to response output stream.
     * 
     * @param req HttpServletRequest
     * @param resp HttpServletResponse 
     * @return always null
     */

    @SuppressWarnings("unchecked")
    @Override
    public String handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {

        byte[] content = null;

        String template = req.getParameter("template");

        OutputStream outputStream = null;

        try {
            outputStream = resp.getOutputStream();

            if (!isInsideDataDir(PropertiesManager.getProperties().getProperty("com.evrinex.data.dir", "/data"),
                    template)) {
                throw new FileNotFoundException(template);
            }

            int index = template.lastIndexOf(".");
            String extension = null;
            if (index != -1) {
                extension = template.substring(index, template.length());
            }

            content = (byte[]) dataCache.get(template);

            if (content != null) {
                LOGGER.info("Loading from cache: " + template
                        + "'.");
            }

            if (content == null) {

                try {
                    // Get the downloader based on File Factory.
                    IFileDownloader downloader = FileFactory.getDownloaderInstance();

                    content = downloader.download(PropertiesManager.getProperties().getProperty(
                            "com.evrinex.data.dir", "/data")
                            + "/" + template);
                } catch (PersistenceException e) {
                    // Fall back to reading the file from the local data directory.
                    LOGGER.error(
                            "Downloading file resulted in error: "
                                    + PropertiesManager.getProperties().getProperty("com.evrinex.data.dir", "/data/")
                                    + template, e);
                    File file = new File(PropertiesManager.getProperties().getProperty("com.evrinex.data.dir",
                            "/data")
                            + "/" + template);

                    content = FileUtil.readFromFileNew(file);
                }
                dataCache.set(template, content);

            }

            String mimeType = getMimeType(extension);
            HttpUtils.setContentDispositionHeader(resp, IOUtils.extractFilename(template));
            resp.setContentType(mimeType);
            resp.setContentLength(content.length);

            outputStream.write(content);

        } catch (FileNotFoundException e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("File not found: '" + template + "'");
            throw e;
        } catch (IOException e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("IO Error:  '" + template + "'", e);
            throw e;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Don't care
                }
            }
        }

        return null;

    }

    /**
     * Checks whether the given template resolves to a file inside the data directory.
     * 
     * @param dataDir data directory
     * @param template template path relative to the data directory
     * @return true if the template lies within the data directory
     * @throws IOException if the paths cannot be resolved
     */
    private static boolean isInsideDataDir(String dataDir, String template) throws IOException {
        File base = new File(dataDir).getCanonicalFile();
        File target = new File(base, template).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getPath().startsWith(basePath);
    }

    /**
     * Gets the mime type for a given extension.
     * 
     * @param extension extension
     * @return mime type
     */

    private String getMimeType(String extension) {
        String mimeType = "application/octet-stream";
        if (!StringUtil.isEmpty(extension)) {
            mimeType = PropertiesManager.getProperties().getProperty("extension" + extension, mimeType);
        }
        return mimeType;
    }

}
