/*
 * Holds an XLS template's sheet names and per-sheet attribute lists and exposes them through final
 * getters. Subclasses fill the six protected fields in populateTemplateData, which the constructor
 * calls.
 */
package com.evrinex.plato.validation.xls.template;

import java.util.List;

public abstract class BaseXlsTemplateDetailsProvider implements
		IXlsTemplateDetailsProvider {

	protected List<String[]> productDetailsAttributes;
	protected List<String[]> documentFilesAttributes;
	protected List<String[]> designFilesAttributes;

	protected String productDetailsSheetName;
	protected String documentFilesSheetName;
	protected String designFilesSheetName;

	/**
	 * This call runs before any subclass field initializer or constructor body, so an override
	 * sees its own fields still at their defaults and must not depend on them.
	 */
	protected BaseXlsTemplateDetailsProvider() {
		populateTemplateData();
	}

	protected abstract void populateTemplateData();

	@Override
	public final List<String[]> getProductDetailsAttributes() {
		return productDetailsAttributes;
	}

	@Override
	public final List<String[]> getDocumentFilesAttributes() {
		return documentFilesAttributes;
	}

	@Override
	public final List<String[]> getDesignFilesAttributes() {
		return designFilesAttributes;
	}

	public final String getProductDetailsSheetName() {
		return productDetailsSheetName;
	}

	public final String getDocumentFilesSheetName() {
		return documentFilesSheetName;
	}

	public final String getDesignFilesSheetName() {
		return designFilesSheetName;
	}

}
