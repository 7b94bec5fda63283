package com.evrinex.seek.common.validation;

import com.evrinex.framework.app.reporting.AbstractMessage;

/**
 * Entry validation messages are messages related to entries validation.
 */
public class EntryValidationMessage extends AbstractEntryValidationMessage {

    /**
     * The message ID is this prefix joined directly to the entry ID. With a null entry ID the
     * result is "ENTVLDNMSGnull".
     */
    public static final String MESSAGE_ID_PREFIX = "ENTVLDNMSG";

    /**
     * Instantiates a new entry validation message based on the specified entry ID.
     * @param entryID the entry ID to which this message pertains, or null if not applicable
     * @param name a name describing this message
     * @param description a complete description of this message
     * @param status indicates whether this is an error, warning, info message, or notice
     * @param statusException an exception or throwable associate this message, or null if not applicable
     */
    public EntryValidationMessage(final String entryID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        this( entryID, MESSAGE_ID_PREFIX + entryID, name, description, status, statusException );
    }

    /**
     * Instantiates a new entry validation message based on the specified entry ID.
     * @param entryID the entry ID to which this message pertains, or null if not applicable
     * @param messageID unique identifier for this message
     * @param name a name describing this message
     * @param description a complete description of this message
     * @param status indicates whether this is an error, warning, info message, or notice
     * @param statusException an exception or throwable associate this message, or null if not applicable
     */
    public EntryValidationMessage(final String entryID, final String messageID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        super( entryID, messageID, name, description, status, statusException );
    }

}
