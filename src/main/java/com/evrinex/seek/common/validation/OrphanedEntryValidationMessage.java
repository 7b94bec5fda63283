package com.evrinex.seek.common.validation;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.validation.IDataSourceUnit;

/**
 * Orphaned entry validation messages are messages related to orphaned entries validation.
 */
public class OrphanedEntryValidationMessage extends AbstractEntryValidationMessage {

    /**
     * Joined directly to the entry ID to form the default message ID, e.g. "ORPHENTVLDNMSG" + "42"
     * gives "ORPHENTVLDNMSG42".
     */
    public static final String MESSAGE_ID_PREFIX = "ORPHENTVLDNMSG";

    /**
     * Instantiates a new entry validation message based on the specified entry ID.
     * @param entryID the entry ID to which this message pertains, or null if not applicable
     * @param name a name describing this message
     * @param description a complete description of this message
     * @param status indicates whether this is an error, warning, info message, or notice
     * @param statusException an exception or throwable associate this message, or null if not applicable
     */
    public OrphanedEntryValidationMessage(final String entryID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        this( null, entryID, MESSAGE_ID_PREFIX + entryID, name, description, status, statusException );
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
    public OrphanedEntryValidationMessage(final String entryID, final String messageID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        this( null, entryID, messageID, name, description, status, statusException );
    }

    /**
     * Instantiates a new entry validation message based on the specified entry ID.
     * @param entryID the entry ID to which this message pertains, or null if not applicable
     * @param dataSourceUnit the data source unit associated with this message, or null if not applicable
     * @param name a name describing this message
     * @param description a complete description of this message
     * @param status indicates whether this is an error, warning, info message, or notice
     * @param statusException an exception or throwable associate this message, or null if not applicable
     */
    public OrphanedEntryValidationMessage(final IDataSourceUnit dataSourceUnit, final String entryID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        // Keeps the data source unit while still deriving the message ID from the entry ID.
        this( dataSourceUnit, entryID, MESSAGE_ID_PREFIX + entryID, name, description, status, statusException );
    }

    /**
     * Instantiates a new entry validation message based on the specified entry ID.
     * @param entryID the entry ID to which this message pertains, or null if not applicable
     * @param dataSourceUnit the data source unit associated with this message, or null if not applicable
     * @param messageID unique identifier for this message
     * @param name a name describing this message
     * @param description a complete description of this message
     * @param status indicates whether this is an error, warning, info message, or notice
     * @param statusException an exception or throwable associate this message, or null if not applicable
     */
    public OrphanedEntryValidationMessage(final IDataSourceUnit dataSourceUnit, final String entryID, final String messageID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        // Passes the arguments on in the superclass's order: data source unit first, then entry
        // ID.
        super( dataSourceUnit, entryID, messageID, name, description, status, statusException );
    }

}
