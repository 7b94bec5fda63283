/*
 * Base AJAX handler for outgoing messages. Each request's parameters are copied into a fresh map
 * and rendered by a formatter chosen once in init. The map is then passed to the subclass's send,
 * and the status of its result becomes the response string. The map also carries the raw request
 * under HTTP_REQUEST_OBJECT so subclasses can read it. init must run before handleRequest, since
 * the formatter is only set there.
 */
package com.evrinex.framework.servlets.messaging;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.MessagingException;
import com.evrinex.framework.servlets.EmailUtil;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The "message" is formatted into an Email wrappter
 */
public abstract class Sender extends AjaxHandler {
   public static final String HTTP_REQUEST_OBJECT = "HTTP_REQUEST_OBJECT";
   private static final Logger LOGGER = Logger.getLogger(Sender.class);
   /**
    * Shared by all requests on this handler; it is set once in init and is volatile so request
    * threads see it.
    */
   private volatile MessageFormatter messageFormatter;

   @Override
   public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
       if (messageFormatter== null) {
           synchronized (this) {
             if (messageFormatter == null) {
                 messageFormatter = EmailUtil.getMessageFormatter(this);
             }
          }
       }
   }

   public abstract Messages send(Map parameters) throws MessagingException;

   @SuppressWarnings("unchecked")
   @Override
   public final String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // A new map for each request, so formatters and send can add keys without affecting other
      // requests.
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put(HTTP_REQUEST_OBJECT, request);
      Enumeration e = request.getParameterNames();
      while (e.hasMoreElements()) { 
           String name = (String)e.nextElement();
           String value = request.getParameter(name);
           // Parameters with empty names are dropped; blank values are stored as empty strings, so
           // a placeholder for a field that is present but blank is cleared rather than left in
           // the text.
           if (!StringUtil.isEmpty(name)) {
               if (!StringUtil.isEmpty(value)) {
                  parameters.put(name, value);
               } else {
                  parameters.put(name, "");
               }
           }
      }
   
      try {
          // The formatter also sees the request object but skips it as a non-String; its output is
          // stored before send runs, so send reads it from the same map.
          parameters.put("FORMATTED", messageFormatter.format(parameters));
          return send(parameters).getStatus().toString();
      } catch (MessagingException e1) {
        LOGGER.error(e1);
        throw new ServletException(e1);
      }     
      
   }
}
