/*
 * Answers requests for retired SEO pages with a 404 status and the unavailable view, logging the
 * user agent and URI of each hit. The two extension sets are filled once at class load.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.web.BaseController;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class Seo extends BaseController {
    private static final Logger LOGGER = Logger.getLogger(Seo.class);

    public static final HashSet<String> autocadExtensions = new HashSet<String>();
    public static final HashSet<String> revitExtensions = new HashSet<String>();

    static {
        autocadExtensions.add("dwg");
        autocadExtensions.add("dwf");
        autocadExtensions.add("dxf");

        revitExtensions.add("rfa");
        revitExtensions.add("rvg");
        revitExtensions.add("rvt");
    }

    public Seo(String page) {
        super(page);
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.handleRequest(request, response);
        
        String userAgent = request.getHeader("User-Agent");
        // A missing User-Agent header is logged as "-".
        if (userAgent == null) userAgent = "-";
        LOGGER.info("[User-Agent]" + userAgent + ", Old SEO page hit and redirect to unavaliable page,  " + request.getRequestURI());
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		
		// Fixed metadata, so the unavailable view shows a not-found title with empty keywords and
		// description.
		request.setAttribute("title", "Content Not Found");
		request.setAttribute("keywords", "");
		request.setAttribute("description", "");
		
        return new ModelAndView("site/unavailable" + getVersion(request));
    }
}
