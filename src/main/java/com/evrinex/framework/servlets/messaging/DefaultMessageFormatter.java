/*
 * Loads a text template once, from the file named by the contentFile element of an XML
 * instruction. Each call fills it by replacing every ${name} placeholder with the String stored
 * under name in the parameter map. Construction throws MessagingException when the instruction is
 * empty or cannot be parsed, when it names no content file, or when the file cannot be read as
 * UTF-8. The template is held in a final field, so one instance serves repeated format calls.
 */
package com.evrinex.framework.servlets.messaging;

import com.evrinex.framework.exception.MessagingException;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DefaultMessageFormatter implements MessageFormatter {
   /**
    * Kept protected so subclasses can read further file names from it after this constructor
    * returns.
    */
   protected final XMLInstruction  xmlInstruction;
   private final String message;    

   public DefaultMessageFormatter(String instruction) throws MessagingException {
       if (StringUtil.isEmpty(instruction)) {
         throw new MessagingException("instruction could not be empty");
       }
        
       try {
         xmlInstruction = XMLInstruction.fromXML(instruction);
         if (xmlInstruction == null) {
             throw new MessagingException("could not parse xml instruction "+instruction);
         }
         
         if (StringUtil.isEmpty(xmlInstruction.contentFile)) {        
            throw new MessagingException("content file name could not be empty");
         }
         
         message = FileUtils.readFileToString(new File(xmlInstruction.contentFile), "UTF-8");
       } catch (IOException e) {
          throw new MessagingException(e);
       }
     
       if (message == null) {
           throw new MessagingException("template message cannot be null.");
       }
        
   }

   public Object format(Map<String, Object> parameters) throws MessagingException {
        return format(parameters, message);       
   }
   
   protected Object format(Map<String, Object> parameters, String message) throws MessagingException {
       // A null or empty map yields null, not the unfilled template.
       if (parameters == null || parameters.isEmpty()) return null;
       String tempContent = message;
       
       for (String key : parameters.keySet()) {
            Object objValue = parameters.get(key);
            // Only String values are substituted. Other objects, such as the request Sender stores
            // in the map, are skipped and their placeholders stay in the text; a null value fails
            // this test too.
            if (!(objValue instanceof String)) continue;
            if (objValue != null) {
                String value = (String)objValue;
                if (!StringUtil.isEmpty(value)) {
                    // Example: key NAME with value Ann turns "Hi ${NAME}" into "Hi Ann", at every
                    // occurrence; an empty value removes the placeholder, and placeholders with no
                    // matching key stay as written.
                    tempContent = tempContent.replace("${"+key+"}", value);
                } else {
                    tempContent = tempContent.replace("${"+key+"}", "");
                }
            }
       } //for
       
       
       return tempContent;
   }
}
