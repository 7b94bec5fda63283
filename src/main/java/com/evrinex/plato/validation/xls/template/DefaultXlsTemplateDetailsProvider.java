/*
 * Fills the default template's three sheet names and its product, document and design attribute
 * lists from the constants interface, once per instance through the base constructor. Each list
 * holds one String array per attribute constant, and ENTRY_ID is the first entry of all three
 * lists.
 */
package com.evrinex.plato.validation.xls.template;

import com.evrinex.plato.transformers.template.xls.IDefaultXLSTemplateConstants;

import java.util.ArrayList;

//This class populates all data required to work with default template
public class DefaultXlsTemplateDetailsProvider extends BaseXlsTemplateDetailsProvider implements IDefaultXLSTemplateConstants{

	@Override
	protected void populateTemplateData() {

		//populate sheet names
		productDetailsSheetName = PRODUCT_DETAILS_SHEET_NAME[PRODUCT_DETAILS_SHEET_NAME.length - 1];
		// Each sheet name is the last element of its constant array; an empty array would throw
		// ArrayIndexOutOfBoundsException here.
		designFilesSheetName = DESIGN_FILES_SHEET_NAME[DESIGN_FILES_SHEET_NAME.length - 1];
		documentFilesSheetName = DOCUMENT_FILES_SHEET_NAME[DOCUMENT_FILES_SHEET_NAME.length - 1];

		//populate Product Details attributes 
		if (productDetailsAttributes == null) {
			// A list is created only when null, which it is on the first call from the base
			// constructor; a later call would keep the list and append the same rows again.
			productDetailsAttributes = new ArrayList<String[]>();
		}

		// The order of these adds is the order the getter returns, so inserting or moving a line
		// changes what callers see at each index.
		productDetailsAttributes.add(ENTRY_ID);
		productDetailsAttributes.add(CATEGORY_SCHEMA);
		productDetailsAttributes.add(CATEGORY_TERM);
		productDetailsAttributes.add(CATEGORY_LABEL);
		productDetailsAttributes.add(ITEM_TYPE);
		productDetailsAttributes.add(FAMILY_PART_SUBPART);
		productDetailsAttributes.add(MANUFACTURER);
		productDetailsAttributes.add(MANUF_PART_NUMBER);
		productDetailsAttributes.add(ITEM_NAME);
		productDetailsAttributes.add(ENTRY_SUMMARY);
		productDetailsAttributes.add(LINK_PRIMARY_FULL_IMAGE);
		productDetailsAttributes.add(LINK_MANUFACTURER_LOGO);
		productDetailsAttributes.add(LINK_MANUFACTURER_WEB);
		productDetailsAttributes.add(PRODUCT_WEB_PAGE);

		//populate Document Files attributes 
		if (documentFilesAttributes == null) {
			documentFilesAttributes = new ArrayList<String[]>();
		}

		documentFilesAttributes.add(ENTRY_ID);
		documentFilesAttributes.add(LINK_DOCUMENT_URL);
		documentFilesAttributes.add(LINK_DOCUMENT_TITLE);
		documentFilesAttributes.add(LINK_DOCUMENT_TYPE);
		documentFilesAttributes.add(DOCUMENT_FILE_PRODUCT_NAME_AND_VERSION);

		//populate Design Files attributes 
		if (designFilesAttributes == null) {
			designFilesAttributes = new ArrayList<String[]>();
		}

		designFilesAttributes.add(ENTRY_ID);
		designFilesAttributes.add(DESIGN_FILE_URL);
		designFilesAttributes.add(DESIGN_FILE_TITLE);
		designFilesAttributes.add(DESIGN_FILE_TYPE);
		designFilesAttributes.add(DESIGN_FILE_VIEWS);
		designFilesAttributes.add(DESIGN_FILE_SOURCE_APPLICATION_VERSION);
	}
}
