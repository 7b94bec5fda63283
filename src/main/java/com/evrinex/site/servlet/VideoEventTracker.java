/*
 * For each GET or POST, logs a visit line, then records a DEMO_VIDEO metric whose video name is
 * the demoVideo request parameter. Nothing is written to the response.
 */
package com.evrinex.site.servlet;

import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.DemoVideoMetric;
import com.evrinex.search.metrics.model.MetricType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class VideoEventTracker extends HttpServlet {
    private static Logger LOGGER = Logger.getLogger(VideoEventTracker.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.info("demo video visit trace");
        recordMetrics(request, response);
    }

    /**
     * The WebContext built from the request is pushed before record and popped after, so the
     * metric is recorded with this request's context on the MetricLogger.
     */
    private void recordMetrics(HttpServletRequest request, HttpServletResponse response) {


        Metric metric = new Metric(MetricType.DEMO_VIDEO);
        WebContext webContext = new WebContext(request);
        MetricLogger.pushContext(webContext);
        String videoName = request.getParameter("demoVideo");
        metric.addField(DemoVideoMetric.VideoName, videoName);
        metric.record();
        MetricLogger.popContext();
    }

}
