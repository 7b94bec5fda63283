package com.evrinex.site.controller;

import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.share.security.SeekRegister;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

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
    if (isPostback == null) {
      // First loading
      return new ModelAndView(this.getPage(request));
    }

    String redirectUrl = request.getParameter("redirectURL");
    if (StringUtil.isEmpty(redirectUrl) || !isSafeRedirect(redirectUrl, request)) {
      redirectUrl = ServiceUtil.getRandomServerUrlForComponent("site");
    }

    String isCancelled = request.getParameter("isCancelled");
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
      request.setAttribute(REGISTER_ERROR_STRING, errorMessage);
      return new ModelAndView(this.getPage(request));
    }
  }

  private static boolean isSafeRedirect(String url, HttpServletRequest request) {
    try {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      if (scheme == null && uri.getRawAuthority() == null) {
        return !url.startsWith("//");
      }
      String host = uri.getHost();
      if (scheme == null || host == null
          || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
        return false;
      }
      List<String> siteUrls = ServiceUtil.getServerUrlsForComponent("site");
      if (siteUrls != null) {
        for (String siteUrl : siteUrls) {
          if (host.equalsIgnoreCase(new URI(siteUrl).getHost())) {
            return true;
          }
        }
      }
      return host.equalsIgnoreCase(request.getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }
}
