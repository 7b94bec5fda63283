package com.evrinex.search.metrics;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.web.BaseController;
import com.evrinex.search.metrics.model.IMetricFields;
import com.evrinex.search.metrics.model.WebContextMetric;
import com.mysql.jdbc.StringUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Web specific context object.
 * 
 */
public class WebContext implements IMetricContext {

	private static final String REFERER = "Referer";
	private static XStream xstream = new XStream(new DomDriver());
	
    private Map<IMetricFields, String> fields = new HashMap<IMetricFields, String>();

	private String ip = "unavailable";
	private String uniqueId = "";
	private String prodid = "";
	private String uuid = "";
	private String referer = "";
	private String source = "";
	private String searchid = "";
	private String market="";
	private String userAgent = "";
		
	static
	{
		xstream.alias("webcontext", WebContext.class);
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
	}

    public Map<IMetricFields, String> getFields() {
        return fields;
    }
	
	/**
	 * create the context from the request; the ip is always logged,
	 * the cookie based values only when the cookies are present.
	 */
	public WebContext(HttpServletRequest aRequest)
	{
		// get the cookies we are interested in	
		Cookie generatedSessionCookie = BaseController.getCookie(aRequest, "autodesk.cs.main");
		Cookie productIdCookie = BaseController.getCookie(aRequest, "autodesk.contentsearch.prodid");
		Cookie uuidCookie = BaseController.getCookie(aRequest, "autodesk.cs.uuid");
		Cookie sourceCookie = BaseController.getCookie(aRequest, "autodesk.cs.source");
		Cookie searchIdCookie = BaseController.getCookie(aRequest, "autodesk.cs.searchid");
		this.ip = HttpUtils.getUserIPAddress(aRequest);

		fields.put(WebContextMetric.REMOTE_IP, ip);
		
		if (generatedSessionCookie != null)
		{
			this.uniqueId = generatedSessionCookie.getValue();
			fields.put(WebContextMetric.UID, this.uniqueId);
		}

		if (productIdCookie != null)
		{
			this.prodid = productIdCookie.getValue();		
			fields.put(WebContextMetric.PROD_ID, this.prodid);
		}
	
		if (uuidCookie != null) 
		{
			setUuid(uuidCookie.getValue());
		}
		// a source specified in the query string takes precedence over the cookie
		String source = aRequest.getParameter("source");
		
		if (source!= null) {
			this.source = source;
			fields.put(WebContextMetric.SOURCE, source);
		} 
		// if no source in the query string, use the cookie
		else if (sourceCookie != null)
		{
			this.source = sourceCookie.getValue();
			fields.put(WebContextMetric.SOURCE, this.source);
		}
		
		if (aRequest.getHeader(REFERER) != null) {
			referer = aRequest.getHeader(REFERER);
			fields.put(WebContextMetric.REFERER, referer);
		}
		
		if (searchIdCookie != null) {
			searchid = searchIdCookie.getValue();
			fields.put(WebContextMetric.SEARCHID, searchid);
		}
		
		fields.put(WebContextMetric.TIME, DateUtil.getw3cFieldDate());
		
		market = getMarketInfo(aRequest.getHeader("Accept-Language"));
		
		if (!market.isEmpty()) {
			fields.put(WebContextMetric.MARKET, market);
		}
		
		String userAgent = aRequest.getHeader("User-Agent");
		if (!StringUtils.isNullOrEmpty(userAgent)){
			setUserAgent(userAgent);
		}
	}
	
	@Override
	public String toString()
	{
		return String.format("%1$s[%2$s] %3$s[%4$s] %5$s[%6$s]", MetricConstants.WEB_CONTEXT_REMOTEIP,
				this.ip, MetricConstants.WEB_CONTEXT_UID, this.uniqueId, MetricConstants.WEB_CONTEXT_PRODID, this.prodid);
	}
	
	public String toXML()
	{
		// convert to xml
		String xml = xstream.toXML(this);
		xstream.alias("webcontext", WebContext.class);
		return xml;
	}
	
	/**
	 * The ip of the current user.
	 */
	public String getRemoteIp()
	{
		return this.ip;
	}
	
	public void setUid(String uid) {
		uniqueId = uid;
		fields.put(WebContextMetric.UID, uid);
	}
	
	/**
	 * uid is the value of the session cookie.
	 */
	public String getUid()
	{
		return this.uniqueId;
	}
	/**
	 * product id metric.
	 */
	public String getProdId()
	{
		return this.prodid;
	}
	
	/**
	 * Unique universal user identifier.
	 */
	public String getUuid() {
		return this.uuid;
	}

	/**
	 * Unique id for a search.
	 */
	public String getSearchid() {
		return this.searchid;
	}

	public String getSource() {
		return this.source;
	}
	
	public String getMarket() {
		return market;
	}
	
	/**
	 * Stores the uuid; a value of the form "a#b" keeps only the part before '#'.
	 */
	public void setUuid(String uuid) {
		String[] values = uuid.split("#");
		if (values.length == 2) {
			uuid = values[0];
		}
		this.uuid = uuid;
		fields.put(WebContextMetric.UUID, uuid);
	}
	
	public void setSource(String s) {
        this.source = s;
        fields.put(WebContextMetric.SOURCE, s);
	}
	
	public void setSearchid(String sid) {
		this.searchid = sid;
		fields.put(WebContextMetric.SEARCHID, sid);
	}
	
	public void setProdid(String prodid) {
		this.prodid = prodid;
        fields.put(WebContextMetric.PROD_ID, prodid);
	}
	
	public void setMarket(String market) {
		this.market = market;
        fields.put(WebContextMetric.MARKET, market);
	}
	
	public void setUserAgent(String userAgent)
	{
	   this.userAgent =userAgent;
	   fields.put(WebContextMetric.USER_AGENT, userAgent);
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public static WebContext fromXML(String aXML)
	{
		// convert from xml
		return (WebContext)xstream.fromXML(aXML);
	}

	public String getReferer() {
		return referer;
	}
	
	private String getMarketInfo(String aLanguage)
	{
		String market = "";
		if (aLanguage != null && !aLanguage.isEmpty())
		{
			// sometimes there is more than one accept language. Only pick the top one.
			int pos = aLanguage.indexOf(",");
			if (pos != -1) {
				market = aLanguage.substring(0, pos);
			}
			else
			{
				market = aLanguage;
			}
		}
		
		return market;
	}
}
