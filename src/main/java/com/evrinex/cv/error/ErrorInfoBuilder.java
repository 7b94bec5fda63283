/*
 * Turns a conversion failure into an ErrorInfo. Error codes and message templates are read from
 * properties when the class loads and paired in a static map. toErrorInfo looks up the cause's
 * code, fills {{name}} placeholders from the cause's parameters, and with debug on adds the
 * component parameter and the wrapped stack trace.
 */
package com.evrinex.cv.error;

import com.evrinex.cv.util.CVUtil;
import com.evrinex.framework.util.PropertiesManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * convert error builder
 */
public class ErrorInfoBuilder {

	/**
	 * Each constant is read once at class initialization; a key absent from the properties leaves
	 * the constant null.
	 */
	public static final String ERROR_CODE_SUCCESS = PropertiesManager.getProperties().getProperty("cv_error_code_success");

	public static final String ERROR_INFO_SUCCESS = PropertiesManager.getProperties().getProperty("cv_error_info_success");

	public static final String ERROR_CODE_IO_ERROR = PropertiesManager.getProperties().getProperty("cv_error_code_io_error");

	public static final String ERROR_INFO_IO_ERROR = PropertiesManager.getProperties().getProperty("cv_error_info_io_error");

	public static final String ERROR_CODE_OUTPUT_CANNOT_STORE = PropertiesManager.getProperties().getProperty(
			"cv_error_code_output_cannot_store");

	public static final String ERROR_INFO_OUTPUT_CANNOT_STORE = PropertiesManager.getProperties().getProperty(
			"cv_error_info_output_cannot_store");

	public static final String ERROR_CODE_CONVERSION_FAIL = PropertiesManager.getProperties().getProperty("cv_error_code_conversion_fail");

	public static final String ERROR_INFO_CONVERSION_FAIL = PropertiesManager.getProperties().getProperty("cv_error_info_conversion_fail");

	public static final String ERROR_CODE_NO_EXPORTED_FAIL = PropertiesManager.getProperties().getProperty(
			"cv_error_code_no_content_exported_fail");

	public static final String ERROR_INFO_NO_EXPORTED_FAIL = PropertiesManager.getProperties().getProperty(
			"cv_error_info_no_content_exported_fail");

	public static final String ERROR_CODE_BLANK_PICTURE_FAIL = PropertiesManager.getProperties().getProperty(
			"cv_error_code_blank_picture_fail");

	public static final String ERROR_INFO_BLANK_PICTURE_FAIL = PropertiesManager.getProperties().getProperty(
			"cv_error_info_blank_picture_fail");

	public static final String ERROR_CODE_CONVERSION_FAIL_REVIT = PropertiesManager.getProperties().getProperty(
			"cv_error_code_conversion_fail_revit");

	public static final String ERROR_INFO_CONVERSION_FAIL_REVIT = PropertiesManager.getProperties().getProperty(
			"cv_error_info_conversion_fail_revit");

	public static final String ERROR_CODE_CONVERSION_FAIL_CAD = PropertiesManager.getProperties().getProperty("cv_error_code_conversion_fail_cad");

	public static final String ERROR_INFO_CONVERSION_FAIL_CAD = PropertiesManager.getProperties().getProperty("cv_error_info_conversion_fail_cad");

	public static final String ERROR_CODE_CONVERSION_FAIL_IMAGE = PropertiesManager.getProperties().getProperty(
			"cv_error_code_conversion_fail_image");

	public static final String ERROR_INFO_CONVERSION_FAIL_IMAGE = PropertiesManager.getProperties().getProperty(
			"cv_error_info_conversion_fail_image");

	public static final String ERROR_CODE_CONVERSION_FAIL_GENERALEXTRACTOR = PropertiesManager.getProperties().getProperty(
			"cv_error_code_conversion_fail_generalextractor");

	public static final String ERROR_INFO_CONVERSION_FAIL_GENERALEXTRACTOR = PropertiesManager.getProperties().getProperty(
			"cv_error_info_conversion_fail_generalextractor");

	public static final String ERROR_CODE_INTERNAL_FAIL = PropertiesManager.getProperties().getProperty("cv_error_code_internal_fail");

	public static final String ERROR_INFO_INTERNAL_FAIL = PropertiesManager.getProperties().getProperty("cv_error_info_internal_fail");

	/**
	 * Maps each error code to its message template; read only by toErrorInfo.
	 */
	private static Map<String, String> errorCodeMapInfo = new HashMap<String, String>();

	static {
		// Runs after the constants above because static initializers run in textual order. If two
		// codes share a value, the later put replaces the earlier template.
		errorCodeMapInfo.put(ERROR_CODE_SUCCESS, ERROR_INFO_SUCCESS);
		errorCodeMapInfo.put(ERROR_CODE_IO_ERROR, ERROR_INFO_IO_ERROR);
		errorCodeMapInfo.put(ERROR_CODE_OUTPUT_CANNOT_STORE, ERROR_INFO_OUTPUT_CANNOT_STORE);
		errorCodeMapInfo.put(ERROR_CODE_CONVERSION_FAIL, ERROR_INFO_CONVERSION_FAIL);
		errorCodeMapInfo.put(ERROR_CODE_CONVERSION_FAIL_REVIT, ERROR_INFO_CONVERSION_FAIL_REVIT);
		errorCodeMapInfo.put(ERROR_CODE_CONVERSION_FAIL_CAD, ERROR_INFO_CONVERSION_FAIL_CAD);
		errorCodeMapInfo.put(ERROR_CODE_CONVERSION_FAIL_IMAGE, ERROR_INFO_CONVERSION_FAIL_IMAGE);
		errorCodeMapInfo.put(ERROR_CODE_CONVERSION_FAIL_GENERALEXTRACTOR, ERROR_INFO_CONVERSION_FAIL_GENERALEXTRACTOR);
		errorCodeMapInfo.put(ERROR_CODE_INTERNAL_FAIL, ERROR_INFO_INTERNAL_FAIL);
		errorCodeMapInfo.put(ERROR_CODE_NO_EXPORTED_FAIL, ERROR_INFO_NO_EXPORTED_FAIL);
		errorCodeMapInfo.put(ERROR_CODE_BLANK_PICTURE_FAIL, ERROR_INFO_BLANK_PICTURE_FAIL);
	}

	/**
	 * Convert an AbstractConversionErrorCause to ErrorInfo
	 * 
	 * @param cause
	 * @param debug
	 *            True for rich error info
	 * @return
	 */
	public static ErrorInfo toErrorInfo(AbstractConversionErrorCause cause, boolean debug) {
		ErrorInfo errorInfo = new ErrorInfo();
		// build error code
		String errorCode = cause.getErrorCode();
		// The code is copied as is, even if it has no template in the map.
		errorInfo.errorCode = errorCode; // filled error code
		Map<String, String> parameters = cause.getErrorParameters();
		// get pre-defined error info
		String errorMsg = errorCodeMapInfo.get(errorCode);
		// An unknown code gives an empty message, so placeholder replacement finds nothing and
		// errorMsg ends up empty.
		if (errorMsg == null) {
			errorMsg = "";
		}
		// find keywords and replace to make error info more fit for the case
		for (String key : parameters.keySet()) {
			String value = parameters.get(key);
			// A null parameter value prints as UNKNOWN; for example, an EngineConvertError built
			// with a null debugMsg fills {{component}} with UNKNOWN.
			if (value == null) {
				value = "UNKNOWN";
			}
			// Replaces every occurrence of the literal {{key}}; for example, a template containing
			// {{url}} with url set to a/b.doc reads a/b.doc there. Placeholders with no matching
			// parameter stay as written.
			errorMsg = errorMsg.replace("{{" + key + "}}", value); // filled error info
		}
		errorInfo.errorMsg = errorMsg;
		// Debug text is built only on request; otherwise errorInfo.debug stays null.
		if (debug == true) {
			// build debug info
			String component = parameters.get("component");
			StringBuffer sb = new StringBuffer();
			// The component parameter, when present, forms the first line, ended by CRLF.
			if (component != null) {
				sb.append(component);
				sb.append("\r\n");
			}
			// Uses the trace of cause.getCause(), not of cause itself, so the wrapped failure is
			// shown rather than this wrapper.
			sb.append(getStackTraceInfo(cause.getCause()));
			errorInfo.debug = sb.toString();
		}

		return errorInfo;
	}

	/**
	 * get error stack
	 * 
	 * @param t
	 * @return
	 */
	public static String getStackTraceInfo(Throwable t) {
		// Returns an empty string instead of a trace when CVUtil.isNull reports t as null, so
		// callers can append the result unconditionally.
		if (CVUtil.isNull(t)) {
			return "";
		}
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// The trace is printed into a StringWriter, so the whole multi-line trace comes back as
		// one string.
		t.printStackTrace(printWriter);
		return result.toString();
	}
}
