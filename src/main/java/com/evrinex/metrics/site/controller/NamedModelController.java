/*
 * Serves as the base for controllers that render a named view. handleRequest runs BaseController's
 * handling first, then pairs the page name with the map that the subclass's buildViewData builds.
 * getDao looks up a Spring bean from the request's type parameter.
 */
package com.evrinex.metrics.site.controller;

import com.evrinex.framework.InitializerException;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.web.BaseController;
import com.evrinex.metrics.dao.Dao;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public abstract class NamedModelController extends BaseController{
	public NamedModelController(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,  
            HttpServletResponse response) throws Exception{
		// The result of the superclass call is ignored; a new ModelAndView is built from the page
		// name and the subclass's data.
		super.handleRequest(request, response);
		return new ModelAndView(getPage(request), buildViewData(request, response));		
	}
	
	protected abstract Map buildViewData( HttpServletRequest request,HttpServletResponse response) throws Exception;
	
	public static Dao getDao(HttpServletRequest request) throws ServletException {
		String type = request.getParameter(KeywordConstants.Common.METRICS_TYPE);
		// A missing type parameter is reported as a ServletException.
		if (type == null) {
			throw new ServletException("empty metrics type parameter.");
		}
		try {
			// The bean name is the lower-cased type plus "Dao", so type "Login" looks up
			// "loginDao".
			return (Dao) Spring.getBean(type.toLowerCase()+"Dao");
		} catch (InitializerException e) {
			throw new ServletException("error when initialize spring file");
		}
	}
}
