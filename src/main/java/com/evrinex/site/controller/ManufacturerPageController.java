/*
 * Builds the data for a manufacturer index page: a list of 27 index keys (A to Z, then "#") and a
 * map that groups manufacturer attribute entries under those keys. handleRequest fetches the
 * entries through getManufInfoResponse, which calls the attribute-info API on the local base URL
 * and forwards the caller's headers taken by getHeaders. It then buckets the entries with
 * getManufInfoMap and stores both results as request attributes for the view. Any failure is
 * logged and the view from getPage is still returned.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetAttributesInfoResponse;
import com.evrinex.seek.common.util.APIHttpUtil;
import com.evrinex.seek.histogram.AttributeInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class ManufacturerPageController extends SeekBase {
    private static final Logger LOGGER = Logger
            .getLogger(ManufacturerPageController.class);
    /**
     * API path for the call; APIHttpUtil.callAPI is given it together with the local base URL of
     * the current request.
     */
    private static final String GET_ATTRIBUTEINFO_API = "/api/attributes/GetAttributeInfo/v1/xml";
    private static final String MANUF_QUERY_STRING = "q=manufacturer";

    /**
     * ManufacturerPageController
     *
     * @param page
     */
    public ManufacturerPageController(String page) {
        super(page);
    }

    /**
     * Request attribute keys under which the view reads the index list and the grouped
     * manufacturer map.
     */
    public static final String ALPHABET_LIST = "ALPHABET_LIST";
    public static final String MANUFACTURER_INFO_MAP = "MANUFACTURER_INFO_MAP";

    /**
     * get the manufacturer list and pass the list to the view.
     *
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Every exception, including one from the API call, is logged and swallowed. Both
        // attributes are set only after the API call, so an early failure leaves neither of them
        // on the request.
        try {
            super.handleRequest(request, response);
            List<String> alphabetList = new ArrayList<String>();
            // Adds 26 single-letter strings. The "#" added after them is the bucket that
            // getManufInfoMap uses for names not starting with A to Z.
            for (char ch = 'A'; ch <= 'Z'; ch++) {
                alphabetList.add(new String(new char[] { ch }).trim());
            }
            alphabetList.add("#");
            GetAttributesInfoResponse manufInfoResponse = getManufInfoResponse(request);
            List<AttributeInfo> attributeInfoList = null;
            // With a null response the list stays null, and getManufInfoMap then stores a null map
            // rather than an empty one.
            if (manufInfoResponse != null) {
                attributeInfoList = manufInfoResponse.getAttributesInfo();
            }
            request.setAttribute(ALPHABET_LIST, alphabetList);
            request.setAttribute(MANUFACTURER_INFO_MAP,
                    getManufInfoMap(attributeInfoList));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return new ModelAndView(getPage(request));
    }

    /**
     * Copies each incoming header except Accept-Encoding, matched in any case, for the internal
     * API call. getHeader returns only the first value of a header that has several values.
     */
    private Map getHeaders(HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String, String> headers = new HashMap<String, String>();
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            if (!name.equalsIgnoreCase("accept-encoding")) {
                headers.put(name, request.getHeader(name));
            }
        }
        return headers;
    }

    /**
     *
     * @param inputAttributeInfoList
     *            the manufacturer info list will display in the website
     * @return <a, List> each element in the list is manufName start with a
     */
    private HashMap<String, List<AttributeInfo>> getManufInfoMap(
            List<AttributeInfo> inputAttributeInfoList) {
        // Both null and empty input give null, not an empty map.
        if (inputAttributeInfoList == null || inputAttributeInfoList.isEmpty()) {
            return null;
        }
        HashMap<String, List<AttributeInfo>> manufInfoMap = new HashMap<String, List<AttributeInfo>>();
        for (AttributeInfo attributeInfo : inputAttributeInfoList) {
            if (attributeInfo == null) {
                continue;
            }
            String attriName = attributeInfo.getName();
            if (StringUtil.isEmpty(attriName)) {
                continue;
            }
            // The key is the upper-cased first character. For example, "acme" gives "A", while
            // "3M" gives '3', which is outside A to Z and so falls into "#". Letters outside A to
            // Z, such as accented ones, also go to "#".
            String mfgKey = attriName.substring(0, 1).toUpperCase();
            char mfgKeyCh = mfgKey.charAt(0);
            if (!('A' <= mfgKeyCh && mfgKeyCh <= 'Z')) {
                mfgKey = "#";
            }
            // Entries keep their input order within each bucket. Letters with no manufacturers get
            // no key, so a lookup for them returns null.
            List<AttributeInfo> manufListByAlphabet = manufInfoMap.get(mfgKey);
            if (manufListByAlphabet != null) {
                manufListByAlphabet.add(attributeInfo);
                continue;
            }
            List<AttributeInfo> newManufListByAlphabet = new ArrayList<AttributeInfo>();
            newManufListByAlphabet.add(attributeInfo);
            manufInfoMap.put(mfgKey, newManufListByAlphabet);
        }
        return manufInfoMap;
    }

    /**
     * Returns null when the API gives null or zero bytes. An IOException from the call reaches
     * handleRequest's catch block.
     */
    private GetAttributesInfoResponse getManufInfoResponse(
            HttpServletRequest request) throws IOException {
        String hostName = APIHttpUtil.getLocalBaseURL(request);
        byte[] responseBytes = APIHttpUtil.callAPI(hostName,
                GET_ATTRIBUTEINFO_API, MANUF_QUERY_STRING, getHeaders(request));
        if (responseBytes != null && responseBytes.length > 0) {
            return GetAttributesInfoResponse.fromBytes(responseBytes);
        }
        return null;
    }

}
