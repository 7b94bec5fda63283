/*
 * Holds a list of ProductInfo records and converts it to and from XML through one XStream instance
 * that the static block configures once for every instance. The root element is "products". Each
 * record is written as a repeated "product" element with no wrapping list element, and its
 * productUrl field appears as "url". Deserialization starts with no permitted types and then
 * admits only null, primitives and the four listed classes. The URL constructor seeds the list,
 * and addProductInfo appends to it under a lock on the list object.
 */
package com.evrinex.seek.api.product.xml;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.product.model.ProductInfo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * API response listing product pages, serialized to XML with XStream.
 * 
 */
public class ProductPageListXmlResponse  {

	private static final XStream xstream = new XStream(new DomDriver());
	static {
		xstream.alias("products", ProductPageListXmlResponse.class);
		xstream.addImplicitCollection(ProductPageListXmlResponse.class, "productInfoList", "product", ProductInfo.class);
		xstream.aliasField("url", ProductInfo.class, "productUrl");
		// NONE clears any permissions set so far, so the allow rules that follow are the only ones
		// that apply.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { ProductPageListXmlResponse.class, ProductInfo.class, String.class, ArrayList.class });
	}

	public List<ProductInfo> productInfoList = new ArrayList<ProductInfo>();

	public ProductPageListXmlResponse() {
		super();
	}

	public ProductPageListXmlResponse(List<String> urls) {
		super();
		createProductInfoList(urls);
	}

	public void addProductInfo(ProductInfo prodInfo) {
		if (prodInfo == null){
			return;
		}
		// createProductInfoList replaces the list object, so this lock guards whichever list is
		// current, not a fixed one.
		synchronized (productInfoList) {
			productInfoList.add(prodInfo);
		}
	}

	private void createProductInfoList(List<String> urls) {
		productInfoList = new ArrayList<ProductInfo>();
		if (urls != null){
			ProductInfo productInfo;
			for(String url:urls){
				// Null and empty URLs are dropped, so the list can be shorter than the input.
				if (StringUtil.isEmpty(url)){
					continue;
				}
				productInfo = new ProductInfo();
				productInfo.productUrl = url;
				productInfoList.add(productInfo);
			}
		}
	}

	public String toXML() {
		// XStream output carries no XML declaration, so it is prepended here.
		String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		return xmlHeader + xstream.toXML(this);
	}

	public static ProductPageListXmlResponse fromXML(String xml){
		return (ProductPageListXmlResponse) xstream.fromXML(xml);
	}

}
