/*
 * Creates an empty marker file named by the key in the given directory, adding a separator if
 * needed, so /keys and plan-42 give /keys/plan-42.
 */
package com.evrinex.framework.build.uploader;

import java.io.File;
import java.io.IOException;

public class PostBuildMarker {

    public static void main(String[] args) throws IOException {

        if (args != null && args.length >= 2) {
            String path = args[0];
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            File file = new File(path + args[1]);
            file.createNewFile();
        } else {
            System.out.println("Usage: PostBuildMarker <path> <key>");
        }
    }
}
