package com.evrinex.report.tools.log4j;

/**
 * The log entry of log4j log file
 * 
 */
public class Log4JLogEntry {
    private String time = "";
    private String level = "";
    private String codeLine = "";
    private String message = "";

    /*
     * Constructor of Log4jLogEntry
     * 
     * @param time
     * 
     * @param level
     * 
     * @param codeLine
     */
    public Log4JLogEntry(String time, String level, String codeLine) {
        this.time = time;
        this.level = level;
        this.codeLine = codeLine;
    }

    /*
     * Append the message to current log entry
     * 
     * @param message
     */
    public void appendMessage(String message) {
        // Appended with no separator, so continuation lines run straight onto the previous text.
        this.message += message;
    }

    /*
     * Set the log entry message
     * 
     * @param message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /*
     * @return time
     */
    public String getTime() {
        return time;
    }

    /*
     * @return level
     */
    public String getLevel() {
        return level;
    }

    /*
     * @return codeLine
     */
    public String getCodeLine() {
        return codeLine;
    }

    /*
     * @return message
     */
    public String getMessage() {
        return message;
    }
}
