package com.evrinex.framework.persistence.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *  marks an object persistable and saves the name of the attribute in persistence store
 * @see PersistAttribute
 */

@Retention(RetentionPolicy.RUNTIME)	
public @interface PersistItem {
	/**
	 * Name saved for the item in the persistence store; empty by default.
	 */
	String name() default "";
}
