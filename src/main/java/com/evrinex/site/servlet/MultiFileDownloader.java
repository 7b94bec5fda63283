/*
 * Serves GET and POST alike: it takes a semicolon-separated list of file URLs from the URLS
 * parameter, makes each one absolute, and streams them all to the response as one zip attachment
 * through MultifileDownloader. Once streaming is done, it creates one SHA-1-based ID for the
 * batch. It then records one download metric per URL, pairing each URL with the file type at the
 * same position in the semicolon-separated filetypes parameter. Any exception is logged, and the
 * configured error HTML is written to the response output stream.
 */
package com.evrinex.site.servlet;

import com.evrinex.framework.Constants;
import com.evrinex.framework.persistence.MultifileDownloader;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.util.UniqueIDGenerator;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.DownloadMetric;
import com.evrinex.search.metrics.model.MetricType;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MultiFileDownloader extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(MultiFileDownloader.class);
    /**
     * Read once, when the class loads. The inline HTML is the default when the property is not
     * set.
     */
    static String errorMessage = PropertiesManager.getProperties().getProperty("com.evrinex.multifiledownloader.error.mesaage", "<img src=\"/manuLogoCompact.gif\"\\><br><H3>Download failed. Please try again.</H3>");
    /**
     * Shared by every request. getUniqueID is synchronized, so only one thread draws from it at a
     * time.
     */
    static Random random = new Random();

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String param = request.getParameter("URLS");
            String allFiletype = request.getParameter("filetypes");
            String[] urls = null;
            String[] filetypes = null;

            if (param != null) {
                urls = param.split(";");
            }

            if (allFiletype != null) {
                filetypes = allFiletype.split(";");
            }

            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    // URLDecoder turns both %20 and '+' into spaces, so those spaces are
                    // re-encoded as %20, and every "amp;" is dropped so "&amp;" collapses to "&".
                    // For example, "/docs/a+b.pdf?x=1&amp;y=2" becomes "/docs/a%20b.pdf?x=1&y=2".
                    urls[i] = URLDecoder.decode(urls[i], Constants.DEFAULT_ENCODING).replaceAll(" ", "%20").replaceAll("amp;" , "");

                    try {
                        URL url2 = new URL(urls[i]);
                    } catch (Exception e) {    // not an absolute URL: resolve it against this server
                        urls[i] = "http://" + request.getLocalName() + ":" + request.getLocalPort() + urls[i];
                    }


                }

                MultifileDownloader mfd = new MultifileDownloader();

                String tempZipName;
                try {
                    // The attachment name comes from the request URI. Its last three characters
                    // are replaced by ".zip", so a filtered name "filesmfd" gives "files.zip". Any
                    // exception, including a name shorter than three characters failing in
                    // substring, falls back to "downloaded_files.zip".
                    tempZipName = StringUtil.getAlphaChars(HttpUtils.getFilenameFromURL(request.getRequestURI()));
                    tempZipName = tempZipName.substring(0, tempZipName.length() - 3) + ".zip";
                } catch (Exception e) {
                    tempZipName = "downloaded_files.zip";
                    LOGGER.warn("uri is: '" + request.getRequestURI() + "'.", e);
                }
                // Set before streamDownload writes to the output stream, because headers cannot
                // change once the response is committed.
                response.setHeader("Content-disposition", "attachment; filename=\"" + tempZipName + "\"");
                mfd.streamDownload(urls, "downloaded.zip", response.getOutputStream());
            }

            // One ID for the whole request, so the per-URL metrics below can be grouped as one
            // download.
            String UID = getUniqueID();
            LOGGER.info("multiFileDownloader occured [mfd] " + UID + "[TotalCount]" + urls.length);
            for (int i = 0; i < urls.length; i++) {
                // File types are matched by index. If filetypes is absent or shorter than urls,
                // the URL is recorded with an empty type, so for three URLs and "pdf;zip" the
                // third gets "".
                if (filetypes != null && i < filetypes.length) {
                    LOGGER.info("multiFileDownloader occured [mfd]" + UID + " [url]" + urls[i] + "[filetype]" + filetypes[i]);
                    // Only reached after streaming returned without an exception, hence Success.
                    reportMetrics(request, UID, urls[i], filetypes[i], Metric.Status.Success);
                } else {
                    LOGGER.info("multiFileDownloader occured [mfd]" + UID + " [url]" + urls[i] + "[filetype]");
                    reportMetrics(request, UID, urls[i], "", Metric.Status.Success);
                }
            }

        } catch (Exception e) {
            LOGGER.error("MultiFileDownlaoder execption,", e);
            // Written to the same output stream that carries the zip.
            response.getOutputStream().println(errorMessage);
        }
    }


    /**
     * The hashed input is the local host IP, the current millisecond time and a random int from 0
     * to 999998. Synchronizing keeps calls to the shared Random from overlapping.
     */
    public synchronized static String getUniqueID() {
        return UniqueIDGenerator.generateSHA1(HttpUtils.getLocalHostIP() + System.currentTimeMillis() + random.nextInt(999999));
    }

    /**
     * Builds one DOWNLOAD metric of type "mfd" with the product page URL and the batch ID, and
     * adds the given URL and file type only when the URLS parameter is present. The finally block
     * records the metric and pops the WebContext even on failure, with the status switched to
     * Failure.
     */
    public void reportMetrics(HttpServletRequest request, String UID, String URL, String filetype, Metric.Status status) {
        WebContext webContext = new WebContext(request);
        MetricLogger.pushContext(webContext);
        Metric metric = new Metric(MetricType.DOWNLOAD);
        metric.setStatus(status);
        metric.addField(DownloadMetric.DOWNLOAD_TYPE, "mfd");
        String productPageUrl = request.getParameter("productpageurl");
        metric.addField(DownloadMetric.PRODUCTURL, productPageUrl);
        metric.addField(DownloadMetric.MFD_ID, UID);
        try {
            String param = request.getParameter("URLS");
            String[] urls = null;
            if (param != null) {
                urls = param.split(";");
            }
            if (urls != null) {
                // This is the normalized URL passed in by doPost, not the raw parameter text.
                metric.addField(DownloadMetric.URL, URL);
                metric.addField(DownloadMetric.FILETYPE, filetype);
            }
        } catch (Exception e) {
            LOGGER.error("MultiFileDownlaoder reportMetrics exception", e);
            metric.setStatus(Metric.Status.Failure);
        } finally {
            metric.record();
            MetricLogger.popContext();
        }
    }

    /**
     * Prints one generated ID.
     */
    public static void main(String[] argv){
        System.out.println(MultiFileDownloader.getUniqueID());
    }
}
