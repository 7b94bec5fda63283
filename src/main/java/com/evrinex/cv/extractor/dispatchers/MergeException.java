/*
 * Checked exception that EntryMerger.merge throws for lease, download, parse and upload failures.
 */
package com.evrinex.cv.extractor.dispatchers;

public class MergeException extends Exception {

    public MergeException() {
        super();

    }

    public MergeException(String msg) {
        super(msg);

    }

    public MergeException(String msg, Throwable cause) {
        super(msg, cause);

    }

    public MergeException(Throwable cause) {
        super(cause);
    }

}
