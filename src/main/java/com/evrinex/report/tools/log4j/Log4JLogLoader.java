package com.evrinex.report.tools.log4j;

import com.evrinex.framework.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries accumulate across load calls. The last entry stays open, so leading non-timestamp lines
 * of a later file are appended to it.
 */
public class Log4JLogLoader {
    private String path;

    private Log4JLogEntry logEntry = null;

    private List<Log4JLogEntry> logEntries = new ArrayList<Log4JLogEntry>();

    /*
     * Load log file
     * 
     * @param path
     */
    public void load(String path) {
        this.path = path;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));

            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line
                        .matches("^\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d.*")) {
                    String level = getLevel(line);
                    String time = getTime(line);
                    String codeLine = getCodeLine(line);
                    String message = getMessage(line);

                    logEntry = new Log4JLogEntry(time, level, codeLine);
                    logEntry.setMessage(message);

                    logEntries.add(logEntry);
                } else if (logEntry != null) {
                    // Continuation lines (e.g. stack traces) belong to the previous entry
                    logEntry.appendMessage(line);
                }
            }

        } catch (FileNotFoundException e) {
            // A missing or unreadable file adds nothing, so level queries then return what was
            // already loaded.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(reader);
        }
    }

    /*
     * Get the entries of with specific level
     * 
     * @param level
     * 
     * @return list of log entry
     */
    public List<Log4JLogEntry> getEntry(String level) {
        List<Log4JLogEntry> result = new ArrayList<Log4JLogEntry>();
        for (Log4JLogEntry entry : this.logEntries) {
            // Case is ignored, so "error" also matches ERROR.
            if (entry.getLevel().equalsIgnoreCase(level)) {
                result.add(entry);
            }
        }

        return result;
    }

    /*
     * Get the all error entries
     * 
     * @return list of error entries
     */
    public List<Log4JLogEntry> getErrors() {
        return this.getEntry("error");
    }

    /*
     * Get the time section
     * 
     * @param line
     * 
     * @return time
     */
    private String getTime(String line) {
        // The time is everything before the second space, e.g. "2009-07-18 12:00:00,123".
        int pos = line.indexOf(' ');
        if (pos == -1) {
            return "";
        }
        pos = line.indexOf(' ', pos + 1);
        return line.substring(0, pos);
    }

    /*
     * Get the level section
     * 
     * @param line
     * 
     * @return level
     */
    private String getLevel(String line) {
        // Assumes the "%d %5p" layout. The 23-character timestamp plus a space puts the padded
        // level at index 24. For "...,123  WARN [main]" the search starts past index 24, so the
        // padding space is skipped, and trimming gives WARN.
        if (line.length() < 25) {
            return "";
        }

        int startPos = 24;
        if (startPos == -1) {
            return "";
        }

        int endPos = line.indexOf(' ', startPos + 1);
        if (endPos == -1) {
            return "";
        }

        return line.substring(startPos, endPos).trim();
    }

    /*
     * Get the code line section
     * 
     * @param line
     * 
     * @return codeLine
     */
    private String getCodeLine(String line) {
        // Text inside the first parentheses, i.e. the (%F:%L) part, e.g. "Foo.java:42".
        int startPos = line.indexOf("(");
        int endPos = line.indexOf(")");

        return line.substring(startPos + 1, endPos);
    }

    /*
     * Get the message section
     * 
     * @param line
     * 
     * @return message
     */
    private String getMessage(String line) {
        // The message is everything after the first "- ", which the layout puts right after the
        // code line.
        int startPos = line.indexOf("- ");

        return line.substring(startPos + 2);
    }

    public static void main(String[] args) {
        Log4JLogLoader loader = new Log4JLogLoader();
        loader
                .load("C:\\data\\metrics\\report-logs\\additional\\2009\\07\\18\\additional.log");
    }
}
