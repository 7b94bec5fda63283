/*
 * Reports the latest pending transaction for the requesting user as XML: a readable status label
 * first, then the transaction itself. The company and feed checks come from SecureHandler. The
 * optional view parameter narrows the lookup to one job action whose number is read from
 * configuration.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.transaction.model.Transaction;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StatusHandler extends SecureHandler
{
    private static final String RP_VIEW = "view";
    /**
     * Maps each JobStatus code to the label sent first in the response; filled once when the class
     * loads and only read afterwards.
     */
    private static HashMap<Integer, String> _descriptions = new HashMap<Integer, String>();

    static
    {
        _descriptions.put(JobStatus.UNKNOWN, "Unknown");
        _descriptions.put(JobStatus.NOT_STARTED, "Not Started");
        _descriptions.put(JobStatus.STARTED, "Started");
        _descriptions.put(JobStatus.IN_PROGRESS, "In Progress");
        _descriptions.put(JobStatus.DONE, "Done");
        _descriptions.put(JobStatus.CANCELED, "Canceled");
        _descriptions.put(JobStatus.FAILED, "Failed");
        _descriptions.put(JobStatus.SUCCESSFUL, "Successful");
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
            // A view such as "publish" becomes the key com.evrinex.plato.spmt.jobaction.publish; a
            // key with no configured value yields -1, which is passed to the lookup as is.
            transaction = TransactionManager.getLastPendingTransaction(username, PropertiesManager.getProperties().getIntProperty(
                    new StringBuilder().append("com.evrinex.plato.spmt.jobaction.").append(viewParam).toString(), -1));
        }

        XmlResponse xmlResponse = new XmlResponse();

        if (transaction != null)
        {
            // A status code with no entry in the map adds a null result ahead of the transaction.
            xmlResponse.addResult(_descriptions.get(Integer.valueOf(transaction.getJobStatus())));
            xmlResponse.addResult(transaction);
        }
        else
        {
            // A null transaction is reported as an error.
            xmlResponse.addError("Failure occured when getting transaction.");
        }

        return xmlResponse;
    }
}
