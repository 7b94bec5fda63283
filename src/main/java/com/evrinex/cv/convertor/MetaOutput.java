/*
 * Holds the local PNG path, uploaded thumbnail URL and uploaded meta file URL from metadata
 * generation.
 */
package com.evrinex.cv.convertor;

public class MetaOutput {
	public String localPngOutput;
	public String remotePngOutput;
	public String metaLocation;

	public MetaOutput(String localPng, String pngUrl, String metaFileUrl) {
		localPngOutput = localPng;
		remotePngOutput = pngUrl;
		metaLocation = metaFileUrl;
	}
}
