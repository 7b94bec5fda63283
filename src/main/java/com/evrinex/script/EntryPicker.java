/*
 * Copies the processed files that belong to the entries of one PartAtom feed into a separate
 * picked folder tree. main takes the feed location from the argument or from standard input and
 * reads each entry with XMLEntryReader. For each entry it derives the encoded folder with
 * EntryEncoder. It then copies that folder's files from the processed root to the same relative
 * folder under the picked root.
 */
package com.evrinex.script;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.seek.common.entry.Entry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class EntryPicker {
    
    private static final String originalFolder = "/data/partatom/processed/";
    
    private static final String pickedFolder = "/data/partatom/processed-picked/";
    
    /**
     * Copies each name listed in folderStart to the same name in folderEnd; a missing source
     * folder is skipped without error.
     */
    private static void copy(String folderStart, String folderEnd) throws IOException {
        File start = new File(folderStart);
        if (start.exists()) {
            String[] startFiles = start.list();
            for (String file : startFiles) {
                IOUtils.transfer(folderStart + "/" + file, IOUtils.getOutputStreamFromURI(folderEnd + "/" + file));
            }
        }
    }
    
    
    
    public static final void main(String[] args) throws Exception {
        String argument = null;
        if (args.length != 0) {
            argument = args[0];           
        } else {
            System.out.print("Please enter a PartAtom or a path: ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            argument = reader.readLine();
        }
        
        XMLEntryReader xmlEntryReader = null;
        try {
            xmlEntryReader = new XMLEntryReader(argument);
            
            Entry entry = null;
            String feedId = null;
            
            while ((entry = xmlEntryReader.readEntry()) != null) {                
                // The feed id carries over from the last entry that had one. Before any such entry
                // it stays null, and the id passed to the encoder becomes null:<entry id>.
                if (entry.getFeedId() != null) {
                    feedId = entry.getFeedId();                    
                }
                String encodedFilename = EntryEncoder.encode(feedId, feedId + ":" + entry.getId(), "");
                // Drops the last slash-separated segment, keeping only the folder part of the
                // encoded name.
                encodedFilename = encodedFilename.substring(0, encodedFilename.lastIndexOf("/"));
                String originalTmpFolder = originalFolder + encodedFilename;
                String pickedTmpFolder = pickedFolder + encodedFilename;
                copy(originalTmpFolder, pickedTmpFolder);
            }
        } finally {
            if (xmlEntryReader != null) xmlEntryReader.close();
        }     
    }
}
