/*
 * Helpers for mail-sending servlets. Two methods read servlet init parameters: a formatter class
 * to instantiate and a required content type. sendEmail builds and sends one message with JavaMail
 * from a parameter map. It takes SMTP host, port, local host name, sender display name and
 * optional credentials from PropertiesManager, and recipients, subject, body and content type from
 * the map.
 */
package com.evrinex.framework.servlets;

import com.evrinex.framework.servlets.messaging.EmailSenderPropertiesEnum;
import com.evrinex.framework.servlets.messaging.MessageFormatter;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public final class EmailUtil {

    public static final String FORMATTED = "FORMATTED";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";

    /**
     * Instantiates the class named by the 'formatter' init parameter, using its no-argument
     * constructor when 'instruction' is empty and its single String constructor otherwise; the
     * ServletException for a missing formatter is rethrown unchanged, while any reflection failure
     * is wrapped in a new one.
     */
    public static MessageFormatter getMessageFormatter(ServletConfig servletConfig) throws ServletException {

        try {
            String formatter = servletConfig.getInitParameter("formatter");
            String instruction = servletConfig.getInitParameter("instruction");

            if (StringUtil.isEmpty(formatter)) {
                throw new ServletException("'formatter' init parameter is not passed!");
            }

            if (StringUtil.isEmpty(instruction)) {
                return ((MessageFormatter)Class.forName(formatter).newInstance());
            }

            Constructor constructor = Class.forName(formatter).getConstructor(new Class[]{String.class});

            return ((MessageFormatter)constructor.newInstance(new Object[]{instruction}));
        } catch (ServletException se) {
            throw se;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public static String getContentType(ServletConfig servletConfig) throws ServletException {
        String contentType = servletConfig.getInitParameter("content-type");
        if (StringUtil.isEmpty(contentType)) {
            throw new ServletException("'content-type' should be set.");
        }
        return contentType;
    }

    public static void sendEmail(Map parameters) throws UnsupportedEncodingException, MessagingException {

        Properties props = new Properties();

        // put the Email address in properties
        String senderAddress = PropertiesManager.getProperties().getProperty(EmailSenderPropertiesEnum.SEEKTEAM.toString(),
            "noreply@mail.example");
        // SENDER chooses which configured sender address is used; when it is empty, the SEEKTEAM
        // property read above, with its built-in default, is kept.
        String sender = (String)parameters.get("SENDER");

        if (StringUtil.isEmpty(sender)) {
            senderAddress = PropertiesManager.getProperties().getProperty(EmailSenderPropertiesEnum.SEEKTEAM.toString(), senderAddress);
        } else {
            EmailSenderPropertiesEnum enumvalue = EmailSenderPropertiesEnum.SEEKTEAM;
            try {
                // SENDER is trimmed and upper-cased to match an enum constant, so ' seekteam '
                // selects SEEKTEAM; any name that matches no constant falls back to SEEKTEAM.
                enumvalue = EmailSenderPropertiesEnum.valueOf(sender.trim().toUpperCase());
            } catch (Exception e) {
                enumvalue = EmailSenderPropertiesEnum.SEEKTEAM;
            }
            // The address is the property keyed by the chosen constant's toString(), read here
            // without a default.
            senderAddress = PropertiesManager.getProperties().getProperty(enumvalue.toString());
        }

        props.put("com.evrinex.site.fromemail", senderAddress);
        props.put("mail.smtp.host", PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.internal.server"));
        props.put("mail.smtp.port", PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.internal.port"));
        props.put("mail.smtp.localhost", PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.fqdn"));
        props.put("com.evrinex.site.from", PropertiesManager.getProperties().getProperty("com.evrinex.site.from"));

        javax.mail.Authenticator auth = null;

        // SMTP authentication is off unless this boolean property is true; only then is
        // mail.smtp.auth set and an Authenticator passed to the Session.
        if (PropertiesManager.getProperties()
            .getBooleanProperty("com.evrinex.site.sendmail.auth.enable", false)) {
            props.put("mail.smtp.auth", "true");
            auth = new Authenticator();
        }

        // create Session
        Session session = Session.getInstance(props, auth);
        session.setDebug(false);

        // create MimeMessage
        // MimeMessage is like a container which holds our Email, such as
        // Sender, receiver, subject, contents, etc..
        MimeMessage msg = new MimeMessage(session);

        // set the sender
        msg.setFrom(new InternetAddress(senderAddress, PropertiesManager.getProperties().getProperty("com.evrinex.site.from")));


        // split the comma separated recipient list
        String[] recipientTokens = ((String)parameters.get("RECIPIENTS")).split(",");
        // Each comma-separated RECIPIENTS token becomes one address as written; RECIPIENTS must be
        // present, and an unparseable token throws an AddressException, which is a
        // MessagingException.
        InternetAddress[] addresses = null;

        String sendToFrom = (String)parameters.get("SENDTOFROM");
        // When SENDTOFROM equals 'sendtofrom' ignoring case, the FROMEMAIL address is added as one
        // extra TO recipient; for example two recipient tokens give an array of three, the last
        // being FROMEMAIL.
        if (sendToFrom != null && sendToFrom.compareToIgnoreCase("sendtofrom") == 0) {
            addresses = new InternetAddress[recipientTokens.length + 1];
            for (int i = 0; i < recipientTokens.length; i++) {
                addresses[i] = new InternetAddress(recipientTokens[i]);
            }
            String fromAddress = (String)parameters.get("FROMEMAIL");
            addresses[recipientTokens.length] = new InternetAddress(fromAddress);
        } else {
            addresses = new InternetAddress[recipientTokens.length];
            for (int i = 0; i < recipientTokens.length; i++) {
                addresses[i] = new InternetAddress(recipientTokens[i]);
            }
        }

        // All addresses, including any FROMEMAIL copy, go in the TO header; no CC or BCC is set.
        msg.setRecipients(Message.RecipientType.TO, addresses);

        // set the subject
        msg.setSubject((String)parameters.get("SUBJECT"));

        // putting the sent date
        msg.setSentDate(new Date());

        String contentType = (String)parameters.get(CONTENT_TYPE);

        // The body is the FORMATTED entry; an empty CONTENT_TYPE falls back to the configured
        // default content type, or 'text/plain' if that property is absent.
        if (StringUtil.isEmpty(contentType)) {
            msg.setContent(parameters.get(FORMATTED),
                PropertiesManager.getProperties()
                .getProperty("com.evrinex.site.sendmail.default.ctype", "text/plain"));
        } else {
            msg.setContent(parameters.get(FORMATTED), contentType);
        }

        // send the message now !!!
        Transport.send(msg);
    }

    /**
     * Credentials are read from properties when the instance is built, and sendEmail builds a new
     * one on each authenticated send, so changed settings apply to the next message.
     */
    private static class Authenticator extends javax.mail.Authenticator {

        private PasswordAuthentication authentication;

        public Authenticator() {
            String username = PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.auth.username");
            String password = PropertiesManager.getProperties().getProperty("com.evrinex.site.sendmail.auth.password");
            authentication = new PasswordAuthentication(username, password);
        }

        protected PasswordAuthentication getPasswordAuthentication() {
            return authentication;
        }
    }
}
