/*
 * Plain record of one spreadsheet cell naming a local file, with its upload status.
 */
package com.evrinex.plato.upload;

public class LocalFile
{
	public int rowIndex;
	public int colIndex;
	public int sheetIndex;
	public String status = "";
	public String localPath = "";
	public String filename = "";
	public String entryId = "";

}
