/*
 * Checked exception with the usual four constructors, each passing its message and cause straight
 * to Exception.
 */
package com.evrinex.cv.extractor.dispatchers;

public class SplitException extends Exception {
    
    public SplitException() {
    super();

    }

    public SplitException(final String msg) {
    super(msg);

    }

    public SplitException(final String msg, final Throwable cause) {
    super(msg, cause);

    }

    public SplitException(final Throwable cause) {
    super(cause);
    }
}
