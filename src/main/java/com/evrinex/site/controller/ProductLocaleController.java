/*
 * Serves locale-specific product pages as a variant of the general product page controller. After
 * the parent fills the common product attributes, postHandleRequest reads the locale from the
 * request URI and sets locale and display attributes. It then uses the first non-"adsk" category
 * of the entry to pick a product style and to fetch a pruned category path, which buildBreadcrumb
 * turns into a localized breadcrumb. The SEO title, description and keywords read the entry that
 * the request holds under "PRODUCT_COMMON_ENTRY", so that attribute must be set before those
 * methods run.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetPathPrunedResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;
import com.evrinex.site.widgets.breadcrumb.UILink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class ProductLocaleController extends ProductPageController {
  
  private static final Logger LOGGER = Logger.getLogger(ProductLocaleController.class);
  
  /**
   * These are read once when the class loads, so a property change takes effect only after a
   * restart.
   */
  public static final String BREADCRUMB_CATEGORY_LABEL = PropertiesManager.getProperties()
      .getProperty("com.evrinex.breadcrumb.locale.product.page.category-label");
  public static final String BREADCRUMB_RETURN_LINK = PropertiesManager.getProperties()
      .getProperty("com.evrinex.breadcrumb.locale.product.page.return-links");
  public static final String BREADCRUMB_SEEK_LINK = PropertiesManager.getProperties()
      .getProperty("com.evrinex.breadcrumb.locale.product.page.seek-links");

  /**
   * One shared item is placed at the head of every breadcrumb that buildBreadcrumb returns; it
   * carries only the configured label.
   */
  private static final UILink CATEGORY_LABEL = new UILink(BREADCRUMB_CATEGORY_LABEL, null, null, "Category Label");
  
  public ProductLocaleController(String page, String pageName) {
    super(page, pageName);
  }
  
  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    return super.handleRequest(request, response);
  }
  
  @Override
  public List<Category> getProductCategories(Object o) {
    List<Category> categories = new ArrayList<Category>();
    Entry entry = getEntryFromObject(o);
    if (entry != null) {
      Collection<Category> cats = entry.getPrimitiveCategories();
      if (cats != null && cats.size() > 0) {
        Iterator<Category> catIterator = cats.iterator();
        while (catIterator.hasNext()) {
          Category category = catIterator.next();
          // filter out the adsk taxonomy
          if (!category.getScheme().equals("adsk")) {
            categories.add(category);
          }
        }
      }
    }
    return categories;
  }

  @Override
  protected void postHandleRequest(HttpServletRequest request, HttpServletResponse response, Entry entry) {
    super.postHandleRequest(request, response, entry);
    // The locale is taken from the URI path, so any request outside /product/locale/ gets the
    // default locale.
    String locale = getLocaleFromProductUrl(request.getRequestURI());
    LocalePageUtil.setLocaleInfo(locale, request);
    request.setAttribute("LOCALE_COUNTRY_DISPLAY_NAME", LocalePageUtil.getCountryDisplayName(locale));

    request.setAttribute("IS_LOCALE_PAGE", true);
    request.setAttribute("SHOW_RETURN_LINKS_FLAG", true);

    // The list is already filtered, so the category used here is the first non-adsk one. With
    // none, the loop body never runs and no product name, style or breadcrumb attribute is set.
    List<Category> categories = getProductCategories(entry);
    for (Category category: categories) { // only need the first category
      String displayName = LocalePageUtil.getDisplayNameForLibrary(category.getScheme());
      request.setAttribute("LOCALE_PRODUCT_DISPLAY_NAME", displayName);
      String style = LocalePageUtil.getProductStyleFromTaxonomy(category.getScheme());
      // No style is set when the taxonomy maps to none.
      if (!StringUtil.isEmpty(style)) {
        LocalePageUtil.setProductStyle(style, request);
      }
      // A failing path lookup or breadcrumb build is only logged, so the page still renders
      // without the breadcrumb attribute.
      try {
        GetPathPrunedResponse getPathPrunedResponse = SearchResults.getPathPrunedResponse
            (request, new Pair<String, String>(category.getScheme(), category.getLabel()), locale);
        Breadcrumb breadcrumb = buildBreadcrumb(request, getPathPrunedResponse);
        setBreadcrumbAttribute(request, breadcrumb);
      } catch (Exception e) {
        LOGGER.error("Error in getPathPrunedResponse", e);
      }
      break; // only need the first category
    }
  }
  
  /**
   * Takes the path segment right after /product/locale/, turns underscores into hyphens, and keeps
   * it only if it is supported; any other URI shape gives DEFAULT_LOCALE. For
   * "/product/locale/fr_FR/item" the prefix is 16 characters long, the slash search starts at 17
   * and finds 21, so substring(16, 21) is "fr_FR", which is returned as "fr-FR" when supported. A
   * URI with no slash after the locale segment falls back to the default.
   */
  public static String getLocaleFromProductUrl(String url) {
    if (url.indexOf("/product/locale/") == 0) {
      int start = "/product/locale/".length() + 1;
      int end = url.indexOf("/", start);
      if (end != -1) {
        String locale = url.substring("/product/locale/".length(), end).replace("_", "-");
        return LocalePageUtil.isSupportedLocale(locale) ? locale : LocalePageUtil.DEFAULT_LOCALE;
      }
    }
    return LocalePageUtil.DEFAULT_LOCALE;    
  }

  @Override
  public Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response) {
    if (response instanceof GetPathPrunedResponse) {
      GetPathPrunedResponse getPathPrunedResponse = (GetPathPrunedResponse) response;
      String locale = getLocaleFromProductUrl(request.getRequestURI());
      Breadcrumb breadcrumb = new Breadcrumb();
      breadcrumb.add(CATEGORY_LABEL);
      LocaleSearchResults.buildBreadcrumb(breadcrumb, getPathPrunedResponse, locale);
      return breadcrumb;
    }
    return null;
  }

  @Override
  public String getTitle(Object o) {
    HttpServletRequest request = (HttpServletRequest) o;
    Entry entry = (Entry) request.getAttribute("PRODUCT_COMMON_ENTRY");
    String productName = entry.getTitle();
    String manufOrLibraryName = getManufacturerNameOrProductLibrary(entry);

    return SEO_PAGE_TITLE_PREFIX + ":" 
        + (StringUtil.isEmpty(productName) ? "" : " " + productName)
        + (StringUtil.isEmpty(manufOrLibraryName) ? "" : " - " + manufOrLibraryName);
  }

  @Override
  public String getDescription(Object o) {
    HttpServletRequest request = (HttpServletRequest) o;
    Entry entry = (Entry) request.getAttribute("PRODUCT_COMMON_ENTRY");
    String productName = entry.getTitle();
    
    return SEO_META_DESCRIPTION_PREFIX 
        + (StringUtil.isEmpty(productName) ? "" : " for " + productName);
  }

  @Override
  public String getKeywords(Object o) {
    HttpServletRequest request = (HttpServletRequest) o;
    Entry entry = (Entry) request.getAttribute("PRODUCT_COMMON_ENTRY");
    String productName = entry.getTitle();
    
    return SEO_META_KEYWORDS_PREFIX
        + (StringUtil.isEmpty(productName) ? "" : ", " + productName) + " "
        + SEO_META_KEYWORDS_SUBFIX;
  }
}
