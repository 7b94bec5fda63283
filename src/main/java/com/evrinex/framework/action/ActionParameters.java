package com.evrinex.framework.action;

/**
 * Base Class for all ActionParameter. The method to be implemented by this
 * class is toString() It can be used by the AsynchronousActionManager to be
 * execute an action.
 * 
 * 
 */
public interface ActionParameters {

	/**
	 * Should return all the properties of this object as a string.
	 * 
	 * @return
	 */
	public String toString();

}
