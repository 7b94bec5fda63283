package com.evrinex.internalservices.contactme.servlet;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.api.response.ServiceResponse;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.servlets.EmailUtil;
import com.evrinex.framework.servlets.messaging.MessageFormatter;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.internalservices.contactme.ContactMeConstants;
import com.evrinex.internalservices.contactme.model.ContactMeInfoHolder;
import com.evrinex.internalservices.contactme.persistence.IContactMeInfoPersister;
import com.evrinex.plato.common.ActionParams;
import com.evrinex.seek.common.util.ContactMeUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This Servlet receives incoming contact me requests, emails them to the manufacturer and saves the contact
 * information to the database.
 */
public class SubmitContactMeInfo extends HttpServlet {

    private static final String CONTACT_ME_BEAN_ID = "contactMeDao";
    private static final Logger LOGGER = Logger.getLogger(SubmitContactMeInfo.class);

    private static final String SERVICE_RESPONSE_MESSAGE_ID = "ContactMe";
    private static final String SEND_EMAIL_MESSAGE_ID = "SendEmail";
    private static final String PERSIST_CONTACT_ME_MESSAGE_ID = "SaveContactMe";
    private static final String EMAIL_CONTACT_ME_MESSAGE_ID = "EmailContactMe";

    private static final XStream xstream = new XStream(new DomDriver());

    private static MessageFormatter messageFormatter;

    private static String contentType = null;

    /**
     * Lazily initializes the email content type and message formatter shared by all instances.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        // look up the email content type once.
        if (contentType == null) {
            synchronized (SubmitContactMeInfo.class) {
                if (contentType == null) {
                    contentType = EmailUtil.getContentType(this);
                }
            }
        }

        // build the message formatter once.
        if (messageFormatter == null) {
            synchronized (SubmitContactMeInfo.class) {
                if (messageFormatter == null) {
                    messageFormatter = EmailUtil.getMessageFormatter(this);
                }
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        PrintWriter responseWriter = null;

        try {
            responseWriter = response.getWriter();
            ServiceResponse serviceResponse = performActionsAsynchronously(request);

            if (serviceResponse != null) {
                responseWriter.write(serviceResponse.toXML());
                responseWriter.flush();
            }
        } catch (Exception e) {
            LOGGER.error(e);
        } finally {
            IOUtils.close(responseWriter);
        }
    }

    /**
     * Emails and persists the contact me info of the request in parallel and builds the response from the outcome.
     * 
     * @param request
     *            HttpRequest
     * @return the service response describing the outcome
     */
    private ServiceResponse performActionsAsynchronously(HttpServletRequest request) {

        // Extract contact me information
        Map<String, String> contactMeInfoMap = extractContactMeInformation(request);

        if ((contactMeInfoMap == null) || contactMeInfoMap.isEmpty()) {
            LOGGER.warn("No contact me information found in the request");
            return (new ServiceResponse("", "", "No contact me information found in the request.",
                    AbstractMessage.Status.ERROR));
        }

        // Extract automatic params from contact me info map
        Map<String, String> autoParamsMap = getAutoParamInfoMap(request);

        AsynchronousActionManager asyncManager = new AsynchronousActionManager(2);
        Messages sendEmailMessages = null;

        // Create and start processing to send email
        SendEmailAction sendEmailAction = new SendEmailAction();
        try {
            asyncManager.execute(sendEmailAction, new SendEmailActionParams(contactMeInfoMap, autoParamsMap));
        } catch (ActionException e) {
            LOGGER.error(e);
            sendEmailMessages = new Messages(SEND_EMAIL_MESSAGE_ID, "", e.getMessage(), AbstractMessage.Status.ERROR);
        }

        Messages persistContactMessages = null;

        // Create and start processing to persist contact me
        PersistContactInfoAction persistContactAction = new PersistContactInfoAction();
        try {
            asyncManager.execute(persistContactAction, new PersistContactInfoActionParams(getContactInfoHolder(
                    contactMeInfoMap, autoParamsMap)));
        } catch (ActionException e) {
            LOGGER.error(e);
            persistContactMessages = new Messages(PERSIST_CONTACT_ME_MESSAGE_ID, "", e.getMessage(),
                    AbstractMessage.Status.ERROR);
        }

        // Wait for the actions to complete
        asyncManager.waitUntilExecuted();

        // Get messages collected from action execution
        if (sendEmailMessages == null) {
            sendEmailMessages = sendEmailAction.getMessages();
        }

        if (persistContactMessages == null) {
            persistContactMessages = persistContactAction.getMessages();
        }

        ServiceResponse serviceResponse = null;
        if ((persistContactMessages != null)
                && persistContactMessages.getStatus().equals(AbstractMessage.Status.ERROR)
                || ((sendEmailMessages != null) && sendEmailMessages.getStatus().equals(AbstractMessage.Status.ERROR))) {
            // One of the actions, email or persist contact, or both, failed
            serviceResponse = new ServiceResponse(SERVICE_RESPONSE_MESSAGE_ID, "", "", AbstractMessage.Status.ERROR);
        } else {
            serviceResponse = new ServiceResponse(SERVICE_RESPONSE_MESSAGE_ID, "", "", AbstractMessage.Status.SUCCESS);
        }

        if (sendEmailMessages != null) {
            serviceResponse.addMessages(sendEmailMessages.getMessages());
        }
        if (persistContactMessages != null) {
            serviceResponse.addMessages(persistContactMessages.getMessages());
        }

        return serviceResponse;
    }

    /**
     * Extracts the Automatic Params sent by HTML POST request; these are filled up by contact me servlet automatically
     * 
     * @param request
     *            HttpRequest
     * @return Map with all the auto contact me params
     */
    private Map<String, String> getAutoParamInfoMap(HttpServletRequest request) {
        Map<String, String> autoParamInfoMap = new HashMap<String, String>();
        for (String paramName : ContactMeConstants.CONTACT_ME_AUTO_PARAMS) {
            String paramValue = request.getParameter(paramName);
            if (!StringUtil.isEmpty(paramValue)) {
                autoParamInfoMap.put(paramName, paramValue);
            }
        }
        return autoParamInfoMap;
    }

    /**
     * Marshals the given {@code object} into a compact XML.
     * 
     * @param object
     *            the given object
     * @return the XML representation of the marshaled object
     */
    private String marshalToCompactXml(Object object) {
        ByteArrayOutputStream outStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            CompactWriter writer = new CompactWriter(new OutputStreamWriter(outStream));
            xstream.marshal(object, writer);
            // push the characters buffered in the writer into the stream
            writer.flush();
            outStream.flush();
            return outStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn(e);
            return outStream.toString();
        } catch (IOException e) {
            LOGGER.error(e);
            return null;
        } finally {
            IOUtils.close(outStream);
        }
    }

    /**
     * Get the contact me information from the request and return them in a map.
     * 
     * @param request
     *            The HTTP Request which was sent to this servlet when it was called.
     * @return a map of all contact me information.
     */
    private Map<String, String> extractContactMeInformation(HttpServletRequest request) {
        Map<String, String> contactMeInfoMap = new HashMap<String, String>();

        for (Enumeration params = request.getParameterNames(); (params != null) && params.hasMoreElements();) {
            String paramName = (String) params.nextElement();
            if (!ContactMeConstants.CONTACT_ME_AUTO_PARAMS.contains(paramName)) {
                String paramValue = request.getParameter(paramName);
                if (!StringUtil.isEmpty(paramValue)) {
                    contactMeInfoMap.put(StringEscapeUtils.escapeHtml(paramName), StringEscapeUtils
                            .escapeHtml(paramValue));
                }
            }
        }
        return contactMeInfoMap;
    }

    /**
     * Creates a date from timestamp string; uses the current time if date string null or improperly formatted
     * 
     * @param dateString
     *            the timstamp string
     * @return the date equivalent of the string
     */
    private Date extractDate(String dateString) {
        if (!StringUtil.isEmpty(dateString)) {
            try {
                return new Date(Long.valueOf(dateString));
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid contact time. Will default to current time instead", e);
            }
        }

        return new Date();
    }

    private abstract class ActionWithMessages extends Action {
        private final List<Message> messages = new ArrayList<Message>();
        private AbstractMessage.Status status = AbstractMessage.Status.SUCCESS;

        protected void addMessage(Message message) {
            if (message == null) {
                return;
            }

            messages.add(message);

            if (status == AbstractMessage.Status.ERROR) {
                // Already know some message/action failed, no further processing required
                return;
            }

            if (message.getStatus().equals(AbstractMessage.Status.ERROR)) {
                status = AbstractMessage.Status.ERROR;
            }
        }

        /**
         * @return the messages collected by this action
         */
        public Messages getMessages() {
            Messages messagesObj = null;

            if (status == AbstractMessage.Status.SUCCESS) {
                messagesObj = new Messages("", "", "", AbstractMessage.Status.SUCCESS);
            } else {
                messagesObj = new Messages("", "", "", AbstractMessage.Status.ERROR);
            }

            if ((messages != null) && !messages.isEmpty()) {
                messagesObj.addMessages(messages);
            }

            return messagesObj;
        }

    }

    private class SendEmailAction extends ActionWithMessages {
        private SendEmailAction() {
            super();
        }

        /**
         * Emails the contact me info to the manufacturer.
         * 
         * @param params
         *            the contact me info map and the automatic params map, such as the date and the manufacturer
         */
        @Override
        public Object execute(ActionParameters params) throws ActionException {
            Map<String, String> contactMeInfoMap = ((SendEmailActionParams) params).contactMeInfoMap;
            Map<String, String> autoParamsMap = ((SendEmailActionParams) params).autoParamInfoMap;
            // the address comes from the manufacturer's contact-me settings, not from the request
            String manufEmail = ContactMeUtil.getManufEmailAddress(autoParamsMap.get(ContactMeConstants.MANUFACTURER_NAME));

            LOGGER.info("Sending lead to manufacturer: '" + autoParamsMap.get(ContactMeConstants.MANUFACTURER_NAME)
                    + "'  email: '" + manufEmail + "' from: '"
                    + contactMeInfoMap.get(ContactMeConstants.FIRST_NAME) + " "
                    + contactMeInfoMap.get(ContactMeConstants.LAST_NAME) + "'.");

            if (StringUtil.isEmpty(manufEmail)) {
                addMessage(new Message(EMAIL_CONTACT_ME_MESSAGE_ID, "", "manufacturer email not provided",
                        AbstractMessage.Status.ERROR, null));
            } else {

                // Send email
                Map parameters = new HashMap();
                Date date = extractDate(autoParamsMap.get(ContactMeConstants.CONTACT_TIME));

                // put table string in as well as other parameters.

                parameters.put(ContactMeConstants.TABLE, getTableFromContactMe(contactMeInfoMap));
                parameters.putAll(contactMeInfoMap);
                parameters.put(ContactMeConstants.CONTACT_TIME, date.toString());

                String ccEmail = PropertiesManager.getProperties().getProperty("com.evrinex.contactme.cc");

                // make the email recipient
                if (StringUtil.isEmpty(ccEmail)) {
                    parameters.put("RECIPIENTS", manufEmail);
                } else {
                    parameters.put("RECIPIENTS", manufEmail + ","
                            + ccEmail);
                }

                try {
                    parameters.put("CONTENT_TYPE", contentType);
                    parameters.put("FORMATTED", messageFormatter.format(parameters));
                    EmailUtil.sendEmail(parameters);
                    LOGGER.info("Email has been sent.");
                } catch (Exception e) {
                    LOGGER.error("Email could not be sent.", e);
                    addMessage(new Message(EMAIL_CONTACT_ME_MESSAGE_ID, "", "Could not send contact as email",
                            AbstractMessage.Status.ERROR, e));
                }
            }

            return null;
        }
    }

    /**
     * Converts the contact me info map into a '&lt;Key&gt;:&lt;Value&gt;<BR>' format
     * 
     * @param contactMeInfoMap
     *            the map to convert
     * 
     * @return a String in the above mentioned format
     */
    private String getTableFromContactMe(Map<String, String> contactMeInfoMap) {
        if ((contactMeInfoMap != null) && !contactMeInfoMap.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            for (String key : contactMeInfoMap.keySet()) {
                if (key != null) {
                    buffer.append(key.toUpperCase()).append(":\t").append(contactMeInfoMap.get(key)).append("\n<BR>");
                }
            }

            return buffer.toString();
        }

        return "";
    }

    private class SendEmailActionParams extends ActionParams {
        private final Map<String, String> contactMeInfoMap;
        private final Map<String, String> autoParamInfoMap;

        private SendEmailActionParams(Map<String, String> contactMeInfoMap, Map<String, String> autoParamInfoMap) {
            this.contactMeInfoMap = contactMeInfoMap;
            this.autoParamInfoMap = autoParamInfoMap;
        }
    }

    private class PersistContactInfoAction extends ActionWithMessages {

        private PersistContactInfoAction() {
            super();
        }

        @Override
        public Object execute(ActionParameters params) throws ActionException {
            IContactMeInfoPersister persister = null;
            try {
                synchronized (SubmitContactMeInfo.class) {
                    ApplicationContext context = WebApplicationContextUtils
                            .getWebApplicationContext(getServletContext());

                    if (context != null) {
                        persister = (IContactMeInfoPersister) context.getBean(CONTACT_ME_BEAN_ID);
                    } else {
                        LOGGER.error("context is null!");
                        addMessage(new Message(PERSIST_CONTACT_ME_MESSAGE_ID, "", "Could not load context",
                                AbstractMessage.Status.ERROR, null));
                    }
                }
            } catch (BeansException e) {
                LOGGER.error(e);
                addMessage(new Message(PERSIST_CONTACT_ME_MESSAGE_ID, "", "Could not load contact me bean",
                        AbstractMessage.Status.ERROR, e));
            }

            if (persister != null) {
                try {
                    persister.saveContactMeInfoHolder(((PersistContactInfoActionParams) params).contactMeInfoHolder);
                } catch (PersistenceException e) {
                    LOGGER.error(e);
                    addMessage(new Message(PERSIST_CONTACT_ME_MESSAGE_ID, "", "Could not persist contact me bean",
                            AbstractMessage.Status.ERROR, e));
                }
            }

            return null;
        }

    }

    private class PersistContactInfoActionParams extends ActionParams {
        private final ContactMeInfoHolder contactMeInfoHolder;

        private PersistContactInfoActionParams(ContactMeInfoHolder contactMeInfoHolder) {
            this.contactMeInfoHolder = contactMeInfoHolder;
        }
    }

    /**
     * Creates a contactInfoHolder from a contactInfo map
     * 
     * @param contactInfoMap
     *            the map of values to convert to holder
     * @param autoParamsMap
     *            the automatic params holding the contact time and IP address
     * 
     * @return the populated holder object
     */
    private ContactMeInfoHolder getContactInfoHolder(Map<String, String> contactInfoMap,
            Map<String, String> autoParamsMap) {
        ContactMeInfoHolder info = new ContactMeInfoHolder();
        info.setContactMeXml(marshalToCompactXml(contactInfoMap));
        Date contactTime = extractDate(autoParamsMap.get(ContactMeConstants.CONTACT_TIME));
        info.setContactTime(contactTime); // Time put in by the HTML
        info.setIpAddress(autoParamsMap.get(ContactMeConstants.CONTACT_IP_ADDRESS)); // IP address automatically
        // set by the servlet

        return info;
    }

}
