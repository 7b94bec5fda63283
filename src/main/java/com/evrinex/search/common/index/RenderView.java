/*
 * A named rendering link with href and type, written as "view".
 */
package com.evrinex.search.common.index;

public class RenderView {
	public String href;
	public String name;
	public String type;
}
