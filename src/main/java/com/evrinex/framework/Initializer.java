package com.evrinex.framework;

import com.amazonaws.sdb.AmazonSimpleDB;
import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.CreateDomainRequest;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.EncryptionUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyException;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class is used to initialize the AFW.
 * In order to get the AFW set up and ready the loading application should
 * invoke the <code>init</code> method before using the services.
 * 
 * The class uses the system properties rootDir and propertyFile to initialize.
 * 
 * It will initialize:
 * 
 * 1. The Log4J logging system
 * 2. The Spring container
 */
public class Initializer
{
    /** Synchronization status. */
  volatile static boolean initialized = false;
  
  /** Access to the logger. */
  private static final Logger LOGGER = Logger.getLogger(Initializer.class);
    
  /**
   * Initialize the framework.
   * Not all parts of the system must be initialized.
   * Check the autodesk.properties file for settings.
   * In the autodesk.properties you can set the elements that 
   * are used for intialization.
   * An excerpt of the properties file:
   * 
   * <pre>
   * # Initializer parts
   * # Spring access to Java objects
   * enable.spring.app=true
   * spring.bean.file.name=autodesk-afw-beans.xml
   * 
   * # Measurement framework
   * enable.measurement=true
   * 
   * # Taxonomy
   * taxonomy.load=false
   * </pre>
   * 
   */
  public static void init() 
  {
    // Need to ensure only one initialization takes place
    if (initialized == false)
    {
      synchronized (Initializer.class)
      {
        if (initialized == false)
        {
          initialized = true;
          String filePrefix = Constants.ROOT_DIR + File.separator;
          if (!new File(filePrefix + Constants.PROPERTY_FILE_NAME).exists()) 
          {
            System.out.println("Error: " +  Constants.PROPERTY_FILE_NAME + " could not be located");
          }
          
          PropertyConfigurator.configureAndWatch(filePrefix + Constants.PROPERTY_FILE_NAME);
          LOGGER.info("Initialized log4j");
          //log the properties file location
          LOGGER.info("Properties file is: " + filePrefix + Constants.PROPERTY_FILE_NAME);
          
          //Load all properties to memory
          PropertiesManager.loadAllPropertyFiles();
          
          //load spring beans
          if (PropertiesManager.getProperties().getBooleanProperty("enable.spring.app", false))
          {
            String beanFile = PropertiesManager.getProperties().getProperty("spring.bean.file.name");
            if(StringUtil.isEmpty(beanFile) == false) 
            {
              try 
              {
            	// outside a unix env the bean file is resolved against the root dir
            	if(!PropertiesManager.getProperties().getBooleanProperty("is.unix.env", false))
            	{
                  Spring.initialize(filePrefix + beanFile);
            	}
            	else
            	{
            	  Spring.initialize(beanFile);
            	}
              }
              catch (InitializerException ine) 
              {
                ine.printStackTrace();
                LOGGER.error("Spring initialization exception. File name: " + beanFile, ine);
              }
              catch (Exception e) 
              {
                e.printStackTrace();
                LOGGER.error("Spring initialization exception.", e);
              }
            }
            LOGGER.info("Initialized Spring");
          }
          
          String bucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
          if(!StringUtil.isEmpty(bucket)) 
          {
            bucket = bucket.replace("${user.name}", System.getProperty("user.name"));
            bucket = bucket.replace("${env}", Constants.ENV);
            PropertiesManager.getProperties().setProperty("com.evrinex.bucket", bucket);
            try 
            {
              FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, bucket, true);
              LOGGER.info("bucket was created '" + bucket + "'");
            }
            catch(Exception e)
            {
              e.printStackTrace();
              LOGGER.error("bucket could not be created '" + bucket + "'", e);
            }
          }
          
          //Measurement 
          if (PropertiesManager.getProperties().getBooleanProperty("enable.measurement", false))
          {
            //load measurement framework
            try 
            {
              MeasurementFrm.initialize();
            }
            catch (MeasurementException me)
            {
              me.printStackTrace();
              LOGGER.error("Failed to load the measurement framework: ", me);
            }
            LOGGER.info("Initialized Measurements");
          }
          
          //Taxonomy 
          if (PropertiesManager.getProperties().getBooleanProperty("taxonomy.load", false))
          {
            //load taxonomy
            try 
            {
              TaxonomyCache.getInstance().initialize();
            }
            catch (TaxonomyException me)
            {
              me.printStackTrace();
              LOGGER.error("Failed to load taxonomy: ", me);
            }
            LOGGER.info("Initialized Taxonomy");
          }
          
          //append username to domain
          if (PropertiesManager.getProperties().getBooleanProperty("com.evrinex.append.username.to.domain", false))
          {
            String userName = null;
            if (PropertiesManager.getProperties().getBooleanProperty("is.unix.env", false))
            {
              userName = System.getenv().get("USER");
            }
            else
            {
              userName = System.getenv().get("USERNAME");
            }
            if (StringUtil.isEmpty(userName))
            {
              LOGGER.error("empty username!!!");
            }
            else
            {
              LOGGER.debug("username is: '" + userName + "'.");
              PropertiesManager.getProperties().setProperty("com.evrinex.persister.domain", 
                                                            PropertiesManager.getProperties().getProperty("com.evrinex.persister.domain", "")
                                                            + "-" + userName);
              LOGGER.info("SDB domain will be: '" + PropertiesManager.getProperties().getProperty("com.evrinex.persister.domain"));
            }
          }
          
          //try to create the SDB domain
          if (PropertiesManager.getProperties().getBooleanProperty("com.evrinex.auto.create.sdb.domain", false))
          {
            try
            {
              AmazonSimpleDB client = new AmazonSimpleDBClient(PropertiesManager.getProperties().getProperty("com.evrinex.aws.access.id"),
                  EncryptionUtil.decrypt(PropertiesManager.getProperties().getProperty("com.evrinex.aws.secret.access.key")));
              CreateDomainRequest createDomain = new CreateDomainRequest();
              createDomain.setDomainName(PropertiesManager.getProperties().getProperty("com.evrinex.persister.domain"));
              client.createDomain(createDomain);
            }
            catch (EncodingException e)
            {
              LOGGER.error("Error creating the SDB domain.", e);
            }
            catch (AmazonSimpleDBException e)
            {
              LOGGER.error("Error creating the SDB domain.", e);
            }
          }
        }
      }
    }
  }
  
  /** Test the Initializer. */
  public static void main(String[] argv) 
  {
    init();
    LOGGER.info("test");
  }
}
