/*
 * Holds two process-wide lookup tables that a static initializer fills once, when the class is
 * first used. One turns a MIME content type into a short file extension; the other gives each
 * extension a rank. Both maps are public, mutable and shared, so any caller can read or change
 * them after initialization.
 */
package com.evrinex.seek.common.web;

import java.util.HashMap;

public class Constants {
	/**
	 * Keyed by content type, and many types collapse onto one extension: "application/x-pdf",
	 * "text/pdf" and "application/acrobat" all yield "pdf". Lookups are exact and case-sensitive,
	 * as HashMap string keys are.
	 */
	public static HashMap<String,String> g_reverseTypeMap = new HashMap<String,String>();
	/**
	 * A lower number means an earlier place when ordering by extension, so "rfa" ranks 1 and "zip"
	 * ranks 19. Some ranked extensions, such as "dwfx" or "dgn", are not produced by any entry put
	 * into the type map here.
	 */
	public static HashMap<String,Integer> g_detail_links_order = new HashMap<String,Integer>();

	public Constants()
	{
	}

	/**
	 * Runs once at class load, before any code can read either map.
	 */
	static
	{
		g_reverseTypeMap.put("text/xml", "xml");
		g_reverseTypeMap.put("text/html", "html");

		g_reverseTypeMap.put("application/ivp", "ivp");
		g_reverseTypeMap.put("application/rfa", "rfa");
		g_reverseTypeMap.put("application/zip", "zip");
		g_reverseTypeMap.put("drawing/x-dwf", "dwf");
		g_reverseTypeMap.put("application/x-koan", "skp");
		g_reverseTypeMap.put("application/vnd-koan", "skp");
		g_reverseTypeMap.put("koan/x-skm", "skp");
		g_reverseTypeMap.put("application/vnd.koan", "skp");
		g_reverseTypeMap.put("application/rtf", "rtf");
		g_reverseTypeMap.put("application/rvt", "rvt");

		g_reverseTypeMap.put("application/x-rtf", "rtf");
		g_reverseTypeMap.put("text/rtf", "rtf");
		g_reverseTypeMap.put("text/richtext", "rtf");
		g_reverseTypeMap.put("application/msword", "doc");
		g_reverseTypeMap.put("application/doc", "doc");
		g_reverseTypeMap.put("application/x-soffice", "docx");
		g_reverseTypeMap.put("application/pdf", "pdf");
		g_reverseTypeMap.put("application/x-pdf", "pdf");
		g_reverseTypeMap.put("application/acrobat", "pdf");
		g_reverseTypeMap.put("applications/vnd.pdf", "pdf");
		g_reverseTypeMap.put("text/pdf", "pdf");
		g_reverseTypeMap.put("text/x-pdf", "pdf");

		g_reverseTypeMap.put("application/dxf", "dxf");
		g_reverseTypeMap.put("application/x-dxf", "dxf");
		g_reverseTypeMap.put("drawing/x-dxf", "dxf");
		g_reverseTypeMap.put("image/vnd.dxf", "dxf");
		g_reverseTypeMap.put("image/x-autocad", "dxf");
		g_reverseTypeMap.put("image/x-dxf", "dxf");
		g_reverseTypeMap.put("zz-application/zz-winassoc-dxf", "dxf");

		g_reverseTypeMap.put("application/acad", "dwg");
		g_reverseTypeMap.put("application/x-acad", "dwg");
		g_reverseTypeMap.put("application/autocad_dwg", "dwg");
		g_reverseTypeMap.put("image/x-dwg", "dwg");
		g_reverseTypeMap.put("application/dwg", "dwg");
		g_reverseTypeMap.put("application/x-dwg", "dwg");
		g_reverseTypeMap.put("application/x-autocad", "dwg");
		g_reverseTypeMap.put("image/vnd.dwg", "dwg");
		g_reverseTypeMap.put("drawing/dwg", "dwg");
		g_reverseTypeMap.put("application/xfr", "xfr");
		g_reverseTypeMap.put("image/tiff", "tif");
		// Same key as the line above, so this put replaces it and "image/tiff" resolves to "tiff",
		// not "tif".
		g_reverseTypeMap.put("image/tiff", "tiff");

		g_reverseTypeMap.put("application/max", "max");
		g_reverseTypeMap.put("application/maya", "mb");
		
		g_detail_links_order.put("rfa", 1);
		g_detail_links_order.put("rvg", 2);
		g_detail_links_order.put("rvt", 3);
		g_detail_links_order.put("dwg", 4);
		g_detail_links_order.put("dwf", 5);
		g_detail_links_order.put("dwfx", 6);
		g_detail_links_order.put("dxf", 7);
		g_detail_links_order.put("max", 8);
		g_detail_links_order.put("mb", 9);
		g_detail_links_order.put("adsk", 10);
		g_detail_links_order.put("xfr", 11);
		g_detail_links_order.put("dgn", 12);
		g_detail_links_order.put("gsm", 13);
		g_detail_links_order.put("lcf", 14);
		g_detail_links_order.put("skp", 15);
		g_detail_links_order.put("pdf", 16);
		g_detail_links_order.put("doc", 17);
		g_detail_links_order.put("txt", 18);
		g_detail_links_order.put("zip", 19);
	}

}
