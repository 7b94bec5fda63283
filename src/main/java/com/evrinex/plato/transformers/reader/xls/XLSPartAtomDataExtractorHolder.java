/*
 * Holds an XLS extractor that has already run, so that XLSPartAtomSourceReader can take it through
 * the package-private getter instead of extracting the file again.
 */
package com.evrinex.plato.transformers.reader.xls;

import com.evrinex.framework.parse.xls.IXLSExtractor;
import com.evrinex.plato.transformers.IPartAtomDataExtractorHolder;

public class XLSPartAtomDataExtractorHolder implements IPartAtomDataExtractorHolder{
	private IXLSExtractor xlsExtractor = null;
	
	public XLSPartAtomDataExtractorHolder(IXLSExtractor xlsExtractor){
		this.xlsExtractor = xlsExtractor;
	}
	
	IXLSExtractor getXLSExtractor(){
		return xlsExtractor;
	}
}
