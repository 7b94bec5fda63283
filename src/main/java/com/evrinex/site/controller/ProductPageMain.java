/*
 * Renders the main product page view after the base controller's handling, recording in the
 * request whether the URI belongs to a user-generated product.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.web.BaseController;
import com.evrinex.seek.common.util.ProductUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Product page main controller.
 * 
 */
public class ProductPageMain extends BaseController {

  public static final String IS_UGC_PRODUCT = "IS_UGC_PRODUCT";

  public ProductPageMain(String page) {
    super(page);
  }

  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.handleRequest(request, response);

    // The flag is decided from the URI alone, with the same test that ProductPageController
    // applies.
    request.setAttribute(IS_UGC_PRODUCT, Boolean.valueOf(ProductUtils.isUgcProduct(request.getRequestURI())));
    return new ModelAndView(getPage(request));
  }
}
