/*
 * Turns rows of part data from a source reader into Entry objects, each with categories, a
 * summary, links and a Family or Part item, and then folds part entries into their family entry.
 * getEntries drives the work: it builds a template parser for the template type and reader type,
 * validates the specified attributes, and calls fillEntries. fillEntries builds one entry per row
 * through fillEntry and its add helpers, then calls establishPartFamilyRelationships. A reader
 * must be set before getEntries runs, and a Feed is attached only when setCompanyInformation has
 * supplied a non-empty feed ID. The finished list is cached until a new reader is set.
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
 * Holds one transformation's state (result list, parent index, feed data), so one instance should
 * not be shared by concurrent getEntries calls.
 */
public class DragonFlyPartAtomInfoTransformer implements IPartAtomInfoTransformer {

	/**
	 * Attribute values that count as absent; isValidAttributeValue compares the trimmed value
	 * exactly, so only these two spellings are rejected and "N/a" passes.
	 */
	private static final HashSet<String> unacceptableValuesForAttributes = new HashSet<String>();
	
	private static final Logger LOGGER = Logger.getLogger(DragonFlyPartAtomInfoTransformer.class);
	static{

		unacceptableValuesForAttributes.add("N/A");
		unacceptableValuesForAttributes.add("n/a");
	}

	/**
	 * Null until a transformation succeeds; reset to null when a transformation fails or a new
	 * reader is set.
	 */
	private ArrayList<Entry> entries;
	private IPartAtomSourceReader partAtomSourceReader;
	/**
	 * Paired with entries to decide whether getEntries must transform again; set only after every
	 * step has succeeded.
	 */
	private boolean isAlreadyTransformed;

	private TemplateParserFactory.DataSourceTemplateType templateType = TemplateParserFactory.DataSourceTemplateType.DATA_SOURCE_TEMPLATE_UNKNOWN;

	/**
	 * Maps a parent family name to the positions in entries of every row naming that parent. A
	 * family row must name itself to be found during grouping. Positions are valid only until
	 * establishPartFamilyRelationships removes part entries.
	 */
	private HashMap<String, ArrayList<Integer>> familyOrPartNameToIndexInEntries = new HashMap<String, ArrayList<Integer>>();

	/* Feed related data memebers */
	private Feed feed;
	/**
	 * The feed is built only when this is non-empty, and its ID is copied onto every entry.
	 */
	private String feedID;
	private String companyName;
	private String feedTitle;
	/**
	 * Supplier fields are filled from the company profile in setCompanyInformation and read by
	 * createFeed.
	 */
	private String supplierName;
	private String supplierLogo;
	private String supplierWeb;

	/**
	 * Receives the findings of feed-level validation and per-attribute validation.
	 */
	private IValidationInfoCollector validationInfoCollector;

	/**
	 * Constructor.
	 * 
	 * @param templateType
	 * @param validationInfoCollector
	 */
	public DragonFlyPartAtomInfoTransformer(TemplateParserFactory.DataSourceTemplateType templateType, IValidationInfoCollector validationInfoCollector) {
		super();
		this.templateType = templateType;
		this.validationInfoCollector = validationInfoCollector;
	}
	
	/**
	 * Stores the feed ID and company name before any check, so the feed ID is kept even when the
	 * name is empty or the profile fails to load. If loading fails, the warning is logged and the
	 * title and supplier fields keep their earlier values.
	 */
	public void setCompanyInformation(String feedID, String companyName){
		
		this.feedID = feedID;
		this.companyName = companyName;
		if (StringUtil.isEmpty(companyName)) {
			return;
		}
		Company company = null;
		try {
			company = Company.loadProfile(companyName);
		} catch (PersistenceException e) {
			company = null;
			LOGGER.warn("Exception caught while loding compny profile",e);
		}
		if (company != null) {
			this.feedTitle = company.getFeedTitle();
			Supplier supplier = null;
			supplier = company.getSupplier();
			if (supplier != null) {
				this.supplierLogo = supplier.getLogo();
				this.supplierName = supplier.getName();
				this.supplierWeb = supplier.getWeb();
			}
		}
	}

	/**
	 * Passing no provider means no validation-message content is added to the entries.
	 */
	public ArrayList<Entry> getEntries() throws Exception {
		return getEntries(null);
	}

	/**
	 * Transforms only on the first call after a reader is set. Later calls return the cached list,
	 * even if they pass a different provider: a second call with a provider returns the first
	 * result without message content.
	 */
	public ArrayList<Entry> getEntries(IValidationInfoProvider validationInfoProvider) throws Exception {
		if ((entries == null) && (isAlreadyTransformed != true)) {
			try {

				if (partAtomSourceReader == null) {
					throw new Exception(
							"Part Atom Source Reader is not set. Cannot proceed untill source reader is set");
				}

				// The parser depends on both the template type and the kind of data source the
				// reader reports.
				ITemplateParser templateParser = TemplateParserFactory.createTemplateParser(templateType, partAtomSourceReader.getType());

				if (templateParser == null) {
					throw new Exception(
							"Cannot create the parser for given data source and given template type");
				}

				// The parser must receive the flattened data before any attribute query below can
				// return rows.
				templateParser.setFlattenedPartAtomData(partAtomSourceReader.getFlattenedPartAtomData());

				// Each list element is one row, keyed by the integer attribute keys used
				// throughout, such as PART_ATOM_ENTRY_ID. An empty result aborts the whole
				// transformation.
				ArrayList<HashMap<Integer, ArrayList<String>>> partAtomAttribToValueMap = templateParser.getPartAtomSpecifiedAttributes();
				if((partAtomAttribToValueMap == null) || (partAtomAttribToValueMap.isEmpty() == true)){
					throw new Exception("Part atom specified attributes not found in the data source");
				}
				// Findings are recorded through the collector.
				FeedValidationObject feedObject = new FeedValidationObject(partAtomAttribToValueMap);
				ValidationUtil.validate(feedObject, validationInfoCollector);

				// Custom columns keyed by their source name. When there are none, rows simply get
				// no custom attributes.
				ArrayList<HashMap<String, ArrayList<String>>> partAtomCustomAttribToValueMap = templateParser.getPartAtomUnspecifiedAttributes();
				if((partAtomCustomAttribToValueMap == null) || (partAtomCustomAttribToValueMap.isEmpty() == true)){
					LOGGER.info("No custom attributes specified in the part atom data source");
				}
				
				fillEntries(partAtomAttribToValueMap, partAtomCustomAttribToValueMap, validationInfoProvider);

				// Gives back an empty list rather than null when every row failed or was skipped,
				// so the cache holds that empty result.
				if (entries == null) {
					entries = new ArrayList<Entry>();
				}

				createFeed();

				// Every entry gets the same Feed object and its ID.
				if (feed != null) {
					for (Entry entry : entries) {
						entry.setFeedId(feed.getId());
						entry.setFeed(feed);
					}
				}

				isAlreadyTransformed = true;

			} catch (Exception e) {
				// Drops a partial result, so the next call starts over; isAlreadyTransformed is
				// still false at this point.
				if(entries != null){
					entries.clear();
					entries = null;
				}
				throw e;
			}
		}

		return entries;
	}

	/**
	 * Clearing the cache here forces the next getEntries call to read the new source.
	 */
	public void setPartAtomSourceReader(IPartAtomSourceReader partAtomSourceReader) {

		if (this.entries != null) {
			this.entries.clear();
			this.entries = null;
		}
		this.isAlreadyTransformed = false;

		this.partAtomSourceReader = partAtomSourceReader;

	}

	/**
	 * @param partAtomAttribToValueMap
	 * @param partAtomCustomAttribToValueMap
	 * @param validationInfoProvider: May be null. Will be used for creating content of type Content.Type.XHTML
	 * @throws Exception
	 */
	private void fillEntries(ArrayList<HashMap<Integer, ArrayList<String>>> partAtomAttribToValueMap, ArrayList<HashMap<String, ArrayList<String>>> partAtomCustomAttribToValueMap, IValidationInfoProvider validationInfoProvider) throws Exception {

		// The same author and update time are applied to every entry.
		String author = partAtomSourceReader.getAuthor();
		partAtomSourceReader.getCompany();
		// Clears positions from an earlier run so they cannot point into the new list.
		familyOrPartNameToIndexInEntries.clear();

		Timestamp updatedTime = partAtomSourceReader.getUpdatedTime();

		// The two iterators advance together, so the i-th custom map belongs to the i-th specified
		// row. If the custom list is shorter, later rows get no custom attributes.
		Iterator<HashMap<Integer, ArrayList<String>>> specifedAttribItr = partAtomAttribToValueMap.iterator();
		Iterator<HashMap<String, ArrayList<String>>> unspecifedAttribItr = null;
		if ((partAtomCustomAttribToValueMap != null)
				&& (partAtomCustomAttribToValueMap.isEmpty() == false)) {
			unspecifedAttribItr = partAtomCustomAttribToValueMap.iterator();
		}
		// Groups the provider's entry-level messages by entry ID so each entry can pick up its
		// own; other message kinds are ignored.
		HashMap<String, Messages> entryIDToMessagesMap = null;
		entryIDToMessagesMap = new HashMap<String, Messages>();
		if(validationInfoProvider != null){
			
			Messages validationMessages = null;
			validationMessages = validationInfoProvider.collectValidationMessages();
			
			List<Message> messageList = validationMessages.getMessages();
			for(Message message : messageList){
				if(message instanceof EntryValidationMessage){
					String entryID = ((EntryValidationMessage)message).getEntryID();
					Messages entryMessages = entryIDToMessagesMap.get(entryID);
					if(entryMessages == null){
						entryMessages = new Messages(entryID, "Entry Validation Messages", "Contains validation messages related to this entry");
						entryMessages.addMessage(message);
						entryIDToMessagesMap.put(entryID, entryMessages);
					}
					else{
						entryMessages.addMessage(message);
					}
				}

			}
		}	

		while (specifedAttribItr.hasNext()) {
			
			HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs = specifedAttribItr.next();
			HashMap<String, ArrayList<String>> entryUnspecifiedAttribs = null;
			if (unspecifedAttribItr != null) {
				if(unspecifedAttribItr.hasNext() == true){
					entryUnspecifiedAttribs = unspecifedAttribItr.next();
				}
			}

			// Any exception while building one row is caught below and logged at debug level, so a
			// bad row drops only its own entry.
			try{
				Entry partAtomEntry = new Entry();
				partAtomEntry.addAuthor(author);

				String title = null;
				if(entrySpecifiedAttribs != null){
					// Only the first title value is used; a missing title key leaves the title
					// null.
					if(entrySpecifiedAttribs.get(PART_ATOM_ENTRY_TITLE) != null){
						title = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_TITLE).get(0);
					}
				}
				partAtomEntry.setTitle(title);


				partAtomEntry.setUdpated(updatedTime);

				fillEntry(partAtomEntry, entrySpecifiedAttribs, entryUnspecifiedAttribs);

				// Deprecated parts are dropped before they are added or indexed, so they never
				// take part in family grouping.
				if(this.isDeprecatedPartEntry(partAtomEntry)){
					continue;
				}

				if(validationInfoProvider != null){
					String entryID = partAtomEntry.getId();
					Messages messages = null;
					messages = entryIDToMessagesMap.get(entryID);
					// An empty placeholder makes the check below find nothing, so entries without
					// messages get no extra content.
					if(messages == null){
						messages = new Messages(entryID, "Entry Validation Messages", "");
					}

					if((messages != null) && (messages.getMessages().isEmpty() != true) && (messages.getMessages().size() > 0)){
						// The entry's messages are serialized to XML and attached as XHTML
						// content.
						String messagesXml = XStream.getXStream().toXML(messages);
						
						Content validationMessageContent = new Content();
						validationMessageContent.setType(Content.Type.XHTML);
						validationMessageContent.setContent(messagesXml);
						
						partAtomEntry.addContent(validationMessageContent);
					}
				}

				if(entries == null){
					entries = new ArrayList<Entry>();
				}

				// The entry is added before its parent is indexed, so entries.size() - 1 is its
				// own position.
				entries.add(partAtomEntry);

				String parentName = null;
				ArrayList<String> parentNames = null;

				// Name of the parent family
				parentNames = entrySpecifiedAttribs.get(PART_ATOM_PARENT_FAMILY_OR_PART);

				// A parent is recorded only when exactly one parent name is given; zero or several
				// names leave the entry ungrouped.
				if ((parentNames != null) && (parentNames.size() == 1)) {

					parentName = parentNames.get(0);

					if((parentName != null) && (parentName.length() > 0)){

						ArrayList<Integer> indicesInEntriesList = null;
						indicesInEntriesList = familyOrPartNameToIndexInEntries.get(parentName);
						if(indicesInEntriesList == null){
							indicesInEntriesList = new ArrayList<Integer>();
						}		

						// For example, when the third entry is added the size is 3, so index 2 is
						// stored under its parent name.
						indicesInEntriesList.add(new Integer(entries.size() - 1));

						familyOrPartNameToIndexInEntries.put(parentName, indicesInEntriesList);
					}
				}
			}catch (Exception e) {
				// Recovers the row's ID only when it is present, so that building the log message
				// cannot throw a second exception.
				String entryID = null;
				if ((entrySpecifiedAttribs != null) && (entrySpecifiedAttribs.get(PART_ATOM_ENTRY_ID) != null) && (entrySpecifiedAttribs.get(PART_ATOM_ENTRY_ID).isEmpty() == false)) {
					entryID = getEntryID(entrySpecifiedAttribs);
				}

				LOGGER.debug(String.format("Exception caught while creating part atom entry for %s", entryID), e);
			}
		}

		// Group parts under their family entries
		establishPartFamilyRelationships();

	}
	
	
	/**
	 * Only Part entries are checked. The entry counts as deprecated when any CATEGORYTAG attribute
	 * (case ignored) has a value containing "DEPRECATE" in any case; for example, "Deprecated
	 * Items" matches. Family entries are never dropped here.
	 */
	private boolean isDeprecatedPartEntry(Entry partAtomEntry){

		if(partAtomEntry.getItem() instanceof Part){

			Collection<PrimitiveAttribute> primitiveAttributes =  partAtomEntry.getItem().getPrimitiveAttributes();
			if((primitiveAttributes==null) || (primitiveAttributes.isEmpty() == true)){

				return false;
			}

			for(PrimitiveAttribute prim : primitiveAttributes){

				if(prim.getName().equalsIgnoreCase("CATEGORYTAG")){

					// A null list means the attribute holds one string value; otherwise the values
					// sit in sub-attributes, as built by
					// getPrimitiveAttributeFromCustomAttributes.
					List attrs = prim.getAttributesList();
					if(attrs == null){
						String stringValue = prim.getStringValue();
						if((stringValue != null)&&(stringValue.toUpperCase().indexOf("DEPRECATE") > -1)){
							return true;
						}
					}
					else{
						for(Object attr : attrs){
							PrimitiveAttribute primAttr = (PrimitiveAttribute)attr;
							String value = primAttr.getStringValue();
							if((value != null)&&(value.toUpperCase().indexOf("DEPRECATE") > -1)){
								return true;
							}
						}
					}

				}
			}
		}

		return false;

	}


	/**
	 * @param partAtomEntry
	 * @param entrySpecifiedAttribs
	 * @param entryUnspecifiedAttribs
	 * @throws Exception 
	 */
	private void fillEntry(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs, HashMap<String, ArrayList<String>> entryUnspecifiedAttribs) throws Exception {

		// The ID is set first because the helpers below use partAtomEntry.getId() in their
		// messages. A missing ID throws here, which drops the row in fillEntries.
		partAtomEntry.setId(getEntryID(entrySpecifiedAttribs));

		boolean isLightHouse = false;
		String isLightHouseStr = null;
		try{
			// A missing key yields a NullPointerException, which is treated as "not given", so the
			// lighthouse flag is left unset.
			isLightHouseStr = entrySpecifiedAttribs.get(ENTRY_IS_LIGHT_HOUSE).get(0);
		}catch(NullPointerException e){
			isLightHouseStr = null;
		}
		if(StringUtil.isEmpty(isLightHouseStr) != true){
			// parseBoolean yields true only for "true" in any case; "yes" becomes false.
			isLightHouse = Boolean.parseBoolean(isLightHouseStr);
			partAtomEntry.setLighthouse(isLightHouse);
		}

		// Add categories
		addCategories(partAtomEntry, entrySpecifiedAttribs);

		// Adding summary element
		addSummary(partAtomEntry, entrySpecifiedAttribs);

		// Adding downloadable files as "links"
		addDesignFiles(partAtomEntry, entrySpecifiedAttribs);

		// Add other miscelleneous links like thumbnail, manufacturer web
		// and manufacturer logo
		addOtherLinks(partAtomEntry, entrySpecifiedAttribs);

		// The item comes last, and it can throw for unsupported or missing item types, which drops
		// the row.
		addItem(partAtomEntry, entrySpecifiedAttribs, entryUnspecifiedAttribs);

	}

	/**
	 * @param partAtomEntry
	 * @param entrySpecifiedAttribs
	 * @throws Exception
	 */
	private void addCategories(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception {

		// Labels, terms and schemes are parallel lists: index i of each describes one category.
		ArrayList<String> categoryLabels = entrySpecifiedAttribs.get(PART_ATOM_CATEGORY_LABEL);
		ArrayList<String> categoryTerms = entrySpecifiedAttribs.get(PART_ATOM_CATEGORY_TERM);
		ArrayList<String> categorySchemas = entrySpecifiedAttribs.get(PART_ATOM_CATEGORY_SCHEMA);

		String entryIDValue = this.getEntryID(entrySpecifiedAttribs);

		// All three lists must be present and non-empty, otherwise the row is rejected.
		if ((categoryLabels != null) && (categoryTerms != null) && (categorySchemas != null)
				&& (categoryLabels.size() > 0) && (categoryTerms.size() > 0) && (categorySchemas.size() > 0)) {}else {
			throw new Exception(
					String.format("Category schemas or cetagory labels or category terms is null or empty for entry %s", entryIDValue));
		}
		// The loop runs over the labels list, so a shorter terms or schemes list throws
		// IndexOutOfBoundsException and also rejects the row.
		for(int i=0; i<categoryLabels.size(); i++){

			String categoryLabel = categoryLabels.get(i);
			String categoryTerm = categoryTerms.get(i);
			String categorySchema = categorySchemas.get(i);

			// Every label, term and scheme must be non-empty; one bad triple rejects the whole
			// row.
			if ((categoryLabel != null) && (categoryTerm != null) && (categorySchema != null)
					&& (categoryLabel.length() > 0) && (categoryTerm.length() > 0) && (categorySchema.length() > 0)) {
			}
			else {
				throw new Exception(
						String.format("One of the category labels or terms or schemas for entry %s is invalid", entryIDValue));
			}
			Category category = new Category();
			category.setLabel(categoryLabel);
			category.setScheme(categorySchema);
			category.setTerm(categoryTerm);
			partAtomEntry.addCategory(categoryTerm, category);
		}
	}
	/**
	 * @param partAtomEntry
	 * @param entrySpecifiedAttribs
	 */
	private void addContents(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception {
		// Each non-empty content value becomes a separate TEXT content; empty or null values are
		// skipped.
		ArrayList<String> contents = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_CONTENT);
		if ((contents != null) && (contents.size() > 0)) {

			for (int i = 0; i<contents.size(); i++) {
				String strContent = contents.get(i);
				if ((strContent != null) && (strContent.length() > 0)) {

					Content content = new Content();
					content.setContent(strContent);
					content.setType(Content.Type.TEXT);
					partAtomEntry.addContent(content);
				}
			}
		}
	}

	/**
	 * @param partAtomEntry
	 * @param entrySpecifiedAttribs
	 * @throws Exception
	 */
	private void addSummary(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception {
		ArrayList<String> summary = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_SUMMARY);
		// A summary is set only when exactly one value is given; two values leave the entry
		// without a summary.
		if ((summary != null) && (summary.size() == 1)) {

			String strSummary = summary.get(0);
			if ((strSummary != null) && (strSummary.length() > 0)) {
				partAtomEntry.setSummary(strSummary);
			}
		}
	}

	/**
	 * Adds every design file or document url of the entry as a link.
	 * 
	 * @param partAtomEntry
	 * @param entrySpecifiedAttribs
	 * @throws Exception
	 */
	private void addDesignFiles(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception {
		// Each non-empty URL becomes one link. The other lists are read at the same index i, and a
		// list shorter than the URL list just leaves that field unset.
		ArrayList<String> designFileUrls = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_URL);

		int designFileCounter;
		int documentFileCounter;

		if ((designFileUrls != null) && (designFileUrls.size() > 0)) {
			ArrayList<String> designFileTypes = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_REL);
			
			ArrayList<String> designFileRelStrs = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_REL_STR);

			ArrayList<String> designFileProductNames = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_NAME);

			ArrayList<String> designFileScales = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_SCALE);

			ArrayList<String> designFileUnits = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_UNIT);

			ArrayList<String> designFileProductVersions = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_FILE_PRODUCT_VERSION);
			
			ArrayList<String> designFileTitles = entrySpecifiedAttribs.get(PART_ATOM_DESIGN_LINK_TITLE);
					
					
			designFileCounter = -1;
			documentFileCounter = -1;

			for (int i = 0; i < designFileUrls.size(); i++) {
				boolean isDesignFile = false;
				
				String designFileUrl = null;
				designFileUrl = designFileUrls.get(i);
				// Skipping an empty URL still advances i, so the following URLs stay aligned with
				// their parallel values.
				if ((designFileUrl == null) || (designFileUrl.length() <= 0)) {
					continue;
				}


				String designFileType = null;
				if((designFileTypes != null)&&(designFileTypes.size() > 0)&&(i < designFileTypes.size())){
					designFileType = designFileTypes.get(i);
				}
				String designFileRelStr = null;
				if((designFileRelStrs != null) && (designFileRelStrs.size() > 0) && (i < designFileRelStrs.size())){
					designFileRelStr = designFileRelStrs.get(i);
				}
				Link designFileLink = null;
				designFileLink = new Link();
				// The relation string is tried first; the next step falls back to the raw type
				// when the link does not recognize it.
				if((designFileRelStr != null) && (designFileRelStr.length() > 0)){
					designFileLink.setRel(designFileRelStr);
				}

				// Fall back to the file type when the relation is not recognized
				if( (Link.Relationship.UNKNOWN == designFileLink.getRelationship()) && (designFileType != null) && (designFileType.length() > 0)){
					designFileLink.setRel(designFileType);
				}

				// The product name and version are optional and are copied only when present and
				// non-empty at this index.
				if((designFileProductNames != null) && (designFileProductNames.size() > 0) && (i < designFileProductNames.size())){
					String productName = null;
					productName = designFileProductNames.get(i);
					if((productName != null) && (productName.length() > 0)){
						designFileLink.setProduct(productName);
					}
				}

				if((designFileProductVersions != null) && (designFileProductVersions.size() > 0) && (i < designFileProductVersions.size())){
					String productVersion = null;
					productVersion = designFileProductVersions.get(i);
					if((productVersion != null) && (productVersion.length() > 0)){
						designFileLink.setProductVersion(productVersion);
					}
				}


				if((designFileUrl != null) && (designFileUrl.length() > 0)){
					designFileLink.setHref(designFileUrl);
				}
				
				// The title is optional and, like the other fields, is taken from the same index
				// as the URL.
				if((designFileTitles != null) && (designFileTitles.size() > 0) && (i < designFileTitles.size())){
					String designFileTitle = null;
					designFileTitle = designFileTitles.get(i);
					if((designFileTitle != null) && (designFileTitle.length() > 0)){
						designFileLink.setTitle(designFileTitle);
					}
				}

				if (isDesignFile) {
					if((designFileUnits != null) && (designFileUnits.size() > 0) && (designFileCounter < designFileUnits.size())){
						String units = null;
						units = designFileUnits.get(designFileCounter);
						if((units != null) && (units.length() > 0)){
							designFileLink.setPrimaryUnit(units);
						}
					}
					if((designFileScales != null) && (designFileScales.size() > 0) && (designFileCounter < designFileScales.size())){
						String designFileScale = null;
						designFileScale = designFileScales.get(designFileCounter);
						if((designFileScale != null) && (designFileScale.length() > 0)){
							designFileLink.setScale(designFileScale);
						}
					}
				}
									
				// Links are added in source order, one per non-empty URL.
				partAtomEntry.addLink(designFileLink);
			}
		}
	}

	/**
	 * Adds one link per non-empty thumbnail, manufacturer web and manufacturer logo value, each
	 * with a fixed relation; empty values are skipped.
	 */
	private void addOtherLinks(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs) throws Exception {

		// Adding thumbnails
		ArrayList<String> primaryThumbnails = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_THUMB_URL);
		if ((primaryThumbnails != null) && (primaryThumbnails.size() > 0)) {

			for (int i = 0; i<primaryThumbnails.size(); i++) {
				String thumbnail = primaryThumbnails.get(i);
				if ((thumbnail != null) && (thumbnail.length() > 0)) {

					Link thumbnailLink = new Link();
					thumbnailLink.setHref(thumbnail);
					thumbnailLink.setRel(PART_ATOM_ENTRY_LINK_THUMB);
					partAtomEntry.addLink(thumbnailLink);

				}
			}
		}

		// Adding Manufacturer Web
		ArrayList<String> manufacturerWebList = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_MANUF_WEB_URL);
		if ((manufacturerWebList != null) && (manufacturerWebList.size() > 0)) {
			for (int i = 0; i<manufacturerWebList.size(); i++) {
				String manufacturerWeb = manufacturerWebList.get(i);
				if ((manufacturerWeb != null) && (manufacturerWeb.length() > 0)) {

					Link manufWebLink = new Link();
					manufWebLink.setHref(manufacturerWeb);
					manufWebLink.setRel("manufweb");
					partAtomEntry.addLink(manufWebLink);

				}
			}
		}

		// Adding Manufacturer Logo
		ArrayList<String> manufacturerLogoList = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_LINK_MANUF_LOGO_URL);
		if ((manufacturerLogoList != null) && (manufacturerLogoList.size() > 0)) {
			for (int i = 0; i<manufacturerLogoList.size(); i++) {
				String manufacturerLogo = manufacturerLogoList.get(i);
				if ((manufacturerLogo != null) && (manufacturerLogo.length() > 0)) {

					Link manufLogoLink = new Link();
					manufLogoLink.setHref(manufacturerLogo);
					manufLogoLink.setRel(PART_ATOM_ENTRY_LINK_MANUF_LOGO);
					partAtomEntry.addLink(manufLogoLink);

				}
			}
		}
	}

	/**
	 * @param partAtomEntry
	 * @param entrySpecifiedAttribs
	 * @param entryUnspecifiedAttribs
	 * @throws Exception 
	 */
	private void addItem(Entry partAtomEntry, HashMap<Integer, ArrayList<String>> entrySpecifiedAttribs,
						HashMap<String, ArrayList<String>> entryUnspecifiedAttribs) throws Exception {

		String familyOrPartOrSubPart = null;
		try{
			// A missing key throws NullPointerException and is treated as no type given.
			familyOrPartOrSubPart = entrySpecifiedAttribs.get(PART_ATOM_PART_FAMILY_SUBPART).get(0);
		}catch(NullPointerException e){
			familyOrPartOrSubPart = null;
		}

		// Without an item type the row cannot become an entry, so it is rejected.
		if (StringUtil.isEmpty(familyOrPartOrSubPart)) {
			throw new Exception("Cannot determine the type of item, part, familty or subpart");
		}

		Product itemToBeAdded = null;

		// If it is a family create family child else just create part child
		if (familyOrPartOrSubPart.trim().compareToIgnoreCase("family") == 0) {

			itemToBeAdded = new Family();
		}
		else if ((familyOrPartOrSubPart.trim().compareToIgnoreCase("part") == 0)
				|| (familyOrPartOrSubPart.trim().compareToIgnoreCase("product") == 0)) {

			itemToBeAdded = new Part();

			String title = null;
			try{
				// A Part also gets the entry title as its own title when one is present.
				title =entrySpecifiedAttribs.get(PART_ATOM_ENTRY_TITLE).get(0);
			}catch(NullPointerException e){
				title = null;
			}
			if(StringUtil.isEmpty(title) == false){
				itemToBeAdded.setTitle(title);
			}

		}
		else if ((familyOrPartOrSubPart.trim().compareToIgnoreCase("subpart") == 0)
				|| (familyOrPartOrSubPart.trim().compareToIgnoreCase("sub-component") == 0)) {

			// Throwing makes fillEntries skip this row, so no entry without an item is kept.
			LOGGER.error(String.format("Subcomponent is not a currently supported type of item : %s", partAtomEntry.getId()));
			throw new Exception(String.format("Subcomponent is not a currently supported type of item : %s", partAtomEntry.getId()));

		}


		String id = null;
		try{
			// The optional single-valued fields below use only their first value, and only when it
			// is non-empty. A missing key is caught as NullPointerException and leaves the field
			// unset.
			id = entrySpecifiedAttribs.get(PART_ATOM_ENTRY_ID).get(0);
		}catch(NullPointerException e){
			id = null;
		}
		if(StringUtil.isEmpty(id) != true){
			itemToBeAdded.setId(id);
		}

		String manufPartNumber = null;
		try{
			manufPartNumber = entrySpecifiedAttribs.get(PART_ATOM_MANUF_PART_NO).get(0);
		}catch(NullPointerException e){
			manufPartNumber = null;
		}
		if(StringUtil.isEmpty(manufPartNumber) != true){
			itemToBeAdded.setManufPartNo(manufPartNumber);
		}

		String type = null;
		try{
			type = entrySpecifiedAttribs.get(PART_ATOM_ITEM_TYPE).get(0);
		}catch(NullPointerException e){
			type = null;
		}
		if(StringUtil.isEmpty(type) != true){
			itemToBeAdded.setType(type);
		}

		String manufacturer = null;
		try{
			manufacturer = entrySpecifiedAttribs.get(PART_ATOM_MANUFACTURER).get(0);
		}catch(NullPointerException e){
			manufacturer = null;
		}
		if(StringUtil.isEmpty(manufacturer) != true){
			itemToBeAdded.setManufacturer(manufacturer);
		}

		/* Add ADA compliant property */

		ArrayList<String> adaCompliant = null;
		try{
			adaCompliant = entrySpecifiedAttribs.get(PART_ATOM_ADA_COMPLIANT);
		}catch(Exception e){
			adaCompliant = null;
		}

		// ADA and LEED values are used only when exactly one value is given. They go through the
		// same value filter as custom attributes, so "N/A" yields no attribute.
		if((adaCompliant != null) && (adaCompliant.size() == 1)){
			PrimitiveAttribute adaAttribute = getPrimitiveAttributeFromCustomAttributes("ADA_Compliant", adaCompliant);
			if(adaAttribute != null){

				itemToBeAdded.addPrimitiveAttribute(adaAttribute);
			}
		}


		ArrayList<String> leedCredits = null;
		try{
			leedCredits = entrySpecifiedAttribs.get(PART_ATOM_LEED_CREDITS);
		}catch(Exception e){
			leedCredits = null;
		}

		if((leedCredits != null) && (leedCredits.size() == 1)){
			PrimitiveAttribute leedCreditsAttribute = getPrimitiveAttributeFromCustomAttributes("LEED_Credits", leedCredits);
			if(leedCreditsAttribute != null){

				itemToBeAdded.addPrimitiveAttribute(leedCreditsAttribute);
			}
		}

		/* Add custom attributes */

		if((entryUnspecifiedAttribs == null) || (entryUnspecifiedAttribs.size() <= 0) || (entryUnspecifiedAttribs.isEmpty() == true)){

			partAtomEntry.setItem(itemToBeAdded);
			return;
		}

		// Every custom column is turned into an attribute, including PARTNER_INCLUSION itself,
		// which is also added on its own.
		Iterator<Map.Entry<String, ArrayList<String>>> customAttribItr = entryUnspecifiedAttribs.entrySet().iterator();
		while(customAttribItr.hasNext()){

			Map.Entry<String, ArrayList<String>> entryInMap = customAttribItr.next();

			String attributeName = entryInMap.getKey();
			ArrayList<String> values = entryInMap.getValue();

			//Send "Partner Inclusion" values as part of category tag
			if(attributeName.equalsIgnoreCase("CATEGORYTAG")){

				values = addPartnerInclusionValues(entryUnspecifiedAttribs, values);
			}

			// Null when every value was blank or marked absent, in which case nothing is added.
			PrimitiveAttribute attribute = getPrimitiveAttributeFromCustomAttributes(attributeName, values);
			if(attribute != null){

				// Validate and add attribute to the item, which will be attached to entry later on
				CustomAttributeValidationObject customAttributeValidationObject = new CustomAttributeValidationObject(partAtomEntry.getId(), attribute);
				// Only attributes that pass validation are added to the item; the others are left
				// off.
				if(ValidationUtil.validate(customAttributeValidationObject, validationInfoCollector) == true){
					itemToBeAdded.addPrimitiveAttribute(attribute);
				}
			}
		}

		// Add item to the part atom entry
		partAtomEntry.setItem(itemToBeAdded);
	}

	/**
	 * Keeps each category tag and, after it, adds "partner/tag" for each non-blank partner. For
	 * example, tags [Doors, Windows] with partners [Alpha, Beta] give [Doors, Alpha/Doors,
	 * Beta/Doors, Windows, Alpha/Windows, Beta/Windows]. The tags come back unchanged when no
	 * non-empty PARTNER_INCLUSION column exists.
	 */
	private ArrayList<String> addPartnerInclusionValues(HashMap<String, ArrayList<String>> entryUnspecifiedAttribs, ArrayList<String> categorytagValues) {
		
		Iterator<Map.Entry<String, ArrayList<String>>> customAttribItr = entryUnspecifiedAttribs.entrySet().iterator();
		while(customAttribItr.hasNext()){

			Map.Entry<String, ArrayList<String>> entryInMap = customAttribItr.next();

			String attributeName = entryInMap.getKey();

			// The first matching key decides the result, since the method returns inside this
			// branch.
			if(attributeName.equalsIgnoreCase("PARTNER_INCLUSION")){
				
				ArrayList<String> partnerValues = entryInMap.getValue();
				if((partnerValues != null) && (partnerValues.size() > 0)){
				
					ArrayList<String> newCategorytagValues = new ArrayList<String>();
					for(String categorytag : categorytagValues){
					
						newCategorytagValues.add(categorytag);
						for(String partner : partnerValues){
						
							if((partner == null) || (partner.trim().length() == 0)){
							
								continue;
							}
							newCategorytagValues.add(partner+"/"+categorytag);
						}
					}
				
					return newCategorytagValues;
				}
			}
		}
		
		return categorytagValues;
	}

	/**
	 * @param attributeName
	 * @param values
	 * @return
	 */
	private PrimitiveAttribute getPrimitiveAttributeFromCustomAttributes(String attributeName, ArrayList<String> values) {

		// Returns null for a null or empty name or value list, or when no value survives
		// isValidAttributeValue.
		PrimitiveAttribute attribute = null;		

		if((values != null) && (values.size() > 0) && (attributeName != null) && (attributeName.length() > 0)){

			attribute = new PrimitiveAttribute();
			// The display name keeps the source spelling, while the name is rectified.
			attribute.setDisplayName(attributeName);

			attributeName = rectifyCustomAttributeName(attributeName);

			attribute.setName(attributeName);
			boolean canAddAttribute = false;
			
			// A single value becomes a single attribute, several values a list attribute
			if(values.size() == 1){

				attribute.setType(Attribute.Form.Single);
				String value = values.get(0);
				
				// A single value is stored trimmed, and only when it is valid.
				if(isValidAttributeValue(value)){
					
					attribute.setStringValue(value.trim());
					canAddAttribute=true;
				}
			}
			else{

				attribute.setType(Attribute.Form.List);
				// Invalid values in a list are skipped and the rest are kept trimmed. For example,
				// ["12", "N/A", " 5 "] gives a List attribute with "12" and "5"; ["N/A", "n/a"]
				// gives null.
				for (String value : values){
					
					if(isValidAttributeValue(value)){
						
						canAddAttribute = true;
						PrimitiveAttribute subAttribute = new PrimitiveAttribute();
						subAttribute.setStringValue(value.trim());
						attribute.addAttributesList(subAttribute);
					}
				}
			}

			if(canAddAttribute == false){
				
				attribute = null;
			}
		}
		return attribute;
	}

	/**
	 * Moves the parts of every family into the family entry and removes the part entries.
	 * 
	 * @throws Exception 
	 */
	private void establishPartFamilyRelationships() throws Exception {

		// No indexed parents means there is nothing to group.
		if ((familyOrPartNameToIndexInEntries == null)
				|| (familyOrPartNameToIndexInEntries.isEmpty() == true)
				|| (familyOrPartNameToIndexInEntries.size() <= 0)) {
			return;
		}

		ArrayList<Entry> removedEntries = new ArrayList<Entry>();

		// Traverse the entries list
		Iterator<String> itr = familyOrPartNameToIndexInEntries.keySet().iterator();

		while (itr.hasNext()) {

			String familyOrPartName = itr.next();
			ArrayList<Integer> indicesInEntries = familyOrPartNameToIndexInEntries.get(familyOrPartName);

			// A group with only one position (a family with no parts, or a lone part) is left as
			// it is.
			if (indicesInEntries.size() <= 1) {
				continue;
			}

			ArrayList<Entry> partsInFamily = new ArrayList<Entry>();

			Entry familyEntry = null;
			Integer familyIndex = null;

			// Splits the group into its family entry and its part entries by the type of item each
			// holds.
			for (Integer i : indicesInEntries) {
				Entry itemEntry = null;
				try {
					itemEntry = entries.get(i);
				}
				catch (Exception e) {
					throw new Exception("Entries list mismatch with indicesInEntries array in DragonFlyPartAtomInfoTransformer!", e);
				}
				if (itemEntry.getItem() instanceof Family) {
					familyEntry = itemEntry;
					familyIndex = i;
				}
				else {

					partsInFamily.add(itemEntry);
				}
			}

			// A group with parts but no family entry throws. getEntries then discards all entries
			// and rethrows.
			if (familyEntry == null) {
				StringBuffer orphanedEntryIDs = new StringBuffer();
				orphanedEntryIDs.append("Family entry could not be found for following entries ");
				for (Entry orphanedEntry : partsInFamily) {
					orphanedEntryIDs.append(orphanedEntry.getId());
				}
				throw new Exception(orphanedEntryIDs.toString());
			}

			Family family = (Family) familyEntry.getItem();
			// The family entry takes on every part's links as well as the parts themselves.
			Collection<Link> familyLinks = familyEntry.getLinks();
			for (Entry partEntry : partsInFamily) {
				family.addPart((Part) partEntry.getItem());
				Collection<Link> partLinks = partEntry.getLinks();
				familyLinks.addAll(partLinks);
				removedEntries.add(partEntry);
			}
			familyEntry.setItem(family);
			familyEntry.setLinks(familyLinks);
			// The updated family entry is written back at its original position.
			entries.set(familyIndex, familyEntry);
		}

		// Removal waits until every group is processed, because removing earlier would shift the
		// positions that later groups still use.
		for(Entry e : removedEntries){

			entries.remove(e);
		}

	}

	/**
	 * Builds the Feed only when a feed ID has been set. It uses the reader's update time, the
	 * company's feed title, and the supplier logo for both the icon and the logo.
	 */
	private void createFeed() throws Exception {
		if ((this.feedID == null) || (this.feedID.length() <= 0)) {
			return;
		}
		this.feed = new Feed();
		this.feed.setId(this.feedID);
		this.feed.setUpdated(this.partAtomSourceReader.getUpdatedTime());
		this.feed.setTitle(this.feedTitle);
		this.feed.setIconURL(this.supplierLogo);
		this.feed.setLogoURL(this.supplierLogo);
		this.feed.setProvidedBy(this.supplierName);
	}

	/**
	 * Makes a source column name usable as an attribute name. For example, "Width/Height (in)?"
	 * becomes "WidthORHeight__in_". A null argument throws NullPointerException; the callers in
	 * this class pass only non-empty names.
	 */
	public static String rectifyCustomAttributeName(String attribNameFromDataSource){

		String correctedName = null;
		correctedName = attribNameFromDataSource;
		correctedName = correctedName.replace("/", "OR");
		correctedName = correctedName.replace(" ", "_");
		correctedName = correctedName.replace("(", "_");
		correctedName = correctedName.replace(")", "_");
		correctedName = correctedName.replace("?", "");

		return correctedName;
	}


	/**
	 * A value is valid when StringUtil.isEmpty does not reject it and its trimmed form is not one
	 * of the absent markers.
	 */
	private boolean isValidAttributeValue(String value){

		boolean isValid = false;

		if (StringUtil.isEmpty(value) == false) {
			return (!(unacceptableValuesForAttributes.contains(value.trim())));
		}

		return isValid;
	}

	/**
	 * Returns Entry ID as String
	 * 
	 * @param partAtomAttributes
	 * @return
	 */
	private String getEntryID(HashMap<Integer, ArrayList<String>> partAtomAttributes) {

		return partAtomAttributes.get(PART_ATOM_ENTRY_ID).get(0);
	}

}
