package com.evrinex.framework.web;

import com.evrinex.framework.Constants;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.util.UniqueIDGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;

/**
 * The base controller that all controllers are subclasses of.
 * 
 */
public abstract class BaseController implements Controller {
	public static final String COOKIE_AUTODESK_CS_MAIN = "autodesk.cs.main";

	public static final String COOKIE_AUTODESK_CS_UUID = "autodesk.cs.uuid";
	
	public static final String COOKIE_AUTODESK_CS_SOURCE = "autodesk.cs.source";

	public static final String CONTENT_SEARCH_PROD_ID_COOKIE = "autodesk.contentsearch.prodid";

	public static final String CONTENT_SEARCH_FILTERS_COOKIE = "filters";

	public static final String CONTENT_SEARCH_SEARCH_ID_COOKIE = "autodesk.cs.searchid";
	  
	public static final String COOKIE_EXPIRY_VALUE_DELIMITER = "#";

    public static final int COOKIE_AUTODESK_CS_MAIN_MAX_AGE = 1800;

    public static final String DEFAULT_LOCALE = PropertiesManager.getProperties().getProperty(
            "com.evrinex.engine.default.locale", "en-us");

	public static final String SEO_DESCRIPTION_PARAM = "description";

	public static final String SEO_TITLE_PARAM = "title";

	public static final String SEO_KEYWORDS_PARAM = "keywords";

	public static final String SEO_DELIMITER = " : ";

	public static final String SEO_DELIMITER_KEYWORD = ", ";
	
    /** Login Page */
    public static final String LOGIN_PAGE = "/login.htm";
    
    /** Unavailable Page */
    public static final String UNAVAILABLE_PAGE = "/unavailable.htm";

	protected final String SEO_PAGE_TITLE_PREFIX;

	protected final String SEO_PAGE_TITLE;

	protected final String SEO_PAGE_TITLE_SUBFIX;

	protected final String SEO_META_DESCRIPTION_PREFIX;

	protected final String SEO_META_DESCRIPTION;

	protected final String SEO_META_DESCRIPTION_SUBFIX;

	protected final String SEO_META_KEYWORDS_PREFIX;

	protected final String SEO_META_KEYWORDS;

	protected final String SEO_META_KEYWORDS_SUBFIX;

    /** The path to the JSP used for view */
    private String _page;

    /** The name of the page for which the controller is used */
    private String _pageName = "";

	/** Page Version Map **/
    private Map<String, String> _versionMap;

    private final ThreadLocal<Cookie> _uidHolder = new ThreadLocal<Cookie>();

    private static final AtomicLong UID_SEQUENCE = new AtomicLong();

    static {
        // Runs once when the class loads, before any controller constructor reads the SEO
        // properties.
        Initializer.init();
    }
    
	/**
	 * Constructor.
	 * 
	 * @param page
	 *            The path to the JSP to use for view.
	 */
	public BaseController(String page) {
		this(page, "");
	}

    /**
     * Constructor with page name as the parameter
     * 
     * @param page
     *            path to the JSP to use for view.
     * @param pageName
     *            name of the page for which the controller is used
     */
	public BaseController(String page, String pageName) {
        _pageName = pageName;
        _page = page;
		// support component name token replace
		if (_page.startsWith("${component}")) {
			_page = Constants.COMPONENT_NAME
					+ _page.substring("${component}".length(),
							_page.length());
		}

		// Each SEO key is built from the page name, so with the default empty name the key is
		// "com.evrinex.seo..page.title". Any key that is not set yields "", never null.
		SEO_PAGE_TITLE_PREFIX = PropertiesManager.getProperties().getProperty(
				"com.evrinex.seo." + getPageName() + ".page.title.prefix", "");

		SEO_PAGE_TITLE = PropertiesManager.getProperties().getProperty(
				"com.evrinex.seo." + getPageName() + ".page.title", "");

		SEO_PAGE_TITLE_SUBFIX = PropertiesManager.getProperties().getProperty(
				"com.evrinex.seo." + getPageName() + ".page.title.subfix", "");

		SEO_META_DESCRIPTION_PREFIX = PropertiesManager.getProperties()
				.getProperty(
						"com.evrinex.seo." + getPageName() + ".meta.description.prefix",
						"");

		SEO_META_DESCRIPTION = PropertiesManager.getProperties().getProperty(
				"com.evrinex.seo." + getPageName() + ".meta.description", "");

		SEO_META_DESCRIPTION_SUBFIX = PropertiesManager.getProperties()
				.getProperty(
						"com.evrinex.seo." + getPageName() + ".meta.description.subfix",
						"");

		SEO_META_KEYWORDS_PREFIX = PropertiesManager.getProperties()
				.getProperty(
						"com.evrinex.seo." + getPageName() + ".meta.keywords.prefix",
						"");

		SEO_META_KEYWORDS = PropertiesManager.getProperties().getProperty(
				"com.evrinex.seo." + getPageName() + ".meta.keywords", "");

		SEO_META_KEYWORDS_SUBFIX = PropertiesManager.getProperties()
				.getProperty(
						"com.evrinex.seo." + getPageName() + ".meta.keywords.subfix",
						"");

	}

    /**
     * Get the version Map
     * 
     * @return the versionMap
     */
	public Map<String, String> getVersionMap() {
		return _versionMap;
	}

    /**
     * Set the version Map
     * 
     * @param versionMap
     *            the version Map to set
     */
	public void setVersionMap(Map<String, String> versionMap) {
		_versionMap = versionMap;
	}

	/**
	 * Gets the JSP page from the configuration. The page returned is used to
	 * render the response.
	 * 
	 * @param request
	 *            HttpServletRequest for the current HTTP request.
	 * @return The path to the JSP to use for the response.
	 */
	public String getPage(HttpServletRequest request) {
		// The version is appended directly to the page path, so a page "search" with version "_v2"
		// renders "search_v2".
		return _page + getVersion(request);
	}

    /**
     * Get the name of the page for which the controller is used
     * 
     * @return the pageName name of the page for which the controller is used
     */
    public String getPageName() {
        return _pageName;
    }
      
    /**
     * Gets the Unavailable page.
     * 
     * @param request
     *            HTTP servlet request object
     * @return The path to the JSP to use for the response.
     */
    public String getUnavailablePage(HttpServletRequest request) {   
        return UNAVAILABLE_PAGE;
    }

	/**
	 * @see org.springframework.web.servlet.mvc.Controller#handleRequest
	 */
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Cookie[] cookies = request.getCookies();
        Cookie uid = null;
        boolean mainCookieFound = false;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // The loop does not stop at the first match, so if the main cookie appears more
                // than once, the last one wins.
                if (cookies[i].getName().equals(COOKIE_AUTODESK_CS_MAIN)) {
                    uid = cookies[i];
                    mainCookieFound = true;
                }
				if (cookies[i].getName().equals(COOKIE_AUTODESK_CS_UUID)) {
					// user might have cookie already without expiry date
					Cookie uuidCookie = cookies[i];
					// A value with no "#" splits to one element, and so does a value ending in
					// "#", because trailing empty strings are dropped. Values already holding a
					// date part are left unchanged.
					String[] values = uuidCookie.getValue().split(
							COOKIE_EXPIRY_VALUE_DELIMITER);
					if (values.length == 1) {
						// user already has cookie without expiration date
						// set expiration
						Date valueDate = new Date();
						// The appended part is the current time in milliseconds (a cookie value
						// holds no spaces), and the cookie is reissued to last 720 days.
						String newValue = uuidCookie.getValue()
								+ COOKIE_EXPIRY_VALUE_DELIMITER + valueDate.getTime();
						uuidCookie.setValue(newValue);
						setNeverExpiredCookie(request, response,
								COOKIE_AUTODESK_CS_UUID, uuidCookie.getValue());
					}
				}
        	}
		}
		

        // A new visitor gets a fresh 30-minute main cookie. A returning one has the same cookie's
        // 30 minutes restarted, so it lapses only after 30 idle minutes.
        if (!mainCookieFound) {
            uid = createCSMainCookie(request, response);
        } else {
            updateCSMainCookie(response, uid);
        }
        response.addCookie(uid);
        _uidHolder.set(uid);

        User user = null;
        // Try to get current logged-on user context
        if (this instanceof ILoginRequired) {
            user = User.getUserContext(request, response);       
            if (user == null) {
				String redirectURL = request.getRequestURL().toString();
				// parameters are appended for POSTs. So, if they are not put
				// here, they will be lost.
				if (!StringUtil.isEmpty(request.getQueryString()))
					redirectURL = redirectURL + "?" + request.getQueryString();
                // The redirect has already been sent, so an empty ModelAndView is returned.
                // handleRequestSecured is not called and no SEO attributes are set.
                response.sendRedirect(LOGIN_PAGE + "?" + "redirectURL" + "=" + URLEncoder.encode(redirectURL, "UTF-8"));                    
	            return new ModelAndView();
            }
        }
        
        ModelAndView mav = handleRequestSecured(request, response, user);
        
		// The request is passed as the Object argument so subclasses can build SEO text per
		// request.
		String title = getTitle(request);
		String description = getDescription(request);
		String keywords = getKeywords(request);
		
		// Values are HTML-escaped before reaching the view, and null or empty values become "".
		request.setAttribute(SEO_DESCRIPTION_PARAM, StringUtil.isEmpty(description)?"":HtmlUtils.htmlEscape(description)); 
		request.setAttribute(SEO_TITLE_PARAM, StringUtil.isEmpty(title)?"":HtmlUtils.htmlEscape(title));
		request.setAttribute(SEO_KEYWORDS_PARAM, StringUtil.isEmpty(keywords)?"":HtmlUtils.htmlEscape(keywords));
		
		return mav;		
	}
	
    /**
     * Subclasses override this to do their work. Returning null here leaves handleRequest with a
     * null ModelAndView.
     */
    protected ModelAndView handleRequestSecured(HttpServletRequest request, HttpServletResponse response, User user)
            throws Exception {
        return null;
    }
	
	public String getDescription(Object object)
	{
		return PropertiesManager.getProperties().getProperty(
 				"com.evrinex.seo.description", "");
	}
	
	public String getKeywords(Object object)
	{
		return PropertiesManager.getProperties().getProperty(
 				"com.evrinex.seo.keywords", "");
		
	}
	
	public String getTitle(Object object)
	{
		if(PropertiesManager.getProperties().getProperty("com.evrinex.seo.title", "") != null)
		{
			return PropertiesManager.getProperties().getProperty(
	 				"com.evrinex.seo.title", "");
		}
		return "Autodesk Seek";
	}

	/**
	 * Returns application version if one is set. Defaults to the
	 * com.evrinex.ui.version.default property.
	 * 
	 * @param request
	 * @return
	 */
	protected String getVersion(HttpServletRequest request) {
		
		String version = request.getParameter("version");
		// A version is taken from the request only if it has no "/", no "\" and no "..". This
		// keeps the parameter from moving the view path into another directory.
		if (version!=null && isPageSuffix(version)) return version;
		if ((version  = PropertiesManager.getProperties().getProperty("com.evrinex.ui.version.default"))!=null) 
		{
			return version;
		}
		
		// An empty suffix means the unversioned page is used.
		return "";
	}

	private static boolean isPageSuffix(String version) {
		return version.indexOf('/') == -1 && version.indexOf('\\') == -1
				&& !version.contains("..");
	}

	/**
	 * Gets whether the incoming Request is a Multi-part request
	 * Fills the multi-part parsed request if one exists
	 * 
	 * @param	request				[i] - The incoming HttpServletRequest object
	 * @param	multipartRequest	[o] - The MultipartHttpServletRequest Object
	 * @return	boolean				true - Request is multipart formatted
	 * 								false - Request is not multipart formatted and the multipartRequest input parameter remains null
	 * @throws Throwable 
	 */
	protected final boolean isMultiPartRequest(HttpServletRequest request, MultipartHttpServletRequest[] multipartRequest) throws Throwable
	{
		// The result is returned through multipartRequest[0], which is reset to null first. A null
		// array throws, and a MultipartException means false rather than an error.
		boolean				isMultiPartRequest	= false;
		
		// Validation of input
		if(null == multipartRequest)
			throw new NullPointerException("Null input for multipartRequest");
		multipartRequest[0]	= null;
		
		// Parse the incoming request, if possible, to a Multipart Request and store it in the outbound parameter
		CommonsMultipartResolver resolver	= new CommonsMultipartResolver();
		try{
			multipartRequest[0]	= resolver.resolveMultipart(request);
		}
		catch(MultipartException mPartException){
			multipartRequest[0]	= null;
		}
		finally{
			// Check whether this is indeed a Multi-part request
			isMultiPartRequest	= multipartRequest[0] != null;
			
			// Release the allocated memory
			resolver	= null;			
		}
		
		// Done
		return(isMultiPartRequest);
	}
	
	/**
	 * Gets the file from a Multi-part request
	 * 
	 * @param	multipartRequest	[i] - Multipart formatted request previously resolved
	 * @param	partFileParamName	[i] - Name of the file part within the input multi part request object
	 * @param	fileName			[o] - The filename if one was found
	 * @return	byte[]				The byte buffer of the file requested
	 * @throws Throwable 			if the file part is missing or empty
	 */
	protected final byte[] getFileFromMultiPartRequest(MultipartHttpServletRequest multipartRequest, String partFileParamName, String[] fileName) throws Throwable
	{
		// fileName[0] is cleared before the other checks, so on any failure the caller sees null.
		// On success the bytes and the file name are set together. A missing or empty part throws.
		byte[]				returnFileBytes	= null;
		MultipartFile		multiPartFile	= null;
		
		try{
			// Validation of input
			if(null == fileName)
				throw new IllegalArgumentException("Null fileName parameter");
			fileName[0]	= null;
			if(	null == multipartRequest	||
				null == partFileParamName	||
				0 >= partFileParamName.length())
				throw new IllegalArgumentException("Invalid MultipartHttpServletRequest or partFileParamName");
				
			// Get the requested MultiPart file by name
			multiPartFile	= multipartRequest.getFile(partFileParamName);
			if(null == multiPartFile)
				throw new Exception(String.format("Multipart file with name %s does not exist in the request", partFileParamName));
			
			try{
				// Validate that it is not an empty file
				if(multiPartFile.isEmpty())
					throw new Exception(String.format("The multipart file for %s is empty", partFileParamName));
				
				// Get the file contents and filename
				returnFileBytes	= multiPartFile.getBytes();
				fileName[0]		= multiPartFile.getOriginalFilename();
			}
			finally{
				multiPartFile	= null;
			}
		}catch(Throwable exception){
			returnFileBytes	= null;
			throw exception;
		}
		
		// Done
		return(returnFileBytes);
	}

    /**
     * Get the unique identifier that represents the user.
     * 
     * @return the unique identifier that represents the user. All calls made by the same user should have the same Id. 
     * The identifier is persisted in a cookie and could be changed by a malicious user. It should not be used for 
     * security related code.
     */
    public String getUid() {
        // This is empty until handleRequest has set the main cookie.
        Cookie uid = _uidHolder.get();
        if (uid == null) {
            return "";
        }
        return uid.getValue();
    }

    /**
     * Get the cookie containing unique identifier that represents the main user. 
     * The main Id is for general use and it is used for identifying anonymous user as well.
     * 
     * @param request
     *            HTTP servlet request object
     * @param response
     *            HTTP servlet response object
     * @return cookie for main user identifier
     */
	synchronized Cookie createCSMainCookie(HttpServletRequest request,
			HttpServletResponse response) {
		// The id is derived from this host's IP, the current time in milliseconds and a sequence
		// number. The method is synchronized on the controller instance.
		String uid = UniqueIDGenerator.generate64bitFingerPrint(HttpUtils.getLocalHostIP() + System.currentTimeMillis()
				+ "-" + UID_SEQUENCE.incrementAndGet());
		Cookie cookie = new Cookie(COOKIE_AUTODESK_CS_MAIN, uid);
        cookie.setPath("/");
        // 1800 seconds is 30 minutes.
        cookie.setMaxAge(COOKIE_AUTODESK_CS_MAIN_MAX_AGE);
        return cookie;
    }

    /**
     * 
     * @param response HTTP servlet response object
     * @param mainCookie cookie for main user identifier
     */
    protected static void updateCSMainCookie(HttpServletResponse response, Cookie mainCookie) {
    	// Path "/" matches the path used at creation, so the browser replaces the existing cookie
    	// instead of storing a second one.
    	mainCookie.setPath("/");
    	mainCookie.setMaxAge(COOKIE_AUTODESK_CS_MAIN_MAX_AGE);
        response.addCookie(mainCookie);
    }
    
    /**
     * 
     * @param request HTTP servlet request object
     * @param response HTTP servlet response object
     */
    public static void updateCSMainCookie(HttpServletRequest request, HttpServletResponse response) {
    	Cookie mainCookie = getCookie(request, COOKIE_AUTODESK_CS_MAIN);
    	if (mainCookie != null) {
    		updateCSMainCookie(response, mainCookie);
    	} 
    }    
    
    /**
     * Get a cookie by its name. 
     * 
     * @param request HTTP servlet request object
     * @param name Cookie name
     * @return Cookie matches the name. Null if not found.
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(name)) {
                    return cookies[i];
                }
            }
        }
        return null;        
    }
    
	/**
	 * Set a cookie persistently for a very long time.
	 * 
	 * @param request
	 *            HTTP servlet request object
	 * @param response
	 *            HTTP servlet response object
	 * @param name
	 *            Cookie name
	 * @param value
	 *            Cookie value
	 */
    public static void setNeverExpiredCookie(HttpServletRequest request,
			HttpServletResponse response, String name, String value) {
		// 24 * 60 * 60 * 30 * 24 = 62,208,000 seconds, which is 720 days and fits in an int.
		setCookie(request, response, name, value, 24 * 60 * 60 * 30 * 24);
	}


    /**
     * Set a cookie persistently for the given time.
     * 
     * @param request HTTP servlet request object
     * @param response HTTP servlet response object
     * @param name Cookie name
     * @param value Cookie value
     * @param maxAge maximum time in seconds that the cookie should be kept
     */
    public static void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value,
            int maxAge) {
        // A null value is stored as an empty string.
        Cookie cookie = new Cookie(name, value == null ? "" : value);
        cookie.setMaxAge(maxAge);
        String path = getPath(request);
        cookie.setPath(path);
        response.addCookie(cookie);
    }
    
    private static String getPath(HttpServletRequest request) {
		String path = request.getContextPath();
		// An application at the root context has an empty context path, so "/" is used instead.
		return path != null && path.length() != 0 ? path : "/";
	}
    
	/**
	 * No max age is set, so this is a browser-session cookie.
	 */
	protected static void setSourceCookie(HttpServletResponse response,
			String source) throws UnsupportedEncodingException {
		// the value needs to be encoded here, because users may have already
		// the cookie. So, we cannot decide where to decode when we read the
		// cookie
		Cookie cookie = new Cookie(COOKIE_AUTODESK_CS_SOURCE,
				URLEncoder.encode(source, "UTF-8"));
		cookie.setPath("/");
		response.addCookie(cookie);
	}
}
