/*
 * Reports the build version as plain text by joining three entries of the version properties file.
 */
package com.evrinex.framework.servlets;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionServlet extends HttpServlet {

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Properties versionProperties = PropertiesManager.getProperties(Constants.VERSION_PROPERTY_FILE_NAME);
        String version = null;

        // Entries are joined with no separator, so branch 'main', prefix '-' and ver '12' give
        // 'main-12'; a missing entry appears as 'null' in the string.
        if (versionProperties != null) {
            version = versionProperties.getProperty("build.branch")
                + versionProperties.getProperty("build.version.prefix")
                + versionProperties.getProperty("build.ver");
        }

        // When the version file cannot be loaded, version stays null and println writes the text
        // 'null'.
        response.getWriter().println(version);
        response.getWriter().flush();
    }

    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
