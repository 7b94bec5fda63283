/*
 * Produces a compressed thumbnail image for a DWF drawing and returns its absolute path, or null
 * when none results. A compressed thumbnail already sitting beside the input file is reused, and
 * nothing is run. Otherwise transform runs the configured extraction command on the file and polls
 * for the temporary thumbnail it should leave in the same directory. It then runs the configured
 * convert command to turn that into the compressed file. Commands and environments are read from
 * properties once, at class load, into static constants; an instance holds only the input path.
 */
package com.evrinex.script;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.ImageUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.transform.FileTransformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DWF2Thumb implements FileTransformation {

    private static final Logger LOGGER = Logger.getLogger(DWF2Thumb.class);
    private static final String JAVA_DIR =  System.getProperty("basedir") + PropertiesManager.getProperties().getProperty("com.evrinex.java.dir.rel");
    /**
     * %1 and %2 are filled in once at class load; %3 is left in place so transform can substitute
     * the input file on each call.
     */
    private static final String DWF_COMMAND = PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.command").replace("%1",JAVA_DIR).replace("%2",System.getProperty("basedir"));
    /**
     * Entries are separated by '|'. Because a non-null environment is passed to exec, the child
     * sees only these variables, not this JVM's.
     */
    private static final String[] DWF_COMMAND_ENV = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.env").replace("%1",JAVA_DIR),"|");
    private static final String DWF_THUMBNAIL_EXTENSION = PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.thumbnail.extension");
    private static final String DWF_THUMBNAIL_ENDS_WITH = PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.thumbnail.ends.with");
    private static final String DWF_THUMBNAIL_COMPRESSED_FILE_EXTENSION = PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.thumbnail.compressed.extension");
    private static final String CONVERT_COMMAND = PropertiesManager.getProperties().getProperty("com.evrinex.imagemagick.convert.command");
    private static final String[] CONVERT_COMMAND_ENV = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.imagemagick.resize.env"), "|");
    private static final int EMPTY_FILE_LENGTH = PropertiesManager.getProperties().getIntProperty("com.evrinex.dwfprinter.thumbnail.compressed.empty.length", 776);

    private final String file;

    public DWF2Thumb(String file) {
        this.file = file;
    }

    public String transform() throws IOException, InterruptedException {
        String filename = IOUtils.extractFilename(file);
        // Everything before the first occurrence of the filename in the path, so it keeps the
        // trailing separator and can be prefixed directly to new names.
        String path = file.substring(0, file.indexOf(filename));
        // The base name is cut at the first dot, so "plan.v2.dwf" gives "plan". A name with no dot
        // makes indexOf return -1, and substring throws StringIndexOutOfBoundsException.
        String filenameNoExtension = filename.substring(0, filename.indexOf("."));
        String compressedThumbnailFilename = filenameNoExtension + "." + DWF_THUMBNAIL_COMPRESSED_FILE_EXTENSION;
        File compressedThumbnail = new File(path + compressedThumbnailFilename);

        File tempThumbnailFile = null;
        if (!compressedThumbnail.exists()) {
            // This string is only logged; exec gets the split array instead, so a file path
            // containing spaces still reaches the child as one argument.
            String command = DWF_COMMAND.replace("%3",file);
            LOGGER.info("the command is: '" + command + "'.");
            try {
                Process procCmd = Runtime.getRuntime().exec(commandArray(DWF_COMMAND, "%3", file), DWF_COMMAND_ENV);
                // Closing the child's input tells it at once that no input will arrive.
                procCmd.getOutputStream().close();
                Thread errDrain = IOUtils.drain(procCmd.getErrorStream());

                // Output is drained to the end before waitFor, and the error stream on its own
                // thread, so the child cannot block on a full pipe.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        procCmd.getInputStream()));
                try {
                    String l = null;
                    while ((l = reader.readLine()) != null) {
                        System.out.println(l);
                    }
                } finally {
                    reader.close();
                }
                int exitVal = procCmd.waitFor();
                // Waits until the error-stream drain has finished before the result is inspected.
                errDrain.join();

                if (exitVal != 0) {
                    String error = "Error extracting image from dwf file: '" + file + "' \n" + "error code is: " + exitVal;
                    LOGGER.warn(error);
                }
            } catch (IOException e) {
                String error = "Error extracting image from dwf file: '" + file + " error is: " + e.getMessage();
                LOGGER.warn(error);
            }
            // For example, with the suffix "_t" and the extension "png", "/d/plan.dwf" gives
            // "/d/plan_t.png".
            tempThumbnailFile = new File(path + filenameNoExtension + DWF_THUMBNAIL_ENDS_WITH + "." + DWF_THUMBNAIL_EXTENSION);
            //wait until the thumbnail file exists, one second at a time, for at most 20 seconds
            int counter = 0;
            while (!tempThumbnailFile.exists() && counter++ < 20) {
                Thread.sleep(1000);
            }

        }

        // Also reached when the compressed file existed from the start; when neither file exists,
        // the method falls through to return null.
        if (compressedThumbnail.exists() || (tempThumbnailFile != null && tempThumbnailFile.exists())) {
            if (!compressedThumbnail.exists()) { //need to compress thumbnail file
                // The convert command key is the one of framework/util/ImageMagickUtils, with its
                // placeholders: <1> input file, <2> output file.
                String[] command = commandArray(CONVERT_COMMAND, "<1>", tempThumbnailFile.getAbsolutePath(), "<2>", compressedThumbnail.getAbsolutePath());

                Process procCmd = Runtime.getRuntime().exec(command, CONVERT_COMMAND_ENV);
                // The convert child's output is not read; its streams are closed only after it has
                // exited.
                int exitVal = procCmd.waitFor();
                IOUtils.close(procCmd.getOutputStream());
                IOUtils.close(procCmd.getInputStream());
                IOUtils.close(procCmd.getErrorStream());

                if (exitVal != 0) {
                    String error = "Error converting image from temp thumbnail file: '" + file + "' \n" + "error code is: " + exitVal;
                    LOGGER.warn(error);
                }
            }

            // Checked again because convert can fail without throwing. A file that
            // ImageUtil.isEmpty reports as empty yields null, not its path.
            if (compressedThumbnail.exists()) {
                String thumbnailPath = compressedThumbnail.getAbsolutePath();
                if (!ImageUtil.isEmpty(thumbnailPath)) {
                    return thumbnailPath;
                }
            }
        }

        return null;
    }

    /**
     * Splits at whitespace first, then applies the (placeholder, value) pairs in order inside each
     * token, so substituted values with spaces stay whole. A trailing unpaired entry is ignored.
     * Example: "conv <1> <2>" with "<1>","a b.png","<2>","c.png" gives ["conv", "a b.png",
     * "c.png"].
     */
    private static String[] commandArray(String command, String... replacements) {
        StringTokenizer tokenizer = new StringTokenizer(command);
        String[] cmdarray = new String[tokenizer.countTokens()];
        for (int i = 0; i < cmdarray.length; i++) {
            String token = tokenizer.nextToken();
            for (int j = 0; j + 1 < replacements.length; j += 2) {
                token = token.replace(replacements[j], replacements[j + 1]);
            }
            cmdarray[i] = token;
        }
        return cmdarray;
    }

    /**
     * With no arguments, main prints usage and exits with status 0.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: DWG2DWF c:/folder/design.dwg");
            System.exit(0);
        }

        DWF2Thumb dwf2Thumb = new DWF2Thumb(args[0]);
        String file = dwf2Thumb.transform();
        if (file != null) {
            System.out.println("Thumb file was created. The filename is: '" + file + "'");
        } else {
            System.out.println("Thumb File was not created!!!");
        }
    }
}
