/*
 * Fills the request attributes a product page view reads: contact-me and UGC flags, a takedown
 * check, approval, source and manufacturer links and logo, provided-by details, and login and
 * register URLs that point back to the current page. handleRequest runs the parent's handling and
 * then returns a view for the configured page in place of the parent's result. postHandleRequest,
 * the hook that subclasses extend, takes the product Entry and reads the "MANUFNAME" request
 * attribute. A flagged product is redirected to /unavailable.htm and gets no further attributes.
 * The private helpers return empty strings or default text when data is missing instead of
 * failing.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.ContactMeUtil;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.seek.web.ProductPageCommonController;
import com.evrinex.site.community.FlagContentHelper;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

/**
 * Product page related.
 * 
 */
public class ProductPageController extends ProductPageCommonController {
  
  private static final Logger LOGGER = Logger.getLogger(ProductPageController.class);

  /**
   * This is the fallback alt text when the entry names no manufacturer; MFRALTLOGO is appended in
   * either case.
   */
  private static final String MFRALT = "Manufacturer";
  private static final String MFRALTLOGO = " logo";

  public ProductPageController(String page) {
    super(page);
  }

  public ProductPageController(String page, String pageName) {
    super(page, pageName);
  }

  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    super.handleRequest(request, response);
    // The view name comes from getPage, replacing whatever the parent returned.
    return new ModelAndView(getPage(request));
  }

  /**
   * This method can be overridden by all subclasses. Fill in the data details.
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   * @param entry
   *          the Entry object for the product page
   */
  @Override
  protected void postHandleRequest(HttpServletRequest request, HttpServletResponse response, Entry entry) {
    // Find out whether we can show contact me on the current page.
    String manufName = (String) request.getAttribute("MANUFNAME");
    request.setAttribute("CAN_DISPLAY_CONTACT_ME", Boolean.valueOf(ContactMeUtil.canDisplayContactMe(manufName)));

    // Whether the product is user-generated is decided from the request URI alone.
    request.setAttribute("IS_UGC_PRODUCT", Boolean.valueOf(ProductUtils.isUgcProduct(request.getRequestURI())));

    /* Check if product has been taken down */
    boolean isFlagged = false;
    // A lookup failure is logged and treated as not flagged, so the page still renders.
    try { // check if taken down by an admin
      isFlagged = FlagContentHelper.isFlagged(request.getRequestURL().toString());      
    } catch (PersistenceException e) {
      LOGGER.error("Unable to check whether the product has been taken down", e);
    }
    // The return skips every remaining attribute and the metrics call. If sendRedirect throws, the
    // exception is dropped and the attributes are filled as usual.
    if(isFlagged) {
      try {
      //  if flagged redirect to the unavailable page. 
        response.sendRedirect("/unavailable.htm");
        return;
      } catch (IOException ioe) {
      }
    }
    request.setAttribute("IS_FLAGGED", isFlagged);
    request.setAttribute("HASEMAIL", "true");
    request.setAttribute("APPROVEDBY", getIsApproved(entry));

    request.setAttribute("VIEWATSOURCE", getWebLink(entry));

    String manufLogoLink = getManufacturerLogoLink(entry);
    request.setAttribute("MANUFLOGO", manufLogoLink);
    String manufAltText = getManufacturerLogoAlt(entry);
    request.setAttribute("MANUFLOGOALT", manufAltText);
    String manufWeb = getManufacturerWebLink(entry);
    request.setAttribute("MANUFWEB", manufWeb);

    boolean isUgcProduct = ProductUtils.isUgcProduct(request.getRequestURI());
    // UGC products get no provided-by logo or link; the feed title serves as alt text, or an empty
    // string when the title is empty.
    if (isUgcProduct) {
      String provByAlt = entry.getFeed().getTitle();
      if (StringUtil.isEmpty(provByAlt)) {
        provByAlt = "";
      }
      request.setAttribute("PROVBYLOGO", "");
      request.setAttribute("PROVBYLOGOALT", provByAlt);
      request.setAttribute("PROVBYWEB", "");
    } else {
      // provided by stuff
      request.setAttribute("PROVBYLOGO", getProvidedByProperty(entry, 1));
      request.setAttribute("PROVBYLOGOALT", getProvidedByProperty(entry, 0));
      request.setAttribute("PROVBYWEB", getProvidedByProperty(entry, 2));
    }
    
    // LOGINURL
    String loginUrl = new StringBuilder().append(ServiceUtil.getRandomServerUrlForComponent(
        "share-site",
        PropertiesManager.getProperties().getBooleanProperty("com.evrinex.share.login.isSecured", true)))
        .append("login.htm").append("?").append("redirectURL").append("=")
        .append(request.getRequestURL().toString()).toString(); 
    // The URL is a randomly chosen share-site server (secured unless the property says otherwise)
    // followed by login.htm?redirectURL= and the current request URL, so login can send the user
    // back here.
    request.setAttribute("LOGINURL", loginUrl);
    
    // REGISTERURL
    String registernUrl = new StringBuilder().append(ServiceUtil.getRandomServerUrlForComponent(
        "share-site",
        PropertiesManager.getProperties().getBooleanProperty("com.evrinex.share.login.isSecured", true)))
        .append("register.htm").append("?").append("redirectURL")
        .append("=").append(request.getRequestURL().toString()).toString();
    // This has the same shape as LOGINURL but targets register.htm.
    request.setAttribute("REGISTERURL", registernUrl);

    // Metrics are captured last, after every attribute is set, and only for requests that were not
    // redirected.
    captureMetrics(request, response, entry, "", "");
  }

  /**
   * Builds a property key from the lowercased feed id with colons turned into dots, splits that
   * property's value on "|", and returns the field at propIndex. For feed id "Src:Main" the key is
   * "src.main", and a value "Name|img|link" gives "img" for index 1. A missing feed id or property
   * yields "". A value with too few fields throws inside the try and is logged as a warning, which
   * also yields "".
   */
  private String getProvidedByProperty(Entry entry, int propIndex) {
    String provByLink = "";
    try {
      String feedid = entry.getFeedId().toLowerCase();
      if (StringUtil.isEmpty(feedid)) {
        return provByLink;
      }
      feedid = feedid.replace(":", ".");
      String provByProperty = PropertiesManager.getProperties().getProperty(feedid, "");
      if (StringUtil.isEmpty(provByProperty)) {
        return provByLink;
      }
      String[] props = StringUtil.stringToArray(provByProperty, "|");
      if (props != null) {
        provByLink = props[propIndex];
      }
    } catch (Exception e) {
      LOGGER.warn(
          "providedBy property map is not formatted correctly. The mapping is feedid=sourceName | souorceImage | sourceLink ",
          e);
    }
    return provByLink;
  }

  /**
   * Maps an empty result to "", so the attribute holds a string.
   */
  private String getManufacturerLogoLink(Entry entry) {
    // Load the default manufacturer logo of 64 x 64 size.
    String manufLogoLink = EntryUtil.getManufacturerLogoURL(entry, Link.ThumbSize.Size_64_64);
    if (StringUtil.isEmpty(manufLogoLink)) {
      manufLogoLink = "";
    }
    return manufLogoLink;
  }

  /**
   * For manufacturer "Maker" this gives "Maker logo"; with no manufacturer it gives "Manufacturer
   * logo".
   */
  private String getManufacturerLogoAlt(Entry entry) {
    // Manufacturer Logo alt text.
    String manufAltText = EntryUtil.getManufacturer(entry.getItem(), null);
    if (StringUtil.isEmpty(manufAltText)) {
      manufAltText = MFRALT;
    }
    manufAltText = manufAltText + MFRALTLOGO;
    return manufAltText;
  }

  private String getManufacturerWebLink(Entry entry) {
    String URL = "";
    try {
      for (Link link : entry.getLinks()) {
        if(link.getRelationship().equals(Link.Relationship.MANUFWEB)){
        URL = link.getHref();
        break;
        }
      }
    } catch (Exception e) {
    }
    if (!StringUtil.isEmpty(URL) && URL.indexOf("://") == -1) {
      URL = "http://" + URL;
    }
    return URL;
  }
  
  /**
   * Works the same way as getManufacturerWebLink but uses the first WEB link.
   */
  private String getWebLink(Entry entry) {
    String URL = "";    
    try {
    for (Link link : entry.getLinks()) {
      if(link.getRelationship().equals(Link.Relationship.WEB))
      {
        URL = link.getHref();
        break;
      }
    }
  } catch (Exception e) {
  }
  if (!StringUtil.isEmpty(URL) && URL.indexOf("://") == -1) {
    URL = "http://" + URL;
  }
  return URL;
}

  @Override
  public Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response) {
    return null;
  }
}
