package com.evrinex.plato.partatom;

import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class reads in the part atom stream and returns a list of entry objects that is generated after parsing the part atom
 */
@Deprecated
public class PartAtomReader {
    private static final Logger LOGGER = Logger.getLogger(PartAtomReader.class);

    /**
     * Reads in the input part atom byte stream and generates a list of entry objects from it
     *
     * @param partAtomBytes
     *            raw part atom bytes
     * @return List of entry objects parsed from the raw part atom stream, or null if it holds no entries
     * @throws Exception
     *             when there is exception in parsing the byte stream
     */
    @Deprecated
    public static ArrayList<Entry> readPartAtom(byte[] partAtomBytes) throws Exception {
        // Stays null until the first entry is read, so a stream that parses but holds no entries
        // yields null, not an empty list.
        ArrayList<Entry> entriesList = null;

        // Null or zero-length input is rejected with IllegalArgumentException before any reader is
        // opened.
        if (partAtomBytes != null && partAtomBytes.length > 0) {
            XMLEntryReader reader = null;
            InputStreamReader inputReader = null;
            ByteArrayInputStream bais = null;
            try {
                // Only setup failures get the "corrupted" message; errors from readEntry reach the
                // caller unwrapped.
                try {
                    bais = new ByteArrayInputStream(partAtomBytes);
                    inputReader = new InputStreamReader(bais, "UTF-8");
                    reader = new XMLEntryReader(inputReader);
                } catch (Exception e) {
                    throw new Exception("Incomplete or corrupted byte stream. Cannot read part atom stream", e);
                }
                Entry entryObj = null;
                while ((entryObj = reader.readEntry()) != null) {
                    if (entriesList == null) {
                        entriesList = new ArrayList<Entry>();
                    }
                    entriesList.add(entryObj);
                }
            } catch (Exception e) {
                // Entries read before a failure are discarded, so the caller gets either the full
                // list or an exception.
                if (entriesList != null) {
                    entriesList.clear();
                    entriesList = null;
                }
                throw e;
            } finally {
                // Close failures are ignored so they cannot replace the returned list or an
                // exception already being thrown.
                try {
                    if (inputReader != null) {
                        inputReader.close();
                        inputReader = null;
                    }
                    if (bais != null) {
                        bais.close();
                        bais = null;
                    }
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            throw new IllegalArgumentException("Part atom byte stream is invalid");
        }
        return entriesList;
    }

    /**
     * Reads each listed file fully into memory and parses it; any failure moves on to the next
     * file.
     */
    public static void main(String[] args) {
        String[] filesToParse = new String[] { "C:\\test0.xml", "C:\\test1.xml", "C:\\test2.xml", "C:\\test3.xml", "C:\\test4.xml" };
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        for (int i = 0; i < filesToParse.length; i++) {
            try {
                String currentFile = filesToParse[i];
                fis = new FileInputStream(currentFile);
                baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = -1;
                do {
                    len = fis.read(buf);
                    if (len > 0) {
                        baos.write(buf, 0, len);
                    }
                } while (len != -1);

                ArrayList<Entry> entriesList = readPartAtom(baos.toByteArray());
                baos.close();
                baos = null;
                entriesList.size();
            } catch (Exception e) {
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
