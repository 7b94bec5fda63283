/*
 * Sends the formatted message as email. Sender first builds the parameter map from the request and
 * runs the formatter. send then logs a summary line, adds the content type resolved at init, hands
 * the map to EmailUtil.sendEmail, and records a SEND_EMAIL metric from the request. Exceptions
 * from the send or the metric step are not thrown; they become an ERROR status in the returned
 * Messages, which Sender writes back as the response text.
 */
package com.evrinex.framework.servlets.messaging;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.MessagingException;
import com.evrinex.framework.servlets.EmailUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.SendEMailMetric;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class EmailSender extends Sender {
   private static final Logger LOGGER = Logger.getLogger(EmailSender.class);
   /**
    * Resolved once in init and reused on every send; it is volatile so request threads see the
    * value that was set under the lock.
    */
   private volatile String contentType; 
    
   public EmailSender() {
       super();
   }
   
   public void init(ServletConfig servletConfig) throws ServletException {
       super.init(servletConfig);
      // Checked without the lock and again inside it, so the lookup runs at most once even if init
      // is entered concurrently.
      if (contentType== null) {
           synchronized (this) {
             if (contentType == null) {
                contentType = EmailUtil.getContentType(this);
             }
           }
       }

   }
    
   public Messages send(Map parameters) throws MessagingException {
      
      // Builds the log line; keys that are missing print as the text null, and the sender's own
      // address is appended to the TO part of this line.
      StringBuffer buffer = new StringBuffer();
      buffer.append("FROM:" + parameters.get(EmailConstants.FROM_EMAIL));
      // The name is added only when non-empty; Sender stores blank request values as empty
      // strings, so those are left out.
      if (!StringUtil.isEmpty((String)parameters.get(EmailConstants.FROM_NAME))) {
         buffer.append("<").append(parameters.get(EmailConstants.FROM_NAME)).append(">");
      }
      buffer.append("|TO:").append(parameters.get(EmailConstants.RECIPIENTS)).append(", ").append(parameters.get(EmailConstants.FROM_EMAIL)).append(">|SUBJECT:")
              .append(parameters.get(EmailConstants.SUBJECT)).append(">|BODY:").append(parameters.get(EmailConstants.BODY)).append(">|FORMATTED:")
              .append(parameters.get("FORMATTED"));
           

      String description = buffer.toString();
      LOGGER.info(description);
      
      // The summary becomes the description of the result, whichever way the send ends.
      Messages messages = new Messages("em", "email message", description);
      try {
          // Put into the shared map so EmailUtil.sendEmail can read it along with the other keys.
          parameters.put(EmailConstants.CONTENT_TYPE, this.contentType);
          EmailUtil.sendEmail(parameters);
          // Runs only after sendEmail returns normally, on the request that Sender stored under
          // HTTP_REQUEST_OBJECT; an exception here, after the mail has gone, still marks the
          // result ERROR.
          recordMetrics((HttpServletRequest) parameters.get(HTTP_REQUEST_OBJECT));
      } catch (Exception e) {
          LOGGER.error(e);
          messages.addMessage(new Message("e", "email message error", null, AbstractMessage.Status.ERROR, e));
          messages.setStatus(AbstractMessage.Status.ERROR);
          return messages;
      }
      messages.setStatus(AbstractMessage.Status.SUCCESS);
      
      return messages;
   }
   /**
    * Fields are read from the raw request parameters, not from the map, so values added by the
    * formatters, such as SUBJECT, are not recorded.
    */
   private void recordMetrics(HttpServletRequest request) {
	        Metric metric = new Metric(MetricType.SEND_EMAIL);
	    	WebContext webContext = new WebContext(request);
		    // The web context is pushed before record and popped once record returns.
		    MetricLogger.pushContext(webContext);  
		    
		    String message = request.getParameter("MESSAGE");
		    String fromName = request.getParameter(EmailConstants.FROM_NAME);
		    String fromEmail = request.getParameter(EmailConstants.FROM_EMAIL);
		    String recipients = request.getParameter(EmailConstants.RECIPIENTS);
		    String note = request.getParameter("NOTE");
		    String sender = request.getParameter(EmailConstants.SENDER);
		    String sendToFrom = request.getParameter(EmailConstants.SENDTOFROM);
		    
		    metric.addField(SendEMailMetric.Message, message);
		    metric.addField(SendEMailMetric.FromName, fromName);
		    metric.addField(SendEMailMetric.FromEMail, fromEmail);
		    metric.addField(SendEMailMetric.Recipients, recipients);
		    metric.addField(SendEMailMetric.Note, note);
		    metric.addField(SendEMailMetric.Sender, sender);
		    metric.addField(SendEMailMetric.SendToFrom, sendToFrom);
		    metric.record();
		    

		    MetricLogger.popContext();
   }

}
