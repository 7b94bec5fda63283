/*
 * Lists, for each template column, every header spelling the parser accepts, plus the template's
 * sheet names. The parser loads each array whole into its lookup tables, so every spelling in an
 * array resolves to the same attribute. Matching is exact, so spellings that differ only in
 * spacing or wording must each be listed.
 */
package com.evrinex.plato.transformers.template.xls;

public interface IDefaultXLSTemplateConstants {
	// Product Given ID
	public static final String[] ENTRY_ID = {"ID", 
											};
	
	// Category constants
	public static final String[] CATEGORY_LABEL = {"Schema Title", 
													};
	public static final String[] CATEGORY_SCHEMA = {"Category Schema", 
													};
	public static final String[] CATEGORY_TERM = {"Schema Code", 
													};

	// Product and Version constants
	public static final String[] DOCUMENT_FILE_PRODUCT_NAME_AND_VERSION = {"Link - Document: Source Application and Version",
												    };
	
	// Design File
	public static final String[] DESIGN_FILE_PRODUCT_SCALE = {"Link - Design File: Scale", 												
															 };
	public static final String[] DESIGN_FILE_PRODUCT_UNIT = {"Link - Design File: Units"
															};
	
	/**
	 * Header of a specially handled column whose values are classified as 2D or 3D by
	 * case-insensitive substring match.
	 */
	public static final String[] DESIGN_FILE_TYPE = {"Link - Design File: Type", 
			 										};
	public static final String[] DESIGN_FILE_URL = {"Link - Design File: URL", 
													};
	
	public static final String[] DESIGN_FILE_TITLE = {"Link - Design File: Title", 
													};
	

	/**
	 * Values in this column are split into a product name and a version rather than mapped
	 * directly.
	 */
	public static final String[] DESIGN_FILE_SOURCE_APPLICATION_VERSION = {"Link - Design File: Source Application and Version", 																
																		 };
	
	public static final String[] DESIGN_FILE_VIEWS = {"Link - Design File: Views", 																
													  };

	// Product Information
	public static final String[] ENTRY_SUMMARY = {"Long Description", 
												 };
	/**
	 * Both spellings resolve to the same attribute code.
	 */
	public static final String[] FAMILY_PART_SUBPART = {"Family or Part or Sub-Part",    															
													 "Family or Product or Sub-Component",																  
													 };
																												 
	
	public static final String[] MANUFACTURER = {"Manufacturer", 
													 };
	
//Product Information ends
	// Document Page Headers
	public static final String[] ITEM_NAME = {"Item Name",    															
													 };
	
	
	//Entity Entension Page headers
	public static final String[] LINK_PRIMARY_FULL_IMAGE = {"Link - Primary Full Image: URL"
															};
	public static final String[] LINK_MANUFACTURER_LOGO = {"Link - Mfr Logo", 
														};
	public static final String[] LINK_MANUFACTURER_WEB = {"Link - Mfr Webpage: URL", 
														};
	/**
	 * Values in this column are compared exactly against "Specifications" and "Product Brochure"
	 * to choose a link type.
	 */
	public static final String[] LINK_DOCUMENT_TYPE = {"Link - Document: Type", 
														};
	public static final String[] LINK_DOCUMENT_TITLE = {"Link - Document: Title", 
														};
	/**
	 * Maps to the same code as the design-file URL header.
	 */
	public static final String[] LINK_DOCUMENT_URL = {"Link - Document: URL", 
														};
//Entity Extension ends															
	public static final String[] MANUF_PART_NUMBER = {"Mfr Part Num",    															
												 "Mfr Product Number or Family Name", 
												 };
	public static final String[] PARENT_FAMILY_OR_PART = {"Parent Family or Part", 
												 };

	/**
	 * The two spellings differ only by a doubled space after the dash; both are needed because
	 * headers are compared exactly.
	 */
	public static final String[] PRODUCT_WEB_PAGE = {"Link -  Product Webpage: URL",    															
												 "Link - Product Webpage: URL", 													 
												 };
	public static final String[] LINK_SECONDARY_IMAGE_CAPTION = {"Link - Secondary Full Image(s): Caption", 															
														};
	public static final String[] LINK_SECONDARY_IMAGE_URL = {"Link - Secondary Full Image(s): URL", 
														};
													
	/**
	 * Either spelling resolves to the same attribute code.
	 */
	public static final String[] ADA_COMPLIANT = {"ADA Compliant (T/F)", 
												  "ADA Compliant (Y/N)"
												  
												 };
	public static final String[] LEED_CREDITS = {  "LEED Credits",												 
												 };
	/*
	 * Denotes manufactured or generic item.
	 */	
	public static final String[] ITEM_TYPE = {"Manufactured or Generic"};
	
	public static final String[] HIGH_DEFINITION = {"High Definition", 
			 										};
	// Sheet Names
	public static final String[] PRODUCT_DETAILS_SHEET_NAME = {"Product Details",
															   };
	/**
	 * getTemplateSpecificSheetNames merges all three sheet-name arrays into one set.
	 */
	public static final String[] DESIGN_FILES_SHEET_NAME = {"Design Files",
														   };
	public static final String[] DOCUMENT_FILES_SHEET_NAME = {"Document Files",
															 };
}
