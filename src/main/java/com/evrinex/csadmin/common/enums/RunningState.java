package com.evrinex.csadmin.common.enums;

/**
 * This enum represents running state of a service
 */
public enum RunningState
{
    // Running State not known
    UNKNOWN,

    // Running State UP
    UP,

    // Running State DOWN
    DOWN
}
