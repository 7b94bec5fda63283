package com.evrinex.seek.common.measurement.framework;

/**
 * Checked exception used for every failure in the measurement framework, including unit lookup,
 * query parsing and conversion.
 */
public class MeasurementException extends Exception {
	 private String errocCode;

	 /**
     * constructor of 'MeasurementException'(default).
     */
    public MeasurementException() {
        super();
    }

    /**
     * constructor of 'MeasurementException'.
     * @param m message of the exception
     */
    public MeasurementException(String m) {
        super(m);
    }

    /**
     * constructor of 'MeasurementException'.
     * @param errorCode error code
     * @param m message of the exception
     */
    public MeasurementException(String errorCode, String m) {
        super(m);
        // Only this constructor sets the error code. Every other constructor leaves it null.
        errocCode = errorCode;
    }

    /**
     * constructor of 'MeasurementException'.
     * @param e exception
     */
    public MeasurementException(Exception e) {
        super(e);
    }
    
    /**
     * constructor of 'MeasurementException'.
     * @param e exception
     * @param m message of the exception
     */
    public MeasurementException(Exception e, String m) {
        super(m, e);
    }
}
