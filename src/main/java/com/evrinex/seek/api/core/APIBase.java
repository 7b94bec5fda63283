package com.evrinex.seek.api.core;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.security.oauth.OAuthInvalidParameterException;
import com.evrinex.framework.security.oauth.OAuthMissingParameterException;
import com.evrinex.framework.security.oauth.OAuthRequestExpiredException;
import com.evrinex.framework.security.oauth.PrivateKeyNotFoundException;
import com.evrinex.framework.security.oauth.WebSecurityFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.metrics.APIMetrics;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Base class for all the APIs.
 * All APIs should extend this base class.
 *
 */
public class APIBase extends AjaxHandler {
    private static final String XML_ENCODING_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final Logger LOGGER = Logger.getLogger(APIBase.class);
    private static final String DEFAULT_LOCALE = PropertiesManager.getProperties()
        .getProperty("com.evrinex.engine.default.locale", "en-us");
    private static final Set<String> LOCALES = new HashSet<String>();


    static {
        // Ensure all the registrations are done before the first request arrives.
        APIInitializer.initialize();

        // Initialize locales
        String localeProp = PropertiesManager.getProperties()
            .getProperty("com.evrinex.engine.locales", "en-au;en-uk;en-nz;en-us");

        for (String locale: localeProp.split(";")) {
            // Values are lower-cased so getRequestLocale can match request values in any case.
            LOCALES.add(locale.toLowerCase());
        }
    }

    /**
     * The implementation of {@link AjaxHandler#handleRequest(HttpServletRequest, HttpServletResponse)}.
     * This method handles the most common things for all the APIs.
     * 
     * This method performs:
     * 
     * - Extract API and request details from the request URI 
     * - Get the right API to handle request through {@link APIUtil#getAPIObject(APIUtil.APIRequestParams)}.
     * - Checks if the request needs to be authenticated. If it requires then authenticates it before calling the API.
     * - Process the request through the API
     * - Transforms the result of API based on selected type of the request through Transformer
     * - Formats the result of API based on selected format of the request (xml, json) through Formatter
     * - Sets the proper content types
     * - Handles all the exceptions and transforms the exception into error responses.
     *
     * 
     * Subclasses should override the template methods, {@link #isAuthenticationRequired()} and 
     * {@link #process(HttpServletRequest)} to alter the behavior.
     * 
     * @param request - HttpServletRequest to be handled.
     * @param response - HttpServletResponse to be filled to send back to caller.
     */
    @Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        SeekResponse apiResultResponse = null;
        // This call is outside the try, so any exception it throws escapes handleRequest and no
        // metrics are logged for that request.
        APIUtil.APIRequestParams apiInfo = APIUtil.getAPIRequestParams(request);
        try {
            if (apiInfo == null) {
                apiResultResponse = new ErrorResponse("Request URI for API is not valid");
                // A null apiInfo has no format to go by, so plain XML is returned without the
                // declaration. The return goes through the finally block, so metrics are still
                // logged, with a null apiInfo.
                return apiResultResponse.toXML();
            }
            
            APIBase apiObject = APIUtil.getAPIObject(apiInfo);

            if(apiObject == null) {
                return formatResponse(new ErrorResponse("Request URI for API is not valid"), apiInfo, request);
            }

            // Authentication runs before process, so a rejected request never reaches the API
            // logic. Each OAuth failure becomes its own formatted error instead of falling through
            // to "unknown".
            if (apiObject.isAuthenticationRequired()) {
                try {
                    boolean isAuthenticated = WebSecurityFactory
                            .getWebSecurityIntance(WebSecurityFactory.SecurityType.OAuth)
                            .authenticate(request);
                    if (!isAuthenticated) {
                        return formatResponse(new ErrorResponse("User is not authenticated to use this API"),
                                apiInfo, request);
                    }
                } catch(FactoryException e) {
                    LOGGER.error(e);
                    return formatResponse(new ErrorResponse("unknown"), apiInfo, request);
                } catch (OAuthInvalidParameterException e) {
                    return formatResponse(new ErrorResponse("Parameter value is invalid. Name = ${name}".replace("${name}", e.getInvalidParamName())), apiInfo, request);
                } catch (OAuthMissingParameterException e) {
                    return formatResponse(new ErrorResponse("Required OAuth parameter is missing. Name = ${name}".replace("${name}", e.getMissingParamName())), apiInfo, request);
                } catch (OAuthRequestExpiredException e) {
                    return formatResponse(new ErrorResponse("This OAuth request has expired please issue a new request with latest timestamp."), apiInfo, request);
                } catch (PrivateKeyNotFoundException e) {
                    return formatResponse(new ErrorResponse("Could not find private key."), apiInfo, request);
                }
            }
            
            // The base process returns null, so an API that does not override it yields "No
            // Response".
            SeekResponse apiResult = apiObject.process(request);
            if (apiResult == null) {
                apiResult = new ErrorResponse("No Response");
            }

            // Error responses skip the transformer and go straight to formatting.
            if (apiResult instanceof ErrorResponse) {
                apiResultResponse = apiResult;
            } else {
                SeekResponse transformedResult = null;
                try {
                    // The transformer is looked up by the API name, version and type taken from
                    // the URI. A missing registration surfaces as FactoryException.
                    transformedResult = TransformerFactory.getTransformer(
                                                    apiInfo.getName(),
                                                    apiInfo.getVersion(),
                                                    apiInfo.getType()).transform(apiResult, request);
                } catch(FactoryException e) {
                    LOGGER.error(e);
                    transformedResult = null;
                }
    
                if (transformedResult == null) {
                    apiResultResponse = new ErrorResponse("Could not transform the result to requested format");
                } else {
                    apiResultResponse = transformedResult;
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
            apiResultResponse = new ErrorResponse("unknown");
        } finally {
            //This is the one place where we can report on metrics after all the
            //exceptions are taken care of.           
            APIMetrics.logMetrics(request, apiInfo);
        }
        
        // Only requests that reach this point get a content-type header. The early returns above
        // leave it unset.
        setContentType(response, apiInfo.getFormat());
        
        return formatResponse(apiResultResponse, apiInfo, request);
    } 

    /**
     * template method that concrete APIs can override. This will have the logic to handle a request.
     * 
     * @param request - HttpServletRequest to be handled.
     * @return - result to use for further transformation and formatting.
     */
    protected SeekResponse process(HttpServletRequest request) {
        return null;
    }

    /**
     * template method that concrete APIs can override to alter the behavior. If an API needs
     * to be open, it has to override this method.
     * BASE API implementation checks if the request needs to be authenticated
     * before handling the request.
     *
     * @return - defaults to true meaning for any authenticated requests.
     */
    protected boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Formats an an instance of SeekResponse generated from api to the given format.
     * 
     * @param apiResultResponse - API result object to format.
     * @param apiInfo - Brief meta data about the API.
     * @param request - HttpServletRequest object.
     * @return Formatted response of an API.
     */
    private static String formatResponse(SeekResponse apiResultResponse,
            APIUtil.APIRequestParams apiInfo, HttpServletRequest request) {
        try {
            // A null response or null apiInfo gives an empty body instead of an exception.
            if (apiResultResponse == null || apiInfo == null) {
                return "";
            }

            String formattedResult = null;
            try  {
                formattedResult = FormatterFactory.getFormatter(apiInfo.getVersion(), apiInfo.getFormat()).format(apiResultResponse, request);
            } catch(FactoryException e) {
                LOGGER.error(e);
                formattedResult = null;
            }
    
            // When a normal result cannot be formatted, it is replaced by an error, which is then
            // serialized directly so the caller still gets a body.
            if (formattedResult == null && !(apiResultResponse instanceof ErrorResponse)) {
                apiResultResponse = new ErrorResponse("could not format the result to requested format");
                return conditionallyAddHeaderToResult(apiInfo.getFormat(), apiResultResponse);
            }
            // An error response whose formatter failed is serialized through its own toXML or
            // toJSON.
            if (formattedResult == null) {
                return conditionallyAddHeaderToResult(apiInfo.getFormat(), apiResultResponse);
            }
    
            return conditionallyAddHeaderToResult(apiInfo.getFormat(), formattedResult);
        } catch (Exception e) {
            LOGGER.error(e);
            return "";
        }
    }

    private static void setContentType(HttpServletResponse response, Format format) {
        String contentTypeHeaderValue = "charset=UTF-8";
        // Formats not listed keep the bare "charset=UTF-8" value with no media type. JSONP is sent
        // as application/json.
        switch (format) {
        case XML:
            contentTypeHeaderValue = "text/xml; " + contentTypeHeaderValue;
            break;
        case JSON:
            contentTypeHeaderValue = "application/json; " + contentTypeHeaderValue;
            break;
        case JSONP:
            contentTypeHeaderValue = "application/json; " + contentTypeHeaderValue;
            break;
        default:
            break;
        }

        response.setHeader("content-type", contentTypeHeaderValue);
    }

    /**
     * JSON uses toJSON. XML and every other format, JSONP included, use toXML.
     */
    private static String conditionallyAddHeaderToResult(Format format, SeekResponse apiResultResponse) throws JSONException {
        switch(format) {
            case XML:
                return conditionallyAddHeaderToResult(format, apiResultResponse.toXML());
            case JSON:
                return conditionallyAddHeaderToResult(format, apiResultResponse.toJSON());
            default:
                return conditionallyAddHeaderToResult(format, apiResultResponse.toXML());
        }
    }

    private static String conditionallyAddHeaderToResult(Format format, String formattedResult) { 
        // JSON and JSONP go out without the XML declaration. XML, and any other format, gets it
        // prepended.
        switch(format) {
            case XML:
                return XML_ENCODING_HEADER + formattedResult;
            case JSON:
            case JSONP:
                return formattedResult;
            default:
                return XML_ENCODING_HEADER + formattedResult;
        }
    }

    /**
     * Reads locale request parameter and returns the corresponding locale.
     * If locale is not specified or invalid, the configured default locale is used.
     *
     * @param request - HttpServletRequest to be handled
     * @return - locale for the request
     */
    protected String getRequestLocale(HttpServletRequest request) {
        String locale = request.getParameter(APIConstants.LOCALE_PARAM);
        // The lookup is case-insensitive because LOCALES is lower-cased, but the value is returned
        // as sent. For example, "EN-US" passes and is returned as "EN-US". The default is not
        // checked against LOCALES.
        if (StringUtil.isEmpty(locale) || !LOCALES.contains(locale.toLowerCase())) {
            locale = DEFAULT_LOCALE;
        }
        return locale;
    }
    
}
