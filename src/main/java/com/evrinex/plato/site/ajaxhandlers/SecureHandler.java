/*
 * Base for AJAX handlers that need a company name and a feed id. handleRequest reads companyname,
 * feedid and username and rejects the request when either of the first two is empty. Otherwise it
 * passes all three to the subclass's handleSecureRequest. An exception from the check or the
 * subclass becomes an error entry in the XML instead of propagating. The response is marshalled to
 * a string and sent with a text/xml UTF-8 content type.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlAjaxResponseMarshaller;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class SecureHandler extends AjaxHandler
{
  private static final Logger LOGGER = Logger.getLogger(SecureHandler.class);
  
    private static final String RP_COMPANY_NAME = "companyname";
    private static final String RP_FEED_ID = "feedid";
    private static final String RP_USERNAME = "username";
    
    /**
     * Being final, this method cannot be overridden. Username is passed on even when it is
     * missing.
     */
    public final String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
      XmlResponse xmlResponse = null;
      
      try
      {
        //  validates the request data.
        String companyName = request.getParameter(RP_COMPANY_NAME);
        String feedid = request.getParameter(RP_FEED_ID);
        String username = request.getParameter(RP_USERNAME);

        if (StringUtil.isEmpty(feedid) || StringUtil.isEmpty(companyName))
        {
           throw new IllegalArgumentException(String.format("missing arguments. feedid: %s; companyName: %s", feedid, companyName));
        }

        xmlResponse = handleSecureRequest(request, response, companyName, feedid, username);
      }
      catch (Exception e)
      {
        // A throwing handleSecureRequest never assigns its response, so the error goes into a
        // fresh one.
        if (xmlResponse == null)
        {
            xmlResponse = new XmlResponse();
        }

        xmlResponse.addError(e.getMessage());
        LOGGER.error(e);
      }

      response.setHeader("content-type", "text/xml; charset=UTF-8");

      return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResponse);
    }
    

    /**
     * Called only once companyName and feedId are known to be non-empty; any exception it throws
     * is reported by handleRequest as an XML error.
     */
    protected abstract XmlResponse handleSecureRequest(HttpServletRequest request, HttpServletResponse response, String companyName, String feedId, String username)
            throws ServletException, IOException;
}
