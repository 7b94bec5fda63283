/*
 * Answers GET and POST alike by turning the request URI into a feed path, fetching the cached feed
 * text for that path and writing it to the response. doGet calls handleRequest first and only then
 * picks the content type. Subclasses change the path, the content type and the source by
 * overriding getFileName, getContentType and fetchFile. Any failure while fetching becomes a 404
 * with an empty body.
 */
package com.evrinex.framework.rss;

import com.evrinex.framework.exception.PersistenceException;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Feed servlet used to expose RSS Data
 */
public class FeedServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger( FeedServlet.class );
	
	public FeedServlet() {
		super();
	}

	public final void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String resp = handleRequest(request, response);
		response.setContentType(getContentType());
		String agent = request.getHeader("User-Agent");
		if (agent != null && agent.length() > 0) {
			agent = agent.toLowerCase();
			// Browser-like agents, whose User-Agent contains "mozilla" but not ".net clr", get
			// text/xml in place of the declared type.
			if (agent.indexOf(".net clr") == -1
					&& agent.indexOf("mozilla") != -1)
				response.setContentType("text/xml");
		}

		response.getWriter().flush();
		// A null result, which fetchFile returns for an unknown path, leaves the body empty
		// without touching the status.
		if (resp != null) {
			response.getWriter().println(resp);
		}
	}

	public final void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);

	}

	public String handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {

			String fileToFetch = getFileName(request, response);

			try {
				// Strip the leading slash so the path is relative to the feeds folder
				if (fileToFetch != null && fileToFetch.startsWith("/"))
					fileToFetch = fileToFetch.substring(1);
				return fetchFile(fileToFetch);
			} catch (FileNotFoundException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				LOGGER.info( "feed file not found: " + fileToFetch, e );
				return "";
			}catch (PersistenceException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				LOGGER.info( "retrieving feed file resulted in error: " + fileToFetch, e );
				return "";
			}
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			LOGGER.error(e.getMessage());
			return "";
		}
	}

	/**
	 * Return the path that will be appended to the prefix
	 * 
	 * @param request
	 * @param response
	 * @return the filepath
	 */
	public String getFileName(HttpServletRequest request,
			HttpServletResponse response) {
		return request.getRequestURI();
	}

	public String getContentType() {
		return "application/xml";
	}

	public String fetchFile(String fileToFetch) throws FileNotFoundException,
			PersistenceException {
		return RSSUtils.getRawFeedData(fileToFetch);
	}
}
