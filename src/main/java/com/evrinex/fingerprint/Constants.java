/*
 * Declares the shared string key "entryXML" as an interface constant.
 */
package com.evrinex.fingerprint;

public interface Constants {
	public static final String ENTRY_XML = "entryXML";
}
