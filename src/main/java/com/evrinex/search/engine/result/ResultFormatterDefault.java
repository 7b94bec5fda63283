/*
 * Turns one page of Lucene hits into a SearchResults of SearchHits rows, plus a semicolon-joined
 * taxonomy path for the query's category. format slices the collector's ScoreDoc array from
 * startAt and reads each stored document's fields. It falls back to the properties XML for the
 * featured and approved flags, and builds a downloads summary from the links field. The summary
 * orders extensions by the rank table loaded once from configuration in the static block. Any
 * exception during formatting discards the whole page and returns an empty SearchResults.
 */
package com.evrinex.search.engine.result;

import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.Link;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.handlers.CommandGetTaxonomyNodes;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.json.JSONObject;

public class ResultFormatterDefault implements IResultFormatter {

    private static final Logger logger = Logger .getLogger(ResultFormatterDefault.class);
    /**
     * Orders the TreeMap of extension counts by plain case-sensitive string order, which also
     * fixes the order in which unlisted extensions receive their ranks in format.
     */
    StringSortAsc strSorter = new StringSortAsc();

    /**
     * Maps each lowercased extension to its position in the semicolon list of
     * com.evrinex.search.detail.links.order; every format call copies it before adding entries, so
     * this table only changes here.
     */
    private static HashMap<String,Integer> _linkTypeSortOrderMap = new HashMap<String,Integer>();

    /**
     * Will enable the code to parse the 'baked_attribute_xml' XML into part nodes.
     */
    protected static boolean addBakedAttributesPartNodes = PropertiesManager.getProperties().
            getBooleanProperty(
            "com.evrinex.search.engine.ResultFormatterDefault.addBakedAttributesPartNodes", false);


    static
    {
        try{
            // With the property unset, split on an empty string yields one empty element, so the
            // map still gets the entry "" at rank 0 and the rank-based sort in format still runs;
            // "dwg;RFA" gives {dwg=0, rfa=1}.
            String[] linkTypeSortOrderList = PropertiesManager.getProperties().
                    getProperty("com.evrinex.search.detail.links.order","").split(";");

            if(linkTypeSortOrderList != null)
            {
                for(int i=0;i<linkTypeSortOrderList.length;i++)
                _linkTypeSortOrderMap.put(linkTypeSortOrderList[i].toLowerCase(), new Integer(i));
            }

        }
        catch(Exception e)
        {
           logger.error("Exception thrown in static initializer: " + e.getMessage(), e); 
           e.printStackTrace();
        }
    }//static initializer

    public void extractAttributes(DrillDown dd, SearchHits hit, Document document) {

        String value = document.get(dd.category);
        if (value == null) {
            value = "";
        }
        value = value.replace("_", " ");
    }

    /**
     * Builds the path root first by recursing on the parent before appending anything. Each
     * non-root category adds id;label;child count; followed by its display info from
     * CommandGetTaxonomyNodes. The root has no label, so it adds its id, the description of the
     * taxonomy with that id from TaxonomyCache, and ;0;0;0;. Recursion depth equals the depth of
     * cat in the tree.
     */
    void generateTaxonomyHeirarchyString(StringBuilder buffer, TaxonomyCategory cat){
        
        if(cat.getParent() !=null ){
            
            generateTaxonomyHeirarchyString(buffer, cat.getParent());                
        }   
        buffer.append(cat.getId());
        buffer.append(";");
        if(cat.getParent() != null) {
            buffer.append(cat.getLabel());
            buffer.append(";");
            buffer.append(cat.getChildren().size());
            buffer.append(";");

            String catInfo = CommandGetTaxonomyNodes.internalAppendDisplayInfo(cat);
            buffer.append(catInfo);
         } else {
            //the root is special case it has no title, or image info at all, so we fetch the top info from the taxonomy cache.
            buffer.append(TaxonomyCache.getInstance().getTaxonomy(cat.getId()).getDescription());
            buffer.append(";0;0;0;");
        }
    } 
    public ISearchResult format(IResultCollector collector, int startAt, int MaxResult) {


        SearchResults result = new SearchResults();
        SearchHits[] rawHits = null;
        boolean hasHeightAttri = false;
        boolean hasWidthAttri = false;
        boolean hasMaterialAttri = false;       
        try {

            // A category id that resolves to nothing leaves taxonomyHierarchy null.
            TaxonomyCategory cat = TaxonomyCache.getCategoryById(collector.getQuery().getTaxnonomyCategory());

            StringBuilder catHierarchy = new StringBuilder();
            //walkup the tree to build the hierarchy
            //traverse up from cat.getparent until you reach the root
            if(cat != null) {

                generateTaxonomyHeirarchyString(catHierarchy, cat);                

                //remove the trailing characters
                result.taxonomyHierarchy = catHierarchy.toString();
                // Trims the last two characters of the full path string before storing it.
                result.taxonomyHierarchy = result.taxonomyHierarchy .substring(0, result.taxonomyHierarchy.length() - 2);
                        
            }           

            int start = startAt;
            ScoreDoc[] scoreDocs = collector.hits();

            // Clamps the page end to the hit count: with 25 hits, startAt 20 and MaxResult 10, end
            // is 25 and the page holds 5 hits. A startAt past the hit count gives a negative array
            // size, which the outer catch turns into an empty result.
            int end = (startAt + MaxResult) > scoreDocs.length ? scoreDocs.length : start + MaxResult;
            rawHits = new SearchHits[end - start];

            // count indexes rawHits from 0 while i walks the global hit positions.
            int count = 0;

            Document document = null;
            for (int i = start; i < end; i++) {

                rawHits[count] = new SearchHits();
                document = collector.getDocument(scoreDocs[i].doc);


                rawHits[count].title = document.get("title");

                String typeOfContent = document.get("typeofcontent");
                // Any value other than "ugc" is reported as "nonugc"; a document without the field
                // throws here and empties the whole page.
                rawHits[count].typeOfContent = (typeOfContent.equals("ugc"))? typeOfContent: "nonugc";

                rawHits[count].manufacturer = document.get("manufacturer");
                rawHits[count].adaCompliant = (document.get("ada_compliant_attrib_val") != null) ?
                 document.get("ada_compliant_attrib_val") : "";
                rawHits[count].featuredContent = (document.get("featuredcontent") != null) ?
                 document.get("featuredcontent") : "";

                /***
                 * READ THE FEATURED XML FOR LIGHTHOUSE AND APPROVED FLAGS..
                 */
                String xmlProperties = document.get("properties");
                // The properties XML is read only when present; without it approved keeps its
                // initial "" rather than "false".
                if(!StringUtil.isEmpty(xmlProperties))
                {
                    try{
                        // read the properties XML into a map
                        Map<String,String> properties = (Map<String,String>)XMLIndexMarshaller.getInstance().fromXML(xmlProperties);

                        // if this hasn't been set from the 'featuredcontent' field, try loading from 'properties' now
                        if(StringUtil.isEmpty(rawHits[count].featuredContent))
                        {
                            rawHits[count].featuredContent = (properties.get("isLighthouse") == null) ? "false" :
                             properties.get("isLighthouse"); // last ditch effort to get some value out of these fields..
                        }

                        rawHits[count].approved = (properties.get("isApproved") == null) ? "false" : properties.get("isApproved");
                    }catch(Exception e)
                    {
                        // A malformed properties XML is only logged; the hit keeps the
                        // featuredContent and approved values it already had, and formatting
                        // continues.
                        logger.warn("Properties could not be loaded... xmlProperties is: '" + xmlProperties + "'.", e);
                    }
                }

                rawHits[count].leedCredits = (document.get("leed_credits_attrib_val") != null) ?
                 document.get("leed_credits_attrib_val") : "";

                rawHits[count].thumbLink = HttpUtils.getCloudfrontURL(document.get("THUMB"));
                // A null URL from the helper becomes an empty string, so later code and the output
                // see "" rather than null.
                if( rawHits[count].thumbLink == null){
                    rawHits[count].thumbLink = "";
                }

                String feedId = document.get("feed_id");

                if (feedId != null) {

                    // Feeds whose id starts with "adsk" get a fixed library name as both
                    // manufacturer and source, overriding the manufacturer field. Other feeds take
                    // element 1 of the "t" array in the feed_tuple JSON, and a missing or
                    // malformed tuple throws and empties the page.
                    if (feedId.startsWith("adsk")) {
                        rawHits[count].manufacturer = "Autodesk Library";
                        rawHits[count].contentSource = "Autodesk Library";
                    } else {
                        JSONObject feed = new JSONObject(document.get("feed_tuple"));
                        rawHits[count].contentSource = feed.getJSONArray("t").getString(1);
                    }

                    // providedBy is set only when the document has a feed_id; otherwise it stays
                    // null.
                    rawHits[count].providedBy = document.get("providedby");
                }
                rawHits[count].id = document.get("ID");                
                rawHits[count].URL = document.get("URL");
                /**
                 * Extract PartNodes
                 * Enabled by: 'com.evrinex.search.engine.ResultFormatterDefault.addBakedAttributesPartNodes' property
                 */
                if(addBakedAttributesPartNodes)
                {
                    // Part nodes are parsed only when the addBakedAttributesPartNodes property is
                    // true; otherwise partNodes stays null.
                    rawHits[count].partNodes = SearchHits.extractParts(document.get("baked_attribute_xml"));
                }

                int renderedLinkCount = 0;             
                // Keys are kept exactly as stored, so "DWG" and "dwg" are counted as separate
                // extensions.
                TreeMap<String, Integer> exts = new TreeMap<String, Integer>(strSorter);

                Link[] links = SearchHits.extractLinks(document.get("links"));
                if(links != null)
                {
                    for (Link link : links) {
    
                        // hosted thumbnails replace the thumb link, other renderable links are counted per extension
                        if(link.type.equals("THUMBHOSTED"))
                        {
                            // The thumbnail is the href up to its last dot plus ".thumb", e.g.
                            // "files/a.png" becomes "files/a.thumb", and a later THUMBHOSTED link
                            // replaces an earlier one. An href without a dot makes substring
                            // throw, ending the page in the outer catch.
                            rawHits[count].thumbLink = link.href.substring(0, link.href.lastIndexOf(".")) + ".thumb";
                        }else{
    
                            // These are substring tests, not equality: any extension containing
                            // "com", "net" or "bmp" anywhere is left out of the summary, whether
                            // or not it renders.
                            if (!link.extension.contains("com") && !link.extension.contains("net")  && !link.extension.contains("bmp"))
                            {
                                // Only rendered links count. renderedLinkCount ends up equal to the sum of the
                                // counts in exts.
                                if(link.render){
                                renderedLinkCount++;
                                if (exts.get(link.extension) != null) {
                                    exts.put(link.extension, new Integer(exts.get(link.extension).intValue() + 1));
                                } else {
                                    exts.put(link.extension, new Integer(1));
                                }
                                }
                            }
                        }
                    }
                }

                StringBuffer sb = new StringBuffer();
                if (exts.size() > 0) {
                    ArrayList<String> customSortedExtensions = new ArrayList<String>(exts.keySet());

                    // work on a copy so the configured order map is not modified
                    final HashMap<String,Integer> localLinkOrderMap = new HashMap<String,Integer>(_linkTypeSortOrderMap);
                    for(int z = 0; z < customSortedExtensions.size(); z++)
                    {
                        // Gives each extension missing from the table the next rank, size()+1, in
                        // the TreeMap's ascending order. Unlisted extensions therefore sort
                        // alphabetically among themselves and, when the configured list has no
                        // duplicates, after the listed ones. Example: table {dwg=0, rfa=1} and
                        // extensions dwg, pdf, rfa; pdf gets rank 3, and the sorted order is dwg,
                        // rfa, pdf.
                        if(localLinkOrderMap.size() > 0 && !localLinkOrderMap.containsKey(customSortedExtensions.get(z).toLowerCase()))
                            localLinkOrderMap.put(customSortedExtensions.get(z).toLowerCase(), localLinkOrderMap.size()+1);
                    }

                    if (localLinkOrderMap.size() > 0)
                    {
                        Collections.sort(customSortedExtensions,new Comparator<String>() {
                            public int compare(String l1, String l2) {

                                    Integer lhs = localLinkOrderMap.get(l1.toLowerCase());
                                    Integer rhs = localLinkOrderMap.get(l2.toLowerCase());  
                                
                                 // Every extension was given a rank in the loop above, so neither
                                 // lookup returns null here.
                                 return lhs.compareTo(rhs);
                            }
                         });
                    }

                    // Produces text such as "3 Total: 2 DWG; 1 PDF; ", with the per-extension
                    // counts in rank order, each extension upper-cased and followed by "; ".
                    sb.append(renderedLinkCount);
                    sb.append(" Total: ");

                    for (String key : customSortedExtensions) {
                        sb.append(exts.get(key));
                        sb.append(" ");
                        sb.append(key.toUpperCase());
                        sb.append("; ");
                    }
                } else {
                    // Also chosen when every link was a hosted thumbnail, was filtered by
                    // extension, or was not rendered.
                    sb.append("No Downloads Available");
                }
                rawHits[count].downloads = sb.toString();
                count++;
            }
            // Only the hits are stored; format does not set resultCount.
            result.SearchHits = rawHits;
        } catch (Exception e) {
            logger.error("Fail to format search results", e);
            // Replacing result drops the hits already formatted and any taxonomyHierarchy set
            // above.
            result = new SearchResults();
        }        
        return result;
    }


    class StringSortAsc implements Comparator<String> {

        public int compare(String o1, String o2) {
            // Natural String order, so uppercase letters sort before lowercase ones.
            return o1.compareTo(o2);
        }
    }
}
