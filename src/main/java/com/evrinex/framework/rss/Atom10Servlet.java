/*
 * Serves Atom 1.0 feeds through FeedServlet's request handling, taking the feed path from the
 * request URI after "/atom10", answering as application/atom+xml and reading the cached Atom XML
 * from RSSUtils.
 */
package com.evrinex.framework.rss;

import com.evrinex.framework.exception.PersistenceException;

import java.io.FileNotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Atom 1.0 feed servlet used to expose Atom 1.0 content
 * 
 */
public class Atom10Servlet extends FeedServlet {
	static String URI_PREFIX = "/atom10";

	public Atom10Servlet() {
		super();
	}

	public String getFileName(HttpServletRequest request,
			HttpServletResponse response) {
		String path = request.getRequestURI();
		// For "/site/atom10/newcontent/newcontent.atom" this yields "/newcontent/newcontent.atom";
		// handleRequest then drops the leading slash.
		return path.substring(path.indexOf(URI_PREFIX) + URI_PREFIX.length(),
				path.length());
	}

	public String getContentType() {
		return "application/atom+xml";
	}

	public String fetchFile(String fileToFetch) throws FileNotFoundException,
			PersistenceException {
		return RSSUtils.getAtom10FeedData(fileToFetch);
	}

}
