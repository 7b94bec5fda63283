/*
 * Health check that answers GET and POST with an XML PingResponse holding the servlet's
 * construction time and the whole minutes elapsed since then.
 */
package com.evrinex.framework.servlets;

import com.evrinex.framework.util.PingResponse;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PingServlet extends HttpServlet {

    private Date startTime = null;

    private static final Logger LOGGER = Logger.getLogger(PingServlet.class);

    public PingServlet() {
        super();
        startTime = new Date();
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            PingResponse pingResp = new PingResponse();
            pingResp.startTime = startTime;

            // Uptime is truncated toward zero, so 150000 ms gives 2.5 and is reported as 2
            // minutes.
            long delta = (new Date()).getTime() - startTime.getTime();
            pingResp.upTimeInMinutes = (long)(delta / 60000.00);

            response.getWriter().println(pingResp.toXML());
            response.getWriter().flush();
        } catch (Exception e) {
            // Any failure is only logged; the client may then get an empty or partial body with
            // the default status.
            LOGGER.error(e);
        }
    }

    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
