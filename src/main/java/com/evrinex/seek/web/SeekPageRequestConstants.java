package com.evrinex.seek.web;

/**
 * This class contains the keys of the variables that are passed to page attributes for parsing by Velocity Macro's
 * 
 */
public class SeekPageRequestConstants {

	public static final String CAN_DISPLAY_CONTACT_ME = "CAN_DISPLAY_CONTACT_ME";

}
