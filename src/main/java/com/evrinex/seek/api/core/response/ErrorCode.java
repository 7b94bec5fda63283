/*
 * Shared constants for API failures, passed around as plain strings. Apart from UNKNOWN, each
 * value is the human-readable message itself rather than a short code, so changing a text changes
 * what clients receive. Interface fields are implicitly public static final, so any class
 * implementing or importing ErrorCode sees them as constants.
 */
package com.evrinex.seek.api.core.response;

/**
 * List of error codes and error messages.
 * Add any new error code here.
 * user the same error codes in your 
 * error master file to avoid duplication of error messages.
 * A best practice will be to use the same error code in transformer
 * and DP as what is used in seek code.
 */
public interface ErrorCode
{

	/**
	 * The one short token here. ErrorResponse uses it as its field default, though its constructor
	 * then overwrites it.
	 */
	public static final String UNKNOWN = "unknown";
	public static final String NOT_AUTHENTICATED = "User is not authenticated to use this API";
	public static final String INVALID_API_REQUEST_PARAMS = "Request URI for API is not valid";
	public static final String COULD_NOT_TRANSFORM = "Could not transform the result to requested format"; 
	public static final String COULD_NOT_FORMAT = "could not format the result to requested format"; 
    public static final String CATEGORY_IS_REQUIRED_PARAM = "Category is a required parameter";
    public static final String URL_IS_REQUIRED_PARAM = "Parameter URI is a required parameter.";
    public static final String QUERY_IS_REQUIRED_PARAM = "Parameter q is a required parameter.";
    public static final String QUERY_CANNOT_BE_EMPTY = "Query value cannot be empty";
    public static final String INVALID_QUERY_FORMAT = "This is not a valid query";
    /**
     * The 1 to 100 limit exists only in this text.
     */
    public static final String RESULT_COUNT_OUT_OF_RANGE = "Result count should range from 1 to 100";
    public static final String START_INDEX_NEGATIVE = "Start index cannot be a negative number";
    public static final String INVALID_SORT_BY_VALUE = "Requested value for sortBy parameter is not supported.";
    public static final String INVALID_SORT_ORDER_VALUE = "Requested value for sortOrder parameter is not supported.";
    public static final String INVALID_FILTER_VALUE = "Requested filter type or value is not supported";
    public static final String INVALID_INCLUDE_COUNT_VALUE = "Include count value could only be true or false.";
    public static final String FAILED_TO_GET_RESULTS_FROM_SE = "Search engine failed to retrieve results.";
    public static final String NO_RESPONSE = "No Response";
    public static final String INTERNAL_ERROR_DURING_RETRIVAL = "An internal error has occurred while retrieving results";
    /**
     * Both ends, 1 and 100, count as valid according to this message.
     */
    public static final String SPREAD_CUT_OFF_OUT_OF_RANGE = "Spread cut off value should be between 1 & 100 (inclusive)";
    /**
     * Gives bins an inclusive range of 0 to 15, so 16 values in all.
     */
    public static final String BIN_OUT_OF_RANGE = "Bin value should be between 0 & 15 (inclusive)";
    public static final String ID_IS_REQUIRED_PARAM = "User ID is a required parameter";
    public static final String PASSWORD_IS_REQUIRED_PARAM = "Password is a required parameter";
    public static final String ID_OR_PASSWORD_INVALID = "User ID or password is invalid";
	public static final String ERROR_GENERATING_KEYS = "An error has occurred while generating keys";
	public static final String ERROR_GETTING_KEY = "An error has occurred while getting requeted key";
	public static final String PRIVATE_KEY_NOT_FOUND = "A private key for this id doesn't exist.";
	/**
	 * Holds the literal placeholder ${name}. Any caller that wants the parameter name shown must
	 * substitute it.
	 */
	public static final String OAUTH_ERROR_INVALID_PARAMETER = "Parameter value is invalid. Name = ${name}";
	/**
	 * Same ${name} placeholder as the invalid-parameter message.
	 */
	public static final String OAUTH_ERROR_MISSING_PARAMETER = "Required OAuth parameter is missing. Name = ${name}";
	/**
	 * Tells the client to retry with a fresh timestamp, not to reuse the old request.
	 */
	public static final String OAUTH_ERROR_REQUEST_EXPIRED = "This OAuth request has expired please issue a new request with latest timestamp.";
	public static final String OAUTH_ERROR_PRIVATE_KEY_NOT_FOUND = "Could not find private key.";
}
