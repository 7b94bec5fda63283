package com.evrinex.seek.common.validation;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.validation.IDataSourceUnit;
import com.evrinex.framework.validation.ValidationMessage;

/**
 * Abstract class which has functions and properties related to entries.
 *
 */
public abstract class AbstractEntryValidationMessage extends ValidationMessage {

    /**
     * Package-private; null means the message is not about a particular entry.
     */
    String entryID = null;

    /**
     * Instantiates a new entry validation message based on the specified entry ID.
     * @param entryID the entry ID to which this message pertains, or null if not applicable
     * @param messageID unique identifier for this message
     * @param name a name describing this message
     * @param description a complete description of this message
     * @param status indicates whether this is an error, warning, info message, or notice
     * @param statusException an exception or throwable associate this message, or null if not applicable
     */
    public AbstractEntryValidationMessage(final String entryID, final String messageID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        // Same as the constructor below, with no data source unit. Note that the two constructors
        // take their leading arguments in a different order.
        this( null, entryID, messageID, name, description, status, statusException );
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
    public AbstractEntryValidationMessage(final IDataSourceUnit dataSourceUnit, final String entryID, final String messageID, final String name, final String description, final AbstractMessage.Status status,
            final Throwable statusException) {
        super( dataSourceUnit, messageID, name, description, status, statusException );

        // Set only here; the superclass never receives it.
        this.entryID = entryID;
    }

    /**
     * Gets the entry ID associated with this message. This ID identifies which entry this message pertains to or null
     * if no ID is available.
     * @return the entry ID associated with this message
     */
    public String getEntryID() {
        return entryID;
    }

}
