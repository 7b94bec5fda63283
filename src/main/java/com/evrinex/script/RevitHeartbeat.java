/*
 * Runs once a minute on a java.util.Timer and lists Windows processes with tasklist, picking out
 * the revit2dwf.exe process and the java.exe process using the most memory. The revit process
 * found on each run is kept in instanceRevitTask for the next run. If the same revit PID shows up
 * on two runs in a row, the chosen java process is killed with tskill. After a ten-second wait,
 * the extractor is restarted through ant with the environment given at construction. InnerTask
 * turns one tasklist line into its columns.
 */
package com.evrinex.script;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class RevitHeartbeat extends TimerTask
{
    /**
     * Environment name passed to ant as -Denv when the extractor is restarted; set once from
     * main's first argument.
     */
    private String enviroment;

    public RevitHeartbeat(String enviroment) {
        super();
        this.enviroment = enviroment;
    }

    /**
     * Revit process seen by the previous run; comparing PIDs with it shows whether the same
     * revit2dwf process is still alive a full period later.
     */
    private InnerTask instanceRevitTask;

    public void run()
    {
        BufferedReader bufferedreader = null;
        try
        {
            Runtime runtime = Runtime.getRuntime();
            // Runs tasklist through cmd /c, so this only works on Windows; its default table has
            // image name, PID, session name, session number and memory usage columns.
            String[] cmds = { "cmd", "/c", "tasklist" };
            Process proc = runtime.exec(cmds);

            bufferedreader =
                new BufferedReader(new InputStreamReader(proc.getInputStream()));
            InnerTask revitTask = null;
            InnerTask javaTask = null;
            String line = null;
            while ((line = bufferedreader.readLine()) != null)
            {
                // Lower-casing makes the match ignore the image name's case; if several revit
                // lines match, the last one read wins.
                if (line.toLowerCase().contains("revit2dwf.exe"))
                {
                    revitTask = new InnerTask(line);
                    System.out.println("revit PID: " + revitTask.PID);
                    System.out.println("revit mem usage: " + revitTask.memUsage);
                }
                else if (line.toLowerCase().contains("java.exe"))
                {
                    InnerTask javaTask_inner = new InnerTask(line);
                    // The first java line is always taken; after that a line replaces it only with
                    // strictly larger memory, e.g. 52340 beats 48100.
                    if (javaTask == null || javaTask_inner.memUsage > javaTask.memUsage)
                    {
                        javaTask = javaTask_inner;
                        System.out.println("java PID: " + javaTask.PID);
                        System.out.println("java mem usage: " + javaTask.memUsage);
                    }

                }

            }
            System.out.println("check ... revit PID: '" +
                               (revitTask != null ? revitTask.PID : "") +
                               "'  old revit PID: '" +
                               (instanceRevitTask != null ? instanceRevitTask.PID :
                                "") + "'");
            // Both runs must have seen revit and the PIDs must match, e.g. PID "4410" now and
            // "4410" a minute ago; a new PID or a missing revit process means no kill.
            if (instanceRevitTask != null && revitTask != null &&
                revitTask.PID.equals(instanceRevitTask.PID))
            {
                System.out.println("killing java: 'tskill.exe " + javaTask.PID +
                                   "'.");
                String[] cmds1 = { "cmd", "/c", "tskill.exe " + javaTask.PID };
                runtime.exec(cmds1);

                // Gives the killed process ten seconds to exit before the replacement is launched.
                Thread.sleep(10000);

                System.out.println("restarting java: 'ant -Denv=pre-prod revitcontentextractor'.");
                String[] cmds2 =
                { "cmd", "/c", "ant -Denv=" + enviroment + " revitcontentextractor" };
                // inheritIO sends ant's output to this console; the process is not waited on, so
                // this run ends while ant keeps going.
                new ProcessBuilder(cmds2).inheritIO().start();
            }
            // Stored for the next run; a null here, when no revit line was seen, rules out a kill
            // on the next check. An exception earlier in the run skips this update.
            instanceRevitTask = revitTask;
        }
        catch (Exception ex)
        {
            // Catching here keeps run from throwing, which would otherwise stop the Timer's thread
            // and all later checks.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (bufferedreader != null)
                    bufferedreader.close();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Parses one tasklist row by filling fields in column order, using null or -1 to mark a field
     * not yet filled.
     */
    private class InnerTask
    {
        private InnerTask(String task)
        {
            // Splitting on single spaces gives many empty tokens for padded columns; those are
            // skipped. "java.exe   1234 Console   1   52,340 K" gives java.exe, "1234", Console, 1
            // and 52340, and "K" is dropped because every field is already filled.
            String[] toks = task.split(" ");
            for (String string : toks)
            {
                if (string != null && string.trim().length() != 0)
                {
                    if (processName == null)
                        processName = string.trim();
                    else if (PID == null)
                        PID = string.trim();
                    else if (sessionName == null)
                        sessionName = string.trim();
                    else if (sessionNumber == -1)
                        sessionNumber =
                                Integer.parseInt(string.trim());
                    else if (memUsage == -1)
                        memUsage =
                                Integer.parseInt(string.trim().replace(",", ""));
                }
            }
        }

        private String processName;
        private String PID;
        private String sessionName;
        /**
         * -1 means not yet parsed, so the constructor fills this field only once.
         */
        private int sessionNumber = -1;
        private int memUsage = -1;
    }

    public static void main(String[] args) throws Exception
    {

        // The environment argument is required; without it only usage is printed and no timer
        // starts.
        if (args == null || args.length == 0)
        {
            System.out.println("Usage: java -classpath . com.evrinex.script.RevitHeartbeat environment");
            return;
        }
        System.out.println("running the scheduler with this environment: '" +
                           args[0] + "'.");
        Timer timer = new Timer();
        // First check after 60 seconds, then one every 60 seconds; the Timer's non-daemon thread
        // keeps the JVM running after main returns.
        timer.schedule(new RevitHeartbeat(args[0]), 60000l, 60000l);

    }
}
