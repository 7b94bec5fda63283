/*
 * Maps each sending feature to the property key that holds its from-address; toString is
 * overridden to return that key instead of the constant's name.
 */
package com.evrinex.framework.servlets.messaging;

public enum EmailSenderPropertiesEnum { 
  
   FILESHARE{
       public String toString() {
          return "com.evrinex.site.filehare.fromemail";
       }
   },
   REGISTRATION{
       public String toString() {
          return "com.evrinex.site.registration.fromemail";
       }
   },
   
   SEEKTEAM{
       public String toString() {
          return "com.evrinex.site.fromemail";
       }
   };
}
