/*
 * Tags a list of values as a column at columnIndex, which addOrSetCells sends to the column
 * writer.
 */
package com.evrinex.framework.parse.xls;

import java.util.ArrayList;

public class XLSColumn extends XLSStrip {
	public XLSColumn(int columnIndex, ArrayList<String> valuesList) {
		super( columnIndex,  valuesList, StripType.XLS_COLUMN);
	}
}
