/*
 * Streams the framework's main properties file to the client as simple HTML, one line per source
 * line, for GET and POST alike.
 */
package com.evrinex.framework.servlets;

import com.evrinex.framework.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PropertiesServlet extends HttpServlet {

    public PropertiesServlet() {
        super();
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The file is opened before the try, so if it cannot be opened the IOException propagates
        // and there is nothing to close; once it is open, the finally block closes it.
        BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(Constants.ROOT_DIR + File.separator + Constants.PROPERTY_FILE_NAME)));

        try {
            String line = null;

            while ((line = in.readLine()) != null) {
                // comment lines are shown in bold
                if (line.startsWith("#")) {
                    response.getWriter().print("<b>");
                }

                response.getWriter().print(line);
                if (line.startsWith("#")) {
                    response.getWriter().print("</b>");
                }

                response.getWriter().print("<br>");
                // Flushing after each line sends output to the client as it is read rather than at
                // the end.
                response.getWriter().flush();
            }
        } finally {
            in.close();
        }
    }

    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
