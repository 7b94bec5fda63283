/*
 * Runs the DWF printer executable, found under Program Files on a given disk, as a child process.
 * The child gets a fixed Windows-style environment rooted at the same disk. Commands are split
 * into argument arrays that keep double-quoted parts whole. runDWF reads the child's output, waits
 * for it to exit, logs the output and returns the exit code. Callers go through main, with raw
 * arguments, or through convert.
 */
package com.evrinex.script;

import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DWFPrinter {

    private static Logger LOGGER = Logger.getLogger(DWFPrinter.class);

    /**
     * Each %1 becomes the disk, and '|' separates name=value entries; this is the only environment
     * the child receives.
     */
    private static String envString = "CommonProgramFiles=%1\\Program Files\\Common Files|ComSpec=%1\\WINDOWS\\system32\\cmd.exe|FP_NO_HOST_CHECK=NO|HOMEDRIVE=%1|"
            + "OS=Windows_NT|Path=%1\\WINDOWS\\system32;%1\\WINDOWS;%1\\Program Files\\Common Files\\Autodesk Shared\\|PATHEXT=.COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH|"
            + "ProgramFiles=%1\\Program Files|PROMPT=$P$G|SystemDrive=%1|SystemRoot=%1\\WINDOWS|windir=%1\\WINDOWS";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            throw new Exception("Number of arguments should be more than 2.");
        }
        String command = "\"%1\\Program Files\\Autodesk\\Autodesk DWF Printer Toolkit v2.0\\DWFPrinter_CS_V1.exe\" %2".replace("%1",args[0]).replace("%2",args[1]);

        // Exactly four arguments add "/s=" with the third and fourth; a third argument alone is
        // ignored.
        if (args.length == 4) {
            command = "\"%1\\Program Files\\Autodesk\\Autodesk DWF Printer Toolkit v2.0\\DWFPrinter_CS_V1.exe\" %2 /s=%3,%4".replace("%1",args[0]).replace("%2",args[1]).replace("%3",args[2]).replace("%4",args[3]);
        }
        convertDWF(command, args[0]);
    }

    public static int convert(String disk, String dwfPath) throws IOException, InterruptedException {
        // The empty parameters leave a trailing space after the quoted path, which splitCommand
        // drops, so the child gets exactly two arguments.
        return runDWF(buildCommandArray(disk, dwfPath, ""), disk);
    }

    private static int convertDWF(String command, String disk) throws IOException, InterruptedException {
        // A quoted part containing spaces is kept as one argument, without its quote characters.
        String[] cmdarray = splitCommand(command);
        return runDWF(cmdarray, disk);
    }

    private static int runDWF(String[] cmdarray, String disk) throws IOException, InterruptedException {
        Process procCmd = Runtime.getRuntime().exec(cmdarray, StringUtil.stringToArray(envString.replace("%1",disk),"|"));

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                procCmd.getInputStream()));
        StringBuffer sb = new StringBuffer();

        try {
            String l = null;
            // readLine strips line endings and nothing is appended between lines, so the logged
            // text is all output lines run together.
            while ((l = reader.readLine()) != null) {
                sb.append(l);
            }
        } finally {
            reader.close();
            procCmd.getOutputStream().close();
            // The error stream is closed without being read; waitFor is called only after standard
            // output reaches its end.
            procCmd.getErrorStream().close();
        }
        String info = sb.toString();

        int exitCode = procCmd.waitFor();

        if (exitCode != 0) {
            LOGGER.error(info);
        } else {
            LOGGER.info(info);
        }

        return exitCode;
    }

    private static String buildCommand(String disk, String dwfPath, String parameters){
        String command = "\"%1\\Program Files\\Autodesk\\Autodesk DWF Printer Toolkit v2.0\\DWFPrinter_CS_V1.exe\" \"%2\" " + parameters;
        command = command.replace("%1", disk).replace("%2", dwfPath);
        return command;
    }

    private static String[] buildCommandArray(String disk, String dwfPath, String parameters) {
        // The command is split while still holding the placeholders, so a disk or path containing
        // spaces is not broken apart. Quoted parts are kept whole and lose their quotes.
        String[] cmdarray = splitCommand(buildCommand("%1", "%2", parameters));
        // With disk "D:" and path "C:\my files\a.dwf", the "%2" token becomes "C:\my files\a.dwf"
        // as a single argument.
        for (int i = 0; i < cmdarray.length; i++) {
            cmdarray[i] = cmdarray[i].replace("%1", disk).replace("%2", dwfPath);
        }
        return cmdarray;
    }

    private static String[] splitCommand(String command) {
        List<String> parts = new ArrayList<String>();
        // Group 1 is a quoted run without its quotes and group 2 a bare run of non-space
        // characters. Empty quotes give an empty argument. A quote with no closing partner is
        // matched by the bare alternative, so it stays in the token.
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (matcher.find()) {
            parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return parts.toArray(new String[parts.size()]);
    }
}
