/*
 * Locates a position in an XLS source by row and column, and always reports XLS as its source
 * type.
 */
package com.evrinex.plato.validation.xls;

import com.evrinex.framework.validation.IDataSourceUnit;
import com.evrinex.plato.transformers.PartAtomSourceReaderFactory;

public class CellInfo implements IDataSourceUnit {

	int row, column;
	
	public CellInfo(int row, int column) {
		this.row = row;
		this.column = column;
	}
	/**
	 * Sets the column to -1, which marks that no column was given.
	 */
	public CellInfo(int row){
		this.row = row;
		this.column = -1;
	}
	public PartAtomSourceReaderFactory.PartAtomSourceType getSourceType() {
		return PartAtomSourceReaderFactory.PartAtomSourceType.DATA_SOURCE_XLS;
	}
	public int getRowNumber() {
		return row;
	}
	public int getColumnNumber() {
		return column;
	}
}
