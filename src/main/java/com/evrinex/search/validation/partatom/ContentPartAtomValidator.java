package com.evrinex.search.validation.partatom;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.validation.EntryValidationMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Uses Entry classes to parse 'partatom' file - to verify that it can be successfully
 * parsed and adds other checks:
 * it checks that each link is NOT broken - i.e. that 'link' elements within Entry have an
 * 'href' attribute pointing to a reachable URL or URI.
 * It can validate all or some of them (see configuration parameters below).
 * It will generate a report containing several detailed messages/results and one summary
 * message/result.
 * It has following configuration parameters:
 * (1) com.evrinex.framework.validation.inclusion.mime.types = '|'-delimited list of mimeTypes -
 * link elements with Type attributes belonging to this property will be validated, other link
 * elements (with Type attributes NOT belonging to this property) will not be validated.
 * If empty, all links are validated.
 * Pseudo-mime type 'NONE' means no links with Type attributes will be validated.
 * Pseudo-mime type 'ANY' means all links with Type attributes will be validated.
 * It is possible to combine 'ANY|NONE' with some mimeTypes, but order of evaluation of those
 * property may have an effect.
 * (2) com.evrinex.framework.validation.inclusion.relationships = by default this property is
 * defined as empty list of relationship types - all link elements will be validated.
 * If configured with some list of relationship types - only those link elements with rel
 * property belonging to this property will be validated.
 * It is possible to configure this property with pseudo-type 'NONE' - so no links will be
 * validated. It is also possible to configure this property with pseudo-type 'ANY' - all links
 * will be validated.
 * If mentioned together with 'ANY' or 'NONE' pseudo-types and some of relationship types, then
 * order of evaluation of those properties may have an effect.
 * (3) com.evrinex.seach.validation.maxthreads = maximum number of validation threads.
 * If WARNING or ERROR status is encountered detailed message is created. There is always
 * one summary message.
 */
public class ContentPartAtomValidator extends PartAtomValidator {

	private static final String MESSAGES_ID_PREFIX = "CNTVLDTRMSGS";

	private static final String MESSAGE_ID_PREFIX = "CNTVLDTRMSG";
	
	/**
	 * Shared by every instance. Each validate call takes the next number for its report id, e.g.
	 * CNTVLDTRMSGS0 and then CNTVLDTRMSGS1.
	 */
	private static volatile int globalCounter = 0;

	private static synchronized int nextGlobalId() {
		return globalCounter++;
	}

	/**
	 * Read once, when the class loads. An empty value leaves includedMimeTypes null, and then no
	 * mime type filtering applies.
	 */
	private static final String MIME_TYPE_INCLUSION_LIST_STR = PropertiesManager.getProperties().getProperty(
			"com.evrinex.framework.validation.inclusion.mime.types", "");

	private static final String RELATIONSHIP_TYPE_INCLUSION_LIST_STR = PropertiesManager.getProperties().getProperty(
			"com.evrinex.framework.validation.inclusion.relationships", "");
	
	/**
	 * A null array means "no restriction". checkType returns true whenever its list is null.
	 */
	private static String [] includedMimeTypes = null;
	
	private static String [] includedRelationshipTypes = null;

	private static final String INCLUDE_NONE = "NONE";
	
	private static final String INCLUDE_ANY = "ANY";

	/**
	 * Upper bound on concurrent actions for each AsynchronousActionManager created here. Defaults
	 * to 40.
	 */
	private static final int VALIDATION_THREAD_LIMIT = PropertiesManager.getProperties().getIntProperty(
			"com.evrinex.seach.validation.maxthreads", 40);
	
	static {
		// Turns the configured string into an array. For example, "image/png|NONE" becomes
		// {"image/png", "NONE"}, and "image/png" becomes {"image/png"}.
		if (!StringUtil.isEmpty(MIME_TYPE_INCLUSION_LIST_STR)) {
			if (MIME_TYPE_INCLUSION_LIST_STR.contains("|")) {
				// The bar is wrapped in a character class because a bare "|" in a regex is
				// alternation between empty patterns. That would split the string into single
				// characters.
				includedMimeTypes = MIME_TYPE_INCLUSION_LIST_STR.split("[|]");
			} else {
				includedMimeTypes = new String[1];
				includedMimeTypes[0] = MIME_TYPE_INCLUSION_LIST_STR;
			}
		}
		if (!StringUtil.isEmpty(RELATIONSHIP_TYPE_INCLUSION_LIST_STR)) {
			if (RELATIONSHIP_TYPE_INCLUSION_LIST_STR.contains("|")) {
				includedRelationshipTypes = RELATIONSHIP_TYPE_INCLUSION_LIST_STR.split("[|]");
			} else {
				includedRelationshipTypes = new String[1];
				includedRelationshipTypes[0] = RELATIONSHIP_TYPE_INCLUSION_LIST_STR;
			}
		}
	}
	
	/**
	 * Per instance and never reset. Detail message ids keep increasing across successive validate
	 * calls on the same validator.
	 */
	private int messageCounter = 0;
	
	private int totalLinks = 0;

	private int brokenLinks = 0;

	private int totalEntries = 0;

	private int entriesWithoutPartsOrFamilies = 0;

	private int entriesWithPart = 0;

	private int entriesWithFamily = 0;

	/**
	 * Set by a non-stats run. A later stats run then skips link checking and reports the
	 * totalLinks and brokenLinks already counted by that run.
	 */
	private boolean isValidated = false;

	/**
	 * Creates a partatom validator
	 * 
	 * @param partatomFile
	 * @throws FileNotFoundException
	 * @throws PersistenceException
	 */
	public ContentPartAtomValidator(final String partatomFile) throws FileNotFoundException, PersistenceException {
		super(partatomFile);
	}

	/**
	 * Creates a partatom validator
	 * 
	 * @param partatomInputStream
	 */
	public ContentPartAtomValidator(final InputStream partatomInputStream) {
		super(partatomInputStream);
	}

	/**
	 * Creates a default partatom validator.
	 */
	public ContentPartAtomValidator() {
	}

	/**
	 * Validates partatom. Returns a report containing detailed messages and one summary message. It
	 * validates the links of each entry. If passed instruction is "stats" - only collects statistics
	 * instead, never both.
	 * 
	 * @param instruction -
	 *            "stats" collects statistics, anything else validates content.
	 * @return report
	 */
	@Override
	public Messages validate(final String instruction) {
		// equalsIgnoreCase returns false for null, so a null instruction means content validation.
		final boolean isStats = "stats".equalsIgnoreCase(instruction);
		Messages messages = null;
		if (isStats) {
			messages = new Messages(MESSAGES_ID_PREFIX + nextGlobalId(), "Stats", "Partatom file is: '"
					+ getPartatomFile() + "'.");
		}
		else {
			isValidated = true;
			messages = new Messages(MESSAGES_ID_PREFIX + nextGlobalId(), "Content validation", "Partatom file is: '"
					+ getPartatomFile() + "'.");
		}
		// The report starts as SUCCESS. Broken links lower it to WARNING; exceptions set it to
		// ERROR.
		messages.setStatus(Status.SUCCESS);
		// try to parse entries and validate content for each entry
		try {
			final XMLEntryReader reader = new XMLEntryReader(new InputStreamReader(getPartatomInputStream()));
			Entry entry = null;
			final AsynchronousActionManager entryValidationManager = new AsynchronousActionManager(
					VALIDATION_THREAD_LIMIT);
			// In content mode each entry becomes one action. That action submits its links to its
			// own manager and waits for them.
			while ((entry = reader.readEntry()) != null) {
				if (isStats) {
					stats(messages, entry);
				}
				else {
					try {
						entryValidationManager.execute(new EntryValidationAction(),
								new EntryValidationActionParameters(messages, entry));
					} 
					catch (final ActionException ae) {
						synchronized (this) {
							addErrorMessage(messages, ae, MESSAGE_ID_PREFIX + messageCounter++);
						}
					}
				}
			}
			// Waits for the entry-level actions submitted above, and so for their link checks. In
			// stats mode nothing was submitted, so this returns at once.
			entryValidationManager.waitUntilExecuted();
			if (isStats) {
				// Summary figures are always added in this fixed order and always with SUCCESS
				// status, whatever the counts are.
				messages.addMessage(new Message(MESSAGE_ID_PREFIX + messageCounter++, "TOTAL ENTRIES: " + totalEntries,
						null, Status.SUCCESS, null));
				messages.addMessage(new Message(MESSAGE_ID_PREFIX + messageCounter++, "TOTAL LINKS: " + totalLinks,
						null, Status.SUCCESS, null));
				messages.addMessage(new Message(MESSAGE_ID_PREFIX + messageCounter++, "BROKEN LINKS: " + brokenLinks,
						null, Status.SUCCESS, null));
				messages.addMessage(new Message(MESSAGE_ID_PREFIX + messageCounter++,
						"ENTRIES WITH NO PARTS OR FAMILIES: " + entriesWithoutPartsOrFamilies, null, Status.SUCCESS,
						null));
				messages.addMessage(new Message(MESSAGE_ID_PREFIX + messageCounter++, "ENTRIES WITH PART: "
						+ entriesWithPart, null, Status.SUCCESS, null));
				messages.addMessage(new Message(MESSAGE_ID_PREFIX + messageCounter++, "ENTRIES WITH FAMILY: "
						+ entriesWithFamily, null, Status.SUCCESS, null));
			}
		}
		catch (final IOException ioe) {
			// A read failure stops the loop and marks the whole report ERROR. Entries read before
			// the failure keep their results.
			synchronized (this) {
				addErrorMessage(messages, ioe, MESSAGE_ID_PREFIX + messageCounter++);
			}
		}
		return messages;
	}

	/**
	 * Validates entry. Updates passed messages (at the end you will have collection of warnings and/or
	 * errors).
	 * 
	 * @param messages -
	 *            messages collection that needs to be updated with collected warnings and/or errors.
	 * @param entry - entry whose links are validated.
	 * @param async - if true validates entry's links in separate threads, otherwise in sequential way
	 * @param waitForAllLinks - if true it will wait for all threads that validate links for entry to
	 *            finish.
	 * @return updated messages (with warnings/errors)
	 */
	public Messages validateEntry(final Messages messages, final Entry entry, final boolean async,
			final boolean waitForAllLinks) {
		// Returns the same Messages object it was given.
		validateLinks(messages, entry, async, waitForAllLinks);
		return messages;
	}

	/**
	 * Validates links - checks that each link is NOT broken - i.e. that 'link' elements within Entry
	 * have 'href' attribute pointing to a reachable URL or URI.
	 * It can validate all or some of them (see configuration parameters above)
	 * 
	 * @param messages - collection of messages that will need to be augmented with errors/warnings.
	 * @param entry - single entry
	 */
	private void validate(final Messages messages, final Entry entry) {
		// Asynchronous, and returns once every link has been checked.
		validateLinks(messages, entry, true, true);
	}
	
	/**
	 * Validates links in entry - in parallel if async is set.
	 * 
	 * @param messages
	 * @param entry
	 * @param async
	 * @param waitForAllLinks
	 */
	private void validateLinks(final Messages messages, final Entry entry, final boolean async,
			final boolean waitForAllLinks) {
		// A null entry or a null link list contributes nothing, not even to totalLinks.
		if ((entry != null) && (entry.getLinks() != null)) {
			AsynchronousActionManager entryValidationManager = null; 
			if (async) {
				// A new manager is created for every entry, so concurrency is bounded per entry,
				// not across entries.
				entryValidationManager = new AsynchronousActionManager(VALIDATION_THREAD_LIMIT);
			}
			for (final Link link : entry.getLinks()) {
				try {
					if (async) {
						entryValidationManager.execute(new LinkValidationAction(),
								new LinkValidationActionParameters(messages, entry, link));
					}
					else {
						validateLink(messages, entry, link);
					}
				} 
				catch (final ActionException ae) {
					// A failed submission is reported as ERROR and forces the report status to
					// ERROR.
					synchronized (this) {
						addErrorMessage(messages, ae, MESSAGE_ID_PREFIX + messageCounter++);
					}
				}
			}
			// Without this wait, messages for this entry may still be added after the method
			// returns.
			if (async && waitForAllLinks) {
				entryValidationManager.waitUntilExecuted();
			}
		}
	}

	/**
	 * Validates single link.
	 * 
	 * @param messages
	 * @param entry
	 * @param link
	 */
	private void validateLink(final Messages messages, final Entry entry, final Link link) {
		// Counted before filtering, so links skipped by shouldCheckLink still count in totalLinks.
		// An empty href counts as broken regardless of the inclusion lists.
		synchronized (this) {
			totalLinks++;
		}
		if (StringUtil.isEmpty(link.getHref())) {
			synchronized (this) {
				brokenLinks++;
				// messages is null during the stats pass, so only the counters change.
				if (messages != null) {
					messages.addMessage(new EntryValidationMessage(entry.getId(), MESSAGE_ID_PREFIX + messageCounter++,
							"ERROR", "Empty link!!! Entry Id :'" + entry.getId() + "' feed id: '" + entry.getFeedId() + "'.",
							Status.ERROR, null));
					// Sets WARNING only if the report is not already ERROR, so ERROR is never
					// downgraded. The detail message itself still carries ERROR.
					if (messages.getStatus() != Status.ERROR) {
						messages.setStatus(Status.WARNING);
					}
				}
			}
		} else {
			if (!shouldCheckLink(link)) {
				return;
			}
			final FileMessage fileMessage = getFileMessage(link.getHref());
			try {
				// A link counts as reachable when its whole content can be read into memory; the
				// bytes are discarded. Any exception, of any type, counts as broken.
				IOUtils.transfer(Aggregators.tranformURL(fileMessage.getFileLocation(), fileMessage.getParentId()),
						new ByteArrayOutputStream());
			} 
			catch (final Exception e) {
				synchronized (this) {
					brokenLinks++;
					if (messages != null) {
						messages.addMessage(new EntryValidationMessage(entry.getId(), MESSAGE_ID_PREFIX + messageCounter++,
								"ERROR", "Broken link!!! link href is: '" + link.getHref() + "' Entry Id :'"
										+ entry.getId() + "' feed id: '" + entry.getFeedId() + "'.", Status.ERROR, null));
						if (messages.getStatus() != Status.ERROR) {
							messages.setStatus(Status.WARNING);
						}
					}
				}
			}
		}
	}

	private FileMessage getFileMessage(final String href) {
		final String url = URLUtil.resolveDataAndHostedInURL(href);
		// https is tested before http because "https" also starts with "http". The test ignores
		// case. Anything else, including relative paths, is treated as a filesystem location.
		if (url.toLowerCase().startsWith("https")) {
			return new FileMessage(url, url, FileMessage.Protocol.HTTPS);
		} else if (url.toLowerCase().startsWith("http")) {
			return new FileMessage(url, url, FileMessage.Protocol.HTTP);
		} else {
			return new FileMessage(url, url, FileMessage.Protocol.FILESYSTEM);
		}
	}

	/**
	 * Collects stats for an entry.
	 * 
	 * @param messages
	 * @param entry
	 */
	private void stats(final Messages messages, final Entry entry) {
		// Links are checked here only if no content validation has run on this instance. Results
		// go to the counters only; the links are checked one after another.
		if (!isValidated) {
			validateLinks(null, entry, false, false);
		}
		totalEntries++;
		// An item that is neither a Part nor a Family is counted only in totalEntries.
		if (entry.getItem() == null) {
			entriesWithoutPartsOrFamilies++;
		}
		else if (entry.getItem() instanceof Part) {
			entriesWithPart++;
		}
		else if (entry.getItem() instanceof Family) {
			entriesWithFamily++;
		}
	}

	/**
	 * Checks if this link should be validated
	 * 
	 * @param link
	 * @return true - should be checked/validated, false - should not.
	 */
	private static boolean shouldCheckLink(final Link link) {
		final String linkRelationship = link.getRel();
		final String linkMimeType = link.getType();
		boolean shouldCheck = true;
		// Both filters must allow the link. The relationship is tested first, and the mime type
		// only when the relationship passes.
		shouldCheck = checkType(linkRelationship, includedRelationshipTypes);
		if (shouldCheck) {
			shouldCheck = checkType(linkMimeType, includedMimeTypes);
		}
		return shouldCheck;
	}
	
	/**
	 * Checks if we need to validate a link with such type.
	 * 
	 * @param linkType
	 * @param includedList
	 * @return true - should be validated, false - shouldn't.
	 */
	private static boolean checkType(final String linkType, final String [] includedList) {
		// Returns true when the list is null, when the link's type is empty, or when the list has
		// no elements. Otherwise the first element that matches decides: ANY gives true, NONE
		// gives false, and a case-insensitive equal value gives true. If nothing matches, the
		// result is false. Example: {"NONE","image/png"} rejects "image/png", but
		// {"image/png","NONE"} accepts it.
		boolean shouldCheck = true;
		if ((includedList != null) && (!StringUtil.isEmpty(linkType))) {
			for (final String type : includedList) {
				// Reset for each element, so reaching the end without a match leaves false.
				shouldCheck = false;
				if (type.equalsIgnoreCase(INCLUDE_ANY)) {
					shouldCheck = true;
					break;
				}
				else if (type.equalsIgnoreCase(INCLUDE_NONE)) {
					shouldCheck = false;
					break;
				}
				else if (type.equalsIgnoreCase(linkType)) {
					shouldCheck = true;
					break;
				}
			}
		}
		return shouldCheck;
	}

	
	/**
	 * Parameters to validate entry (in parallel).
	 */
	private class EntryValidationActionParameters implements ActionParameters {

		Messages messages = null;

		Entry entry = null;

		EntryValidationActionParameters(final Messages messages, final Entry entry) {
			this.messages = messages;
			this.entry = entry;
		}
	}

	/**
	 * Action to validate entry (in parallel)
	 */
	private class EntryValidationAction extends Action {

		@Override
		public Object execute(final ActionParameters p) throws ActionException {
			// p must be an EntryValidationActionParameters; any other type throws
			// ClassCastException.
			validate(((EntryValidationActionParameters) p).messages, ((EntryValidationActionParameters) p).entry);
			return null;
		}

	}

	/**
	 * Parameters to validate link (in parallel).
	 */
	private class LinkValidationActionParameters implements ActionParameters {

		Messages messages = null;

		Link link = null;

		Entry entry = null;

		LinkValidationActionParameters(final Messages messages, final Entry entry, final Link link) {
			this.messages = messages;
			this.link = link;
			this.entry = entry;
		}
	}

	/**
	 * Action to validate link (in parallel).
	 */
	private class LinkValidationAction extends Action {

		@Override
		public Object execute(final ActionParameters p) throws ActionException {
			// p must be a LinkValidationActionParameters; any other type throws
			// ClassCastException.
			validateLink(((LinkValidationActionParameters) p).messages, ((LinkValidationActionParameters) p).entry,
					((LinkValidationActionParameters) p).link);
			return null;
		}

	}
	
}
