/*
 * An empty marker interface accepted by IPartAtomSourceReader.setSourceDataExtractorHolder.
 */
package com.evrinex.plato.transformers;

public interface IPartAtomDataExtractorHolder {

}
