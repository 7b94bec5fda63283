package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.model.Transaction;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusHandler extends SecureHandler
{
    private static final String RP_VIEW = "view";
    private static HashMap<Integer, String> _descriptions = new HashMap<Integer, String>();

    static
    {
        _descriptions.put(0, "Unknown");
        _descriptions.put(1, "Not Started");
        _descriptions.put(2, "Started");
        _descriptions.put(4, "In Progress");
        _descriptions.put(8, "Done");
        _descriptions.put(24, "Canceled");
        _descriptions.put(40, "Failed");
        _descriptions.put(72, "Successful");
    }

    protected XmlResponse handleSecureRequest(HttpServletRequest request, HttpServletResponse response, String companyName, String feedId, String username)
            throws ServletException, IOException
    {
        String viewParam = request.getParameter(RP_VIEW);

        Transaction transaction = null;

        if (StringUtil.isEmpty(viewParam))
        {
            transaction = TransactionManager.getLastPendingTransaction(username);
        }
        else
        {
            transaction = TransactionManager.getLastPendingTransaction(username, PropertiesManager.getProperties().getIntProperty(
                    new StringBuilder().append("com.evrinex.plato.spmt.jobaction.").append(viewParam).toString(), -1));
        }

        XmlResponse xmlResponse = new XmlResponse();

        if (transaction != null)
        {
            xmlResponse.addResult(_descriptions.get(Integer.valueOf(transaction.getJobStatus())));
            xmlResponse.addResult(transaction);
        }
        else
        {
            xmlResponse.addError("Failure occured when getting transaction.");
        }

        return xmlResponse;
    }
}
