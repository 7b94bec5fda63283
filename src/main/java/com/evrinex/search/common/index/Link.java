package com.evrinex.search.common.index;

import java.util.ArrayList;

public class Link {
	public String type;
	public String title;
	public String href;
	public String size;
	public String extension ;
	public String application;
	public String thumbnail;
	public ArrayList<RenderView> renderviews;
	public boolean render;
	public int order; // hint for multiple links
	public boolean isDropable;  //can be dropped into a CAD tool
}
