package com.evrinex.plato.parseUtils;

/**
 * Integer template codes; the unknown code is -1, so it stays apart from the default 0.
 */
public class XLSConstants {
	/*place to define attributes of excel sheet that needs to be
	 * evaluated.
	 */
	public static final int UNKNOWN_XLS_TEMPLATE = -1;
	public static final int DEFAULT_XLS_TEMPLATE = 0;
}
