/*
 * Defines the lowercase error code strings carried by SecurityException, such as PARAMS_NOT_VALID,
 * which LoginService uses for every missing argument; compare them with equals against
 * getErrorCode.
 */
package com.evrinex.framework.security;

public interface SecurityErrorCodes {

	public static final String GENERAL_ERROR = "general_error";
	public static final String OBJECT_NOT_FOUND = "object_not_found";
	public static final String PARAMS_NOT_VALID = "params_not_valid";
	public static final String DUPLICATE_ENTRY = "duplicate_entry";
	public static final String AUTHENTICATION_EXCEPTION = "authentication_exception";
	public static final String READ_EXCEPTION = "read_exception";
	public static final String UPDATE_EXCEPTION = "update_exception";
	public static final String DELETE_EXCEPTION = "delete_exception";
	public static final String INSERT_EXCEPTION = "insert_exception";

}
