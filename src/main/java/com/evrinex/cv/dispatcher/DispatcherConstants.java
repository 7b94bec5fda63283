/*
 * Queue topic names under which CVDispatcherMain registers each conversion dispatcher.
 */
package com.evrinex.cv.dispatcher;

public class DispatcherConstants {
	public static String Topic_Revit = "MsgRevitConversion";
	public static String Topic_ACAD = "MsgAcadConversion";
	public static String Topic_Image = "MsgImageConversion";
	public static String Topic_GeneralContentExtract = "MsgGeneralConversion";
	public static String Topic_ZIPExtract = "MsgZIPConversion";
}
