/*
 * Records one download metric from request parameters and always answers with an empty string. A
 * WebContext built from the request is pushed onto MetricLogger before the metric is created and
 * popped in the finally block, so the push and pop stay paired on every path. The metric is
 * recorded in that same block whether filling it succeeded or not.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.DownloadMetric;
import com.evrinex.search.metrics.model.MetricType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <code>DownloadHandler</code> logs a download metric
 *
 * 
 */
public class DownloadHandler extends AjaxHandler {

    private static Logger LOGGER = Logger
            .getLogger(DownloadHandler.class);

    /**
     * Creates a single download metric
     * 
     * @param request
     * @param response
     * @return an empty string
     */
    @Override
    public String handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        WebContext webContext = new WebContext(request);
        MetricLogger.pushContext(webContext);

        Metric metric = new Metric(MetricType.DOWNLOAD);
        metric.addField(DownloadMetric.DOWNLOAD_TYPE, "download");

        try {
            String productPageUrl = request.getParameter("productpageurl");
            String url = request.getParameter("url");
            String filetype = request.getParameter("filetype");

            // Each of the three optional parameters becomes a field only when present, so an
            // absent one leaves no field on the metric rather than a null value.
            if (url != null) {
                metric.addField(DownloadMetric.URL, url);
            }
            if (filetype != null) {
                metric.addField(DownloadMetric.FILETYPE, filetype);
            }
            if (productPageUrl != null) {
                metric.addField(DownloadMetric.PRODUCTURL, productPageUrl);
            }

            LOGGER.info("download occurred: [productURL]" + productPageUrl
                    + " [URL]" + url + " [filetype]" + filetype);

        } catch (Exception e) {
            LOGGER.error("Single Download Exception Occurred", e);
            // The failure status is set before the finally block records the metric, so the
            // recorded entry carries it.
            metric.setStatus(Metric.Status.Failure);
            return "";
        } finally {
            metric.record();
            MetricLogger.popContext();
        }

        return "";
    }

}
