package com.evrinex.jni;

/**
 * Defines the callback function which handles messages from the parser.
 *
 */
public interface Log {
    /**
     * This callback handles the message logging of the parser which can be used for debugging purpose.
     * @param logLevel An integer identifies the log level of the message.
     * @param message A string holds the message which has to be handled.
     * @param errorStatus An integer holds the error status (0 = success).
     */
    void messageLog(int logLevel, String message, int errorStatus);
}
