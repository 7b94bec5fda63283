package com.evrinex.jni;

/**
 * Provides the methods object which stores a result XML string
 *  of the execution of the parser and an error status.
 */
public class Holder {
    private int errorStatus = 1;
    private String xml;

    /**
     * Returns the error status of the execution of the parser.
     * @return   an integer replays whether the error status (non zero = error)
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    /**
     * Sets the error status of the execution of the parser.
     * @param errorStatus an integer replays whether the error status (non zero = error)
     */
    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    /**
     * Returns the result XML string of the execution of the parser.
     * @return the result XML string of the execution of the parser
     */
    public String getXml() {
        return xml;
    }

    /**
     * Sets the result XML string of the execution of the parser.
     * @param xml the result XML string of the execution of the parser
     */
    public void setXml(String xml) {
        this.xml = xml;
    }
}
