/*
 * Records an idrop download as a DOWNLOAD metric, filled from the url, filetype and productpageurl
 * request parameters. A WebContext for the request is pushed onto MetricLogger first. The finally
 * block records the metric and pops the context, so each request leaves the context stack as it
 * found it and records its metric even when reading the parameters fails.
 */
package com.evrinex.site.servlet;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.DownloadMetric;
import com.evrinex.search.metrics.model.MetricType;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IDropEventTracker extends AjaxHandler {

	private static Logger LOGGER = Logger.getLogger(IDropEventTracker.class);

	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		WebContext webContext = new WebContext(request);
		MetricLogger.pushContext(webContext);
		Metric metric = new Metric(MetricType.DOWNLOAD);
		metric.addField(DownloadMetric.DOWNLOAD_TYPE, "idrop");
		try {
			// URLDecoder.decode throws NullPointerException when url or filetype is missing, and
			// the catch below then marks the metric as Failure; productpageurl is stored without
			// decoding.
			String url = URLDecoder.decode(request.getParameter("url"), "utf-8");
			String filetype =  URLDecoder.decode(request.getParameter("filetype"), "utf-8");
			
			String productPageUrl = request.getParameter("productpageurl");

			if (url != null) {
				metric.addField(DownloadMetric.URL, url);
			}
			if (filetype != null) {
				metric.addField(DownloadMetric.FILETYPE, filetype);
			}
			if(productPageUrl != null) {
				metric.addField(DownloadMetric.PRODUCTURL, productPageUrl);
			}

			LOGGER.info("idrop download occurred: [productURL]" + productPageUrl + " [url]"+url+" [filetype]"+filetype);
		} catch (Exception e) {
			// This should not error out at all
			LOGGER.error("idrop download exexception", e);
			metric.setStatus(Metric.Status.Failure);
			return "";
		} finally {
			metric.record();
			MetricLogger.popContext();
		}
		// The response body is empty whether or not recording succeeded.
		return "";
	}
}
