/*
 * Serves a page with no extra model data: the base controller processes the request first, then
 * the view named by getPage for this request is returned.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class APIMain extends BaseController
{
    public APIMain(String page)
    {
        super(page);
    }
    
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.handleRequest(request, response);
        return new ModelAndView(getPage(request));
    }
}
