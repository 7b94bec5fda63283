/*
 * Stores the header values that feeds and entries share (id, authors, contributors, title, links,
 * categories, catalog and others) and moves them between XML and fields. A subclass's parsing
 * loop, such as Feed's, calls unmarshallHeaders once for each child element. Each call reads only
 * the element at the reader's position and then advances with nextTag, unless the reader already
 * sits on an end tag. marshallHeaders writes the stored values in a fixed order inside an element
 * the subclass has already opened. Every getter and setter calls conditionallyUnmarshall before it
 * touches its field.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * Entry contains the top level (header) values for a Entry Element.
 */
public abstract class EntryHeaders extends LazyMarshalled{

	/**
	 * Log4j logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(EntryHeaders.class);
	
	public static final String USER_FEED_ID_PREFIX = "ugc";
	public static final String MANUFACTURER_FEED_ID_PREFIX = "manuf";
	public static final String AGGREGATOR_FEED_ID_PREFIX = "agg";
	public static final String UNKNOWN_FEED_ID_PREFIX = "unknown";
		
	private String id;
	private String contributors;
	private String generator;
	private String rights;
	/**
	 * Marks a header as INTERNAL (value 0) or EXTERNAL (value 1). The constructor overwrites the
	 * field's initial 1, and the XML holds the constant's name, not this number.
	 */
	public enum Catalogs
	{
		INTERNAL(0),
		EXTERNAL(1);
		private int value = 1;	
		Catalogs(int value)
		{this.value = value;};
		public int getValue()
		{return value;};
		
	}	
	
	/**
	 * Starts as EXTERNAL, so a header read without a catalog element still writes EXTERNAL.
	 */
	private Catalogs catalog = Catalogs.EXTERNAL;

	private String subtitle;
	private String title;
	
	/**
	 * updated holds the parsed date and updatedString holds the trimmed text as read.
	 * marshallHeaders writes only updatedString, so setUpdated alone leaves the XML output
	 * unchanged.
	 */
	private Date updated;
	private String updatedString;
	
	private String iconURL;
	private String logoURL;
	
	private Link alternateLink;
	private Link selfLink;
	
	private String providedBy;
	
	/**
	 * Keyed by category term. It stays null until the first addCategory or setCategories, so
	 * getCategories can return null.
	 */
	private Map< String, Category > categories;
	/**
	 * A HashSet is created on the first addAuthor, so duplicate names collapse to one and output
	 * order need not match read order.
	 */
	private Collection< String > authors;
	
	protected EntryHeaders() {
		super();
	}

	protected EntryHeaders(String xmlBuffer) {
		super( xmlBuffer );
	}	
	
	/**
	 * Parses the xml reader and sets the initial header values.
	 */
	protected boolean unmarshallHeaders( XMLReader xmlReader ) {
		// Any exception from the reader or the nested Link and Category constructors is logged and
		// turned into false. Fields set by earlier calls keep their values.
		try {
			if ( xmlReader.isElement( "id" ) ) {
				id = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "author" ) ) {
				// Walks the author's child tags until the author end tag. Only name children in
				// the Atom namespace become authors.
				while ( xmlReader.nextTag() != XmlPullParser.END_TAG ) {
					if ( xmlReader.isElement( "name", "http://www.w3.org/2005/Atom" ) ) {
						addAuthor( StringUtil.trim( xmlReader.getText() ) );
					}
					xmlReader.nextTag();
				}
				
			} else if ( xmlReader.isElement( "providedby" ) ) {
				providedBy = StringUtil.trim( xmlReader.getText() );
				
			}  else if ( xmlReader.isElement( "contributor" ) ) {
				// Repeated contributor elements are joined: contributors "A" then "B" give "A, B".
				// The ternary evaluates only one branch, so getText runs once.
				contributors = ( contributors == null ) ? StringUtil.trim( xmlReader.getText() ) : contributors + ", " + 
																				 StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "rights" ) ) {
				rights = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "generator" ) ) {
				generator = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "subtitle" ) ) {
				subtitle = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "title" ) ) {
				title = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "updated" ) ) {
				updatedString = StringUtil.trim( xmlReader.getText() );
				updated = DateUtil.getDate( updatedString );
				
			} else if ( xmlReader.isElement( "icon" ) ) {
				iconURL = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "catalog", "urn:schemas-autodesk-com:partatom"))
			{
				// The match ignores case. "internal" or "INTERNAL" selects INTERNAL, and any other
				// text selects EXTERNAL.
				catalog = Catalogs.INTERNAL.toString().equalsIgnoreCase( StringUtil.trim(xmlReader.getText()) ) ?
						  Catalogs.INTERNAL : Catalogs.EXTERNAL;
				
			}
			else if ( xmlReader.isElement( "logo" ) ) {
				logoURL = StringUtil.trim( xmlReader.getText() );
				
			} else if ( xmlReader.isElement( "link" ) ) {
				// An ALTERNATE relationship fills alternateLink and every other relationship fills
				// selfLink. A later link of either kind replaces an earlier one.
				Link link = new Link( xmlReader.getInnerXml() );
				if ( link.getRelationship() == Link.Relationship.ALTERNATE ) {
					alternateLink = link;
				} else {
					selfLink = link;
				}
				
			} else if ( xmlReader.isElement( "taxonomy", "urn:schemas-autodesk-com:partatom" )
					|| xmlReader.isElement( "category" ) ) {
				// Both partatom taxonomy elements and category elements become Category objects
				// keyed by term. A second one with the same term replaces the first.
				Category category = new Category( xmlReader.getInnerXml() );
				addCategory( category.getTerm(), category );
				
			} else {
				// Unrecognised elements are skipped whole, which keeps the caller's loop on
				// sibling elements.
				xmlReader.skip();
			}

			// The caller's nextTag loop depends on the reader being left at this position.
			if ( xmlReader.getEventType() != XmlPullParser.END_TAG ) {
				xmlReader.nextTag();
			}
		}  catch ( Exception e ) {
			LOGGER.warn( "Unmarshalling exception.", e );
			return( false );
		}
		
		return( true );
	}
	
	/**
	 * Always returns true and lets IOException reach the caller. Categories come last, after
	 * updated.
	 */
	protected boolean marshallHeaders( XMLWriter xmlWriter ) throws IOException {
		
		if ( getAuthors() != null && !getAuthors().isEmpty() ) {
			// All authors go inside one author element as several name children, the same shape
			// the reading side collects.
			xmlWriter.startTag( "http://www.w3.org/2005/Atom", "author" );
			for( String author : getAuthors() ) {
				XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "name", author );
			}
			xmlWriter.endTag();
		}
		
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "contributor", getContributors() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "generator", getGenerator() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "logo", getLogoURL() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "icon", getIconURL() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "id", getId() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "urn:schemas-autodesk-com:partatom", "providedby", getProvidedBy() );
		// The null check is needed because setCatalog accepts null. Otherwise the enum name, such
		// as EXTERNAL, is written.
		XMLUtil.simpleXMLWriterTag( xmlWriter, "urn:schemas-autodesk-com:partatom", "catalog", (getCatalog()==null)?null:getCatalog().toString() );
		
		if ( getSelfLink() != null ) {
			getSelfLink().marshall( xmlWriter );
		}
		
		if ( getAlternateLink() != null ) {
			getAlternateLink().marshall( xmlWriter );
		}
		
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "rights", getRights() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "title", getTitle() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "subtitle", getSubtitle() );
		XMLUtil.simpleXMLWriterTag( xmlWriter, "http://www.w3.org/2005/Atom", "updated", getUpdatedString() );
		
		if( getCategories() != null && !getCategories().isEmpty() ) {
			// Categories are written in HashMap iteration order, not in the order they were read
			// or added.
			for( Iterator i = getCategories().keySet().iterator(); i.hasNext(); ) {
				Category category = getCategories().get( i.next() );
				category.marshall( xmlWriter );
			}
		}
		
		
		return( true );
	}

	public String getId() {
		conditionallyUnmarshall();
		return id;
	}

	public void setId(String id) {
		conditionallyUnmarshall();
		this.id = id;
	}

	public Collection<String> getAuthors() {
		conditionallyUnmarshall();
		return authors;
	}

	/**
	 * Takes a raw Collection and stores the reference as given. Later addAuthor calls therefore
	 * add to the caller's collection.
	 */
	public void setAuthors(Collection authors) {
		conditionallyUnmarshall();
		this.authors = authors;
	}

	public void addAuthor( String author ) {
		conditionallyUnmarshall();
		if ( authors == null ) {
			authors = new HashSet< String >( 1 );
		}
		authors.add( author );
	}
	
	public String getContributors() {
		conditionallyUnmarshall();
		return contributors;
	}

	public void setContributors(String contributors) {
		conditionallyUnmarshall();
		this.contributors = contributors;
	}

	public String getGenerator() {
		conditionallyUnmarshall();
		return generator;
	}

	public void setGenerator(String generator) {
		conditionallyUnmarshall();
		this.generator = generator;
	}

	public String getRights() {
		conditionallyUnmarshall();
		return rights;
	}

	public void setRights(String rights) {
		conditionallyUnmarshall();
		this.rights = rights;
	}

	public String getSubtitle() {
		conditionallyUnmarshall();
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		conditionallyUnmarshall();
		this.subtitle = subtitle;
	}

	public String getTitle() {
		conditionallyUnmarshall();
		return title;
	}

	public void setTitle(String title) {
		conditionallyUnmarshall();
		this.title = title;
	}

	public Date getUpdated() {
		conditionallyUnmarshall();
		return updated;
	}

	public void setUpdated(Date updated) {
		conditionallyUnmarshall();
		this.updated = updated;
	}

	public String getUpdatedString() {
		conditionallyUnmarshall();
		return updatedString;
	}

	public void setUpdatedString(String updatedString) {
		conditionallyUnmarshall();
		this.updatedString = updatedString;
	}

	public String getIconURL() {
		conditionallyUnmarshall();
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		conditionallyUnmarshall();
		this.iconURL = iconURL;
	}

	public String getLogoURL() {
		conditionallyUnmarshall();
		return logoURL;
	}

	public void setLogoURL(String logoURL) {
		conditionallyUnmarshall();
		this.logoURL = logoURL;
	}

	public Link getAlternateLink() {
		conditionallyUnmarshall();
		return alternateLink;
	}

	public void setAlternateLink(Link alternateLink) {
		conditionallyUnmarshall();
		this.alternateLink = alternateLink;
	}

	public Link getSelfLink() {
		conditionallyUnmarshall();
		return selfLink;
	}

	public void setSelfLink(Link selfLink) {
		conditionallyUnmarshall();
		this.selfLink = selfLink;
	}

	public Map< String, Category > getCategories() {
		conditionallyUnmarshall();
		return categories;
	}

	public Catalogs getCatalog() {
		conditionallyUnmarshall();
		return catalog;
	}

	public void setCatalog(Catalogs catalog) {
		conditionallyUnmarshall();
		this.catalog = catalog;
	}
	
	/**
	 * unmarshallHeaders passes the category's term as the name. A put with an existing name
	 * replaces the earlier value.
	 */
	public void addCategory( String name, Category value ) {
		conditionallyUnmarshall();
		if ( categories == null ) {
			categories = new HashMap< String, Category >();
		}
		categories.put( name, value );		
	}

	public void setCategories(Map< String, Category > categories) {
		conditionallyUnmarshall();
		this.categories = categories;
	}

	public String getProvidedBy() {
		conditionallyUnmarshall();
		return providedBy;
	}

	public void setProvidedBy(String providedBy) {
		conditionallyUnmarshall();
		this.providedBy = providedBy;
	}
}
