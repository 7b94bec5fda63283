package com.evrinex.fingerprint.model;

/**
 * Marker interface that indicate a bean is persistable. 
 */
public interface Persistable {

}
