package com.evrinex.site.controller;

import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.web.ProductPageCommonController;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * This controller will handle branded or embed product page exported by SEEK
 * plug-ins.
 * 
 * 
 */
public class ProductBaseController extends ProductPageCommonController {

    /**
     * "BrandedProductPage". Will be used as the source name for metrics.
     */
    public static final String BASESOURCE = "BrandedProductPage";

    /**
     * "/base". Removed from the request URI to get the entry path, and passed
     * to metrics.
     */
    public static final String BASEDIR = "/base";

    /**
     * @param page
     */
    public ProductBaseController(String page) {
        super(page);
    }

    /**
     * @see com.evrinex.seek.web.ProductPageCommonController#handleRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        super.handleRequest(request, response);
        return new ModelAndView(getPage(request));
    }

    @Override
    protected void postHandleRequest(HttpServletRequest request,
            HttpServletResponse response, Entry entry) {
        request.setAttribute("APPROVEDBY", getIsApproved(entry));
        captureMetrics(request, response, entry, BASESOURCE, BASEDIR);

    }

    @Override
    protected String getInputPathForEntry(HttpServletRequest request) {
        String inputPath = request.getRequestURI();
        inputPath = inputPath.replaceAll(BASEDIR + "(?![^/])", "");
        return inputPath;
    }

    @Override
    public Breadcrumb buildBreadcrumb(HttpServletRequest request,
            SeekResponse response) {
        return null;
    }
}
