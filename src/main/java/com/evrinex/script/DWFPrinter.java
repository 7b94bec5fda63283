package com.evrinex.script;

import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DWFPrinter {

    private static Logger LOGGER = Logger.getLogger(DWFPrinter.class);

    /**
     * This list becomes the child's entire environment, so the system variables it needs are
     * listed here. %1 is replaced by the disk argument.
     */
    private static String envString = "CommonProgramFiles=%1\\Program Files\\Common Files|ComSpec=%1\\WINDOWS\\system32\\cmd.exe|FP_NO_HOST_CHECK=NO|HOMEDRIVE=%1|"
            + "OS=Windows_NT|Path=%1\\WINDOWS\\system32;%1\\WINDOWS;%1\\Program Files\\Common Files\\Autodesk Shared\\|PATHEXT=.COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH|"
            + "ProgramFiles=%1\\Program Files|PROMPT=$P$G|SystemDrive=%1|SystemRoot=%1\\WINDOWS|windir=%1\\WINDOWS";

    public static void main(String[] args) throws Exception {
        // args[0] is the disk and args[1] is the DWF path.
        if (args.length < 2) {
            throw new Exception("Number of arguments should be more than 2.");
        }
        String command = "\"%1\\Program Files\\Autodesk\\Autodesk DWF Printer Toolkit v2.0\\DWFPrinter_CS_V1.exe\" %2".replace("%1",args[0]).replace("%2",args[1]);

        // Only exactly four arguments add the size switch built from args[2] and args[3]. Three
        // arguments, or five or more, use the plain command.
        if (args.length == 4) {
            command = "\"%1\\Program Files\\Autodesk\\Autodesk DWF Printer Toolkit v2.0\\DWFPrinter_CS_V1.exe\" %2 /s=%3,%4".replace("%1",args[0]).replace("%2",args[1]).replace("%3",args[2]).replace("%4",args[3]);
        }
        String parameters = " /s=256,256";
        convertDWF(command, args[0] + parameters);
    }

    /**
     * Runs the printer with no extra parameters. The trailing space left by the empty string is
     * dropped when the command is split.
     */
    public static int convert(String disk, String dwfPath) throws IOException, InterruptedException {
        return runDWF(buildCommandArray(disk, dwfPath, ""), disk);
    }

    private static int convertDWF(String command, String disk) throws IOException, InterruptedException {
        // StringTokenizer does not group on quotes. A quoted part containing spaces is split into
        // several arguments, and the quote characters stay in them.
        StringTokenizer tokenizer = new StringTokenizer(command);
        String[] cmdarray = new String[tokenizer.countTokens()];
        for (int i = 0; i < cmdarray.length; i++) {
            cmdarray[i] = tokenizer.nextToken();
        }
        return runDWF(cmdarray, disk);
    }

    private static int runDWF(String[] cmdarray, String disk) throws IOException, InterruptedException {
        // Output is read to the end before waitFor. Lines are joined without separators and logged
        // as error on a non-zero exit, as info otherwise.
        Process procCmd = Runtime.getRuntime().exec(cmdarray, StringUtil.stringToArray(envString.replace("%1",disk),"|"));

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                procCmd.getInputStream()));
        StringBuffer sb = new StringBuffer();

        String l = null;
        while ((l = reader.readLine()) != null) {
            sb.append(l);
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
        // spaces is not broken apart. The quotes around %2 stay in the resulting argument.
        StringTokenizer tokenizer = new StringTokenizer(buildCommand("%1", "%2", parameters));
        String[] cmdarray = new String[tokenizer.countTokens()];
        for (int i = 0; i < cmdarray.length; i++) {
            cmdarray[i] = tokenizer.nextToken().replace("%1", disk).replace("%2", dwfPath);
        }
        return cmdarray;
    }
}
