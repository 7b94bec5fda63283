/*
 * Servlet that exists only to run framework initialization: Initializer.init runs when the
 * container constructs it, and any request it receives fails with UnsupportedOperationException.
 */
package com.evrinex.framework.servlets;

import com.evrinex.framework.Initializer;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class InitializerServlet extends GenericServlet  {

    public InitializerServlet() {
        // initialize framework
        Initializer.init();
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        throw new UnsupportedOperationException();
    }
}
