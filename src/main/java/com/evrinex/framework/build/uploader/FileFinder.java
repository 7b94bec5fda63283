/*
 * Walks a directory tree depth-first from a base path, handing each regular file to an
 * IFileProvider and asking an ITraversalStrategy whether to descend into each subdirectory. The
 * same base path, provider and strategy are reused on each call to find.
 */
package com.evrinex.framework.build.uploader;

import java.io.File;

import org.apache.log4j.Logger;

public class FileFinder {

    private static final Logger LOGGER = Logger.getLogger(FileFinder.class);
    private File baseDir;
    private IFileProvider provider;
    private ITraversalStrategy strategy;

    public FileFinder(String path, IFileProvider provider, ITraversalStrategy strategy) {
        this.baseDir = new File(path);
        this.provider = provider;
        this.strategy = strategy;
    }

    public void find() {
        LOGGER.info("Start finding files.");
        find(baseDir);
        LOGGER.info("Finish finding files.");
    }

    private void find(File path) {
        File[] files = path.listFiles();

        // listFiles gives null for a non-directory or unreadable path, so such paths and empty
        // directories end the branch silently.
        if (files == null || files.length == 0) {
            return;
        }        
        
        for (File file: files) {
            if (file.isDirectory()) {
                if (strategy.traverse(file)) {
                    find(file);
                }
            } else {                
                provider.provide(file);
            }
        }
    }

    public interface ITraversalStrategy {
        public boolean traverse(File dir);
    }

    public interface IFileProvider {
        public void provide(File file);
    }
}
