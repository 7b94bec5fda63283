/*
 * Contract for an XLS template: three attribute lists, each a list of String arrays, plus the
 * sheet name that goes with each list.
 */
package com.evrinex.plato.validation.xls.template;

import com.evrinex.plato.validation.template.ITemplateDetailsProvider;

import java.util.List;

public interface IXlsTemplateDetailsProvider extends ITemplateDetailsProvider {

	List<String[]> getProductDetailsAttributes();
	
	List<String[]> getDocumentFilesAttributes();
	
	List<String[]> getDesignFilesAttributes();
	
	String getProductDetailsSheetName() ;

	String getDocumentFilesSheetName();

	String getDesignFilesSheetName();
		
}
