/*
 * Prints the filename pattern under which an entry is stored, built from a feed id and entry id
 * typed at the console. It makes the entry id unique with EntryUtil and encodes it with
 * EntryEncoder.
 */
package com.evrinex.script;

import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FindEncodedEntry {
    
    public static void main(String[] args) throws Exception {
        System.out.print("Enter your feedID: ");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String feedId = reader.readLine();
        System.out.print("Enter your entryID: ");
        String entryId = reader.readLine();
        System.out.println();
        System.out.println("The feedId you entered is: '" + feedId + "'");        
        System.out.println("The entryId you entered is: '" + entryId + "'");
        
        entryId = EntryUtil.getUniqueEntryID(entryId, feedId);
        
        System.out.println("The unique entryId: '" + entryId + "'");
        
        String encodedVal = EntryEncoder.encode(feedId, entryId, null);
        
        // Keeps the encoded value up to and including its first hyphen; with no hyphen the prefix
        // is empty and the pattern becomes *.xml.
        encodedVal = encodedVal.substring(0, encodedVal.indexOf("-") + 1);
        
        System.out.println("The encoded file id is: '" + encodedVal + "*.xml" + "'");
        System.out.println();
    }

}
