/*
 * Controller that runs the base request handling and then renders the configured page, without
 * adding model data or choosing any other view.
 */
package com.evrinex.share.controller;

import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class MaxFileSize extends BaseController {

	public MaxFileSize(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		super.handleRequest(request, response);
		return new ModelAndView(getPage(request));
	}
}
