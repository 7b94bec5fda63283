/*
 * Base for search controllers that publish a Breadcrumb. Subclasses build one from the request and
 * the search response, and the static helpers pass it along through a request attribute, so it
 * lasts only for that request.
 */
package com.evrinex.site.controller;

import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractBreadcrumbController extends SeekBase
{
    /**
     * Request attribute key under which setBreadcrumbAttribute stores the breadcrumb and
     * getBreadcrumbAttribute reads it.
     */
    public static final String BREADCRUMB_RESPONSE_OBJECT = "BREADCRUMB_RESPONSE_OBJECT";
    public static final String SHOW_RETURN_LINKS_FLAG = "SHOW_RETURN_LINKS_FLAG";

    public AbstractBreadcrumbController(String page)
    {
        super(page);
    }

    public AbstractBreadcrumbController(String page, String pageName)
    {
        super(page, pageName);
    }
    
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return super.handleRequest(request, response);
    }

    public abstract Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response);
    
    protected static void setBreadcrumbAttribute(HttpServletRequest request, Breadcrumb breadcrumb)
    {
        request.setAttribute(BREADCRUMB_RESPONSE_OBJECT, breadcrumb);
    }
    /**
     * Returns null when nothing was stored for this request; a value of another type under the key
     * throws ClassCastException.
     */
    public static Breadcrumb getBreadcrumbAttribute(HttpServletRequest request)
    {
        return (Breadcrumb) request.getAttribute(BREADCRUMB_RESPONSE_OBJECT);
    }
    
}
