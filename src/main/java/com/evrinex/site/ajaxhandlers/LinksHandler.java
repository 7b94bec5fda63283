/*
 * Records a links metric for a clicked link and redirects the browser to the url parameter. The
 * metric context is pushed before the try and popped in finally, where the metric is also recorded
 * on every path; it is marked Failure when the redirect or the field setup throws. The handler
 * always returns null, since the answer to the client is the redirect written directly to the
 * response.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.LinksMetric;
import com.evrinex.search.metrics.model.MetricType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <code>LinksHandler</code> redirects destination links to site urls from metric links
 * 
 */
public class LinksHandler extends AjaxHandler {

    private static final Logger LOGGER = Logger.getLogger(LinksHandler.class);

    /**
     * Redirects metric links to destination websites based on url param
     * 
     * @param request
     * @param response
     */
    @Override
    public String handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        String productPageUrl = request.getParameter("productpageurl");
        String url = request.getParameter("url");
        String linktype = request.getParameter("linktype");
        String itemname = request.getParameter("itemname");

        WebContext webContext = new WebContext(request);
        MetricLogger.pushContext(webContext);
        Metric metric = new Metric(MetricType.LINKS);

        try {
            // Only parameters present in the request become metric fields.
            if (url != null) {
                metric.addField(LinksMetric.URL, url);
            }
            if (productPageUrl != null) {
                metric.addField(LinksMetric.PRODUCTURL, productPageUrl);
            }
            if (linktype != null) {
                metric.addField(LinksMetric.LINK_TYPE, linktype);
            }
            if (itemname != null) {
                metric.addField(LinksMetric.ITEMNAME, itemname);
            }

            // encodeRedirectURL may add a session id to the URL when the container needs one;
            // sendRedirect throws IllegalStateException if the response is already committed.
            response.sendRedirect(response.encodeRedirectURL(url));
        } catch (IOException ioe) {
            metric.setStatus(Metric.Status.Failure);
            LOGGER.warn("failed to redirect user to: " + url, ioe);
            return null;
        } catch (IllegalStateException ise) {
            metric.setStatus(Metric.Status.Failure);
            LOGGER.warn("failed to redirect user to: " + url, ise);
            return null;
        } catch (Exception e) {
            // ignore
            metric.setStatus(Metric.Status.Failure);
            // Other exceptions are not logged; the Failure status on the recorded metric is their
            // only trace.
            return null;
        } finally {
            metric.record();
            MetricLogger.popContext();
        }

        return null;
    }

}
