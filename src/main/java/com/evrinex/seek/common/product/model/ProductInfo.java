package com.evrinex.seek.common.product.model;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * ProductInfo.
 */
public class ProductInfo {

	public enum ComparatorType {COMPARISON_BY_DATE}

	public String title = null;
	public String manufacturer = null;
	public String manufacturerPartNo = null;
	public String productUrl = null;
	public String user = null;
	public String entryId = null;
	public Date lastModifiedDate = null;

	private static final Logger LOGGER = Logger.getLogger(ProductInfo.class);
	/**
	 * One XStream instance is shared by every call. The alias is registered once, in the static
	 * block, so the XML uses the element name "ProductInfo" instead of the fully qualified class
	 * name.
	 */
	private static final XStream xstream = new XStream(new DomDriver());

	static {
		xstream.alias("ProductInfo", ProductInfo.class);
	}

	@Override
    public boolean equals(Object s) {
		if(s == null) {
			return false;
		}

		if(!(s instanceof ProductInfo)) {
			return false;
		}

		ProductInfo p = (ProductInfo) s;
		return Objects.equals(title, p.title)
				&& Objects.equals(manufacturer, p.manufacturer)
				&& Objects.equals(productUrl, p.productUrl)
				&& Objects.equals(user, p.user)
				&& Objects.equals(entryId, p.entryId)
				&& Objects.equals(lastModifiedDate, p.lastModifiedDate)
				&& Objects.equals(manufacturerPartNo, p.manufacturerPartNo);
	}

	@Override
    public int hashCode() {
      // All seven public fields are mixed in with the multiplier 79. equals compares the same
      // seven fields, so equal objects have equal hashes.
      int hash = 3;
	  hash = 79 * hash + (title != null ? title.hashCode() : 0);
	  hash = 79 * hash + (manufacturer != null ? manufacturer.hashCode() : 0);
	  hash = 79 * hash + (productUrl != null ? productUrl.hashCode() : 0);
	  hash = 79 * hash + (user != null ? user.hashCode() : 0);
	  hash = 79 * hash + (entryId != null ? entryId.hashCode() : 0);
	  hash = 79 * hash + (lastModifiedDate != null ? lastModifiedDate.hashCode() : 0);
	  hash = 79 * hash + (manufacturerPartNo != null ? manufacturerPartNo.hashCode() : 0);
      return hash;
    }

	/**
	 * Serializes a list of ProductInfo objects to XML with XStream.
	 * Returns an empty string for a null or empty list.
	 */
	public static String getXmlFromProductInfoList(List<ProductInfo> productInfoList) {
		String xmlString = "";
		ByteArrayOutputStream baos = null;
		OutputStreamWriter writer = null;

		// A null or empty list returns "" without calling XStream.
		if(productInfoList != null && productInfoList.size() > 0) {
			try {
				baos = new ByteArrayOutputStream();
				writer = new OutputStreamWriter(baos, "UTF-8");

				// The same charset name is passed on so the bytes are decoded with the charset
				// they were written in.
				xmlString = writeProductInfoList(productInfoList, writer, baos, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				LOGGER.warn("Could not write UTF-8 characters while marshalling product info list", ex);
				// fall back to a writer with the platform default encoding
				writer = new OutputStreamWriter(baos);
				// The blank encoding makes writeProductInfoList decode with the platform default
				// charset, which matches this writer.
				xmlString = writeProductInfoList(productInfoList, writer, baos, "");
			} finally {
				IOUtils.close(writer);
				IOUtils.close(baos);
			}
		}

		return xmlString;
	}

	/**
	 * This comparator is useful to sort lists of ProductInfo objects by date in descending order.
	 * Example usage:
	 * Collections.sort(theProductInfoList, ProductInfo.getComparatorForDateSort(ComparatorType.COMPARISON_BY_DATE));
	 * @param comparatorType - current, the only comparator type is date type but it can be extended.
	 */
	public static Comparator<ProductInfo> getComparatorForDateSort(ComparatorType comparatorType) {
		// false gives descending order: newest dates first and null dates last.
		return getComparator(comparatorType, false); // flag for descending sort
	}

	/**
	 * Generic comparator for ProductInfo objects by date.
	 * Does the actual comparison work.
	 * @param comparatorType
	 * @param ascending - true for ascending order, false for descending
	 */
	public static Comparator<ProductInfo> getComparator(final ComparatorType comparatorType, final boolean ascending){
        return new Comparator<ProductInfo>() {
            public int compare(ProductInfo prodInfo1, ProductInfo prodInfo2){
				return compareProductInfo(prodInfo1, prodInfo2, comparatorType, ascending);
            }
        };
    }

	/**
	 * Compares two ProductInfo objects by dates.
	 * Dates may be null; null dates sort first in ascending order and last in descending order.
	 * @param prodInfo1
	 * @param prodInfo2
	 * @param comparatorType - unknown types compare as equal
	 * @param ascending - order by date
	 * @return negative, zero or positive according to the requested order
	 */
	private static int compareProductInfo(ProductInfo prodInfo1, ProductInfo prodInfo2,
											ComparatorType comparatorType, boolean ascending) {
		int compResult = 0;

		switch(comparatorType) {
			// Comparison by date is the only one implemented at the moment but it can be extended
			// with other types by using switch-case statement.
			case COMPARISON_BY_DATE:
				if(prodInfo1.lastModifiedDate == null && prodInfo2.lastModifiedDate == null) {
					compResult = 0;
				} else if(prodInfo1.lastModifiedDate == null) {
					// A null date sorts before every date in ascending order and after every date
					// in descending order.
					compResult = ascending ? -1 : 1; 
				} else if(prodInfo2.lastModifiedDate == null) {
					compResult = ascending ? 1 : -1; 
				} else {
					// In descending order the operands are swapped so that later dates come first.
					compResult = ascending ?
								 prodInfo1.lastModifiedDate.compareTo(prodInfo2.lastModifiedDate) :
								 prodInfo2.lastModifiedDate.compareTo(prodInfo1.lastModifiedDate);
				}
				break;
		}

		return compResult;
	}

	private static String writeProductInfoList(List<ProductInfo> productInfoList, Writer writer,
			ByteArrayOutputStream stream, String encoding) {
		String xmlList = "";

		try {
			xstream.toXML(productInfoList, writer);
			// The writer buffers encoded characters, so it must be flushed before toByteArray or
			// the end of the XML can be missing.
			writer.flush();

			byte[] byteArray = stream.toByteArray();
			xmlList = StringUtil.isEmpty(encoding) ? new String(byteArray) : new String(byteArray, encoding);
		} catch (IOException ioe) {
			LOGGER.warn("Exception occurred while writing product info list", ioe);
		}

		return xmlList;
	}
}
