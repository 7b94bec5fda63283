/*
 * Value holder for a requested thumbnail: an extension string and the ints cx and cy, all written
 * as XML attributes. The two static instances, extension "thumb" with cx and cy 64 and "detail"
 * with 256, are shared objects, and Job keeps the array it is given rather than a copy.
 */
package com.evrinex.cv.model.job;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("thumnail")
public class Thumbnail {
	@XStreamAsAttribute
	private String extension;
	@XStreamAsAttribute
	private int cx;
	@XStreamAsAttribute
	private int cy;
	
	public Thumbnail(String ext, int cx, int cy){
		this.extension = ext;
		this.cx = cx;
		this.cy = cy;
	}

	
	public String getExt() {
		return this.extension;
	}

	public int getCX() {
		return this.cx;
	}
	public int getCY() {
		return this.cy;
	}

	public static Thumbnail StandardThumbnail = new Thumbnail("thumb",64,64);
	public static Thumbnail StandardDetail = new Thumbnail("detail",256,256);
}
