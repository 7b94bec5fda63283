/*
 * Extends the template formatter with a second template, named by the instruction's subjectFile
 * and loaded once at construction. format fills that template with the same parameters to make a
 * subject line. It stores the subject under SUBJECT in the caller's map before the body is filled,
 * so a ${SUBJECT} placeholder in the body template is replaced as well.
 */
package com.evrinex.framework.servlets.messaging;

import com.evrinex.framework.exception.MessagingException;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DefaultEmailMessageFormatter extends DefaultMessageFormatter {
    private final String subjectMessage;
    
    public DefaultEmailMessageFormatter(String instruction) throws MessagingException {
       super(instruction);
       // xmlInstruction was set by the parent constructor, which has already parsed the
       // instruction and loaded the body template; a null or empty subjectFile is rejected before
       // any subject file is read.
       if (StringUtil.isEmpty(xmlInstruction.subjectFile)) {        
        throw new MessagingException("file could not be empty");
       }
       try {
          subjectMessage = FileUtils.readFileToString(new File(xmlInstruction.subjectFile), "UTF-8");
       } catch (IOException e) {
          throw new MessagingException(e);
       }
     
       if (subjectMessage == null) {
           throw new MessagingException("subject message cannot be null.");
       }

    }

    public Object format(Map<String, Object> parameters) throws MessagingException {
         // The subject result is written back into the caller's map, so send can read it later
         // from the same map.
         String subjectLine = (String)format(parameters, subjectMessage);
         parameters.put(EmailConstants.SUBJECT, subjectLine);
         return super.format(parameters);

    }
}
