package com.evrinex.csadmin.controller;

import com.evrinex.csadmin.common.EnvironmentsInfoHolder;
import com.evrinex.csadmin.common.monitor.EnvironmentsStatusMonitor;
import com.evrinex.framework.web.BaseController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * The Class MonitorMain.
 */
public class MonitorMain extends BaseController {

	/**
	 * Instantiates a new monitor main.
	 *
	 * @param page
	 *            the page
	 */
	public MonitorMain(String page) {
		super(page);
		// The status monitor is started each time this controller is constructed.
		EnvironmentsStatusMonitor.start();
	}

	/**
	 * Handle request.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the model and view
	 * @throws Exception
	 *             the exception
	 * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.handleRequest(request, response);
		// The base class handles the request first, then the page is chosen for this request.
		return new ModelAndView(this.getPage(request));
	}
	
	/**
	 * Gets the environments list.
	 *
	 * @return the environments list
	 */
	public static List<String> getEnvironmentsList() {
		// Static pass-through, so it can be called without a controller instance.
		return EnvironmentsInfoHolder.getEnvironmentsList();
	}
}
