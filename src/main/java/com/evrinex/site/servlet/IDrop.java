/*
 * Holds a clip format, a design file location and a preview image, and renders them as one IDrop
 * package document in the IDROP_NAMESPACE default namespace.
 */
package com.evrinex.site.servlet;

import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Builds the IDrop XML package for a design file.
 *
 */
public class IDrop {
	public static final String IDROP_NAMESPACE = "x-schema:/content/idrop/idrop-schema.xml";
	public static final String DWG_CLIP_FORMAT = "CF_IDROP.dwg";
	public static final String RFA_CLIP_FORMAT = "CF_IDROP.rfa";
	private final String image;
	private final String datafile;
	private final String clipformat;

	public IDrop(String clipformat, String datafile, String image) {
		this.clipformat = clipformat;
		this.datafile = datafile;
		this.image = image;
	}

	/**
	 * Writes package > proxy(defaultsrc=image) and package > dataset(defaultsrc=datafile) >
	 * datasrc(clipformat) > datafile(src=datafile). The first endTag closes proxy, and the last
	 * four close datafile, datasrc, dataset and package in that order; the writer is closed even
	 * on failure.
	 */
	public String toXML() throws IOException {
		StringWriter stringWriter = new StringWriter();
		XMLWriter xmlWriter = null;
		try {
			xmlWriter = new XMLWriter(stringWriter);
			xmlWriter.startDocument("UTF-8", false);
			xmlWriter.setPrefix("", IDROP_NAMESPACE);
			xmlWriter.startTag("package");
			xmlWriter.startTag("proxy");
			xmlWriter.attribute("defaultsrc", image);
			xmlWriter.endTag();
			xmlWriter.startTag("dataset");
			xmlWriter.attribute("defaultsrc", datafile);
			xmlWriter.startTag("datasrc");
			xmlWriter.attribute("clipformat", clipformat);
			xmlWriter.startTag("datafile");
			xmlWriter.attribute("src", datafile);
			xmlWriter.endTag();
			xmlWriter.endTag();
			xmlWriter.endTag();
			xmlWriter.endTag();
			xmlWriter.endDocument();
			return stringWriter.toString();
		} finally {
			if (xmlWriter != null) {
				xmlWriter.close();
			}
		}
	}

	/**
	 * Prints the XML for a sample drawing file and image to standard output.
	 */
	public static void main(String[] args) throws Exception {
		IDrop idrop = new IDrop(DWG_CLIP_FORMAT, "test.dwg", "image.jpg");
		System.out.println("xml: " + idrop.toXML());
	}

}
