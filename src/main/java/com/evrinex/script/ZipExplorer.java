package com.evrinex.script;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Copies an XML file line by line. A line holding both ` href="` and ".zip" is followed by an
 * <A:links> block listing every entry of that zip. A self-closing link is reopened for the block
 * and then closed with </link>; an open one keeps its own closing tag on a later line.
 */
public class ZipExplorer
{
    public static void main(String[] args) throws Exception
    {
        BufferedReader is = null;
        Writer os = null;

        try
        {
            is =
                    new BufferedReader(new InputStreamReader(new FileInputStream("/data/partatom/initialtemp/temp25/adsk_acad-mep_2008.xml"),
                                                             "UTF-8"));
            os =
                    new OutputStreamWriter(new FileOutputStream("/data/partatom/initialtemp/temp26/adsk_acad-mep_2008.xml"),
                                           "UTF-8");

            String line;
            while ((line = is.readLine()) != null)
            {
                // a link to a zip file gets the zip's entries as nested links.
                int startIndex;
                String internalLink = null;
                if ((startIndex = line.indexOf(" href=\"")) != -1 &&
                    line.contains(".zip"))
                {
                    // The +7 skips the 7 characters of ` href="`. For example, `<link
                    // href="{hosted}/a/b.zip"/>` gives "{hosted}/a/b.zip".
                    internalLink =
                            line.substring(startIndex + 7, line.indexOf("\"",
                                                                        startIndex +
                                                                        8));
                    // remove the /> of a self-closing link; an open link is written as it is
                    boolean selfClosing = line.lastIndexOf("/>") != -1;
                    if (selfClosing)
                        line = line.substring(0, line.lastIndexOf("/>")) + ">";
                    os.write(line);
                    os.write("\n");
                    os.write("            <A:links>\n");

                    // The {hosted} placeholder becomes a local path. For example,
                    // "{hosted}/a/b.zip" becomes "/data/content/a/b.zip".
                    internalLink = replaceHosted(internalLink);
                    // The prefix is the zip's directory with its trailing slash, for example
                    // "/data/content/a/".
                    List<String> files =
                        getFilenames(internalLink, internalLink.substring(0,
                                                                          internalLink.lastIndexOf("/") +
                                                                          1));
                    for (String externalURL : files)
                    {
                        os.write("                <link ");
                        // Any entry with ".dwg" anywhere in its name, in any case, gets the design
                        // rel and the dwg type.
                        if (externalURL.toLowerCase().contains(".dwg"))
                            os.write("rel=\"design\"  type=\"application/dwg\" ");
                        os.write("href=\"" + externalURL + "\"/>\n");
                    }
                    os.write("            </A:links>\n");
                    // Only a link that was self-closing is closed here, always with </link>,
                    // whatever element the rewritten line opened.
                    if (selfClosing)
                        os.write("        </link>\n");
                }
                else
                {
                    os.write(line);
                    os.write("\n");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The writer is closed before the reader, so output already written up to a failure is
            // kept.
            if (os != null)
                os.close();
            if (is != null)
                is.close();
        }
    }

    /**
     * An entry name that starts with trim loses it. For example, with trim "/data/content/a/",
     * the entry "/data/content/a/x.dwg" becomes "x.dwg". A name relative to the archive, such as
     * "x.dwg", is kept as it is.
     */
    private static List<String> getFilenames(String filename, String trim) throws Exception {
        ZipInputStream is = null;
        try
        {
            is = new ZipInputStream(new FileInputStream(filename));
            ZipEntry zipEntry = null;

            List<String> fileList = new ArrayList<String>();
            while ((zipEntry = is.getNextEntry()) != null)
            {
                fileList.add(!zipEntry.getName().startsWith(trim) ? zipEntry.getName() :
                             zipEntry.getName().subSequence(trim.length(),
                                                            zipEntry.getName().length()).toString());
            }
            return fileList;
        }
        finally
        {
            if (is != null)
                is.close();
        }
    }

    private static String replaceHosted(String internalLink)
    {
        return internalLink.replaceAll("\\{hosted\\}", "/data/content");
    }
}
