/*
 * Returns the error messages gathered from a feed's "uploaded" view directory, together with the
 * requested view name, as an XML response.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentErrorViewer extends AbstractContentViewer {

    private static final String RP_VIEW = "view";

    @Override
    protected XmlResponse handleSecureRequest(HttpServletRequest request, HttpServletResponse response, String companyName,
                                               String feedId, String username) throws ServletException, IOException {


        String view = request.getParameter(RP_VIEW);

        // The view parameter is required even though it is only echoed back in the response.
        if (StringUtil.isEmpty(view)) {
            throw new IllegalArgumentException("the view request parameter is empty.");
        }

        // Messages always come from the "uploaded" view whatever view is requested. A null result
        // is added to the response as it is.
        Messages messages = getMessages(feedId, "uploaded");

        XmlResponse xmlResponse = new XmlResponse();
        xmlResponse.addResult(messages);
		xmlResponse.addView(view);
        return xmlResponse;
    }
}
