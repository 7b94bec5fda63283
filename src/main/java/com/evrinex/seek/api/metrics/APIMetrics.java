/*
 * Records one SEEK_API metric per API request, built from the caller's OAuth consumer key, a
 * W3C-style timestamp, the client IP, the API name, version, type and format, and the raw query
 * string. A WebContext made from the request is pushed onto MetricLogger while the metric is built
 * and recorded, and popped afterwards. The whole step can be turned off through a boolean property
 * named after this class plus ".log", which defaults to on.
 */
package com.evrinex.seek.api.metrics;

import com.evrinex.framework.security.oauth.OAuthRequestParams;
import com.evrinex.framework.security.oauth.OAuthUtil;
import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.SeekAPIMetric;
import com.evrinex.seek.api.core.APIUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class APIMetrics {

	/**
	 * Read once when the class is initialised, so a later change to the property is not seen until
	 * the class is loaded again.
	 */
	public static final boolean LOG_METRICS = PropertiesManager.getProperties().getBooleanProperty(
			APIMetrics.class.getName() + ".log", true);
	public static final String SOURCE_PARAM = "source";
	public static final String API_ACCESS_KEY_PARAM = "apiAccessKey";

	private static final Logger LOGGER = Logger.getLogger(APIMetrics.class);

	/**
	 * Log Seek Client API Metrics.
	 * 
	 * @param request
	 *            HttpServletRequest either POST or GET
	 * @param apiInfo
	 *            APIRequestParams object which has the request params.
	 */
	public static void logMetrics(HttpServletRequest request, APIUtil.APIRequestParams apiInfo) {
		// Returns without recording anything when logging is off or either argument is null.
		if (!LOG_METRICS || request == null || apiInfo == null) {
			return;
		}
		Metric metric = new Metric(MetricType.SEEK_API);
		try {
			WebContext webContext = new WebContext(request);
			// The optional "source" parameter replaces the context's source only when it is
			// non-empty.
			String source = request.getParameter(SOURCE_PARAM);
			if (!StringUtil.isEmpty(source)) {
				webContext.setSource(source);
			}

			// Paired with popContext in the finally block, so the context is removed even when a
			// later field lookup throws.
			MetricLogger.pushContext(webContext);
			OAuthRequestParams params = OAuthUtil.getOAuthRequestParams(request);
			if (params != null) {
				String accessKey = params.getOauthConsumerKey();
				if (!StringUtil.isEmpty(accessKey)) {
					metric.addField(SeekAPIMetric.SeekAPI_AccessKey, accessKey);
				}
			}
			metric.addField(SeekAPIMetric.SeekAPI_TimeStamp, DateUtil.getw3cFieldDate());
			metric.addField(SeekAPIMetric.SeekAPI_ClientIP, HttpUtils.getUserIPAddress(request));
			metric.addField(SeekAPIMetric.SeekAPI_Name, apiInfo.getName());
			metric.addField(SeekAPIMetric.SeekAPI_Version, apiInfo.getVersion());
			metric.addField(SeekAPIMetric.SeekAPI_Type, apiInfo.getType().toString());
			metric.addField(SeekAPIMetric.SeekAPI_Format, apiInfo.getFormat().toString());
			// getQueryString returns null when the request URL has no query string, so this field
			// can be null.
			metric.addField(SeekAPIMetric.SeekAPI_QParams, request.getQueryString());
		} catch (Exception e) {
			LOGGER.error("failed to capture Seek API metrics.", e);
		} finally {
			// Runs even after an exception, so the metric is recorded with only the fields added
			// before the failure.
			metric.record();
			MetricLogger.popContext();
		}
	}

}
