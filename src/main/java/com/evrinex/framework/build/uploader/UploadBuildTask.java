package com.evrinex.framework.build.uploader;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PropertiesManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Each run handles at most one build key file. It uploads that build's deployment artifact and
 * records the outcome as a marker file.
 */
public class UploadBuildTask {

    private final static String BASE_BUILD_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.build.dir");
    private final static String BASE_BUILD_KEY_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.build-key.dir");
    /**
     * init reassigns these static fields on every execute.
     */
    private static File buildDir = new File(BASE_BUILD_DIR);
    private static File buildKeyDir = new File(BASE_BUILD_KEY_DIR);
    private static final Logger LOGGER = Logger.getLogger(UploadBuildTask.class);
    private static IFileUploader uploader;

    public void execute(String[] params, DataOutputStream output) throws IOException {

        LOGGER.info("Begin UploadBuildTask");

        // we must first obtain the uploader instance according to configuration
        try {
            // A failure here skips the whole run and leaves every key file in place.
            UploadBuildTask.init();
        } catch (PersistenceException ex) {
            LOGGER.error("Unable to obtain uploader instance - check configuration: " + ex.getMessage());
            return;
        }

        File[] files = buildKeyDir.listFiles();

        if (files != null && files.length > 0) {

            for (File file : files) {
                // The name must contain a '-' after its first character. For example,
                // "PLAN-JOB-42" splits at the last '-' into plan "PLAN-JOB" and build "42".
                if (!file.isDirectory() && file.getName().indexOf('-') > 0) {
                    String buildkey = file.getName();

                    //::build key found in temp directory
                    LOGGER.info("Found buid key for upload: " + buildkey);
                    // Make sure we delete the file immediately to prevent duplicate attempts
                    file.delete();
                    // The key file is already deleted at this point; uploaded decides whether it
                    // is recreated below.
                    boolean uploaded = false;
                    try {
                        String planName = buildkey.substring(0, buildkey.lastIndexOf('-'));
                        String buildNum = buildkey.substring(buildkey.lastIndexOf('-') + 1, buildkey.length());

                        //::figure out path to build
                        String buildPath = String.format("%1$s%4$s%2$s%4$sdownload-data%4$sartifacts%4$sbuild-%3$s%4$sDeployment", BASE_BUILD_DIR, planName, buildNum, File.separator);

                        // For example, base "D:\data" and key "PLAN-42" give
                        // D:\data\PLAN\download-data\artifacts\build-42\Deployment.
                        LOGGER.info("Attempting to upload file from buildpath: " + buildPath);

                        File buildArtifactDir = new File(buildPath);
                        // A missing artifact directory moves on to the next key without recreating
                        // this key file, so this build is not retried.
                        if (!buildArtifactDir.isDirectory()) {
                            LOGGER.error("Buildpath could not be found.");
                            // Keep iterating through the rest of the uploads and attempt them.
                            continue;
                        }

                        //::make sure we have a deployment artifact
                        // attempt to get the first (and presumably only) deployment artifact
                        File[] deploymentFiles = buildArtifactDir.listFiles();
                        // An empty Deployment directory leaves uploaded false, so the key is
                        // recreated and the loop ends.
                        if (deploymentFiles != null && deploymentFiles.length > 0) {

                            FileInputStream stream = null;

                            try {
                                // Upload the first file given.. any change we won't have more than one to iterate here..
                                String path = deploymentFiles[0].getAbsolutePath().replace(BASE_BUILD_DIR, "/builds");
                                // The base directory text is swapped for "/builds" and backslashes
                                // become slashes. For example, "D:\data\PLAN\x.zip" becomes
                                // "/builds/PLAN/x.zip".
                                path = path.replace("\\", "/");

                                // Only the first entry is uploaded, and listFiles gives no order
                                // guarantee.
                                stream = new FileInputStream(deploymentFiles[0].getAbsolutePath());
                                LOGGER.info("Begin uploading build: " + buildkey);
                                uploader.upload(path, stream);
                                uploaded = true;
                                LOGGER.info("Finished uploading build: " + buildkey);
                            } finally {
                                try {
                                    // Close failures are ignored.
                                    stream.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, including one from upload, leaves uploaded false.
                        LOGGER.error("Unable to upload build: " + buildkey);
                    }

                    // If we didn't succeed in uploading the file, then put back the flag and retry..
                    // otherwise, create the marker file indicating we are done.
                    if (!uploaded) {
                        // Recreating the key makes a later run retry it. Either way, the break
                        // stops after this one key.
                        file.createNewFile();
                        // Break out of for loop.
                        break;
                    } else {
                        // Create uploaded marker file for bookkeeping, a status utility should look for these
                        // and use them accordingly... in the meantime old keys will hang in the src directory
                        File uploadedFile = new File(BASE_BUILD_KEY_DIR + File.separator + "uploaded" + File.separator + buildkey);
                        // The uploaded subdirectory must already exist; otherwise createNewFile
                        // throws IOException out of execute.
                        uploadedFile.createNewFile();
                        // Break out of for loop.
                        break;

                    }
                }
            }
        }

        LOGGER.info("Finish UploadBuildTask");

    }

    /**
     * Bad directories are only logged. A bad key directory makes listFiles return null, so nothing
     * is uploaded.
     */
    private static void init() throws PersistenceException {
        uploader = FileFactory.getUploaderInstance();
        buildDir = new File(BASE_BUILD_DIR);
        if (!buildDir.isDirectory()) {
            LOGGER.error("Invalid build directory specified - check configuration");
        }
        buildKeyDir = new File(BASE_BUILD_KEY_DIR);
        if (!buildKeyDir.isDirectory()) {
            LOGGER.error("Invalid build key directory specified - check configuration");
        }
    }
}
