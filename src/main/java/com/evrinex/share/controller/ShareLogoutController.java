/*
 * Logs the current user out through LoginAgent and renders the configured page; unlike the other
 * controllers here, it does not call the base handleRequest first.
 */
package com.evrinex.share.controller;

import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ShareLogoutController extends BaseController
{
    public ShareLogoutController(String page)
    {
        super(page);
    }

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        LoginAgent.logout(request, response);
        return new ModelAndView(getPage(request));
    }
}
