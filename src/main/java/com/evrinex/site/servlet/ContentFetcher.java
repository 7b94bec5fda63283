/*
 * Serves file bytes for request URIs under the configured content folder or product folder. When a
 * redirection base is configured, content-folder requests are redirected there instead of being
 * served. doGet checks and strips the folder prefix, may redirect, URL-decodes the rest and
 * rejects ".." segments. It then loads the bytes through the framework downloader, with a direct
 * file read as fallback. A shared LRU cache holds bytes only for the listed extensions, and
 * extensions listed for forced download also get a disposition header.
 */
package com.evrinex.site.servlet;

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
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * ContentFetcher serves files from the content and product folders based on the request URI
 *
 */
public class ContentFetcher extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ContentFetcher.class);
    /**
     * Shared by all requests and keyed by folder name plus decoded path; its capacity comes from
     * com.evrinex.data.cache.size, default 20000.
     */
    private static ICache dataCache = CacheFactory.create(new CacheReplacementLRU(),
            PropertiesManager.getProperties().getIntProperty("com.evrinex.data.cache.size", 20000));

    /**
     * When set, content-folder requests are redirected to this base; product-folder requests are
     * always served directly.
     */
    private static String urlRedirection = PropertiesManager.getProperties().getProperty("url.redirection.value", null);

    /**
     * Used as a set, with each extension mapped to itself; entries keep the leading dot, e.g.
     * ".thumb", to match the extension form that doGet derives.
     */
    private static HashMap cachedExtensionMap = new HashMap();

    /**
     * Entries have no leading dot, e.g. "dwg", which is why isForceDownload strips the dot before
     * checking.
     */
    private static Collection forceDownloadExtensions = new HashSet();
    
    static {
        loadExtensionList();
    }

    /**
     * Both lists are split on commas with no trimming, so "a, b" stores " b" with its leading
     * space.
     */
    private static void loadExtensionList() {
        String[] extns = PropertiesManager.getProperties().getProperty("com.evrinex.data.cached.extensions", ".thumb").split(",");
        for (int i = 0; i < extns.length; i++) {
            cachedExtensionMap.put(extns[i], extns[i]);
            LOGGER.info("caching files with extension: " + extns[i]);
        }

        String[] fdExtnsArray = PropertiesManager.getProperties().getProperty("force.download.extension", "dwg").split(",");
        for (int i = 0; i < fdExtnsArray.length; i++) {
            forceDownloadExtensions.add(fdExtnsArray[i]);
            LOGGER.info("force download extension: " + fdExtnsArray[i]);
        }
    }
    
    
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
        String path = request.getRequestURI();
        
        String contentFolderName = PropertiesManager.getProperties().getProperty("hosted.data.dir", "/content");//only the content folder comes where the actual data is on site or external-site
        
        String productFolderName = PropertiesManager.getProperties().getProperty("com.evrinex.product.dir","/product");// the generic folder. The data may come from site, archive, some other load balancer or somewhere else.
        
        // if the requested url does not contain content and product dir as the
        // root node, something is wrong
        if (StringUtil.isEmpty(path) || !(path.startsWith(contentFolderName) || path.startsWith(productFolderName))) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("invalid request. empty content parameter.");
            throw new ServletException("empty content parameter.");
        }
        
        // A URI that starts with both folder names is treated as content.
        boolean isContentFolder = path.startsWith(contentFolderName);//is this request directed to content folder
        String fetcherFolderName = (isContentFolder)?contentFolderName:productFolderName;//is this request for the data or product folder
        
        // resolve the path name by removing the folder name
        path = path.substring(fetcherFolderName.length(), path.length());
        // Keeps the prefix match on a folder boundary. With folder "/content", URI
        // "/content/a/b.pdf" leaves "/a/b.pdf" and passes, "/contents/x" leaves "s/x" and is
        // rejected, and a bare "/content" leaves "" and passes.
        if (!fetcherFolderName.endsWith("/") && path.length() > 0 && !path.startsWith("/")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("invalid request. path is not inside the folder: '" + fetcherFolderName + path + "'");
            throw new ServletException("invalid content path.");
        }

        // The redirect uses the path before decoding, with the query string put back: path
        // "/a/b.pdf" with query "v=1" goes to the base followed by "content/a/b.pdf?v=1".
        if (!StringUtil.isEmpty(urlRedirection) && isContentFolder) {
    		String queryString = request.getQueryString();
    		if (queryString != null && queryString.length() > 0) {
    			StringBuilder sTmp = new StringBuilder();
    			sTmp.append(path);
    			sTmp.append("?");
    			sTmp.append(queryString);
    			path = sTmp.toString();
    		}
            // Do a redirection here rather than directly serving up the data.
            response.sendRedirect(urlRedirection + "content" + path);
            return;
        }

        // Decoding comes before the check so that encoded dots are caught too. Backslashes become
        // '/', and the path is wrapped in slashes so that a first or last segment also matches:
        // "/a/.." becomes "//a/../".
        path = URLDecoder.decode(path, "UTF-8");
        // reject decoded paths that would leave the data folder
        if (("/" + path.replace('\\', '/') + "/").contains("/../")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("invalid request. path leaves the data folder: '" + path + "'");
            throw new ServletException("invalid content path.");
        }
        LOGGER.info("Path is: '" + path + "'.");
        // The extension is taken from the last '.' and keeps the dot, so "/a/b.thumb" gives
        // ".thumb"; with no dot it stays null, which matches no cache entry.
        int index = path.lastIndexOf(".");
        String extension = null;
        if (index != -1) {
            extension = path.substring(index, path.length());
        }
        byte[] content = null;
        OutputStream outputStream = null;
        try {
            outputStream = response.getOutputStream();
            // Only listed extensions are cached, keyed by the folder name and the decoded path.
            if (cachedExtensionMap.get(extension) != null) {
                content = (byte[]) dataCache.get(fetcherFolderName + path);
                if (content != null) {
                    LOGGER.info("Loading from cache: " + path + "'.");
                }
            }

            // On a miss the file is read from com.evrinex.data.dir (default "/data") plus folder
            // and path, e.g. "/data/content/a/b.thumb"; a PersistenceException falls back to
            // reading that same location from the file system.
            if (content == null) {
                try {
                    IFileDownloader downloader = FileFactory.getDownloaderInstance();
                    content = downloader.download(PropertiesManager.getProperties().getProperty("com.evrinex.data.dir","/data")+fetcherFolderName + path);
                } catch (PersistenceException e) {
                    LOGGER.error("Downloading file resulted in error: " + PropertiesManager.getProperties().getProperty("com.evrinex.data.dir","/data")+fetcherFolderName + path, e);
                    // try from file system
                    File file = new File(PropertiesManager.getProperties().getProperty("com.evrinex.data.dir","/data")+fetcherFolderName + path);
                    content = FileUtil.readFromFileNew(file);
                }

                // TODO: Also push data to file system if successful.
                if (cachedExtensionMap.get(extension) != null) {
                    // Only freshly loaded bytes are stored, under the same key used for the lookup
                    // above.
                    dataCache.set(fetcherFolderName + path, content);
                }
            }

            // get mime type by exension
            String mimeType = getMimeType(extension);
            
            // Force-download files get a disposition header built from the file name extracted
            // from the path.
            if (isForceDownload(extension)) {
                HttpUtils.setContentDispositionHeader(response, IOUtils.extractFilename(path));
			}
            response.setContentType(mimeType);
            response.setContentLength(content.length);
            outputStream.write(content);
        } catch (FileNotFoundException e) {
            // Failures set status 400 and are rethrown to the container; FileNotFoundException is
            // caught first, so it is logged without a stack trace.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("File not found: '" + path + "'");
            throw e;
        } catch (IOException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOGGER.error("content is '" + path + "'", e);
            throw e;
        } finally {
            // Errors while closing are ignored, so they cannot replace an exception already being
            // thrown.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

	/**
	 * Accepts the extension with or without its dot: ".dwg" and "dwg" both match a configured
	 * "dwg", case-sensitively.
	 */
	private boolean isForceDownload(String extension) {
		if (StringUtil.isEmpty(extension)) {
			return false;
		}
		if (extension.startsWith(".")) {
			extension = extension.substring(1, extension.length());
		}
		return forceDownloadExtensions.contains(extension);
	}
	
    private String getMimeType(String extension) {
    	// look up the mime type for the extension in the properties
    	String mimeType = "application/octet-stream";
    	if (!StringUtil.isEmpty(extension)) {
    		// The key is "extension" followed by the dotted extension, e.g. "extension.pdf"; an
    		// unconfigured extension keeps application/octet-stream.
    		mimeType = PropertiesManager.getProperties().getProperty("extension" + extension, mimeType);
		}
    	return mimeType;
	}
}
