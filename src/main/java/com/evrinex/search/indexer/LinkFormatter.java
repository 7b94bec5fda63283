/*
 * Turns an entry's links into the XML string the index stores, and derives from links a string of
 * relationship names and a list of design file extensions. Two static blocks read configuration
 * once at class load: sets of non-renderable extensions keyed by feed id or DEFAULT, and
 * extensions to drop from nested links. format builds one index Link per link, taking its
 * extension from getLinkExtension, its render flag from isRenderable and its views from
 * setLinkViews, then marshals the list to XML.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.RenderView;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class which formats link information different formats.
 * 
 */
public class LinkFormatter {
	private static final Logger LOGGER = Logger.getLogger(LinkFormatter.class);
	/**
	 * Maps a feed id, or DEFAULT, to the extensions whose links are not rendered; filled only by
	 * the first static block and read by isRenderable.
	 */
	private static final HashMap<String,Collection> nonRenderableExtnMap = new HashMap<String, Collection>();
	private static final String NON_RENDERABLE_DEFAULT_NAME = "DEFAULT";

	/** URL for hosted data. e.g. "http://cdn");**/
	private static final String LINKS_HOSTED_VALUE = PropertiesManager
			.getProperties().getProperty("links.hosted.value", "");
	
	private static final HashSet<String> IGNORED_INNER_EXTENSIONS = new HashSet<String>();

	static{
		// Expected format is buckets split by '|', each "name;ext,ext"; for example
		// "DEFAULT;dwf,zip|feedA;pdf" gives DEFAULT to {dwf, zip} and feedA to {pdf}.
		String nonRenderableExtensionsRaw = PropertiesManager.getProperties().getProperty("com.evrinex.search.nonrenderable.extns");

		if (StringUtil.isEmpty(nonRenderableExtensionsRaw) == false) {
			String[] nonRenderableExtensionBucket = nonRenderableExtensionsRaw.split("[|]");			
			String[] nonRenderableExtensionSubBucket = null; 
			String name = null;
			String[] nonRenderableExts = null;
			Collection collection = null;
			for (int i = 0; i < nonRenderableExtensionBucket.length; i++) {
				nonRenderableExtensionSubBucket = nonRenderableExtensionBucket[i].split("[;]");			
				// A bucket without exactly one ';', such as "feedA" or "a;b;c", is skipped; a
				// repeated name replaces the earlier set.
				if (nonRenderableExtensionSubBucket.length == 2){
					name = nonRenderableExtensionSubBucket[0];
					nonRenderableExts = nonRenderableExtensionSubBucket[1].split("[,]");
					// Guards a bucket like "feedA;,", whose split on ',' yields an empty array, so
					// no empty set is stored.
					if (nonRenderableExts.length != 0){
						collection = new HashSet<String>();
						for (int k = 0; k < nonRenderableExts.length; k++) {
							collection.add(nonRenderableExts[k]);
						}
						nonRenderableExtnMap.put(name, collection);
					}
				}
			}		
		}
	}
	
	public static String format(Entry entry) throws UnsupportedEncodingException {
		//Search server side supports xml only for now
		//could be changed to JSON in the future.
		String xmlLinks = "";
		String extension = null;
		
		// Prefix substituted for the "{hosted}" placeholder in both hrefs and thumbnail URLs
		// below.
		String hostedStart = LINKS_HOSTED_VALUE
				+ PropertiesManager.getProperties().getProperty(
						"hosted.data.dir");
		
		Collection<Link> links = entry.getLinks();
		// A null link collection yields the empty string; an empty one is still marshalled.
		if (links != null) {
			ArrayList<com.evrinex.search.common.index.Link> linkArray = new ArrayList<com.evrinex.search.common.index.Link>();
			for (Link link : links) {
				com.evrinex.search.common.index.Link xmlLink = 
					new com.evrinex.search.common.index.Link();
				xmlLink.type = link.getRelationship().toString();
				
				if(!StringUtil.isEmpty(link.getHref())){
					// The placeholder is replaced before encoding, so the whole href is
					// form-encoded as one value, turning ':' into "%3A" and '/' into "%2F".
					xmlLink.href = URLEncoder.encode(link.getHref()
							.replace("{hosted}",hostedStart), "UTF-8");
				}				
				// Double.toString formats a size of 1024 as "1024.0".
				xmlLink.size = Double.toString(link.getSize());
				
				StringBuilder application = new StringBuilder();
				if (link.getProduct()!=null && link.getProduct().length()>0){
					application.append(link.getProduct());
				}
				// The version is appended only after a non-empty product, so product "Tool" with
				// version "2.0" gives "Tool 2.0", while a version alone gives "".
				if(application.length()>0 && link.getProductVersion()!=null
						&& link.getProductVersion().length()>0){
					application.append(" ").append(link.getProductVersion());
				}
				String title = link.getTitle()==null?"":link.getTitle();
				
				xmlLink.application = application.toString();
				xmlLink.title = title.toString();
				
				if (!StringUtil.isEmpty(link.getThumbnailFile())) {
					xmlLink.thumbnail = link.getThumbnailURL(
							Link.ThumbSize.Default, true).replace("{hosted}",
							hostedStart);
				}
				else{
					xmlLink.thumbnail = "";
				}
				xmlLink.order = link.getOrder();
				extension = getLinkExtension(link);
				// Only extensions of 2 to 4 characters are kept, so "c" or "jpeg2" become "none"
				// while "jpeg" stays.
				if (extension == null || extension.length() < 2 || extension.length()>4) {
					extension = "none";
				}
				xmlLink.extension = extension.toLowerCase();
				
				//be default make all links un-renderable. if needed
				//set the link to be 'renderable'
				if (isRenderable(xmlLink.extension, entry.getFeedId())){
					// render is only ever set to true here, never reset.
					xmlLink.render = true;
				}
				// Views come only from the link's nested links, not from the link itself.
				setLinkViews(link.getLinks(),xmlLink);				
				linkArray.add(xmlLink);
				
			}
			xmlLinks = XMLIndexMarshaller.getInstance().toXML(linkArray);
		}
		
		return xmlLinks;
	}
	
	/**
	 * 
	 * @param links
	 * @return String contains the aggregated link relationships.
	 */
	public static String extractLinkRelationships(Collection<Link> links){
		// Only DESIGN2D, DESIGN3D, SPEC and BROCHURE are collected, plain DESIGN is not; each name
		// is followed by a space, e.g. "SPEC BROCHURE ".
		StringBuilder contentType = new StringBuilder();
		if (links != null) {
			for (Link link : links) {
				Link.Relationship relationship = link.getRelationship();
				if (relationship == Link.Relationship.DESIGN2D
						|| relationship == Link.Relationship.DESIGN3D
						|| relationship == Link.Relationship.SPEC
						|| relationship == Link.Relationship.BROCHURE) {
					contentType.append(relationship.toString()).append(" ");
				}				
			}
		}
		return contentType.toString();
	}
	
	
	/**
	 * 
	 * @param links
	 * @return List<String> containing design file extensions from the supplied set of links
	 */
	public static List<String> extractDesignFileExtensions(Collection<Link> links){
		String extension = null;
		List<String> extensions = new ArrayList<String>();
		// links must be non-null here, since the for-each would throw a NullPointerException on
		// null; nested collections are checked before recursing.
		for(Link link:links){
			if(link.getLinks()!=null){
				//If this is inner link(s) collection, then
				//recursively call this method for it.
				List<String> innerExtensions = extractDesignFileExtensions(link.getLinks());
				// Inner results pass this filter again at each level of nesting, and they come
				// before the parent's own extension in the list.
				for(String ext:innerExtensions){
					//Skip inner extensions configured as ignored (default: dwf).
					if(!IGNORED_INNER_EXTENSIONS.contains(ext)){
						extensions.add(ext);
					}
				}
			}
			extension = getLinkExtension(link);
			Link.Relationship relationship = link.getRelationship();
			// Unlike the relationship string, DESIGN is accepted here, and the link must also be
			// displayable; duplicates are kept and case is not changed.
			if(extension!=null
					&& extension.length() >= 2 && extension.length()<=4
					&& (relationship == Link.Relationship.DESIGN
							|| relationship == Link.Relationship.DESIGN2D
							|| relationship == Link.Relationship.DESIGN3D
							|| relationship == Link.Relationship.SPEC
							|| relationship == Link.Relationship.BROCHURE)
					&& link.isDisplayable()	){
				extensions.add(extension);
			}
		}
		return extensions;
	}
	
	/**
	 * Returns extension of the link
	 * 
	 * @param link
	 * @return
	 * 
	 * @deprecated seek:extension will be supported.
	 */
	@Deprecated
	public static String getLinkExtension(Link link) {
		// The MIME type mapping wins; for example type "Application/PDF" looks up
		// "reverse.extension.application/pdf", and only an empty result falls back to the href's
		// file extension with "" as default.
		String extension = "";
		if (!StringUtil.isEmpty(link.getType())) {
			//Map from Link MIME type to file extension (if not registered)
			extension = PropertiesManager.getProperties().getProperty(
					"reverse.extension." + link.getType().toLowerCase(), "");
		}
		
		if (StringUtil.isEmpty(extension)){
			extension = IOUtils.getFileExtension(link.getHref(), "");
		}
		
		return extension;
	}
	
	
	/**
	 * Returns if link is renderable, using the non-renderable extensions
	 * of the feed or, if none are configured for it, the default ones.
	 * 
	 * @param ext
	 * @param feedId
	 * @return
	 * 
	 * @deprecated seek:renderable will be supported in domain model.
	 */
	@Deprecated
	public static boolean isRenderable(String ext, String feedId) {
		// With nothing configured every extension is renderable; a feed's own set replaces DEFAULT
		// completely rather than adding to it. For example, with DEFAULT {dwf} and feedA {pdf},
		// "dwf" renders for feedA but not for feedB, and "pdf" does not render for feedA.
		if (!nonRenderableExtnMap.isEmpty()){//ensure pre-requsite
			Collection collection = nonRenderableExtnMap.get(feedId);
			// A null or unknown feed id falls back to the DEFAULT set.
			if (collection == null){
				collection = nonRenderableExtnMap.get(NON_RENDERABLE_DEFAULT_NAME);				
			}
			if (collection != null){
				return !collection.contains(ext);
			}
		}		
		return true;
	}
	
	/**
	 * Walks nested links depth first and appends a view for each leaf with a DESIGN, DESIGN2D or
	 * DESIGN3D relationship, in traversal order.
	 */
	private static void setLinkViews(Collection<Link> links, com.evrinex.search.common.index.Link xmlLink){
		if (links == null) {
			return;
		}
		for (Link link : links) {
			// A link with children contributes no view of its own, only its descendants do.
			if(link.getLinks()!=null){
				setLinkViews(link.getLinks(),xmlLink);
				continue;
			}
			else{
				if (link.getRelationship() != Link.Relationship.DESIGN
						&& link.getRelationship() != Link.Relationship.DESIGN3D
						&& link.getRelationship() != Link.Relationship.DESIGN2D) {
					continue;	
				}
				// The list is created only on the first match, so renderviews is not assigned when
				// no view qualifies.
				if (xmlLink.renderviews == null){
					xmlLink.renderviews = new ArrayList<RenderView>();
				}				
				RenderView view = new RenderView();
				view.href = link.getHref();
				view.name = link.getTitle();
				view.type = link.getRelationship().toString(); 
				xmlLink.renderviews.add(view);
			}
		}
	}

	static {
		// Defaults to "dwf" when the property is absent; entries are split on ';', e.g. "dwf;zip",
		// unlike the '|' and ',' of the other property.
		String ignoredInnerExtensions = PropertiesManager.getProperties().getProperty("com.evrinex.indexer.ignored.inner.extensions","dwf");
		if(!StringUtil.isEmpty(ignoredInnerExtensions)){
			String[] ignoredList = ignoredInnerExtensions.split(";");
			for(int i=0;i<ignoredList.length;i++){
				IGNORED_INNER_EXTENSIONS.add(ignoredList[i]);
			}
		}
	}
	

}
