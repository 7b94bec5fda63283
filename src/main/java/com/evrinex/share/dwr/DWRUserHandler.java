/*
 * Remote DWR method that returns the logged-in state for the current request as XML built by
 * LoginAgent.
 */
package com.evrinex.share.dwr;

import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;

public class DWRUserHandler 
{
    private static final Logger LOGGER = Logger.getLogger(DWRUserHandler.class);
    
    
    public String getValidUser()
    {
        try{
            // WebContextFactory.get() gives the context of the DWR call in progress, which is how
            // a remote method reaches the servlet request.
            HttpServletRequest request = WebContextFactory.get().getHttpServletRequest();
            WebContextFactory.get().getHttpServletResponse();
            LoginXmlResponse re = new LoginXmlResponse();
            re = LoginAgent.getValidUser(request);
            return re.toXML();
        }
        catch(Exception e)
        {
            // The exception is not thrown on to the remote caller; it is turned into an XML
            // response holding its message, so the caller gets XML in both cases.
            LOGGER.warn(e);
            LoginXmlResponse resp = new LoginXmlResponse();
            resp.addError(e.getMessage());
            return resp.toXML();
        }
    }
      
}
