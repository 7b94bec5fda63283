/*
 * Renders the configured page with no model of its own.
 */
package com.evrinex.framework.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Simple controller returns model and view without any processing
 * 
 *
 */
public class SimpleController extends BaseController
{
    public SimpleController(String page)
    {
        super(page);
    }
    
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws Exception 
    {        
        // Runs for its side effects (main cookie, login redirect check and SEO request
        // attributes); the model it returns is discarded.
        super.handleRequest(request, response);
        return new ModelAndView(getPage(request));
    }    
}
