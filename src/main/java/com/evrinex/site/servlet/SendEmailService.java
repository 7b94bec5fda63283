/*
 * Sends an HTML email for a site visitor: it reads sender, subject, message, recipients and note
 * from request parameters, logs them, and sends through the SMTP host, port and local name set in
 * the site properties. It returns a status string: "invalid parameters", "send failed" or
 * "success". The From header is the site's configured address and name, so the visitor's name and
 * email appear only in the body.
 */
package com.evrinex.site.servlet;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.util.PropertiesManager;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SendEmailService extends AjaxHandler {
    private static final Logger LOGGER = Logger.getLogger(SendEmailService.class);

    @Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String fromName = request.getParameter("FROMNAME");
        String fromEmail = request.getParameter("FROMEMAIL");
        String msgSubject = request.getParameter("SUBJECT");
        String msgTxt = request.getParameter("MESSAGE");
        String recipients = request.getParameter("RECIPIENTS");
        String note = request.getParameter("NOTE");

        // Only the sender email and recipients are checked, and a whitespace-only value counts as
        // empty. Nothing is logged or sent when the check fails.
        if (fromEmail.trim().length() == 0 || recipients.trim().length() == 0) {
            return "invalid parameters";
        }

        StringBuilder info = new StringBuilder();
        // Logged as one line with fields separated by "|". Only the note has its newlines removed.
        info.append("FROM:").append(fromEmail).append("<").append(fromName).append(">|");
        info.append("TO:").append(recipients).append("|");
        info.append("SUBJECT:").append(msgSubject).append("|");
        info.append("MESSAGE:").append(msgTxt).append("|");
        info.append("NOTE:").append(note.replace("\n", ""));

        LOGGER.info(info.toString());

        Properties props = new Properties();
        props.put("mail.smtp.host", PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.internal.server"));
        props.put("mail.smtp.port", PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.internal.port"));
        props.put("mail.smtp.localhost", PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.fqdn"));
        props.put("com.evrinex.site.fromemail", PropertiesManager.getProperties().getProperty("com.evrinex.site.fromemail"));
        props.put("com.evrinex.site.from", PropertiesManager.getProperties().getProperty("com.evrinex.site.from"));

        // In JavaMail, getDefaultInstance creates one JVM-wide session on its first call and
        // returns that same session later, so properties built on later requests are not applied.
        // Debug mode prints the SMTP exchange for every send.
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(true);

        try {

            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(PropertiesManager.getProperties().getProperty("com.evrinex.site.fromemail"), PropertiesManager.getProperties().getProperty("com.evrinex.site.from")));

            String[] recipientTokens = recipients.split(",");
            InternetAddress[] addreses = new InternetAddress[recipientTokens.length];

            for (int i = 0; i < recipientTokens.length; i++){
                addreses[i] = new InternetAddress(recipientTokens[i]);
            }
            
            msg.setRecipients(Message.RecipientType.TO, addreses);
            msg.setSubject(msgSubject);
            msg.setSentDate(new java.util.Date());

            // Visitor-supplied text is HTML-escaped before it goes into the body. The configured
            // intro text and the disclaimer font, size and text are inserted as is. Sections are
            // separated by <br><br>, and the disclaimer goes last in a styled paragraph.
            StringBuilder content = new StringBuilder();
            content.append(StringEscapeUtils.escapeHtml(fromName));
            content.append(" ");
            content.append(StringEscapeUtils.escapeHtml(fromEmail));
            content.append(" ");
            content.append(PropertiesManager.getProperties().getProperty("com.evrinex.site.emailtext"));
            content.append("<br><br>");
            content.append(StringEscapeUtils.escapeHtml(note));
            content.append("<br><br>");
            content.append(StringEscapeUtils.escapeHtml(msgTxt));
            content.append("<br><br>");
            content.append("<p style=\"font-family: ");
            content.append(PropertiesManager.getProperties().getProperty("com.evrinex.site.email.disclaimer.font"));
            content.append("; font-size: ");
            content.append(PropertiesManager.getProperties().getProperty("com.evrinex.site.email.disclaimer.size"));
            content.append("; \">");
            content.append(PropertiesManager.getProperties().getProperty("com.evrinex.site.email.disclaimer.text"));
            content.append("</p>");

            msg.setContent(content.toString(), "text/html");

            Transport.send(msg);
        } catch (MessagingException e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.error(e.getMessage());
            return "send failed";
        }

        return "success";
    }
}
