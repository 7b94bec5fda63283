package com.evrinex.search.generalcontentextractor.chain;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Iterator;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.MarkUnsupportedException;
import org.apache.poi.hpsf.NoPropertySetStreamException;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public  class XlsExtractor{
	protected String content_;
	protected HSSFWorkbook hssfworkbook = null;
	POIFSFileSystem fs = null;
	DocumentSummaryInformation dsInf = null;
	SummaryInformation sInf = null;
	
	public XlsExtractor(InputStream inputStream)throws IOException{
		fs = new POIFSFileSystem(inputStream);
		hssfworkbook = new HSSFWorkbook(fs);
		readProperties();
	}
	
	public String getAuthor(){
		return sInf == null ? null : sInf.getAuthor();
	}

	public String getCompany() {
		return dsInf == null ? null : dsInf.getCompany();
	}
	
	public String getTitle(){
		return sInf == null ? null : sInf.getTitle();
	}

	public Timestamp getUpdatedTime() {
		java.util.Date saved = sInf == null ? null : sInf.getLastSaveDateTime();
		return saved == null ? null : new Timestamp(saved.getTime());
	}
	
	private void readProperties() throws IOException {

		dsInf = (DocumentSummaryInformation) getPropertySet(
				"\u0005DocumentSummaryInformation");
		sInf = (SummaryInformation) getPropertySet(
				"\u0005SummaryInformation");
	}

	private PropertySet getPropertySet(String setName) throws IOException {
		DocumentInputStream dis;
		try {
			dis = fs.createDocumentInputStream(setName);
		} catch (FileNotFoundException e) {
			return null;
		}
		PropertySet set = null;
		try {
			set = PropertySetFactory.create(dis);
		} catch (NoPropertySetStreamException e) {
			throw new IOException(
					);
		} catch (MarkUnsupportedException e) {
			throw new IOException(
					);
		}
		return set;

	}
    public String getText(){
    	if (content_ == null){
    		content_ = mergerContent();
    	}
    	return content_;
    }

	private String mergerContent(){
		if(hssfworkbook == null){
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int sheetNum = hssfworkbook.getNumberOfSheets();
		for(int i = 0 ; i < sheetNum ; i++){
			HSSFSheet sheet = hssfworkbook.getSheetAt(i);
			sb.append(hssfworkbook.getSheetName(i));
			sb.append("\n");
			Iterator itRow = sheet.rowIterator();
			while(itRow.hasNext()){
				HSSFRow row = (HSSFRow)itRow.next();
				Iterator itCell = row.cellIterator();
				while(itCell.hasNext()){
					HSSFCell  cell = (HSSFCell)itCell.next();
					sb.append(cell.toString());
					sb.append("\t");
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	public static void main(String[] args) {
		if(args.length != 1){
			System.out.println("usage : read xls file and print the text.\n" +
					"command use : <xls file path>");
			return;
		}
		String path = args[0];
		try {
			XlsExtractor ext = new XlsExtractor(
				new FileInputStream(path));
			String txt = ext.getText();
			System.out.println("succeed extract file " + path + "\t the content are printed as following:");
			System.out.println(txt);
		} catch (FileNotFoundException e){
			System.out.println("file " + path + " cann't be found");
			e.printStackTrace();
		} catch(IOException e) {
			System.out.println("file " + path + " cann't be extracted");
			e.printStackTrace();
		}
    }
}
