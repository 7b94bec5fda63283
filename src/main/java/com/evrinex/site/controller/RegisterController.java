/*
 * Runs the registration form. A first load just shows the page, while a postback either redirects
 * after a cancel or a successful registration, or shows the page again with an error message. The
 * redirect target is the redirectURL parameter when it is non-empty and local, otherwise a random
 * site server URL.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.share.security.SeekRegister;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Register controller
 * 
 */
public class RegisterController extends BaseController {

  public static final String REGISTER_ERROR_STRING = "registerErrorString";

  /**
   * Default error message for the registration process, used when the registration
   * response carries no error message.
   */
  public static final String DEFAULT_ERROR_MESSAGE = PropertiesManager.getProperties().getProperty(
      "com.evrinex.site.controller.register.defaultError", "Unknown error");

  public RegisterController(String page) {
    super(page);
  }

  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.handleRequest(request, response);

    String isPostback = request.getParameter("isPostback");
    // Any isPostback value, even an empty one, counts as a postback; only its absence means a
    // first load.
    if (isPostback == null) {
      // First loading
      return new ModelAndView(this.getPage(request));
    }

    String redirectUrl = request.getParameter("redirectURL");
    // The fallback applies whenever the requested target is empty or not local, and the cancel and
    // success redirects both use this one target.
    if (StringUtil.isEmpty(redirectUrl) || !ServiceUtil.isLocalUrl(request, redirectUrl)) {
      redirectUrl = ServiceUtil.getRandomServerUrlForComponent("site");
    }

    String isCancelled = request.getParameter("isCancelled");
    // Only "true", in any letter case, cancels. Returning a null ModelAndView tells Spring that
    // the redirect has already handled the response.
    if (!StringUtil.isEmpty(isCancelled) && isCancelled.equalsIgnoreCase("true")) {
      // Cancelled
      response.sendRedirect(redirectUrl);
      return null;
    }

    SeekRegister seekRegister = new SeekRegister();
    LoginXmlResponse loginResponse = seekRegister.register(request, response);

    if (loginResponse.isSuccessful) {
      response.sendRedirect(redirectUrl);
      return null;
    } else {
      // registration failed, check if an error message was given back
      String errorMessage = loginResponse.getError();
      if (StringUtil.isEmpty(errorMessage)) {
        //there is no error string set so use the default one
        errorMessage = DEFAULT_ERROR_MESSAGE;
      }
      // The page is rendered again with the message stored under registerErrorString for the view
      // to show.
      request.setAttribute(REGISTER_ERROR_STRING, errorMessage);
      return new ModelAndView(this.getPage(request));
    }
  }
}
