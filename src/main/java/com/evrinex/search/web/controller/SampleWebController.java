/*
 * Spring MVC controller whose view name comes from the superclass: the constructor hands the page
 * to it, and each request returns a ModelAndView named by getPage, with no model data.
 */
package com.evrinex.search.web.controller;

import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class SampleWebController extends BaseController {

    private static final Logger LOGGER = 
        Logger.getLogger(SampleWebController.class);

    public SampleWebController(String page) {
        super(page);
    }

    @Override
    public ModelAndView handleRequest(
        HttpServletRequest httpServletRequest,
        HttpServletResponse httpServletResponse
    ) throws Exception {

        // getPage is called twice, once here for the log and once for the view.
        LOGGER.debug("The view is: " + getPage(httpServletRequest));

        return new ModelAndView(getPage(httpServletRequest));

    } // handleRequest


} // SampleWebController
