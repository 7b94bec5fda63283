/*
 * Serves custom (branded or embedded) product pages on top of ProductPageCommonController. In
 * postHandleRequest, setCustomAssetValues reads the custom type from the request and asks
 * AssetManager, keyed by the request URI, for a logo, CSS, JavaScript, viewer gradient colours,
 * the powered-by flag and the sections to show. Its results are stored as request attributes.
 * Metrics are then captured under CUSTOMSOURCE and CUSTOMDIR. getInputPathForEntry strips the
 * "/custom" segment from the URI to get the entry path.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.AssetManager;
import com.evrinex.seek.web.ProductPageCommonController;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for custom (branded or embedded) product pages. Sets the custom
 * logo, styling, viewer colors and the visible sections (download pane,
 * attributes, provided by, thumbnails) for the view.
 */

public class ProductCustomController extends ProductPageCommonController {
    public static final String CUSTOM_LOGO = "CUSTOM_LOGO";
    public static final String CUSTOM_CSS = "CUSTOM_CSS";
    public static final String CUSTOM_JAVA_SCRIPT = "CUSTOM_JAVA_SCRIPT";
    public static final String CUSTOM_IS_POWERED_BY_SEEK_VISIBLE = "CUSTOM_IS_POWERED_BY_SEEK_VISIBLE";
    public static final String CUSTOM_PRODUCT_CATEGORY_VISIBLE = "CUSTOM_PRODUCT_CATEGORY_VISIBLE";
    public static final String CUSTOM_PRODUCT_MANUFLINK_VISIBLE = "CUSTOM_PRODUCT_MANUFLINK_VISIBLE";
    public static final String CUSTOM_SOURCE_LOGO_VISIBLE = "CUSTOM_SOURCE_LOGO_VISIBLE";
    public static final String CUSTOM_VIEWER_TOP_GRADIENT = "CUSTOM_VIEWER_TOP_GRADIENT";
    public static final String CUSTOM_VIEWER_BOTTOM_GRADIENT = "CUSTOM_VIEWER_BOTTOM_GRADIENT";

    /**
     * Read once at class load, with defaults "branded" and "embedded". The type checks below
     * compare them without regard to case.
     */
    public static final String BRANDED_ID = PropertiesManager.getProperties()
            .getProperty("com.evrinex.product.type.branded", "branded");
    public static final String EMBEDDED_ID = PropertiesManager.getProperties()
            .getProperty("com.evrinex.product.type.embedded", "embedded");

    public static final String CUSTOM_TYPE = "CUSTOM_TYPE";

    /**
     * Request parameter whose value is matched by substring in setSectionsToDisplay, for example
     * section=attributes,thumb.
     */
    public static final String SECTION_TO_DISPLAY = "section";

    /**
     * "CustomProductPage". Will be used as the source name for metrics.
     */
    public static final String CUSTOMSOURCE = "CustomProductPage";

    /**
     * "/custom". Removed from the request URI to get the entry path, and
     * passed to metrics.
     */
    public static final String CUSTOMDIR = "/custom";

    private static final Logger LOGGER = Logger
            .getLogger(ProductCustomController.class);

    /**
     * @param page
     */
    public ProductCustomController(String page) {
        super(page);
    }

    /**
     * @see com.evrinex.seek.web.ProductPageCommonController#handleRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // A non-null but empty ModelAndView from the base class is passed back unchanged. Any
        // other result, null included, is replaced by a view built from getPage.
        ModelAndView result = super.handleRequest(request, response);
        if (result != null && result.isEmpty()) {
            return result;
        }
        return new ModelAndView(getPage(request));
    }

    @Override
    protected void postHandleRequest(HttpServletRequest request,
            HttpServletResponse response, Entry entry) {
        // An asset failure is logged and skipped so that metrics are still captured. Attributes
        // set before the failure stay on the request; later ones are not set.
        try {
            setCustomAssetValues(request);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        captureMetrics(request, response, entry, CUSTOMSOURCE, CUSTOMDIR);
    }

    @Override
    protected String getInputPathForEntry(HttpServletRequest request) {
        String inputPath = request.getRequestURI();
        // The lookahead only matches "/custom" when it is followed by "/" or the end of the URI.
        // So "/custom/a/b" becomes "/a/b", while "/customer/x" is unchanged. replaceAll removes
        // each such segment, so "/custom/a/custom" becomes "/a".
        inputPath = inputPath.replaceAll(CUSTOMDIR + "(?![^/])", "");
        return inputPath;
    }

    private void setCustomAssetValues(HttpServletRequest request) {
        // use branded if the query parameter is missing or blank.
        String customType = request.getParameter(CUSTOM_TYPE);
        // A missing or blank parameter falls back to BRANDED_ID. A non-blank value is kept as
        // given, without trimming.
        customType = (customType != null && customType.trim().length() != 0) ? customType
                : BRANDED_ID;
        request.setAttribute(CUSTOM_TYPE, customType);

        // A null or empty logo is stored as "", so the view always gets a string. CSS and
        // JavaScript follow the same rule below.
        String logo = AssetManager.getLogo(request.getRequestURI());
        if (!StringUtil.isEmpty(logo)) {
            request.setAttribute(CUSTOM_LOGO, logo);
        } else {
            request.setAttribute(CUSTOM_LOGO, "");
        }

        String css = AssetManager.getCss(request.getRequestURI());
        if (!StringUtil.isEmpty(css)) {
            request.setAttribute(CUSTOM_CSS, css);
        } else {
            request.setAttribute(CUSTOM_CSS, "");
        }

        String javaScript = AssetManager.getJavaScript(request.getRequestURI());
        if (StringUtil.isEmpty(javaScript)) {
            request.setAttribute(CUSTOM_JAVA_SCRIPT, "");
        } else {
            request.setAttribute(CUSTOM_JAVA_SCRIPT, javaScript);
        }

        Map<String, String> viewerProps = AssetManager
                .getViewerProperties(request.getRequestURI());
        String topColor = "";
        String bottomColor = "";
        // Only a null or empty map yields "". A non-empty map without a TopColor or BottomColor
        // key gives null for that attribute.
        if (viewerProps != null && viewerProps.size() > 0) {
            topColor = viewerProps.get("TopColor");
            bottomColor = viewerProps
                    .get("BottomColor");
        }
        request.setAttribute(CUSTOM_VIEWER_TOP_GRADIENT, topColor);
        request.setAttribute(CUSTOM_VIEWER_BOTTOM_GRADIENT, bottomColor);

        request.setAttribute(
                CUSTOM_IS_POWERED_BY_SEEK_VISIBLE,
                AssetManager.getIsPoweredBySeekVisible(request.getRequestURI()));

        // These three visibility flags are always false on custom pages.
        boolean isSourceLogoVisible = false;
        boolean isProductCategoryVisible = false;
        boolean isProductManufLinkVisible = false;

        request.setAttribute(CUSTOM_PRODUCT_CATEGORY_VISIBLE,
                isProductCategoryVisible);
        request.setAttribute(CUSTOM_PRODUCT_MANUFLINK_VISIBLE,
                isProductManufLinkVisible);

        request.setAttribute(CUSTOM_SOURCE_LOGO_VISIBLE, isSourceLogoVisible);

        String sectionsToDisplay = null;
        // Check if the sections have been set via the URL
        sectionsToDisplay = request.getParameter(SECTION_TO_DISPLAY);
        // The order of precedence is the URL parameter, then AssetManager for this URI, then
        // "all". This guarantees a non-null value for setSectionsToDisplay.
        if (StringUtil.isEmpty(sectionsToDisplay)) {// If not, ask the asset
            // manager
            sectionsToDisplay = AssetManager.getSectionsToDisplay(request
                    .getRequestURI());
            if (StringUtil.isEmpty(sectionsToDisplay))
                sectionsToDisplay = "all"; // In both cases, if no sections
                                           // were to be displayed, display all
                                           // sections
        }
        setSectionsToDisplay(request, sectionsToDisplay, customType);

        // Only embedded pages get the download-pane popup flag, and the type is compared without
        // regard to case.
        if (customType.toLowerCase().equals(EMBEDDED_ID.toLowerCase())) {
            request.setAttribute(
                    "SHOW_POPUPS_ON_DOWNLOADPANE",
                    AssetManager.canShowPopupsOnDownloadPane(request
                            .getRequestURI()));
        }
        // Setting Approved By to false for both Embedded and Branded.
        request.setAttribute("APPROVEDBY", Boolean.toString(false));
    }

    /**
     * Branded pages and "all" turn on all four sections. Otherwise each section is matched by a
     * case-sensitive substring: "attributes,thumbnail" sets the attribute and thumbnail flags and
     * leaves the other two attributes unset rather than false.
     */
    private void setSectionsToDisplay(HttpServletRequest request,
            String sectionsToDisplay, String customType) {
        // Set all to display if All sections are to be displayed, or the page
        // is branded
        if (sectionsToDisplay.equals("all")
                || customType.toLowerCase()
                        .equals(BRANDED_ID.toLowerCase())) {
            request.setAttribute("SHOW_DOWNLOAD_PANE_SECTION", true);
            request.setAttribute("SHOW_ATTRIBUTE_SECTION", true);
            request.setAttribute("SHOW_PROVIDED_BY_SECTION", true);
            request.setAttribute("SHOW_THUMBNAIL_SECTION", true);
            // If not all are to be displayed, selectively display
        } else {
            if (sectionsToDisplay.contains("downloadPane")) {
                request.setAttribute("SHOW_DOWNLOAD_PANE_SECTION", true);
            }
            if (sectionsToDisplay.contains("attributes")) {
                request.setAttribute("SHOW_ATTRIBUTE_SECTION", true);
            }
            if (sectionsToDisplay.contains("providedBy")) {
                request.setAttribute("SHOW_PROVIDED_BY_SECTION", true);
            }
            if (sectionsToDisplay.contains("thumb")) {
                request.setAttribute("SHOW_THUMBNAIL_SECTION", true);
            }
        }
    }

    @Override
    public Breadcrumb buildBreadcrumb(HttpServletRequest request,
            SeekResponse response) {
        // Custom product pages return no breadcrumb.
        return null;
    }
}
