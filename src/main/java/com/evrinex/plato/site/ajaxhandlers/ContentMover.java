/*
 * Moves a feed's content from one view directory to another. The target view comes from the
 * "moveto" parameter, and the source view from the "com.evrinex.plato.spmt.from.<moveto>"
 * property. The move copies the source to the target, then deletes the source, and may first clear
 * the target when overwrite is requested. After the move it runs an optional configured action. A
 * transaction is created at the start; any IOException, ServletException or runtime exception
 * marks it failed and is rethrown.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.common.ActionParams;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.transaction.model.Transaction;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A handler that moves content from one directory to another.
 */
public class ContentMover extends AbstractContentViewer {

    private static final Logger LOGGER = Logger.getLogger(ContentMover.class);

	private static final String RP_MOVE_TO = "moveto";
	private static final String RP_OVERWRITE = "overwrite";

	@Override
    protected XmlResponse handleSecureRequest(HttpServletRequest request, HttpServletResponse response, String companyName,
                                               String feedId, String username) throws ServletException, IOException {


	    String moveToParam = request.getParameter(RP_MOVE_TO);

	    if (StringUtil.isEmpty(moveToParam)) {
	        throw new IllegalArgumentException("the move to request parameter is empty.");
	    }
	    Transaction transaction = null;
		try {
			String jobId = null;
			String userId = null;

            // The job action type comes from "com.evrinex.plato.spmt.jobaction.<moveto>" and
            // defaults to -1. A null transaction leaves jobId null, which is then passed to the
            // action.
            transaction = TransactionManager.createNewTransaction(null, username,
                                                                  feedId, new Date(),
                                                                  PropertiesManager.getProperties().getIntProperty(
                                                                      "com.evrinex.plato.spmt.jobaction." +
                                                                      moveToParam, -1));
            if (transaction != null) {
                jobId = transaction.getJobID();
                userId = transaction.getUserID();
            }

            boolean overwrite = false;

            if(!StringUtil.isEmpty(request.getParameter(RP_OVERWRITE))) {
                // parseBoolean gives true only for "true" in any letter case; any other non-empty
                // value means false.
                overwrite = Boolean.parseBoolean(request.getParameter(RP_OVERWRITE));
            }

	        String moveFromProperty =
	            PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.from." + moveToParam);

	        // Because the transaction already exists, this rejection also marks it failed through
	        // the RuntimeException handler.
	        if (StringUtil.isEmpty(moveFromProperty)) {
	            throw new IllegalArgumentException("the move to request parameter is invalid. '" +
	                                                   moveToParam + "'.");
	        }

	        String moveToPath = getViewPath(moveToParam, feedId);

	        String moveFromPath = getViewPath(moveFromProperty, feedId);

	        IFileUtility utility = null;

	        try {
	            utility = FileFactory.getFileUtilityInstance();
	        }
	        catch (PersistenceException e) {
	            throw new ServletException(e);
	        }

	        // A failed delete of the target is only logged, and the copy below still runs over
	        // whatever is there.
	        if (overwrite) {
	            try {
	                utility.deleteFile(moveToPath);
	            }
	            catch (IOException e) {
					//If delete existing ones fail. Still try to copy and replace
	                LOGGER.debug(e);
	            }
	        }

	        // The copy runs before the source is deleted, so the source is removed only if the
	        // copy returns without throwing.
	        utility.copy(moveFromPath, moveToPath);

	        utility.deleteFile(moveFromPath);

	        String action =
	            PropertiesManager.getProperties().getProperty("com.evrinex.plato.spmt.action." + moveToParam);

	        // The action is optional per target view and receives the target path. Its failure is
	        // wrapped so the transaction is marked failed.
	        if (!StringUtil.isEmpty(action)) {
				try {
					Action.execute(action, new ActionParams(jobId, username, feedId, moveToPath, overwrite));
				} catch (ActionException e) {
	                throw new ServletException(e);
				}

	        }

	        XmlResponse xmlResponse = new XmlResponse();
			xmlResponse.addResult("success");
            if (transaction != null) {
                xmlResponse.addResult(transaction);
            }

	        return xmlResponse;
		}
        catch(IOException e) {
            logTransactionFailure(transaction);
            throw e;
        }
        catch(ServletException e) {
            logTransactionFailure(transaction);
            throw e;
        }
        catch (RuntimeException e) {
            logTransactionFailure(transaction);
            throw e;
        }
	}

    /**
     * Does nothing for a null transaction. Otherwise it sets the FAILED status on the object and
     * records it through TransactionManager. The last-component flag is read from configuration
     * and defaults to false.
     */
    private void logTransactionFailure(Transaction transaction) {
        if (transaction != null) {
            // 40 marks the job as failed
            transaction.setJobStatus(JobStatus.FAILED);
            TransactionManager.logStatus(transaction.getUserID(),
                                         transaction.getJobID(),
                                         transaction.getJobActionType(),
                                         JobStatus.FAILED,
                                         PropertiesManager.getProperties().
                                         getBooleanProperty("com.evrinex.is.last.component", false), null);
        }
    }
}
