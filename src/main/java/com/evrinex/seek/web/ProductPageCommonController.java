/*
 * Builds the request attributes for a product page from an entry found by the request path, then
 * hands control to subclasses through a hook. handleRequest resolves the path with getEntry. Paths
 * under the product pages folder go through the entry cache, and any other path is parsed from an
 * XML file under the data path. Both branches prune duplicated primitive attributes before the
 * entry is used. The entry is stored on the request before the parent handler runs, and getTitle,
 * getDescription and getKeywords read it back from there, so they only work on a request that
 * handleRequest has already populated.
 */
package com.evrinex.seek.web;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.rss.RSSUtils;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.ProductPageMetric;
import com.evrinex.seek.common.SeekResultsCache;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.AttributesUtil;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.site.controller.AbstractBreadcrumbController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

/**
 * Subclasses pass the page through a constructor and may override getInputPathForEntry,
 * getEmailLink and postHandleRequest; metrics, approval status and the dynamic title are helpers
 * that subclasses call themselves.
 */
public abstract class ProductPageCommonController extends AbstractBreadcrumbController {

	private static final Logger LOGGER = Logger.getLogger(ProductPageCommonController.class);
	/**
	 * Summary length, in characters, handed with MAX_SHORT_GROW to StringUtil.split to produce
	 * DESCRIPTIONSHORT and the remainder.
	 */
	private static final int MAX_SHORT_DESCRIPTION = 300; // numbers of chars
	private static final int MAX_SHORT_GROW = 50;

	private static final String GENERIC_DELIMITER = ", ";
	
	/**
	 * Request attribute key under which handleRequest stores the resolved entry; the SEO getters
	 * below cast their argument to the request and read the entry back with this key.
	 */
	protected static final String PRODUCT_COMMON_ENTRY = "PRODUCT_COMMON_ENTRY";

	public ProductPageCommonController(String page) {
		super(page);
	}
	
	public ProductPageCommonController(String page, String pageName) {
		super(page, pageName);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// get incoming path
		Entry entry = getEntry(getInputPathForEntry(request));

		// getEntry returns null for a bad path and for any exception while loading, so every such
		// case ends in this redirect and none of the attributes below are set.
		if (entry == null) {
			response.sendRedirect("/unavailable.htm");
			return new ModelAndView();
		}
		
		// store entry at request level. So it can be used later on.
		request.setAttribute(PRODUCT_COMMON_ENTRY, entry);

		// Runs after the entry is stored and before the remaining attributes are set; its
		// ModelAndView is what this method returns.
		ModelAndView modelAndView = super.handleRequest(request, response);

		// Include TITLE in page metadata
		request.setAttribute("TITLE", entry.getTitle());

		String[] descriptions = null;
		if (StringUtil.isEmpty(entry.getSummary())) {
			request.setAttribute("DESCRIPTIONSHORT", "");
			request.setAttribute("DESCRIPTIONPLUS", "");
		} else {
			// Indexes 0 and 1 are both read, so split must return at least two parts;
			// DESCRIPTIONPLUS is the two parts joined back together, DESCRIPTIONSHORT only the
			// first.
			descriptions = StringUtil.split(entry.getSummary(), MAX_SHORT_DESCRIPTION, MAX_SHORT_GROW);
			request.setAttribute("DESCRIPTIONSHORT", descriptions[0]);
			StringBuilder fullDescr = new StringBuilder();
			fullDescr.append(descriptions[0]);
			fullDescr.append(descriptions[1]);
			request.setAttribute("DESCRIPTIONPLUS", fullDescr.toString());
		}
		// The thumbnail link becomes a CSS background URL; when the entry has no 256x256 thumbnail
		// it is the noimageavailable property, or an empty string.
		request.setAttribute("THUMBSTYLE",
				"style=\"background: transparent url('" + getThumbnailLink(entry) + "') center center no-repeat\"");
		request.setAttribute("THUMBLINK", getThumbnailLink(entry));

		// Alt text is "<title> by <manufacturer>", XML-escaped; with no manufacturer it still ends
		// in " by ".
		StringBuilder altText = new StringBuilder(entry.getTitle());
		altText.append(" by ").append(getManufacturerName(entry));
		request.setAttribute("THUMBALT", XMLUtil.escape(altText.toString()));

		String manufName = getManufacturerName(entry);
		request.setAttribute("MANUFNAME", manufName);
		request.setAttribute("MODEL_NUMBER", getModelNo(entry));

		TreeMap<String, TreeMap<String, String>> navigableAttributes = AttributesUtil.getAttributes(entry);

		request.setAttribute("ATTRIBUTES", navigableAttributes);
		// URL-encoded as a whole, since with sendmail enabled the message is HTML containing
		// quotes and angle brackets.
		String emailLink = URLEncoder.encode(getEmailLink(request, entry), "UTF-8");
		request.setAttribute("EMAILMSG", emailLink);
		TreeMap<String, String> configLinks = getConfigLinks(request, entry);
		request.setAttribute("CONFIGLINKS", configLinks);
		request.setAttribute("PROVIDER", getProvider(entry));
		request.setAttribute("UPDATE_DATE", getUpdateDate(entry));
		String hasEmail = "false";
		request.setAttribute("HASEMAIL", hasEmail);
		String mfgSearchLink = getMfgSearchLink(entry);
		request.setAttribute("MFG_SEARCHLINK", mfgSearchLink);
		
		List<Category> categories = getProductCategories(entry);
		request.setAttribute("PRODUCT_CATEGORIES", categories);
		request.setAttribute("MANUFTITLE", getManufTitle(entry));

		// Called last, after every attribute above is set, so a subclass hook can read or replace
		// any of them.
		postHandleRequest(request, response, entry);

		return modelAndView;
	}

	/**
	 * The path includes the servlet context path as given by the container; getEntry adds a
	 * leading slash when missing.
	 */
	protected String getInputPathForEntry(HttpServletRequest request) {
		return request.getRequestURI();
	}

	protected void postHandleRequest(HttpServletRequest request, HttpServletResponse response, Entry entry) {
		// default do nothing.
		return;
	}

	/**
	 * The empty string is the default handed to EntryUtil; getProvider and getEntryDynamicTitle
	 * pass null instead.
	 */
	private String getManufacturerName(Entry entry) {

		return EntryUtil.getManufacturer(entry.getItem(), "");
	}

	private String getMfgSearchLink(Entry entry) {

		String mfgName = getManufacturerName(entry);
		// With no manufacturer no search URL is built and MFG_SEARCHLINK is set to the empty
		// string.
		if (StringUtil.isEmpty(mfgName)) {
			return "";
		}

		return SearchUtil.getSearchUrlForManufacturer(mfgName);
	}

	private String getModelNo(Entry entry) {

		return EntryUtil.getManufPartNo(entry.getItem(), "");
	}

	protected String getEmailLink(HttpServletRequest request, Entry entry) {
		// The prefix is already URL-escaped (%20 for spaces); a part number, when present, follows
		// after a dash set between non-breaking-space entities.
		String lnkText = "Autodesk%20Seek:%20" + entry.getTitle();
		String partNo = EntryUtil.getPartNo(entry.getItem(), null);
		if (!StringUtil.isEmpty(partNo)) {
			lnkText += "&nbsp;-&nbsp;" + partNo;
		}
		// Boolean.parseBoolean yields true only for "true" ignoring case, so a missing property or
		// any other value gives the plain link text.
		boolean bEnableSendMail = Boolean
				.parseBoolean(PropertiesManager.getProperties().getProperty("com.evrinex.site.enable.sendmail"));
		String emailMessage = "";
		if (bEnableSendMail) {
			// The request URL appears twice, once behind the link text and once as visible text
			// for copying.
			emailMessage = "<a href='" + request.getRequestURL() + "'>" + lnkText + "</a><br><br>";
			emailMessage += "If this link doesn't work. please copy and paste the following url into your browsers navigation bar.<BR>";
			emailMessage += "<a href='" + request.getRequestURL() + "'>"
					+ request.getRequestURL() + "</a>";
		} else {
			emailMessage = lnkText;
		}
		return emailMessage;
	}

	/**
	 * A non-Entry object gives null instead of an exception; null itself also gives null because
	 * casting null succeeds.
	 */
	protected Entry getEntryFromObject(Object o) {
		Entry entry = null;
		try {
			entry = (Entry) o;
		} catch (ClassCastException ex) {
			// do nothing...just prevent exception thrown...
		}

		return entry;
	}

	private Entry getEntry(String inputPath) {
		
		try {
			// Empty paths and paths with a ".." segment are rejected before any lookup, so a
			// request path cannot step above the product or data folders.
			if (StringUtil.isEmpty(inputPath)) {
				return null; // invalid input
			}

			// Normalizing first keeps the prefix check and the data-path join consistent:
			// "item.xml" is treated as "/item.xml".
			if (!inputPath.startsWith("/")) {
				inputPath = "/" + inputPath;
			}

			if (hasParentSegment(inputPath)) {
				return null; // invalid input
			}

			// Cache hits return the stored entry as is; a miss loads, prunes and stores it, so
			// pruning runs once per cached path.
			String productDir = ProductUtils.getProductPagesBaseFolder(true);
			if (inputPath.startsWith(productDir)) {
				// Check if we have it in cache already?
				Entry entry = SeekResultsCache.getFromEntryCache(inputPath);

				if (entry == null) {					
					// load entry from resource location
					entry = EntryUtil.getEnrichedEntry(inputPath);
					
					prepareAttributes(entry);
					
					// save it into cache
					SeekResultsCache.setIntoEntryCache(inputPath, entry);
				}

				return entry;
			}

			// otherwise, it should be url under Data folder
			String dataDir = PathUtil.getDataPath();

			// With a data path D and input "/parts/abc/", an identifier ending in "\x\item.xml"
			// gives D + "/parts/abc/item.xml".
			String partAtomFilePath = dataDir + inputPath;

			List<String> paths = FileFactory.getDownloaderInstance().getFileIdentifiers(inputPath);

			Entry parsedEntry;

			if(paths != null) {

			// Only the first .xml identifier is used; when paths is null or has none, the file
			// path stays D + inputPath.
			for (String path : paths) {
				if (path.endsWith(".xml")) {
					String partAtomXmlName = path.replace("\\", "/"); // in case a Windows path is returned
					partAtomXmlName = partAtomXmlName.substring(partAtomXmlName.lastIndexOf("/") + 1);
					partAtomFilePath += partAtomXmlName;
					break;
				}
				
			}
			}

			// Entries from the data folder are not cached, so this branch parses the file on every
			// request.
			parsedEntry = EntryUtil.retrieveEntry(partAtomFilePath);
			
			prepareAttributes(parsedEntry);

			return parsedEntry;

		} catch (Exception e) {
			// Logging and returning null turns any load or parse failure into the unavailable
			// redirect in handleRequest.
			LOGGER.error(e);
			return null;
		}
	}

	private static boolean hasParentSegment(String path) {
		// Splits on both slash and backslash, so "/a\..\b" is rejected; only a whole ".." segment
		// counts, so "a..b" passes.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	private String getThumbnailLink(Entry entry) {
		// Get thumbnail link, falling back to the "no image" picture
		String thumbnailLink = EntryUtil.getThumbnailURL(entry, Link.ThumbSize.Size_256_256);
		if (StringUtil.isEmpty(thumbnailLink)) {
			thumbnailLink = PropertiesManager.getProperties().getProperty("noimageavailable", "");
		}

		return thumbnailLink;
	}

	/**
	 * The feed's providedBy value wins when non-empty; otherwise the manufacturer is read with a
	 * null default, or the result stays empty when the entry has no item.
	 */
	private String getProvider(Entry entry) {
		String providerName = "";

		// Get Provider
		String provider = entry.getFeed().getProvidedBy();
		if (provider != null && provider.length() > 0) {
			providerName = provider;
		} else if (entry.getItem() != null) {
			providerName = EntryUtil.getManufacturer(entry.getItem(), null);
		}

		return providerName;
	}
	
	/**
	 * Fills one PRODUCT_PAGE metric with the product URL and two category lists, pushing a web
	 * context for the call; only runtime exceptions are caught, and the finally block records the
	 * metric and pops the context even after a failure.
	 */
	protected void captureMetrics(HttpServletRequest request, HttpServletResponse response, Entry entry, String source, String brandedDir) {
		final String delimiter = "|";
		final Metric metric = new Metric(MetricType.PRODUCT_PAGE);
        try {
        	WebContext webContext = new WebContext(request);
    		MetricLogger.pushContext(webContext);
    		
    		if(!StringUtil.isEmpty(source)){
    			webContext.setSource(source);
        	}
    		
    		 //capture uuid.
            String uuid = webContext.getUuid();
            // A new random id is set on the context and in a cookie that never expires, so later
            // requests from the same browser carry the same id.
            if (StringUtil.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                webContext.setUuid(uuid);
                BaseController.setNeverExpiredCookie(request, response, "autodesk.cs.uuid", uuid);
            }
            
           //capture uid.
            String uid = webContext.getUid();
            if(StringUtil.isEmpty(uid)){
            	uid = getUid();
            	webContext.setUid(uid);
            }
    		
    		//capture product page URL.
            String prodpageurl = request.getRequestURL().toString();
            if(entry!=null){
            	// A trailing "/" is removed from the site base so it joins cleanly with the
            	// display path; an empty base leaves the display path alone.
            	String siteBase = ServiceUtil.getRandomServerUrlForComponent("site");
        		if(StringUtil.isEmpty(siteBase))
        			siteBase ="";
        		else if(siteBase.endsWith("/"))
        			siteBase = siteBase.substring(0,siteBase.length()-1);
            	String pageBase = ProductUtils.getDisplayURLFromEntry(entry);
            	String prodBase = ProductUtils.getProductPagesBaseFolder(true);
            	// replace swaps every occurrence of the product folder, so with folder "/p/" and
            	// brandedDir "x/" the path "/p/item" becomes "/p/x/item".
            	pageBase = pageBase.replace(prodBase, prodBase+brandedDir);
            	prodpageurl = siteBase+pageBase;
            }
            metric.addField(ProductPageMetric.PRODUCTURL, prodpageurl);
            
            //capture category.
            StringBuilder canStringBuilder = new StringBuilder();
            StringBuilder nonCanStringBuilder = new StringBuilder();
            // Categories with an id go to CANONICALCATEGORY, those without to CATEGORY, each as
            // schemes joined by "|": schemes A (id), B (no id), C (id) give "A|C" and "B", in the
            // map's value order.
            if(entry!=null){
            	Map<String, Category> cats = entry.getCategories();
            	if(cats!=null&&cats.size()>0){
            		for(Category c:cats.values()){
            			String id = c.getId();
            			if(StringUtil.isEmpty(id)){
            				if(nonCanStringBuilder.length()>0)
            					nonCanStringBuilder.append(delimiter);
            				nonCanStringBuilder.append(c.getScheme());
            			}
            			else{
            				if(canStringBuilder.length()>0)
            					canStringBuilder.append(delimiter);
            				canStringBuilder.append(c.getScheme());
            			}
            		}
            	}
            }
            metric.addField(ProductPageMetric.CANONICALCATEGORY, canStringBuilder.toString());
            metric.addField(ProductPageMetric.CATEGORY, nonCanStringBuilder.toString());
            
        } catch (RuntimeException e) {
            LOGGER.error("failed to capture productpage metrics.", e);
        } finally{
        	//ALWAYS record metric.
            metric.record();
            MetricLogger.popContext();
        }	
	}

	/**
	 * Returns the property text unparsed, so any stored value passes through; "false" when the
	 * properties or the property are missing.
	 */
	protected String getIsApproved(Entry entry) {
		String isApproved = "false";

		if (entry.getEntryProperties() != null) {
			isApproved = entry.getEntryProperties().getProperty("isApproved") == null ? "false"
					: entry.getEntryProperties().getProperty("isApproved");
		}

		return isApproved;
	}

	/**
	 * Only CONFIGURATOR links are kept; the key is the image anchor and the value the text anchor,
	 * so the TreeMap orders them by image HTML and a second link with identical image HTML
	 * replaces the first.
	 */
	private static TreeMap<String, String> getConfigLinks(HttpServletRequest request, Entry entry) throws Exception {

		TreeMap<String, String> configLinks = new TreeMap<String, String>();

		String linksHandler = PropertiesManager.getProperties().getProperty("com.evrinex.site.LinksHandler");

		// get configurator links
		if (entry.getLinks() != null) {
			for (Link l : entry.getLinks()) {
				//TODO why only check configurator links?
				if (l.getRelationship() != Link.Relationship.CONFIGURATOR)
					continue;

				String strImg = "";
				String strLink = "";

				if (StringUtil.isEmpty(linksHandler)) {
					strImg = "<a href='" + l.getHref() + "' target=\"new\" alt=\"" + l.getDescription() + "\" title=\""
							+ l.getDescription() + "\"><img src='" + l.getThumbnailFile() + "' /></a>";
					strLink = "<a href='" + l.getHref() + "' target=\"new\" alt=\"" + l.getDescription() + "\" title=\""
							+ l.getDescription() + "\">" + l.getTitle() + "</a>";
					configLinks.put(strImg, strLink);
				} else {
					// With a links handler configured, both anchors point to the handler with the
					// target href, the URL-encoded page URL, a fixed link type and the title as
					// query parameters; only the page URL is encoded.
					strImg = "<a href='" + linksHandler 
							+ "?url=" + l.getHref() 
							+ "&productpageurl=" + URLEncoder.encode(request.getRequestURL().toString(), "UTF-8") 
							+ "&linktype=configuration"
							+ "&itemname=" + entry.getTitle() 
							+ "' target=\"new\" alt=\"" + l.getDescription() + "\" title=\"" + l.getDescription()
							+ "\"><img src='" + l.getThumbnailFile() + "' /></a>";
					strLink = "<a href='" + linksHandler 
							+ "?url=" + l.getHref() 
							+ "&productpageurl=" + URLEncoder.encode(request.getRequestURL().toString(), "UTF-8") 
							+ "&linktype=configuration"
							+ "&itemname=" + entry.getTitle() 
							+ "' target=\"new\" alt=\"" + l.getDescription() + "\" title=\"" + l.getDescription() + "\">"
							+ l.getTitle() + "</a>";
					configLinks.put(strImg, strLink);
				}
			}
		}

		return configLinks;
	}
	
	/**
	 * For a Family each part is pruned before the family item itself; a null entry or item is
	 * skipped.
	 */
	private void prepareAttributes(Entry entry){
		// clean up the attributes of the entry's item
		if (entry != null && entry.getItem() != null) {
			
			// for family, we want also save the part level attributes
			if (entry.getItem() instanceof Family) {
				Family family = (Family) entry.getItem();
				
				if(family.getParts() != null && !family.getParts().isEmpty()){
					for(Part part : family.getParts()){
						prepareItemAttributes(part);
					}
				}
			}
			
			prepareItemAttributes(entry.getItem());
		}
	}
	
	private void prepareItemAttributes(Item item){
		
		// Primitive attributes duplicating a normalized attribute are removed;
		// when there is nothing to remove, normalized attributes get a readable display name.
		boolean removed = false;
		// Pruning runs only when both lists are non-empty; each normalized attribute queues the
		// first primitive with the same name, and the set avoids queuing one twice.
		if(item.getNormalizedAttributes() != null && !item.getNormalizedAttributes().isEmpty() 
				&& item.getPrimitiveAttributes() != null && !item.getPrimitiveAttributes().isEmpty()){
			
			Collection<PrimitiveAttribute> removeList = new HashSet<PrimitiveAttribute>();
			
			for(NormalizedAttribute normilizedAttribute : item.getNormalizedAttributes()){
				for(PrimitiveAttribute primitiveAttribute : item.getPrimitiveAttributes()){
					// remove similar primitive attribute
					if(normilizedAttribute.getName().equals(primitiveAttribute.getName())){
						removeList.add(primitiveAttribute);
						break;
					}
				}
			}
			
			// remove all similar primitive attributes
			removed = item.getPrimitiveAttributes().removeAll(removeList);
		}
		// Normalized ["width"] with primitives ["width","color"] removes the "width" primitive and
		// sets no display names; with primitives ["color"] nothing is removed and "width" gets its
		// rectified display name.
		if(!removed && item.getNormalizedAttributes() != null){
			for(NormalizedAttribute normilizedAttribute : item.getNormalizedAttributes()){
				normilizedAttribute.setDisplayName(AttributesUtil.rectifyAttributeName(normilizedAttribute.getName()));
			}
		}		
	}

	/**
	 * Any object is accepted; a non-Entry or null gives the empty string.
	 */
	public String getUpdateDate(Object o)
	{
		Entry entry = getEntryFromObject(o);
		if (entry != null)
			return entry.getUpdatedString();

		return "";
	}

	/**
	 * Takes up to three "std:oc1" categories in iteration order; the loop stops after the third,
	 * so later categories are not examined.
	 */
	public List<Category> getProductCategories(Object o)
	{
		List<Category> displayCates = new ArrayList<Category>();
		Entry entry = getEntryFromObject(o);
		
		if (entry != null){
			
			Collection<Category> cats = entry.getPrimitiveCategories();

			if(cats != null && cats.size() > 0){
				Iterator<Category> catIter = cats.iterator();
				int cateNum = 0;
				boolean hasOminclassCategory = false;
				Category uniformatCategory = null;
				Category mfCategory = null;
				
				// take up to 3 oc1 categories; uniformat, then mf04, are the fall backs when there is no oc1
				while (catIter.hasNext() && cateNum < 3)
				{
					Category curCate = catIter.next();
					if (curCate.getScheme().equals("std:oc1"))
					{
						hasOminclassCategory = true;
						displayCates.add(curCate);
						cateNum++;
						continue;
					}
					
					if (curCate.getScheme().equals("std:uniformat"))
					{
						uniformatCategory = curCate;
						continue;
					}
					
					if (curCate.getScheme().equals("std:mf04"))
					{
						mfCategory = curCate;
					}
				}
	
				// The fallback is a single category, the last uniformat one seen or else the last
				// mf04 one: [mf04 M, uniformat U] gives [U], [mf04 M] gives [M], [oc1 A, uniformat
				// U] gives [A].
				if (!hasOminclassCategory && uniformatCategory != null)
				{
					displayCates.add(uniformatCategory);
				} else if (!hasOminclassCategory && mfCategory != null)
				{
					displayCates.add(mfCategory);
				}
			}
		}

		return displayCates;
	}
	
	private String getProductLibrary(Entry entry){
		if(entry.getFeed()!=null)
			return entry.getFeed().getTitle();
		return "";
	}
	
	/**
	 * Falls back to the feed title when there is no manufacturer, and to "" when the entry has no
	 * feed.
	 */
	protected String getManufacturerNameOrProductLibrary(Entry entry){
		String manufOrLibraryName = getManufacturerName(entry);
		if(StringUtil.isEmpty(manufOrLibraryName))
			manufOrLibraryName=getProductLibrary(entry);
		return manufOrLibraryName;
	}

	@Override
	public String getTitle(Object o){
        // Empty parts are dropped with their separators: name N, title T, no model and type Y give
        // prefix + " N, T, Y" + suffix.
        HttpServletRequest request = (HttpServletRequest) o;
        Entry entry = (Entry)request.getAttribute(PRODUCT_COMMON_ENTRY);
        String manufOrLibraryName = getManufacturerNameOrProductLibrary(entry);
        String productType = null;
        if (entry.getItem() != null)
			productType = EntryUtil.getType(entry.getItem(), "");
		String productName = entry.getTitle();
		String modelNo = getModelNo(entry);
        return SEO_PAGE_TITLE_PREFIX
        		+ (StringUtil.isEmpty(manufOrLibraryName)?"":" " + manufOrLibraryName) 
        		+ (StringUtil.isEmpty(productName)?"":", " + productName) 
        		+ (StringUtil.isEmpty(modelNo)?"":", " + modelNo) 
        		+ (StringUtil.isEmpty(productType)?"":", " + productType)
        		+ SEO_PAGE_TITLE_SUBFIX;
	}
	
	@Override
	public String getDescription(Object o){
		HttpServletRequest request = (HttpServletRequest) o;
		Entry entry = (Entry)request.getAttribute(PRODUCT_COMMON_ENTRY);	
		String productName = entry.getTitle();
		String manufOrLibraryName = getManufacturerNameOrProductLibrary(entry);
		// With title T and name N this gives prefix + " for T by N"; either clause is dropped when
		// its value is empty.
		return SEO_META_DESCRIPTION_PREFIX
				+ (StringUtil.isEmpty(productName)?"":" for " + productName)
				+ (StringUtil.isEmpty(manufOrLibraryName)?"":" by " + manufOrLibraryName);
	}
	
	@Override
	public String getKeywords(Object o){
		HttpServletRequest request = (HttpServletRequest) o;
		Entry entry = (Entry)request.getAttribute(PRODUCT_COMMON_ENTRY);	
		String manufOrLibraryName = getManufacturerNameOrProductLibrary(entry);
		// Name N gives "N " + suffix; with no name only the suffix is returned.
		return (StringUtil.isEmpty(manufOrLibraryName)?"":(manufOrLibraryName + " ")) + SEO_META_KEYWORDS_SUBFIX;
	}

	/**
	 * Looks the lower-cased manufacturer up in the manufacturers feed and returns that entry's
	 * title, the raw name when not found, and "" with no manufacturer or a non-Entry argument.
	 */
	public String getManufTitle(Object o) {
		Entry entry = getEntryFromObject(o);
		if (entry == null)
			return "";

		String manufOrigName = getManufacturerName(entry);
		if (manufOrigName != null && manufOrigName.length() > 0) {
			com.evrinex.framework.rss.xml.Entry entryInManufFeed = RSSUtils
					.getEntry(RSSUtils.FeedName.MANUFACTURERS, manufOrigName.toLowerCase());
			if (entryInManufFeed != null) {
				return entryInManufFeed.title;
			} else {
				return manufOrigName;
			}
		}

		return "";

	}
	
	/**
	 * Recurses into family parts first, then adds the item's own primitive and normalized
	 * attribute names, each rectified and escaped through appender.
	 */
	private void appendAttributes(Item item, StringBuffer buffer) {
		if (item != null) {
			if (item instanceof Family) {
				Family family = (Family) item;
				if (family.getParts() != null) {
					for (Part part : family.getParts()) {
						appendAttributes(part, buffer);
					}
				}
			}
			if (item.getPrimitiveAttributes() != null) {
				for (PrimitiveAttribute attribute : item.getPrimitiveAttributes()) {
					appender(buffer, AttributesUtil.rectifyAttributeName(attribute.getName()), GENERIC_DELIMITER);
				}
			}
			if (item.getNormalizedAttributes() != null) {
				for (NormalizedAttribute attribute : item.getNormalizedAttributes()) {
					appender(buffer, AttributesUtil.rectifyAttributeName(attribute.getName()), GENERIC_DELIMITER);
				}
			}
		}
	}
	
	/**
	 * Joins manufacturer, title and part number, the labels of categories whose id does not start
	 * with "adsk.", and the configured phrases for rfa/rvt and dwg links, each escaped and
	 * separated by ", ".
	 */
	protected String getEntryDynamicTitle(Entry entry){
		StringBuffer buffer = new StringBuffer();
		if (entry.getItem() != null) {
			appender(buffer, EntryUtil.getManufacturer(entry.getItem(), null), GENERIC_DELIMITER);
		}

		appender(buffer, entry.getTitle(), GENERIC_DELIMITER);

		if (entry.getItem() != null) {
			appender(buffer, EntryUtil.getManufPartNo(entry.getItem(), null), GENERIC_DELIMITER);
		}

		if (entry.getCategories() != null) {
			for (Category category : entry.getCategories().values()) {
				if (category.getId() != null && category.getId().startsWith("adsk.")) {
					continue;
				}
				appender(buffer, category.getLabel(), GENERIC_DELIMITER);
			}
		}

		if (hasMime(entry.getLinks(), "rfa") || hasMime(entry.getLinks(), "rvt")) {
			appender(buffer, PropertiesManager.getProperties().getProperty("com.evrinex.seo.if.rfa"), GENERIC_DELIMITER);
		}

		if (hasMime(entry.getLinks(), "dwg")) {
			appender(buffer, PropertiesManager.getProperties().getProperty("com.evrinex.seo.if.dwg"), GENERIC_DELIMITER);
		}

		return buffer.toString();
	}
	
	
	/**
	 * Case-insensitive: a link matches when its type contains the text or its href ends with it,
	 * so "application/x-rfa" and "file.DWG" both match.
	 */
	protected boolean hasMime(Collection<Link> links, String mime) {
		if (links != null && mime != null) {
			mime = mime.toLowerCase();
			
			for(Link link : links){
				if(link.getType() != null && link.getType().toLowerCase().contains(mime)){
					return true;
				}

				if(link.getHref() != null && link.getHref().toLowerCase().endsWith(mime)){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Null buffers and empty strings are skipped and the delimiter goes only between items, so
	 * appending "A", "" and "B" gives "A, B".
	 */
	private void appender(StringBuffer buffer, String stringToAppend, String delimiter) {
		if (buffer != null && !StringUtil.isEmpty(stringToAppend)) {
			if (buffer.length() > 0) {
				buffer.append(delimiter);
			}
			buffer.append(XMLUtil.escape(stringToAppend));
		}
	}
}
