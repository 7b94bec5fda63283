/*
 * A strip tagged XLS_ROW, holding one row's index and cell values.
 */
package com.evrinex.framework.parse.xls;

import java.util.ArrayList;

public class XLSRow extends XLSStrip {
	
	public XLSRow(int rowIndex, ArrayList<String> valuesList) {
		super(rowIndex,valuesList,StripType.XLS_ROW);
	}
}
