/*
 * Checked exception built from a message or wrapping another exception.
 */
package com.evrinex.framework.persistence;

public class LeaseException extends Exception {

    public LeaseException(Exception e) {
        super(e);
    }

    public LeaseException(String msg) {
        super(msg);
    }

}
