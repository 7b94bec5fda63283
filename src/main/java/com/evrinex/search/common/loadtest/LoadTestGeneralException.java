/*
 * Checked exception for load-test failures, with the four usual Exception constructors for an
 * optional message and cause.
 */
package com.evrinex.search.common.loadtest;

public class LoadTestGeneralException extends Exception {

    public LoadTestGeneralException(){}
    public LoadTestGeneralException(String message){ super(message);}
    public LoadTestGeneralException (String message, Throwable cause){ super(message, cause);}
    public LoadTestGeneralException(Throwable cause){ super(cause);}
    
}
