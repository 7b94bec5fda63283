package com.evrinex.csadmin.common.enums;

/**
 * This class represents the type of the Component
 */
public enum ComponentType
{
    //Type is not known
    UNKNOWN,
    
    // Web application
    WEB,
    
    // Console application
    CONSOLE
}
