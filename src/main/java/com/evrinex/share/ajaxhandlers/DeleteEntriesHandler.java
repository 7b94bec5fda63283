/*
 * Deletes entries for the logged-in user over AJAX. It requires a user context, reads every
 * deleteEntryUrl value, and rejects the whole batch unless each non-empty URL lies under
 * /ugc/<username>/. It then hands the list to EntryUtil.deleteEntries. Per-entry errors and any
 * exception become errors in one XmlResponse, returned as XML.
 */
package com.evrinex.share.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handler for deleting entries submitted by the logged-in user.
 */
public class DeleteEntriesHandler extends AjaxHandler {
	
	/**
	 * Request parameter that may repeat, one value per entry URL.
	 */
	private static final String DELETE_ENTRY_URL = "deleteEntryUrl";
	
	private static final Logger LOGGER = Logger.getLogger(DeleteEntriesHandler.class);
	
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		XmlResponseHolder responseHolder = new XmlResponseHolder(new XmlResponse());
		try {
			//Retrieve the user info from the request in the context
			User user = User.getUserContext(request, response);
			if (user == null) {
				throw new com.evrinex.framework.security.SecurityException("authentication_exception", "User cannot delete entries without logging in");
			}
			String[] parameterValues = request.getParameterValues(DELETE_ENTRY_URL);
			if (parameterValues == null) {
				throw new IllegalArgumentException("No entry was given to delete");
			}
			
			//Verify that the user added this entry itself.
			for(String productUrl : parameterValues){
				// The prefix is checked from the first "/ugc/" position: for user alice,
				// "/p/ugc/alice/x" gives index 2 and passes. A URL without "/ugc/" gives index -1,
				// which makes startsWith false, so it is rejected. Empty values skip the check.
				if (!StringUtil.isEmpty(productUrl) && !productUrl.startsWith("/ugc/" + user.getUserName() + "/", productUrl.indexOf("/ugc/"))) {
					throw new com.evrinex.framework.security.SecurityException("authentication_exception", "User is trying to delete an unauthorized product page");
				}
			}

			// Runs only after every URL passed the ownership check, so one foreign URL means
			// nothing is deleted.
			Messages messages = EntryUtil.deleteEntries(Arrays.asList(parameterValues));
			if (messages.getStatus() != null && AbstractMessage.Status.ERROR.equals(messages.getStatus()) &&
					messages.getMessages() != null && !messages.getMessages().isEmpty()) {
				for (Message message : messages.getMessages()) {
					if (message.getStatus() != null && AbstractMessage.Status.ERROR.equals(message.getStatus())) {
						// Each error reads as the message name and a space, followed by the
						// exception text when there is one.
						responseHolder.addErrorToResponse(message.getName() + " " +
								(message.getException() != null ? message.getException().getMessage() : ""));
					}
				}
			}
		} catch (Exception e) {
			// Login, missing-parameter and deletion failures all end here as one error entry
			// holding the exception message.
			responseHolder.addErrorToResponse(e.getMessage());
			LOGGER.error(e);
		}
		return responseHolder.toXML();
	}
	
	/**
	 * The class holding the xml response so that the list of result and error messages can be thread-safe.
	 */
	private class XmlResponseHolder {

		private XmlResponse xmlResponse = null;

		XmlResponseHolder(XmlResponse xmlResponse) {
			this.xmlResponse = xmlResponse;
		}

		void addErrorToResponse(Throwable e) {
			addErrorToResponse(e.getMessage());
		}

		void addErrorToResponse(String errorMessage) {
			synchronized (xmlResponse) {
				xmlResponse.addError(errorMessage);

			}
		}

		void addResultToResponse(Object result) {
			synchronized (xmlResponse) {
				xmlResponse.addResult(result);

			}
		}

		String toXML() {
			synchronized (xmlResponse) {
				return xmlResponse.toXML();
			}
		}
	}

}
