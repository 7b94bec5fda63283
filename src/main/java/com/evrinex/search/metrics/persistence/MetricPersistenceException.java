package com.evrinex.search.metrics.persistence;

/**
 * Checked exception from MetricPersistence.save, thrown when no persister is registered for a
 * metric's name.
 */
public class MetricPersistenceException extends Exception {

    /**
     * Constructor.
     */
    public MetricPersistenceException() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param cause
     *            The cause.
     */
    public MetricPersistenceException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            The message.
     */
    public MetricPersistenceException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            The message.
     * @param cause
     *            The cause.
     */
    public MetricPersistenceException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
