/*
 * Collects URLEnriched records in memory and turns them into sitemap XML through one shared,
 * statically configured XStream instance. Callers add entries with addURL, then either take the
 * string from toXML or write a file with save, which calls toXML; clear empties the set for reuse.
 * The static fromXML methods read such XML back into a list without touching any instance.
 */
package com.evrinex.report.tools.localsitemap;

import com.evrinex.search.seo.sitemap.ChangeFrequency;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class URLSet {
    private static final Logger LOGGER = Logger.getLogger(URLSet.class);
    /**
     * Shared by every instance and by the static readers, so the aliases and permissions set below
     * apply to all of them.
     */
    private static final XStream xstream = new XStream();

    static {
        xstream.alias("url", URLEnriched.class);
        xstream.alias("urlset", List.class);
        // Permissions start by denying every type, then allow null, primitives and the listed
        // classes, so fromXML rejects XML that names any other class.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {String.class, URLEnriched.class, List.class, ArrayList.class});
    }

    private ArrayList<URLEnriched> urls = new ArrayList<URLEnriched>();
    /**
     * Counts addURL calls since the last clear; entries added through the list returned by getURLs
     * are not counted.
     */
    private int urlCount = 0;

    public void addURL(URLEnriched url) {
        this.urls.add(url);
        this.urlCount ++;
    }

    public void save(String filePath) {
        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write(this.toXML());
            writer.flush();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    public String toXML() {
        // Adds the sitemap namespace only to the first opening urlset tag.
        return xstream.toXML(urls).replaceFirst("<urlset>", "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">");
    }

    public static List<URLEnriched> fromXML(InputStream input) {
        return (List<URLEnriched>) xstream.fromXML(input);
    }
    
    public static List<URLEnriched> fromXML(String xmlContent) {
        return (List<URLEnriched>) xstream.fromXML(xmlContent);
    }

    public List<URLEnriched> getURLs() {
        return this.urls;

    }

    public void clear() {
        this.urls.clear();
        this.urlCount = 0;
    }

    public int getUrlCount() {
        return this.urlCount;
    }

    public static void main(String[] args) {
        URLSet urlSet = new URLSet();
        URLEnriched url = new URLEnriched();
        url.changefreq = ChangeFrequency.weekly.toString();
        url.lastmod = "2008-03-12";
        url.loc = "http://etst/test";
        url.priority = 1f;
        urlSet.addURL(url);
        URLEnriched url1 = new URLEnriched();
        url1.changefreq = ChangeFrequency.weekly.toString();
        url1.lastmod = "2008-03-22";
        url1.loc = "http://etst/test";
        url1.priority = 2f;
        urlSet.addURL(url1);

        System.out.println(urlSet.toXML());
        urlSet.save("c:\\1111.xml");
    }
}
