/*
 * Shared map keys under which request values and computed values pass between the formatters, the
 * senders and the mail utility; several of them double as request parameter names in
 * EmailSender.recordMetrics.
 */
package com.evrinex.framework.servlets.messaging;

public interface EmailConstants {
   public static final String SENDER = "SENDER";
   public static final String FROM_NAME = "FROMNAME";
   public static final String FROM_EMAIL = "FROMEMAIL";
   public static final String RECIPIENTS = "RECIPIENTS";
   public static final String SUBJECT = "SUBJECT";
   public static final String BODY = "BODY";
   public static final String CONTENT_TYPE = "CONTENT_TYPE";
   public static final String SENDTOFROM = "SENDTOFROM";
   public static final String REGISTRATION = "REGISTRATION";
}
