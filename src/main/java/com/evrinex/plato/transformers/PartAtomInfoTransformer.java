/*
 * Turns the rows of a part-atom data source into Seek Entry objects, grouped into one feed. The
 * caller sets company information and a source reader, then calls getEntries. That builds a
 * template parser for the template type and the reader's source type, validates the parsed feed,
 * and builds one entry per row from its attributes: integer-keyed specified attributes and
 * name-keyed custom attributes, paired by row position. Entries that name the same parent are then
 * merged into their family entry, and each entry is linked to the feed built from the company
 * profile. The result is cached until a new reader is set; any failure clears the cached state and
 * rethrows.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.IValidationInfoCollector;
import com.evrinex.framework.validation.IValidationInfoProvider;
import com.evrinex.framework.validation.ValidationUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.profile.Company;
import com.evrinex.plato.profile.Supplier;
import com.evrinex.plato.validation.CustomAttributeValidationObject;
import com.evrinex.plato.validation.FeedValidationObject;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.entry.Product;
import com.evrinex.seek.common.validation.EntryValidationMessage;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The class that is responsible for transforming the part atom info from any data source to 
 * a Seek acceptable format
 * 
 *
 */
public class PartAtomInfoTransformer implements IPartAtomInfoTransformer{

    /**
     * Values treated as "not applicable". isValidAttributeValue compares trimmed values against
     * them exactly, so "N/a" or "NA" still count as real values.
     */
    private static final HashSet<String> unacceptableValuesForAttributes;

    static
    {
        unacceptableValuesForAttributes = new HashSet<String>() ;
        unacceptableValuesForAttributes.add("N/A") ;
        unacceptableValuesForAttributes.add("n/a") ;
    }

    private static final Logger LOGGER = Logger.getLogger(PartAtomInfoTransformer.class);

    /**
     * This stays null until the first row is turned into an entry, or until a transformation
     * completes without any entries.
     */
    private ArrayList<Entry> entries = null;

    /**
     * Supplies the flattened rows plus the author, company and updated time used for every entry;
     * getEntries throws while this is null.
     */
    private IPartAtomSourceReader partAtomSourceReader = null;

    // this is set to true when the transformation done in this class by creating part/family entries

    private boolean isAlreadyTransformed = false;

    /**
     * Paired with the reader's type to choose a template parser; the constructor always replaces
     * this unknown default.
     */
    private TemplateParserFactory.DataSourceTemplateType templateType = TemplateParserFactory.DataSourceTemplateType.DATA_SOURCE_TEMPLATE_UNKNOWN;

    // the part/subpart to which the parent  family name and the index into entries
    // this is required for assigning parts to thei right family

    private HashMap<String, ArrayList<Integer>> familyOrPartNameToIndexInEntries = new HashMap<String, ArrayList<Integer>> () ;

    /**
     * Built by createFeed only when feedID is non-empty; every entry then points at this one
     * object.
     */
    private Feed feed = null;
    /**
     * A null or empty id means createFeed builds no feed, so entries get no feed id.
     */
    private String feedID;
    private String companyName;
    private String feedTitle;
    private String supplierName;
    private String supplierLogo;
    private String supplierWeb;
    /**
     * Receives the feed-level validation result and one result per custom attribute; a failed
     * custom-attribute validation keeps that attribute off the item.
     */
    private IValidationInfoCollector validationInfoCollector;

    /**
     * Only the template type and collector are fixed here; the reader and company details arrive
     * later through their setters.
     */
    public PartAtomInfoTransformer (TemplateParserFactory.DataSourceTemplateType type, IValidationInfoCollector validationInfoCollector) 
    {
        templateType = type;
        this.validationInfoCollector = validationInfoCollector;
    }
    
    /**
     * The feed id is always stored. The title and supplier logo and name are filled only when a
     * non-empty company name loads a profile, and createFeed later copies them into the feed.
     */
    @Override
    public void setCompanyInformation(String feedID, String companyName) 
    {
        this.feedID = feedID;
        this.companyName = companyName;
        // With no company name, feedTitle and the supplier fields keep whatever values they
        // already had.
        if (StringUtil.isEmpty(companyName)) {
            return;
        }
        Company company = null;
        // A failed profile load is only logged as a warning, so the transformation can still run
        // without feed title or supplier details.
        try {
            company = Company.loadProfile(companyName);
        } catch (PersistenceException e) {
            company = null;
            LOGGER.warn("Exception caught while loding compny profile", e);
        }
        if (company != null) {
            feedTitle = company.getFeedTitle();
            Supplier supplier = null;
            supplier = company.getSupplier();
            if (supplier != null) {
                supplierLogo = supplier.getLogo();
                supplierName = supplier.getName();
                supplierWeb = supplier.getWeb();
            }
        }
    }

    /**
     * Passing a null provider means no validation messages are attached to entries as content.
     */
    public ArrayList<Entry> getEntries() throws Exception
    {
        return getEntries(null);
    }

    /**
     * Runs the whole transformation on the first call and returns the cached list on later calls
     * until setPartAtomSourceReader resets it. On any failure it discards the partial list and the
     * parent index before rethrowing, so the next call starts over.
     */
    @Override
    public ArrayList<com.evrinex.seek.common.entry.Entry> getEntries(IValidationInfoProvider validationInfoProvider) throws Exception 
    {
        // Both flags are needed: after a failure entries is null and isAlreadyTransformed is still
        // false, so the next call retries instead of returning null.
        if ((entries == null) &&
                !isAlreadyTransformed) 
        {
            try 
            {
                if (partAtomSourceReader == null) 
                {
                    throw new Exception("Part Atom Source Reader is not set. Cannot proceed untill source reader is set");
                }

                // The parser depends on both the template type and the reader's source type; a
                // null result means that combination is not handled.
                ITemplateParser templateParser = 
                        TemplateParserFactory.createTemplateParser(templateType, 
                                                                   partAtomSourceReader.getType ()) ;

                if (templateParser == null) 
                {
                    throw new Exception("Cannot create the parser for given data source and given template type");
                }

                // The parser must get the flattened data before any attribute lists are requested
                // from it.
                templateParser.setFlattenedPartAtomData (partAtomSourceReader.getFlattenedPartAtomData());

                // Each list element is one row, keyed by integer attribute ids, and each id maps
                // to every value found for it in that row.
                ArrayList<HashMap<Integer, ArrayList<String>>> partAtomAttribToValueMap = templateParser.getPartAtomSpecifiedAttributes() ;

                // A source with no specified attributes cannot produce any entry, so this is
                // fatal, unlike missing custom attributes below.
                if ((partAtomAttribToValueMap == null) ||
                        partAtomAttribToValueMap.isEmpty()) {
                    throw new Exception("Part atom specified attributes not found in the data source");
                }

                // validating the overall feed data after part atom data source parsing 
                FeedValidationObject feedObject = new FeedValidationObject(partAtomAttribToValueMap);
                // The result goes to the collector; the return value is not used here, so the
                // transformation continues whatever the outcome.
                ValidationUtil.validate(feedObject, validationInfoCollector);

                // Rows of name-keyed custom attributes; fillEntries pairs the i-th one with the
                // i-th specified row.
                ArrayList<HashMap<String, ArrayList<String>>> partAtomCustomAttribToValueMap = templateParser.getPartAtomUnspecifiedAttributes();

                // not throwing exception if there is no custom attributes 
                if ((partAtomCustomAttribToValueMap == null) ||
                        partAtomCustomAttribToValueMap.isEmpty()) {
                    LOGGER.info("No custom attributes specified in the part atom data source");
                }

                // Rows that fail are skipped inside fillEntries, but an orphaned part found while
                // linking families makes this call throw.
                fillEntries (partAtomAttribToValueMap, partAtomCustomAttribToValueMap, validationInfoProvider) ;
                // If every row was skipped, entries is still null; an empty list is created so
                // success never returns null.
                if (entries == null) 
                {
                    entries = new ArrayList<com.evrinex.seek.common.entry.Entry> () ;
                }
                // Runs after fillEntries so the feed can be attached to the final, merged list of
                // entries.
                createFeed();
                // When a feed was created, every entry is linked to the same feed object and its id.
                for (com.evrinex.seek.common.entry.Entry entry: entries) {
                    if (feed != null) {
                        entry.setFeedId(feed.getId());
                        entry.setFeed(feed);
                    }
                }
                // Set only after the feed is linked, so a failure anywhere above leaves the
                // transformation retryable.
                isAlreadyTransformed = true;
            } 
            catch (Exception ex) 
            {
                // Clearing before dropping the reference also empties any list a caller may
                // already hold from this object.
                if (entries != null) 
                {
                    entries.clear() ;
                    entries = null ;
                }

                // The stored indices point into the discarded list, so they must not survive into
                // the next attempt.
                familyOrPartNameToIndexInEntries.clear() ;

                throw ex ;
            }

        }

        return entries ;
    }

    /**
     * The client who wants to transform the data should first ensure that the part atom source reader 
     * is set before calling getEntries ()
     * @param partAtomSourceReader
     */
    public void setPartAtomSourceReader (IPartAtomSourceReader partAtomSourceReader)
    {
        // A new reader invalidates everything derived from the old one: the entries, the parent
        // index and the done flag.
        if (entries != null) {
            entries.clear() ;
            entries = null ;
        }

        familyOrPartNameToIndexInEntries.clear() ;
        // Without this reset, getEntries would keep returning the previous reader's entries.
        isAlreadyTransformed = false ;

        this.partAtomSourceReader = partAtomSourceReader ;
    }

    /**
     * Fills the entries collection after carrying out transformation of the data set provided by the caller.
     * @param partAtomAttribToValueMap
     * @param partAtomCustomAttribToValueMap
     * @throws Exception
     */
    private void fillEntries (ArrayList<HashMap<Integer, ArrayList<String>>> partAtomAttribToValueMap,
                              ArrayList<HashMap<String, ArrayList<String>>> partAtomCustomAttribToValueMap,
                              IValidationInfoProvider validationInfoProvider) throws Exception
    {
        // Read once and applied to every row; the updated time is read again in createFeed for the
        // feed itself.
        String author = partAtomSourceReader.getAuthor() ;
        String company = partAtomSourceReader.getCompany() ;
        Timestamp updatedTime = partAtomSourceReader.getUpdatedTime () ;

        // The custom-attribute iterator stays null when there are none, and every row then gets a
        // null custom map.
        Iterator<HashMap<Integer, ArrayList<String>>> specifedAttribItr = partAtomAttribToValueMap.iterator() ;
        Iterator<HashMap<String, ArrayList<String>>> unspecifedAttribItr = null ;

        if ((partAtomCustomAttribToValueMap != null) && (!partAtomCustomAttribToValueMap.isEmpty()))
        {
            unspecifedAttribItr = partAtomCustomAttribToValueMap.iterator() ;
        }

        HashMap<String, Messages> entryIDToMessagesMap = null;

        // assmebling the validation messages for the attribute values in  a layered hashmap
        // key is the entry ID and the value is the messages specific to that entry
        entryIDToMessagesMap = new HashMap<String, Messages> () ;

        // With no provider the map stays empty and no entry gets validation content.
        if (validationInfoProvider != null) {
            Messages validationMessages = null;

            validationMessages = validationInfoProvider.collectValidationMessages();

            // Groups messages by entry id. For example, messages for ids A, A and B give A two
            // messages and B one; messages of other types are ignored.
            List<Message> messageList = validationMessages.getMessages() ;

            for (Message message: messageList) {

                if (message instanceof EntryValidationMessage) {
                    // casting the message to vnetry specific validation message
                    String entryID = ((EntryValidationMessage)message).getEntryID();

                    // check if the map contains the entry ID
                    Messages entryMessages = entryIDToMessagesMap.get(entryID);

                    // The first message for an id creates its Messages group; later messages for
                    // that id are appended to the same group.
                    if (entryMessages == null) {
                        // means this is the first message for this entry
                        entryMessages = new Messages(entryID, "Entry Validation Messages", "Contains validation messages related to this entry");

                        //adding the current message to entry Messages
                        entryMessages.addMessage(message);

                        entryIDToMessagesMap.put(entryID, entryMessages);
                    }
                    else {
                        entryMessages.addMessage(message);
                    }
                }
            }
        }

        // Each specified row becomes at most one entry; an exception inside the try skips just
        // that row.
        while (specifedAttribItr.hasNext())
        {
            HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs = specifedAttribItr.next() ;
            HashMap<String, ArrayList<String>> entryUnspecifiedAttribs = null ;

            // If there are fewer custom rows than specified rows, the later specified rows get no
            // custom attributes.
            if ((unspecifedAttribItr != null) &&
                    unspecifedAttribItr.hasNext ()) {
                entryUnspecifiedAttribs = unspecifedAttribItr.next() ;
            }

            try
            { 
                // Every row starts a fresh Entry; it is added to the list only after fillEntry and
                // the validation step succeed.
                com.evrinex.seek.common.entry.Entry partAtomEntry = new com.evrinex.seek.common.entry.Entry() ;

                partAtomEntry.addAuthor(author) ;

                String title = null;

                // Only the first title value is used; a row with no title gives an entry with a
                // null title.
                if ((entrySpecifiedAttribs != null) &&
                        (entrySpecifiedAttribs.get(PART_ATOM_ENTRY_TITLE) != null)) {
                    // getting the first title
                    title = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_TITLE).get(0) ;
                }

                partAtomEntry.setTitle(title) ;
                partAtomEntry.setUdpated(updatedTime) ;

                // Sets the entry id first, so the lookup of validation messages below can use
                // getId.
                fillEntry (partAtomEntry, entrySpecifiedAttribs, entryUnspecifiedAttribs) ;
            
                // Messages are looked up by the id fillEntry just set, so they land on the entry
                // whose id matches the message's entry id.
                if (null != validationInfoProvider) {
                    String entryID = partAtomEntry.getId();

                    // assinging the validation info to the entry as content
                    Messages messages = null;
                    messages = entryIDToMessagesMap.get (entryID);

                    // An entry with no messages gets an empty group, which the size check below
                    // keeps from being serialized.
                    if (messages == null) {
                        messages = new Messages(entryID, "Entry Validation Messages", "");
                    }

                    // serializing the messages only if there are messages present
                    if ((messages != null) 
                            && (!messages.getMessages().isEmpty()) && (messages.getMessages().size () > 0)) {
                        // The grouped messages become one XStream XML string, stored as XHTML
                        // content on the entry.
                        String messagesXml = XStream.getXStream().toXML(messages);
                        Content validationMessageContent = new Content () ;
                        validationMessageContent.setType(Content.Type.XHTML) ;
                        validationMessageContent.setContent(messagesXml) ;
                        partAtomEntry.addContent(validationMessageContent);
                    }
                }

                // Created lazily so the list stays null until a first row succeeds; the field's
                // own contract depends on this.
                if (entries == null) 
                {
                    entries = new ArrayList<com.evrinex.seek.common.entry.Entry> () ;
                }

                // here for efficiency collecting all the referenced part/family names along with their index in our entries 
                entries.add(partAtomEntry) ;

                String parentName = null ;

                ArrayList<String> parentNames = null;

                // A parent is linked only when exactly one parent value is given; zero or several
                // values leave the entry unlinked.
                parentNames = entrySpecifiedAttribs.get(PART_ATOM_PARENT_FAMILY_OR_PART) ;

                if ((parentNames != null) && (parentNames.size () == 1)) 
                {
                    parentName = parentNames.get(0) ;                    
                }

                // Both a family row and its part rows carry the same parent name, so all of them
                // gather under one key.
                if (! ((parentName == null) || parentName.length() <= 0)) 
                {
                    ArrayList<Integer> indicesInEntriesList = null ;

                    indicesInEntriesList = familyOrPartNameToIndexInEntries.get(parentName) ;

                    if (indicesInEntriesList == null) 
                    {
                        indicesInEntriesList = new ArrayList<Integer> () ;
                    }

                    // entries.size() - 1 is the position of the entry just added; the third entry
                    // to succeed gets index 2.
                    indicesInEntriesList.add(new Integer (entries.size() - 1)) ;

                    familyOrPartNameToIndexInEntries.put (parentName, indicesInEntriesList) ;                   
                }
            }
            catch (Exception e)
            {
                // Reading the id again may itself fail, for example when the id attribute is
                // missing, so the log then shows null.
                String entryID = null ;
                try {
                    entryID = getEntryID (entrySpecifiedAttribs) ;
                } catch (Exception idEx) {
                    entryID = null ;
                }
                // here not rethrowing the exception but skipping the entry and continuing onto the next one
                LOGGER.debug(String.format("Exception caught while creating part atom entry for %s", entryID), e) ;
            }
        }
        // Runs once after all rows, because a family row may come after the parts that name it.
        establishPartFamilyRelationships();
    }

    /**
     * fills each entry by merging the specified and unspecified attributes ... the difference between the two is as follows
     * specified attributes are those which are contained in part atom data value set and also are matching Seek attributes
     * unspecified attributes are those which are contained in data value set and are not present in Seek
     * @param partAtomEntry
     * @param entrySpecifiedAttribs
     * @param entryUnspecifiedAttribs
     */
    private void fillEntry (com.evrinex.seek.common.entry.Entry partAtomEntry,
                            HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs,
                            HashMap<String, ArrayList<String>> entryUnspecifiedAttribs) throws Exception
    {
        // getEntryID throws when the id attribute is missing; that exception propagates and the
        // row is skipped.
        partAtomEntry.setId(getEntryID (entrySpecifiedAttribs)) ;

        boolean isLightHouse = false;
        String isLightHouseStr = null;
        // A missing key makes get return null and the chained get(0) throw a NullPointerException,
        // which here just means "no value".
        try {
            isLightHouseStr = entrySpecifiedAttribs.get (ENTRY_IS_LIGHT_HOUSE).get(0);
        } catch (NullPointerException ex) {
            isLightHouseStr = null;
        }
        
        // Boolean.parseBoolean maps "TRUE" or "true" to true and any other non-empty text, such as
        // "yes", to false; an absent value leaves the flag unset.
        if (! (StringUtil.isEmpty(isLightHouseStr))) {
            isLightHouse = Boolean.parseBoolean(isLightHouseStr);
            partAtomEntry.setLighthouse(isLightHouse);
        }

        // getting the categories
        addCategories (partAtomEntry, entrySpecifiedAttribs) ;
        addSummary (partAtomEntry, entrySpecifiedAttribs) ;
        addDesignFiles (partAtomEntry, entrySpecifiedAttribs) ;

        addOtherLinks (partAtomEntry, entrySpecifiedAttribs) ;

        // The item is built last and reads getId for its messages and for custom-attribute
        // validation.
        addItem (partAtomEntry, entrySpecifiedAttribs, entryUnspecifiedAttribs) ;
    }


    /**
     * The category information is as follows the category values are at index so the constructed category is 
     * as follows
     * <category>
     *  <term>entry/term[i]</term>
     *  <label>entry/label[i]</label>
     *  <scheme>entry/scheme[i]</scheme>
     * </category>
     * @param partAtomEntry
     * @param entrySpecifiedAttribs
     * @throws Exception
     */
    private void addCategories (com.evrinex.seek.common.entry.Entry partAtomEntry,
                                   HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception
    {
        // The three lists are parallel: position i of each describes the same category.
        ArrayList<String> categoryLabels = entrySpecifiedAttribs.get(PART_ATOM_CATEGORY_LABEL) ;
        ArrayList<String> categoryTerms = entrySpecifiedAttribs.get(PART_ATOM_CATEGORY_TERM) ;
        ArrayList<String> categorySchemas = entrySpecifiedAttribs.get (PART_ATOM_CATEGORY_SCHEMA) ;

        // Read up front so the error messages can name the entry.
        String entryIDValue = getEntryID(entrySpecifiedAttribs) ;

        // A missing or empty list in any of the three throws, and fillEntries then drops the whole
        // row.
        if ((categoryLabels == null) || (categoryTerms == null) || (categorySchemas == null) ||
               (categoryLabels.size() <= 0) || (categoryTerms.size() <= 0) || (categorySchemas.size() <= 0)) {

            // an entry without a category cannot be transformed
            throw new Exception (String.format("Category schemas or cetagory labels or category terms is null or empty for entry %s",
                                               entryIDValue)) ;
        }
        
        // Iterates over the labels' length; if terms or schemas are shorter, get(i) throws and the
        // row is dropped as well.
        for (int i = 0; i < categoryLabels.size(); i++) {
            String categoryLabel = categoryLabels.get(i);
            String categoryTerm = categoryTerms.get(i);
            String categorySchema = categorySchemas.get(i);

            // checking if any of the category label/term/schema at index is not empty
            if ((categoryLabel == null) || (categoryTerm == null) || (categorySchema == null) ||
                (categoryLabel.length() <= 0) || (categoryTerm.length() <= 0) || (categorySchema.length() <= 0)) {
                // One blank member at any index rejects the whole row, not just that category.
                throw new Exception (String.format("One of the category labels or terms or schemas for entry %s is invalid", entryIDValue)) ;
            }

            Category category = new Category() ;
            category.setLabel(categoryLabel);
            category.setScheme(categorySchema);
            category.setTerm(categoryTerm);
            // Keyed by term, so labels [a,b] with terms [x,y] and schemas [s,t] give two
            // categories, x and y.
            partAtomEntry.addCategory(categoryTerm, category);
        }
    }

    /**
     * Adds each non-empty content value as a text content of the entry.
     * @param partAtomEntry
     * @param entrySpecifiedAttribs
     * @throws Exception
     */
    private void addContents (com.evrinex.seek.common.entry.Entry partAtomEntry,
                                 HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception
    {
        // Every non-empty value becomes its own TEXT content, in list order.
        ArrayList<String> contents = entrySpecifiedAttribs.get (PART_ATOM_ENTRY_CONTENT) ;

        if ((contents != null) && (contents.size() > 0))
        {
            for (int i = 0; i < contents.size(); i++)
            {
                String strContent = contents.get(i) ;

                if ((strContent != null) && (strContent.length() > 0))
                {
                    Content content = new Content () ;
                    content.setContent(strContent) ;
                    content.setType(Content.Type.TEXT) ;
                    partAtomEntry.addContent(content) ;
                }
            }
        }
    }

    /**
     * Sets the entry summary from the product description
     * @param partAtomEntry
     * @param entrySpecifiedAttribs
     */
    private void addSummary (com.evrinex.seek.common.entry.Entry partAtomEntry,
                                HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception
    {
        // here we are getting the product summary or description and populating the summary
        ArrayList<String> summary = entrySpecifiedAttribs.get (PART_ATOM_ENTRY_SUMMARY) ;

        // A summary is set only when exactly one value is present; two values leave the entry
        // without a summary.
        if ((summary != null) && (summary.size () == 1))
        {
            String strSummary = summary.get(0) ;

            if ((strSummary != null) && (strSummary.length() > 0))
            {
                partAtomEntry.setSummary(strSummary);
            }
        }
    }

    private void addDesignFiles (com.evrinex.seek.common.entry.Entry partAtomEntry,
                                    HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception
    {
        // The URL list drives the loop; every other design-file list is read at the same index i
        // and is simply skipped where it is shorter.
        ArrayList<String> designFileUrls = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_URL) ;

        if ((designFileUrls != null) && (designFileUrls.size() > 0))
        {
            ArrayList<String> designFileTypes = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_REL) ;
            ArrayList<String> designFileRelStrs = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_REL_STR) ;

            ArrayList<String> designFileProductNames = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_NAME) ;
            ArrayList<String> designFileScales = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_SCALE) ;
            ArrayList<String> designFileUnits = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_UNIT) ;
            ArrayList<String> designFileProductVersions = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_VERSION) ;

            ArrayList<String> designFileTitles = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_LINK_TITLE) ;

            int designFileCounter = -1;
            int documentFileCounter = -1;

            // An empty URL at index i creates no link, but later indices still read the other
            // lists at their own position.
            for (int i = 0; i < designFileUrls.size(); i++)
            {
                boolean isDesignFile = false;

                String designFileUrl = null;

                designFileUrl = designFileUrls.get(i) ;

                if ((designFileUrl != null) && (designFileUrl.length() > 0))
                {
                    String designFileType = null ;

                    // Relationship type for this URL, used below only when the explicit rel string
                    // leaves the relationship unknown.
                    if ((designFileTypes != null) && (designFileTypes.size() > 0) && (i < designFileTypes.size ()))
                    {
                        designFileType = designFileTypes.get(i) ;
                    }

                    String designFileRelStr = null;
                    if ((designFileRelStrs != null) && (designFileRelStrs.size () > 0) && (i < designFileRelStrs.size ()))
                    {
                        designFileRelStr = designFileRelStrs.get(i) ;
                    }
                    Link designFileLink = null ;

                    designFileLink = new Link () ;

                    // The explicit rel string wins whenever it is non-empty.
                    if ((designFileRelStr != null) && (designFileRelStr.length() > 0))
                    {
                        designFileLink.setRel(designFileRelStr);
                    }

                    // here no known relationship is specified, so falling back to the design file type
                    if (((Link.Relationship.UNKNOWN == designFileLink.getRelationship ()) && (designFileType != null) && (designFileType.length () > 0))) 
                    {
                        // The fallback applies when no rel string was set, or when the one given
                        // still leaves the link reporting UNKNOWN.
                        designFileLink.setRel(designFileType) ;
                    }

                    // Product name and version are taken from the same index as the URL and
                    // ignored when blank.
                    if ((designFileProductNames != null) && (designFileProductNames.size() > 0) && (i < designFileProductNames.size()))
                    {
                        String productName = null ;
                        productName = designFileProductNames.get(i) ;
                        if ((productName != null) && (productName.length() > 0))
                        {
                            designFileLink.setProduct(productName) ;
                        }
                    }

                    if ((designFileProductVersions != null) && (designFileProductVersions.size() > 0) && (i < designFileProductVersions.size()))
                    {
                        String productVersion = null ;
                        productVersion = designFileProductVersions.get(i) ;
                        if ((productVersion != null) && (productVersion.length() > 0))
                        {
                            designFileLink.setProductVersion(productVersion) ;
                        }
                    }

                    if ((designFileUrl != null) && (designFileUrl.length() > 0)) 
                    {
                        designFileLink.setHref(designFileUrl) ;
                    }

                    // setting the design file title
                    if ((designFileTitles != null) && (designFileTitles.size() > 0) && (i < designFileTitles.size())) {
                        String designFileTitle = null;

                        // A blank or missing title leaves the link untitled rather than empty.
                        designFileTitle = designFileTitles.get(i) ;

                        if ((designFileTitle != null) && (designFileTitle.length() > 0)) {
                            designFileLink.setTitle(designFileTitle) ;
                        }
                    }

                    if (isDesignFile) 
                    {
                        if ((designFileUnits != null) && (designFileUnits.size() > 0) && (designFileCounter < designFileUnits.size()))
                        {
                            String units = null ;
                            units = designFileUnits.get(designFileCounter) ;
                            if ((units != null) && (units.length() > 0))
                            {
                                designFileLink.setPrimaryUnit(units);
                            }
                        }

                        if ((designFileScales != null) && (designFileScales.size() > 0) && (designFileCounter < designFileScales.size()))
                        {
                            String designFileScale = null;
                            designFileScale = designFileScales.get(designFileCounter) ;
                            if ((designFileScale != null) && (designFileScale.length() > 0))
                            {
                                designFileLink.setScale(designFileScale) ;
                            }
                        }
                    }

                    // Each non-empty URL adds exactly one link, whatever optional fields it got.
                    partAtomEntry.addLink (designFileLink) ;
                }
            }
        }
    }

    /**
     * Adds the thumbnail, manufacturer web site and manufacturer logo links to the entry
     * @param partAtomEntry
     * @param entrySpecifiedAttribs
     */
    private void addOtherLinks (com.evrinex.seek.common.entry.Entry partAtomEntry,
                                   HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception
    {
        // getting  the thumbnail image
        ArrayList<String> primaryThumbnails = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_THUMB_URL) ;

        // Every non-empty thumbnail value becomes its own link, so a row can carry several
        // thumbnails.
        if ((primaryThumbnails != null) && (primaryThumbnails.size() > 0))
        {
            for (int i = 0; i < primaryThumbnails.size(); i++)
            {
                String thumbnail = primaryThumbnails.get(i) ;

                if ((thumbnail != null) && (thumbnail.length() > 0))
                {
                    Link thumbnailLink = new Link () ;
                    thumbnailLink.setHref(thumbnail) ;
                    thumbnailLink.setRel(PART_ATOM_ENTRY_LINK_THUMB) ;
                    partAtomEntry.addLink(thumbnailLink) ;
                }
            }
        }

        ArrayList<String> manufacturerWebList = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_MANUF_WEB_URL) ;

        if ((manufacturerWebList != null) && (manufacturerWebList.size() > 0))
        {
            for (int i = 0; i < manufacturerWebList.size(); i++)
            {
                String manufacturerWeb = manufacturerWebList.get(i) ;

                if ((manufacturerWeb != null) && (manufacturerWeb.length() > 0)) 
                {
                    Link manufWebLink = new Link () ;
                    manufWebLink.setHref(manufacturerWeb) ;
                    // The manufacturer web link uses this literal rel string, while the thumbnail
                    // and logo links use named rel values.
                    manufWebLink.setRel("manufweb");
                    partAtomEntry.addLink (manufWebLink) ;
                }
            }
        }

        ArrayList<String> manufacturerLogoList = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_MANUF_LOGO_URL) ;

        if ((manufacturerLogoList != null) && (manufacturerLogoList.size() > 0))
        {
            for (int i = 0; i < manufacturerLogoList.size(); i++) 
            {
                String manufacturerLogo = manufacturerLogoList.get(i) ;

                if ((manufacturerLogo != null) && (manufacturerLogo.length() > 0))
                {
                    Link manufLogoLink = new Link () ;
                    manufLogoLink.setHref(manufacturerLogo) ;
                    // Blank logo values are skipped, like blank thumbnails and web URLs.
                    manufLogoLink.setRel(PART_ATOM_ENTRY_LINK_MANUF_LOGO) ;
                    partAtomEntry.addLink(manufLogoLink) ;
                }
            }
        }
    }

    /**
     * Builds the entry's product item from the row's item-kind value, copies the fixed item fields
     * and the ADA and LEED values onto it, then adds each custom attribute that converts and
     * validates. Throwing here makes fillEntries drop the row.
     */
    private void addItem (com.evrinex.seek.common.entry.Entry partAtomEntry,
                             HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs,
                             HashMap<String, ArrayList<String>> entryUnspecifiedAttribs) throws Exception
    {
        String familyOrPartOrSubPart = null ;

        try {
            // As in fillEntry, a missing key surfaces as a NullPointerException and is treated as
            // "no value".
            familyOrPartOrSubPart = entrySpecifiedAttribs.get(PART_ATOM_PART_FAMILY_SUBPART).get(0) ;
        } catch (NullPointerException npe){
            familyOrPartOrSubPart = null;
        }
        // Without an item kind the row cannot become an entry, so this throws and the row is
        // skipped.
        if (StringUtil.isEmpty(familyOrPartOrSubPart)) {
            throw new Exception("Cannot determine the type of item, part, familty or subpart") ;
        }

        Product itemToBeAdded = null ;
        // Matching trims and ignores case, so " Family " gives a Family, and "part" or "PRODUCT"
        // give a Part.
        if (familyOrPartOrSubPart.trim().compareToIgnoreCase("family") == 0) 
        {
            itemToBeAdded = new Family() ;
        }
        else if ((familyOrPartOrSubPart.trim().compareToIgnoreCase("part") == 0) ||
                (familyOrPartOrSubPart.trim().compareToIgnoreCase("product") == 0)) 
        {
            itemToBeAdded = new Part () ;
        }

        // only parts and families are supported, so subparts are logged and skipped
        else if ((familyOrPartOrSubPart.trim().compareToIgnoreCase("subpart") == 0) || 
                (familyOrPartOrSubPart.trim().compareToIgnoreCase("sub-component") == 0))
        {
            // The row is logged at error level and then thrown, so fillEntries also logs it at
            // debug level before skipping it.
            LOGGER.error (String.format("Subcomponent is not a currently supported type of item : %s", partAtomEntry.getId())) ;
            // Throwing makes fillEntries skip this row, so no entry without an item is kept.
            throw new Exception (String.format("Subcomponent is not a currently supported type of item : %s", partAtomEntry.getId())) ;
        }

        ///////////////////////// Item Attributes assignment ///////////////////////////////////////////////////

        String manufPartNumber = null;
        try {
            // Only the first value of the part number, type and manufacturer is used, and blank
            // values are not set.
            manufPartNumber = entrySpecifiedAttribs.get(PART_ATOM_MANUF_PART_NO).get(0) ;
        } catch (NullPointerException npe) {
            manufPartNumber = null;
        }
        if (!StringUtil.isEmpty(manufPartNumber)) {
            itemToBeAdded.setManufPartNo(manufPartNumber) ;
        }

        String type = null;
        try {
            type = entrySpecifiedAttribs.get(PART_ATOM_ITEM_TYPE).get(0) ;
        } catch (NullPointerException npe) {
            type = null;
        }
        if (!StringUtil.isEmpty(type)) {
            itemToBeAdded.setType (type) ;
        }

        String manufacturer = null;
        try {
            manufacturer = entrySpecifiedAttribs.get(PART_ATOM_MANUFACTURER).get(0) ;
        } catch (NullPointerException npe) {
            manufacturer = null;
        }
        if (!StringUtil.isEmpty (manufacturer)) {
            itemToBeAdded.setManufacturer(manufacturer) ;
        }
        
        ArrayList<String> adaCompliant = null;
        try {
            // ADA and LEED values go through the same conversion as custom attributes but under
            // fixed names, and are not passed to the validator.
            adaCompliant = entrySpecifiedAttribs.get (PART_ATOM_ADA_COMPLIANT) ;
        } catch (Exception ex) {
            adaCompliant = null;
        }

        // Only a single ADA value is accepted; zero or several values add nothing.
        if ((adaCompliant != null) &&
                (adaCompliant.size() == 1)) {
            // The conversion returns null for a not-applicable value such as "N/A", so no
            // attribute is added then.
            PrimitiveAttribute adaAttribute = getPrimitiveAttributeFromCustomAttributes("ADA_Compliant", adaCompliant);

            if (adaAttribute != null) {
                itemToBeAdded.addPrimitiveAttribute(adaAttribute) ;
            }

        }
        ArrayList<String> leedCredits = null;
        try {
            leedCredits = entrySpecifiedAttribs.get (PART_ATOM_LEED_CREDITS) ;
        } catch (Exception ex)
        {
            leedCredits = null;
        }
        // LEED credits follow the same single-value rule as the ADA value.
        if ((leedCredits != null) && (leedCredits.size () == 1)) {
            PrimitiveAttribute leedCreditsAttribute = getPrimitiveAttributeFromCustomAttributes("LEED_Credits", leedCredits);

            if (leedCreditsAttribute != null) {
                itemToBeAdded.addPrimitiveAttribute(leedCreditsAttribute) ;
            }
        }

        ///////////////////////// Custom Attributes Assignment ///////////////////////////////////////

        if ((entryUnspecifiedAttribs != null) &&
                (entryUnspecifiedAttribs.size() > 0)) {

            if (!entryUnspecifiedAttribs.isEmpty()) {

                Iterator<Map.Entry<String, ArrayList<String>>> customAttribItr = entryUnspecifiedAttribs.entrySet().iterator();

                while (customAttribItr.hasNext()) {
                    Map.Entry<String, ArrayList<String>> entryInMap = customAttribItr.next();

                    String attributeName = entryInMap.getKey();
                    ArrayList<String> values = entryInMap.getValue();

                    // The raw column name becomes the display name; the cleaned name comes from
                    // rectifyCustomAttributeName.
                    PrimitiveAttribute attribute = getPrimitiveAttributeFromCustomAttributes(attributeName, values);

                    if (attribute != null) {
                        // Validated per entry id so the collector can tie any failure back to this
                        // entry.
                        CustomAttributeValidationObject customAttributeValidationObject = new CustomAttributeValidationObject(partAtomEntry.getId(), attribute);

                        // An attribute that fails validation is left off the item, but the entry
                        // itself is kept.
                        if (ValidationUtil.validate(customAttributeValidationObject, validationInfoCollector)) {
                            itemToBeAdded.addPrimitiveAttribute(attribute);
                        }
                    }

                }
            }
        }

        // Set only after every attribute step succeeded; any earlier throw leaves the row out
        // entirely.
        partAtomEntry.setItem(itemToBeAdded);
    }

    /**
     * Builds a Single or List attribute from a column's values, dropping blank and not-applicable
     * values. Returns null when the name is empty, there are no values, or none of them is usable.
     */
    private PrimitiveAttribute getPrimitiveAttributeFromCustomAttributes(String attributeName,
            ArrayList<String> values) {
        PrimitiveAttribute attribute = null;

        if ((values != null) && (values.size() > 0) &&
                (attributeName != null) && (attributeName.length() > 0)) {
            attribute = new PrimitiveAttribute() ;
            // The display name keeps the source spelling; only the internal name is cleaned.
            attribute.setDisplayName(attributeName);
            attributeName = rectifyCustomAttributeName (attributeName);            
            attribute.setName(attributeName);
            boolean canAddAttribute = false;
            // One value gives a Single attribute with the trimmed value, so "  5 " is stored as
            // "5".
            if (values.size() == 1) {
                attribute.setType(Attribute.Form.Single);
                String value = values.get(0);
                if (isValidAttributeValue(value)) {
                    attribute.setStringValue(value.trim());
                    canAddAttribute = true;
                }
            } else {
                // Several values give a List of sub-attributes. For example, ["10", " n/a ", "20
                // "] yields "10" and "20", because " n/a " trims to a not-applicable marker.
                attribute.setType(Attribute.Form.List);
                for (String value : values) {
                    if (isValidAttributeValue(value)) {
                        canAddAttribute = true;
                        PrimitiveAttribute subAttribute = new PrimitiveAttribute();
                        subAttribute.setStringValue(value.trim());
                        attribute.addAttributesList(subAttribute);
                    }
                }
            }
            // A list whose values are all blank or not applicable is discarded, just like a single
            // unusable value.
            if (!canAddAttribute) {
                attribute = null;
            }
        }

        return attribute;
    }

    /**
     * Linking part entries and family entries 
     * @throws Exception
     */
    private void establishPartFamilyRelationships () throws Exception 
    {
        // Nothing to link when no entry named a parent.
        if ((familyOrPartNameToIndexInEntries == null) || familyOrPartNameToIndexInEntries.isEmpty() || (familyOrPartNameToIndexInEntries.size() <= 0)) 
        {
            // no part family relationships present 
            return ;
        }

        // Merged part entries are removed only after every group is processed, because removing
        // them earlier would shift the stored indices of later groups.
        ArrayList<com.evrinex.seek.common.entry.Entry> removedEntries = new ArrayList<com.evrinex.seek.common.entry.Entry>() ;

        // Each key is a parent name, and its indices cover every entry that named it, including
        // the family entry.
        for (String familyOrPartName: familyOrPartNameToIndexInEntries.keySet()) 
        {
            ArrayList<Integer> indicesInEntries = familyOrPartNameToIndexInEntries.get(familyOrPartName) ;

            // if there is no relationship between parts and families then 
            // skipping ... looking into for more relationships
            if (indicesInEntries.size () <= 1) 
            {
                // A single entry under a name has nothing to merge with and stays as it is.
                continue ;
            }

            ArrayList<com.evrinex.seek.common.entry.Entry> partsInFamily = new ArrayList<com.evrinex.seek.common.entry.Entry> () ;
            com.evrinex.seek.common.entry.Entry familyEntry = null;
            Integer familyIndex = null ;

            // collect all part and family entries
            // find the family entry and also collect  the part entries in the  family 
            for (Integer i: indicesInEntries) 
            {
                // The indices are still valid here because nothing has been removed from entries
                // yet.
                com.evrinex.seek.common.entry.Entry itemEntry = entries.get (i) ;

                // If several entries in a group are families, the last one in row order becomes
                // the family and earlier ones are left untouched.
                if (itemEntry.getItem() instanceof Family) 
                {
                    familyEntry = itemEntry ;
                    familyIndex = i ;
                }
                else 
                {
                    partsInFamily.add(itemEntry) ;
                }
            }

            // Parts that name a parent with no family entry abort the whole transformation;
            // getEntries clears its state and rethrows this.
            if (familyEntry == null) 
            {
                StringBuffer orphanedEntryIDs = new StringBuffer () ;
                orphanedEntryIDs.append("Family entry could not be found for following entries ") ;

                for (com.evrinex.seek.common.entry.Entry orphanedEntry: partsInFamily) 
                {
                    orphanedEntryIDs.append(orphanedEntry.getId()) ;
                }
                throw new Exception (orphanedEntryIDs.toString()) ;
            }

            // The parts below are added to this family item, and each part's links are added to
            // the family entry.
            Family family = (Family) familyEntry.getItem () ;

            Collection<Link> familyLinks = familyEntry.getLinks() ;

            // add each part entry to the family
            for (com.evrinex.seek.common.entry.Entry partEntry: partsInFamily) 
            {
                // The part's links are copied onto the family entry so the family also exposes the
                // parts' thumbnails and design files.
                family.addPart((Part)partEntry.getItem()) ;
                //Get all the links for the part Entry and add it to the link collection corresponding to
                //familyEntry so that essential family links such as thumbnail, design file is also added to
                //product entry..
                Collection<Link> partLinks = partEntry.getLinks();
                familyLinks.addAll(partLinks);
                removedEntries.add(partEntry) ;
            }

            // the family entry is already added to entries list in fillEntries() so 
            // we just need to set the updated family entry
            familyEntry.setItem(family) ;
            familyEntry.setLinks(familyLinks);
            // Writes the merged family entry back at its original index.
            entries.set(familyIndex, familyEntry) ;
        }

        // now it's time to remove the duplicate copies of entries
        for (com.evrinex.seek.common.entry.Entry e: removedEntries) 
        {
            // Removes each merged part entry, so only the family entry stands for the group in the
            // final list.
            entries.remove(e) ;
        }
    }

    /**
     * Builds the feed from the stored feed id, the profile's title and supplier details, and the
     * reader's updated time. With no feed id it does nothing.
     */
    private void createFeed () throws Exception
    {
        if (feedID != null && feedID.length() > 0) 
        {
            feed = new Feed () ;
            feed.setId(feedID) ;
            feed.setUpdated(partAtomSourceReader.getUpdatedTime()) ;
            feed.setTitle(feedTitle) ;
            feed.setIconURL(supplierLogo) ;
            // The supplier logo serves as both the icon and the logo URL.
            feed.setLogoURL(supplierLogo) ;
            feed.setProvidedBy(supplierName) ;
        }
    }

    /**
     * Makes a source column name usable as an attribute name. For example, "Width/Height (in)?"
     * becomes "WidthORHeight__in_": "/" becomes "OR", spaces and parentheses become "_", and "?"
     * is dropped.
     */
    private String rectifyCustomAttributeName (String attribNameFromDataSource) 
    {
        String correctedName = null;

        correctedName = attribNameFromDataSource; 
        // replacing / by OR
        correctedName = correctedName.replace("/", "OR");
        // replacing space, ( and ) with "_"
        correctedName = correctedName.replace(" ", "_");
        correctedName = correctedName.replace("(", "_");
        correctedName = correctedName.replace(")", "_");
        // removing question marks
        correctedName = correctedName.replace("?", "");
        return correctedName;
    }

    /**
     * Accepts a value only if it is non-empty and its trimmed form is not one of the
     * not-applicable markers; the check is case-sensitive.
     */
    private boolean isValidAttributeValue (String value) 
    {
        boolean isValid = false;
        if (!StringUtil.isEmpty(value))
        {
            // the idea is to ignore the attribute value which is not applicable
            return !unacceptableValuesForAttributes.contains(value.trim()) ;
        }

        return isValid;
    }
    
    /**
     * Returns the first id value. A missing id key makes this throw, which callers use to reject
     * the row.
     */
    private String getEntryID (HashMap<Integer, ArrayList<String>> partAtomAttributes)
    {
        return partAtomAttributes.get(PART_ATOM_ENTRY_ID).get(0) ;
    }
}
