package com.evrinex.framework.ajax;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the servlet that describes how AHAH Requests get dispatched.
 * <br>
 * The request url has each '/' replaced with the '.' character, its first six
 * characters (e.g. "/ajax/") are dropped and the prefix com.evrinex. is
 * prepended to the rest. e.g. <br>
 * /ajax/foo/bar invokes: <br>
 * com.evrinex.foo.bar <br>
 * /ajax/a/b/c invokes: <br>
 * com.evrinex.a.b.c <br>
 * /ajax/transfer/list invokes: <br>
 * com.evrinex.transfer.list
 */
public class AjaxHandler extends HttpServlet {

	public final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String resp = handleRequest(request, response);

		response.setDateHeader("Expires", new Date().getTime());

		if (resp != null) {
			response.getWriter().println(resp);
		}

		response.getWriter().flush();
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public final void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Method to be overriden by when implementing the SecuredAjaxHandler
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public String handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {

			String url = request.getRequestURI().replaceAll("/", ".");

			url = url.substring(6, url.length());

			Class<? extends AjaxHandler> handlerClass = Class.forName("com.evrinex." + url, false,
					AjaxHandler.class.getClassLoader()).asSubclass(AjaxHandler.class);

			// The base class would dispatch the same request to itself again
			if (handlerClass == AjaxHandler.class) {
				throw new ClassNotFoundException("com.evrinex." + url);
			}

			AjaxHandler handler = handlerClass.newInstance();

			// Return the response from the handler
			return handler.handleRequest(request, response);

		} catch (Exception e) {
			return e.getMessage();
		}
	}
}
