package com.evrinex.plato.validation.xls;

import com.evrinex.framework.parse.xls.IXLSExtractor;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.plato.transformers.TemplateParserFactory;

/**
 * This Class is used to store Xls Validatioin Related Info This object is
 * Passed to IValidator to provide data for validation purpose
 */
public class XlsValidationObject extends ValidationObject {

	/**
	 * Extractor and template type are stored as given, with no null check, and returned unchanged
	 * by the getters.
	 */
	private IXLSExtractor xlsExtractor;
	private TemplateParserFactory.DataSourceTemplateType templateType;

	/**
	 * Constructor for this class
	 * 
	 * @param xlsExtractor
	 *            Xls Extractor
	 * @param templateType
	 *            Xls Template Type
	 */
	public XlsValidationObject(IXLSExtractor xlsExtractor,
			TemplateParserFactory.DataSourceTemplateType templateType) {
		// The type is always XLS_FILE_TYPE, whatever template type is passed.
		super(ValidationObjectType.XLS_FILE_TYPE);
		this.xlsExtractor = xlsExtractor;
		this.templateType = templateType;
	}

	/**
	 * @return Xls Extractor
	 */
	public IXLSExtractor getXlsExtractor() {
		return xlsExtractor;
	}

	/**
	 * @return Xls Template TYpe
	 */
	public TemplateParserFactory.DataSourceTemplateType getXlsTemplateType() {
		return templateType;
	}

}
