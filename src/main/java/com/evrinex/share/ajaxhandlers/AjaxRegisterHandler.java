/*
 * Serves an AJAX account registration by passing the request and response to SeekRegister.register
 * and returning its LoginXmlResponse as XML. Any exception is logged at error level and replaced
 * by a failure response with a fixed message.
 */
package com.evrinex.share.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.share.security.SeekRegister;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The ajax handler processing the account registration request
 * 
 * 
 */
public class AjaxRegisterHandler extends AjaxHandler {

	private static final Logger LOGGER = Logger.getLogger(AjaxRegisterHandler.class);

	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			// A new SeekRegister is created for each request, so no instance is shared between
			// calls.
			SeekRegister sr = new SeekRegister();
			LoginXmlResponse regResp = sr.register(request, response);
			return regResp.toXML();
		} catch (Exception e) {
			LOGGER.error("account registration failed", e);
		}
		LoginXmlResponse resp = new LoginXmlResponse();
		resp.isSuccessful = false;
		resp.addError("failed to register account.");
		return resp.toXML();
	}

}
