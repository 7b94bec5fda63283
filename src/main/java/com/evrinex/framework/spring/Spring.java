/*
 * Holds a single Spring application context for the class, built from a filesystem XML path by
 * initialize and then handed out through getContext and getBean. initialize can succeed only once;
 * any later call throws InitializerException. getBean throws until initialize has succeeded.
 */
package com.evrinex.framework.spring;

import com.evrinex.framework.InitializerException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

//Singleton
public final class Spring {
  private static ApplicationContext context = null;
  
  private Spring() {
  }
  
  public static void initialize(String xmlSpringFile ) throws InitializerException {
        // The test is repeated inside the lock, so two threads that both pass the first check
        // cannot both build a context.
        if (context == null){
            synchronized(Spring.class) {
                if(context != null)
                    throw new InitializerException("Spring is already initialized.");
              
                context = new FileSystemXmlApplicationContext(xmlSpringFile);
           }
        }
        else {
           throw new InitializerException("Spring is already initialized.");
        }
    }
    
    public static ApplicationContext getContext() {
       // Returns null until initialize has succeeded.
       return context;
    }
    
    public static Object getBean(String name) throws InitializerException {
       if (context != null ){
            return context.getBean(name);
       }
       
       throw new InitializerException("Spring is NOT initialized.");
    }
}
