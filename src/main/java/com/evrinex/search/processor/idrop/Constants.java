/*
 * Holds the shared strings for i-drop XML: two namespace identifiers, the DWG and MAX clip-format
 * names, and a placeholder proxy image source.
 */
package com.evrinex.search.processor.idrop;

public class Constants {
	public static final String IDROP_NAMESPACE = "x-schema:../idrop-schema.xml";
	public static final String IDROP_NAMESPACE_AUTODESK = "http://idrop.example/idrop-schema.xdr";
	public static final String DWG_CLIP_FORMAT = "CF_IDROP.dwg";
	public static final String MAX_CLIP_FORMAT = "CF_IDROP.max";
	public static final String PROXY_SRC_STUB = "${image}";
}
