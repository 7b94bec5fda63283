/*
 * Converts a DWG drawing into a DWF file. It fills a configured DSD template with paths derived
 * from the input, writes the result beside the input and runs a configured external program on it.
 * transform turns the given path into a Windows path and derives the DWF and DSD paths from it. It
 * then writes the DSD and runs the program with the DSD path as its last argument and the
 * configured environment. After waiting for the process and both drain threads, it reports success
 * only by whether the expected DWF file exists.
 */
package com.evrinex.script;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.transform.FileTransformation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Converts a DWG file to a DWF file by writing a DSD file next to it and
 * running the configured external application on it.
 */
public class DWG2DWF implements FileTransformation {

    private static final Logger LOGGER = Logger.getLogger(DWG2DWF.class);

    /**
     * Read once when the class loads; transform calls replace on it, so the template must be
     * configured. Each pipe in it becomes a line break in the written DSD.
     */
    private static final String GENERIC_DSD_PROPERTY = PropertiesManager.getProperties()
                    .getProperty("generic.dsd.property");

    private static final String DWG2DWF_EXT_APP_PROPERTY = PropertiesManager.getProperties()
                    .getProperty("dwg2dwf.ext.app");

    /**
     * Split on pipes into the environment array for Runtime.exec, which takes its entries in
     * name=value form.
     */
    private static final String[] DWG2DWF_ENV_PROPERTY = StringUtil.stringToArray(PropertiesManager.getProperties()
                    .getProperty("dwg2dwf.env"), "|");

    private static final String DWF_EXT = ".dwf";

    private static final String DSD_EXT = ".dsd";

    private static final String FULL_FILE_REPLACEMENT = "@@FULL_FILE";

    private static final String FULL_DWF_FILE_REPLACEMENT = "@@FULL_DWF_FILE";

    private static final String PATH_REPLACEMENT = "@@PATH";

    private static final String FILE_NO_EXT_REPLACEMENT = "@@FILE_NO_EXT";

    private final String file;

    public DWG2DWF(String file) {
        super();
        this.file = file;
    }

    /**
     * Sample input: /Products/folder/design.dwg
     * 
     * @return the DWF file, otherwise null If the file was not created.
     * @throws IOException
     * @throws InterruptedException
     */
    public String transform() throws IOException, InterruptedException {

        String tempFile = this.file;

        // Any colon anywhere counts as a drive letter. For /Products/folder/design.dwg with no
        // dsd.file.on.drive setting this yields c:/Products/folder/design.dwg.
        if (!tempFile.contains(":")) {// add the drive letter from the property page.
            tempFile = PropertiesManager.getProperties().getProperty("dsd.file.on.drive", "c") + ":" + tempFile;
        }

        tempFile = tempFile.replace("/", "\\");// replace forward slashes with backward slashes

        String filename = IOUtils.extractFilename(tempFile);

        // Everything before the first occurrence of the filename, keeping the trailing backslash:
        // if the filename is design.dwg, path is c:\Products\folder\ and dwfFile becomes
        // c:\Products\folder\design.dwf.
        String path = tempFile.substring(0, tempFile.indexOf(filename));

        // Cut at the first dot, so design.v2.dwg gives design.
        String filenameNoExtension = filename.substring(0, filename.indexOf("."));

        String dwfFile = path + filenameNoExtension + DWF_EXT;

        String tempDSD = GENERIC_DSD_PROPERTY.replace(FULL_FILE_REPLACEMENT, tempFile).replace(
                        FULL_DWF_FILE_REPLACEMENT, dwfFile).replace(PATH_REPLACEMENT, path).replace(
                        FILE_NO_EXT_REPLACEMENT, filenameNoExtension).replace("|", "\n");

        String dsdFullPath = path + filenameNoExtension + DSD_EXT;

        Writer writer = null;
        try {
            writer = new FileWriter(dsdFullPath);
            writer.write(tempDSD);
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        // The application setting is split on whitespace, and the DSD path is passed as one
        // argument, so a path containing spaces arrives intact.
        String command = DWG2DWF_EXT_APP_PROPERTY + " " + dsdFullPath;
        // With an application setting of conv.exe /b the array becomes [conv.exe, /b,
        // c:\Products\folder\design.dsd].
        StringTokenizer appTokens = new StringTokenizer(DWG2DWF_EXT_APP_PROPERTY);
        String[] cmdarray = new String[appTokens.countTokens() + 1];
        for (int i = 0; appTokens.hasMoreTokens(); i++) {
            cmdarray[i] = appTokens.nextToken();
        }
        cmdarray[cmdarray.length - 1] = dsdFullPath;

        Process process = null;

        int errorCode = 0;

        process = Runtime.getRuntime().exec(cmdarray, DWG2DWF_ENV_PROPERTY);
        // Closing the child's standard input first means it sees end of input instead of waiting
        // for data.
        process.getOutputStream().close();
        Thread errorDrain = IOUtils.drain(process.getErrorStream());
        Thread outputDrain = IOUtils.drain(process.getInputStream());
        errorCode = process.waitFor();
        // Joining both drain threads after waitFor means the method goes on only once both have
        // finished.
        errorDrain.join();
        outputDrain.join();

        // A nonzero exit code is only logged; the result still depends only on whether the DWF
        // file exists.
        if (errorCode != 0) {
            LOGGER.error("Error thrown while executing this command: '" + command + "'. Error Code: '" + errorCode
                            + "'.");
        }

        // short wait before checking for the output file
        Thread.sleep(500);

        File file = new File(dwfFile);

        // Existence is the only test, so a DWF left at the same path by an earlier run is also
        // returned.
        if (file.exists()) {
            return dwfFile;
        } else {
            return null;
        }
    }

    /**
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        // With no argument the usage line is printed and the JVM exits with status 0.
        if (args.length == 0) {
            System.out.println("Usage: DWG2DWF c:/folder/design.dwg");
            System.exit(0);
        }

        DWG2DWF dwg2DWF = new DWG2DWF(args[0]);

        String file = dwg2DWF.transform();

        if (file != null) {
            System.out.println("DWF file was created. The filename is: '" + file + "'");
        } else {
            System.out.println("DWF File was not created!!!");
        }

    }

}
