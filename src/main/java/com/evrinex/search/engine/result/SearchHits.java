/*
 * Holds one formatted search hit as public fields and provides static helpers that parse the
 * stored index fields it is built from. A static block loads three semicolon-separated properties
 * once: extension ranks for link order, extensions to drop, and iDropable extensions. extractLinks
 * unmarshals the links XML and removes links with a dropped extension. It then re-resolves and
 * re-encodes every href, sets the iDropable flag, and sorts by title and then by extension rank.
 * extractTuple and extractParts parse the feed tuple JSON and the parts XML, returning defaults or
 * null instead of throwing.
 */
package com.evrinex.search.engine.result;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.Link;
import com.evrinex.search.common.index.Part;
import com.evrinex.search.common.index.RenderView;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.search.engine.ISearchHit;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SearchHits implements ISearchHit {

    private static final Logger LOGGER = Logger.getLogger(SearchResults.class);
    /**
     * Matched exactly and case-sensitively against link.extension; extractLinks removes links
     * whose extension is listed.
     */
    private static final HashSet<String> INVALID_EXTENSIONS = new HashSet<String>();
    private static final HashMap<String,Integer> LINK_TYPE_SORT_ORDER_MAP = new HashMap<String,Integer>();
    private static final HashSet<String> I_DROPABLE_EXTENSIONS = new HashSet<String>();

        /**
         * String fields initialised here to "" stay "" when the document lacks the data; the
         * others stay null.
         */
        public String thumbLink = "";
  public String featuredContent = "";
        public String approved = "";
        public String leedCredits = "";
        public String adaCompliant = "";  
        public String title;
        public String manufacturer;
        public String contentSource;
        public String providedBy;
        public String typeOfContent = ""; 
        public Part[] partNodes;
        public String downloads;
        public String id;
        public String URL;

        static{
        try{
            String[] linkTypeSortOrderList = PropertiesManager.getProperties().getProperty("com.evrinex.search.detail.links.order","").split(";");

            if(linkTypeSortOrderList != null)
            {
                for(int i=0;i<linkTypeSortOrderList.length;i++)
                LINK_TYPE_SORT_ORDER_MAP.put(linkTypeSortOrderList[i].toLowerCase(), new Integer(i));
            }

            // An unset property splits into one empty element, so the set holds "" and
            // extractLinks then removes links whose extension is empty.
            String[] extensions  = PropertiesManager.getProperties().
                    getProperty("com.evrinex.search.results.invalidfiletypes","").split(";");

            if(extensions != null)
            {
                for(String ext : extensions) INVALID_EXTENSIONS.add(ext);
            }

            // An unset property leaves one empty entry here, which isDropable skips by its length
            // check.
            String[] idropableExtensions  = PropertiesManager.getProperties().
                    getProperty("com.evrinex.idropable.extensions","").split(";");

            if(idropableExtensions != null)
            {
                for(String ext : idropableExtensions) I_DROPABLE_EXTENSIONS.add(ext);
            }

        }
        catch(Exception e)
        {
           LOGGER.error("Exception thrown in static initializer: " + e.getMessage(), e);
           e.printStackTrace();
        }
    }
    /**
     * Fills the three slots from the first three strings of the JSON "t" array, in order. Any
     * failure is logged and leaves the unfilled slots as "", so a two-element array yields [t0,
     * t1, ""].
     */
    public static String[] extractTuple(String data) {

        String[] result = new String[3];
        result[0] = "";
        result[1] = "";
        result[2] = "";

        try {
            JSONObject tuple = new JSONObject(data);
            result[0] = tuple.getJSONArray("t").getString(0);
            result[1] = tuple.getJSONArray("t").getString(1);
            result[2] = tuple.getJSONArray("t").getString(2);

        } catch (Exception e) {
            LOGGER.error(e);    
        }
        return result;
    }

    public static Link[] extractLinks(String data) {
        try {
            
            // A null list from the marshaller skips the processing below but makes toArray throw,
            // so the method returns null.
            ArrayList<Link> links = (ArrayList<Link>) XMLIndexMarshaller.getInstance().fromXML(data);
            // Copied per call so ranks added for this hit's unlisted extensions stay out of the
            // shared table.
            final HashMap<String,Integer> localLinkOrderMap = new HashMap<String,Integer>(LINK_TYPE_SORT_ORDER_MAP);
            Set toRemove = new HashSet();
            if(links != null)
            {
                for (Link link : links)
                {
                    /* if the link has an invalid extension, remove it from the results list. */
                    if (INVALID_EXTENSIONS.contains(link.extension))
                    {
                        toRemove.add(link);
                        continue;
                    }

                    // Decoding first, resolving, then encoding in UTF-8 leaves the href encoded
                    // once; the thumbnail and each render view get the same treatment.
                    link.href = URLEncoder.encode(URLUtil.resolveHostedInURL(URLDecoder.decode(link.href,"UTF-8")),"UTF-8");
                    if(link.thumbnail != null){
                        link.thumbnail = URLEncoder.encode(URLUtil.resolveHostedInURL(URLDecoder.decode(link.thumbnail,"UTF-8")),"UTF-8");
                    }
                    // set the iDropable flag
                    if(isDropable(link.extension))
                    {
                        link.isDropable = true;
                    }
                    else
                    {
                        link.isDropable = false;
                    }
                    
                    // Unlisted extensions get rank size()+1 in the order links are first met. They
                    // therefore sort among themselves by first appearance and, with a
                    // duplicate-free configured list, after the configured ones.
                    if(localLinkOrderMap.size() > 0 && !localLinkOrderMap.containsKey(link.extension.toLowerCase()))
                        localLinkOrderMap.put(link.extension.toLowerCase(), localLinkOrderMap.size()+1);

                    if(link.renderviews != null){
                        for(RenderView view : link.renderviews){
                            view.href = URLEncoder.encode(URLUtil.resolveHostedInURL(URLDecoder.decode(view.href, "UTF-8")),"UTF-8");

                            try
                            {
                                // A render view whose href ends in an iDropable suffix marks the
                                // whole link and replaces its extension with the text after the
                                // view's last dot, e.g. "model.abc" gives "abc". The extension
                                // changes after its rank was assigned, so the new one may have no
                                // rank.
                                if(isDropable(view.href))
                                {
                                    link.isDropable = true;            
                                    link.extension = view.href.substring(view.href.lastIndexOf(".")+1);
                                }
                            }
                            catch(Exception e)
                            {
                                LOGGER.warn("exception thrown while checking iDropable for link.renderviews: view.href is '" + view.href + "'", e);
                            }
                        }
                    }
                }

                // remove all INVALID_EXTENSIONS
                if(!toRemove.isEmpty()) links.removeAll(toRemove);

                // Collections.sort is stable, so the extension sort below keeps this title order
                // among links of equal rank. A null title throws, and the method returns null.
                Collections.sort(links,new Comparator<Link>() {
                   public int compare(Link l1, Link l2) {
                        return (l1.title.compareToIgnoreCase(l2.title));
                  }
                });

                if (localLinkOrderMap.size() > 0)
                {
                    Collections.sort(links,new Comparator<Link>() {
                        public int compare(Link l1, Link l2) {

                                Integer lhs = localLinkOrderMap.get(l1.extension.toLowerCase());
                                Integer rhs = localLinkOrderMap.get(l2.extension.toLowerCase());

                                // Links whose extension has no rank, which can happen after a
                                // render view changed it, sort before every ranked link.
                                if (lhs == null)
                                    return (rhs == null) ? 0 : (-1);
                                else if (rhs == null)
                                    return (1);
                                else
                                    return lhs.compareTo(rhs);
                    }
                    });
                }

            }
            
            return links.toArray(new Link[0]);

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    /**
     * Check if a file name or extension ends with one of the configured iDropable extensions.
     * @param name - the file name or extension to check
     * @return true: name is iDropable | false: name is not iDropable.
     */
    private static boolean isDropable(String name)
    {
        if (StringUtil.isEmpty(name) || I_DROPABLE_EXTENSIONS == null || I_DROPABLE_EXTENSIONS.isEmpty())
        {
            return false;
        }
        else
        {
            // Only the name is lowercased, so configured entries containing uppercase never match.
            // This is a plain suffix test, so entry "abc" matches both "abc" and "model.abc".
            name = name.toLowerCase();
            for(String ext : I_DROPABLE_EXTENSIONS)
            {
                // Skipping empty entries matters because endsWith("") is true for every name.
                if (ext.length() > 0 && name.endsWith(ext))
                    return true;
            }
            return false;
        }
    }

    public static Part[] extractParts(String data)  {
        try{            
            ArrayList<Part> parts = (ArrayList<Part>) XMLIndexMarshaller.getInstance().fromXML(data);

            // Data that unmarshals to nothing gives null, the same as a parse failure.
            if(parts == null) return null;

            return parts.toArray(new Part[0]);
        }
        catch(Exception e)
        {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    
    /**
     * Prints the XML form of an empty hit, showing how the marshaller lays out these fields.
     */
    public static void main(String[] argv) {
        SearchHits h = new SearchHits();        
        System.out.println(XMLIndexMarshaller.getInstance().toXML(h));
    }
}
