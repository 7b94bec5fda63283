/*
 * Parses a request into a multipart request only when its content-type header names multipart form
 * data, using one static resolver shared by all callers; other requests yield null.
 */
package com.evrinex.framework.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Class provide utility methods to parse multi-part http requests
 */
public class MultiPartParser {
    public static CommonsMultipartResolver resolver = new CommonsMultipartResolver();

    public static boolean isMultiPart(HttpServletRequest request) {
        String contentType = request.getHeader("content-type");
        // A substring match that is case-sensitive, so a value carrying a boundary parameter still
        // counts; a missing header gives false.
        if (contentType != null && contentType.indexOf("multipart/form-data") != -1) {
            return true;
        } else {
            return false;
        }
    }

    public static MultipartHttpServletRequest getMultiPartRequest(HttpServletRequest request) throws MultipartException {
        if (isMultiPart(request)) {
            return resolver.resolveMultipart(request);
        } else {
            return null;
        }
    }
}
