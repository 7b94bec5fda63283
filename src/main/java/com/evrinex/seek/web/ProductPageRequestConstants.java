package com.evrinex.seek.web;

/**
 * This class contains the keys of all the variables that are passed to the page attributes to render product display
 * pages
 * 
 */
public class ProductPageRequestConstants extends SeekPageRequestConstants {
	// Key to store the product title and its value passed to the Document Object Model (DOM)
	public static final String TITLE = "TITLE";
	
	// Key to store short description of the product and its value passed to the DOM
	public static final String DESCRIPTIONSHORT = "DESCRIPTIONSHORT";
	
	// Key to store full description of the product and its value passed to the DOM
	public static final String DESCRIPTIONPLUS = "DESCRIPTIONPLUS";
	
	// Key to store size of the product thumbnail and its value passed to the DOM
	public static final String THUMBSTYLE = "THUMBSTYLE";
	
	// Key to store product thumbnail link and its value passed to the DOM
	public static final String THUMBLINK = "THUMBLINK";
	
	// Key to store text for the thumbnail ALT and its value passed to the DOM
	public static final String THUMBALT = "THUMBALT";
	
	// Key to store the manufacturer name and its value passed to the DOM
	public static final String MANUFNAME = "MANUFNAME";
	
	// Key to store the manufacturer web site address and its value passed to the DOM
	public static final String MANUFWEB = "MANUFWEB";
	
	// Key to store the manufacturer logo and its value passed to the DOM
	public static final String MANUFLOGO = "MANUFLOGO";
	
	// Key to store text for the manufacturer logo ALT and its value passed to the DOM
	public static final String MANUFLOGOALT = "MANUFLOGOALT";
	
	// Key to store the manufacturer title
	public static final String MANUFTITLE = "MANUFTITLE";
	
	// Key to store the text indicating who provides the product and its value passed to the DOM
	public static final String PROVBYLOGO = "PROVBYLOGO";
	
	// Key to store text for the providedby logo ALT and its value passed to the DOM
	public static final String PROVBYLOGOALT = "PROVBYLOGOALT";
	
	// Key to store the product provider's web site address and its value passed to the DOM
	public static final String PROVBYWEB = "PROVBYWEB";
	
	// Key to store the text indicating who approved the product and its value passed to the DOM
	public static final String APPROVEDBY = "APPROVEDBY";
	
	// Key to store the link for 'View this product at the source website' link and its value passed to the DOM
	public static final String VIEWATSOURCE = "VIEWATSOURCE";
	
	// Key to store the full url with query string parameters and its value passed to the DOM
	public static final String CONFIGLINKS = "CONFIGLINKS";
	
	// Key to store a map of product attributes and its value, if it exists
	public static final String ATTRIBUTES = "ATTRIBUTES";
	
	// Key to store a flag indicating whether the page serving the product should display the send mail link or other
	// links
	// and its value passed to the DOM
	public static final String HASEMAIL = "HASEMAIL";
	
	// Key to store the product certification message on the email link pop ups and its value passed to the DOM
	public static final String EMAILMSG = "EMAILMSG";
	
	// Key to store login URL to direct user to the login page and its value passed to the DOM
	public static final String LOGINURL = "LOGINURL";
	
	// Key to store register URL to direct user to the registration page and its value passed to the DOM
	public static final String REGISTERURL = "REGISTERURL";
	
	// Key to store flag to display or hide the download panel section
	public static final String SHOW_DOWNLOAD_PANE_SECTION = "SHOW_DOWNLOAD_PANE_SECTION";
	
	// Key to store flag to display or hide the thumnail section
	public static final String SHOW_THUMBNAIL_SECTION = "SHOW_THUMBNAIL_SECTION";
	
	// Key to store flag to display or hide the provided by section
	public static final String SHOW_PROVIDED_BY_SECTION = "SHOW_PROVIDED_BY_SECTION";
	
	// Key to store flag to display or hide the attribute section
	public static final String SHOW_ATTRIBUTE_SECTION = "SHOW_ATTRIBUTE_SECTION";
	
	// Key to store the user flag for displaying popups in the downloadpane
	public static final String SHOW_POPUPS_ON_DOWNLOADPANE = "SHOW_POPUPS_ON_DOWNLOADPANE";
	
	// Key to store model number and its value
	public static final String MODEL_NUMBER = "MODEL_NUMBER";
	
	// Key to store provider and its value
	public static final String PROVIDER = "PROVIDER";
	
	// Key to store last update date and its value
	public static final String UPDATE_DATE = "UPDATE_DATE";

	// Key to store product providers link and display name (href tag)
	public static final String MFG_SEARCHLINK = "MFG_SEARCHLINK";
	
	// Key to store the product categories
	public static final String PRODUCT_CATEGORIES = "PRODUCT_CATEGORIES";
	
	public static final String IS_UGC_PRODUCT = "IS_UGC_PRODUCT";
	public static final String IS_FLAGGED = "IS_FLAGGED";
}
