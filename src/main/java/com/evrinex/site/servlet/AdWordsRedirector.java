/*
 * Answers any GET with a redirect to the root of the same server, moving the query string after
 * "/#" so that the page receives it as a URL fragment.
 */
package com.evrinex.site.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AdWordsRedirector extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(AdWordsRedirector.class);

    @Override
    protected void doGet(final HttpServletRequest request,
                         final HttpServletResponse response) throws ServletException, IOException
    {
        final String queryString = request.getQueryString();
        // A missing query string becomes empty; the value is appended unchanged, with no escaping.
        final String escapedQueryString = queryString == null ? "" : queryString;

        final StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(request.getServerName());
        final int port = request.getServerPort();
        if (port != 80)
        {
            builder.append(":");
            builder.append(Integer.toString(port));
        }

        // replace the request path with /# followed by the query string
        builder.append("/#");
        builder.append(escapedQueryString);

        LOGGER.info(request.getRequestURL().toString() + "?" + escapedQueryString);

        response.sendRedirect(builder.toString());
    }
}
