package com.evrinex.framework.persistence.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Persisted attribute annotation added to indicate a property that needs to persisted
 * @see PersistItem
 */
@Retention(RetentionPolicy.RUNTIME)	
public @interface PersistAttribute {
	/** 
	 * a name for the property
	 * @return name of the property 
	 */
	String name() default "";
	/**
	 * should the property be encrypted before persisting
	 * @return boolean if the property is encrypted before persisting
	 */
	boolean secure() default false;
}
