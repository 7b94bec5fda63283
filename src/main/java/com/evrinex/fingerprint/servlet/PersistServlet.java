/*
 * Serves GET and POST the same way: it reads entry XML from the "entryXML" query parameter or the
 * request body, converts it to a persistable model object, and persists it through the
 * "fingerprintDao" bean of the Spring web application context, with bounded retries. The response
 * starts with SUCCESS status, and each failure point switches it to ERROR and adds a message. When
 * execute completes normally, it always writes the GenerateResponse as XML. For a persisted Feed
 * with items, the feed's entries are sent back in the response.
 */
package com.evrinex.fingerprint.servlet;

import com.evrinex.fingerprint.ModelUtil;
import com.evrinex.fingerprint.model.Feed;
import com.evrinex.fingerprint.model.Item;
import com.evrinex.fingerprint.model.Persistable;
import com.evrinex.fingerprint.persistence.FingerprintDao;
import com.evrinex.fingerprint.response.GenerateResponse;
import com.evrinex.framework.Constants;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * PersistServlet responsible to persist fingerprint. 
 *
 */
public class PersistServlet extends HttpServlet
{
  /** Logging variable. */
  private static final Logger LOGGER = Logger.getLogger(PersistServlet.class);
  
  /** Service ID. */
  private final String SERVICE_ID = "PersistFP";
  
  /** Service Name. */
  private final String SERVICE_NAME  = "Persist Fingerprint";
     
  /** Name of the spring bean. */
  private final String FINGERPRINT_DAO_BEAN_ID = "fingerprintDao";
  
  /** Number of persistence attempts. */
  private static final int RETRY_TIMES = PropertiesManager.getProperties().getIntProperty("fingerprint.persistence.retry.times", 2);
  
  /*
   * (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // GET and POST share execute, so a client may send the entry either way.
    execute(request, response);
  }
    
  /*
   * (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    execute(request, response);
  }
  
  /**
   * Persists the fingerprint entry given in the request.
   * @param  request HTTP request.
   * @param  response HTTP response.
   * @throws ServletException servlet exception.
   * @throws IOException IO exception.
   */
  private void execute (HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException
  {
    // The query parameter wins; the body is read only when the parameter is empty.
    String sEntryXML = HttpUtils.getEncodedQueryParameter(request, "entryXML", Constants.DEFAULT_ENCODING);
    GenerateResponse xmlResponse = new GenerateResponse(SERVICE_ID, SERVICE_NAME, null, AbstractMessage.Status.SUCCESS);
    if (StringUtil.isEmpty(sEntryXML))
    {
      // Null content leaves sEntryXML empty, so the else branch below reports "entry should not be
      // empty."
      byte[] content = HttpUtils.getContent(request);
      if (content !=null)
      {
        try
        {
          sEntryXML = new String(content, Constants.DEFAULT_ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
          // sEntryXML stays empty here, so the response gets this message and also the empty-entry
          // error added below.
          xmlResponse.setStatus(AbstractMessage.Status.ERROR);
          xmlResponse.addMessage(new Message(SERVICE_ID, SERVICE_NAME, "Could not load context: encoding exception", AbstractMessage.Status.ERROR, e));
        }
      }
    }
    if (!StringUtil.isEmpty(sEntryXML))
    {
      try
      {
        // Parse or conversion failures thrown here, and persistence failures from doPersit, are
        // caught below and reported as ERROR with the exception's message.
        Entry entry = XMLEntryUtil.xmlToEntry(sEntryXML);
        Persistable pojo = ModelUtil.getPojo(entry);
        FingerprintDao fingerprintDao = null;
        
        // Context lookup and bean fetch run under a lock on the shared class object, so concurrent
        // requests do them one at a time.
        synchronized (WebApplicationContextUtils.class)
        {
          ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
          if(applicationContext != null)
          {
            fingerprintDao = (FingerprintDao)applicationContext.getBean(FINGERPRINT_DAO_BEAN_ID); 
          }
          else
          {
            // fingerprintDao stays null, so persisting is skipped and this is the only error
            // reported.
            xmlResponse.setStatus(AbstractMessage.Status.ERROR);
            xmlResponse.addMessage(new Message(SERVICE_ID, SERVICE_NAME, "Could not load context", AbstractMessage.Status.ERROR, null));
          }
        }
        
        if(fingerprintDao != null)
        {
          // pojo is replaced by the DAO's returned object, so guid and tag are read from the
          // persisted result.
          pojo = doPersit(fingerprintDao, pojo);
            
          String guid = null;
          String tag = null; 
          // Only the first item's guid and tag are checked for a Feed. A Feed with no items, or
          // any type other than Feed or Item, leaves both null and takes the error branch.
          if(pojo instanceof Feed && ((Feed)pojo).getItems() != null && !((Feed)pojo).getItems().isEmpty())
          {
             Item item = ((Feed)pojo).getItems().iterator().next();
             guid = item.getGuid();
             tag = item.getTag();
             List<Entry> entries = new ArrayList<Entry>();
             entries.addAll(ModelUtil.getEntries(((Feed)pojo)));
             xmlResponse.setEntries(entries);
          }
          else if(pojo instanceof Item)
          {
            guid = ((Item)pojo).getGuid();
            tag = ((Item) pojo).getTag();
          }
          // This can report ERROR even though the DAO call itself succeeded.
          if (StringUtil.isEmpty(guid) || StringUtil.isEmpty(tag))
          {
              xmlResponse.setStatus(AbstractMessage.Status.ERROR);
              xmlResponse.addMessage(new Message(SERVICE_ID, SERVICE_NAME, "guid and/or tag are empty.", AbstractMessage.Status.ERROR, null));
          }
          else
          {
            // Status is not set here; it stays SUCCESS from construction unless an earlier step
            // changed it.
            xmlResponse.addMessage(new Message(SERVICE_ID, SERVICE_NAME, null, AbstractMessage.Status.SUCCESS, null));
          }
        }
      }
      catch(Exception e)
      {
        xmlResponse.setStatus(AbstractMessage.Status.ERROR);
        xmlResponse.addMessage(new Message(SERVICE_ID, SERVICE_NAME, e.getMessage(), AbstractMessage.Status.ERROR, e));
      }
    }
    else
    {
      xmlResponse.setStatus(AbstractMessage.Status.ERROR);
      xmlResponse.addMessage(new Message(SERVICE_ID, SERVICE_NAME, "entry should not be empty.", AbstractMessage.Status.ERROR, null));
    }
    // toXML also marshals any entries into the response before the whole object is serialized.
    String result = xmlResponse.toXML();
    response.setCharacterEncoding(Constants.DEFAULT_ENCODING);
    response.setContentType("text/xml; charset=" + Constants.DEFAULT_ENCODING);
    PrintWriter out = response.getWriter();
    // send response xml to the output.
    out.write(result);
    out.flush();
  }
  
  /**
   * do persist with retry times.
   * @throws PersistenceException if fail to persist.
   * @throws UnsupportedOperationException the persistable is bad, do not know how to persist.
   */
  private Persistable doPersit(FingerprintDao fingerprintDao, Persistable pojo) throws PersistenceException, UnsupportedOperationException
  {
    // Null input returns null without calling the DAO.
    if (fingerprintDao == null || pojo == null)
    {
      return null;
    }
    Persistable retValue = null;
    Exception lastException = null;
    // RETRY_TIMES is the total number of attempts, not extra retries. With the default 2, persist
    // runs at most twice. With 0 or less the loop never runs, and a PersistenceException without a
    // cause is thrown.
    for (int loop = 0; loop < RETRY_TIMES; loop ++)
    {
      try
      {
        retValue = fingerprintDao.persist(pojo);
        // The loop stops on the first call that returns; a null return also stops it and is
        // treated as a failure below.
        break;
      }
      catch (PersistenceException pe)
      {
        lastException = pe;
        LOGGER.warn("at time - '" + (loop + 1) + "' fail to persist object - " + pojo.toString() + ", will retry it", pe);
      }
      catch (UnsupportedOperationException uoe)
      { 
        // Rethrown at once and never retried, because the object itself cannot be persisted.
        throw uoe;
      }
      catch (Exception e)//any other exception is retried as well
      { 
        lastException = e;
        LOGGER.warn("at time - '" + (loop + 1) + "' fail to persist object - " + pojo.toString() + ", will retry it", e);
      }
    }//end for
    // After all attempts fail, the last caught exception, if there was one, becomes the cause.
    if (retValue == null)
    {
      if (lastException != null)
        throw new PersistenceException("Fail to persist object - " + pojo.toString(), lastException);
      else
        throw new PersistenceException("Fail to persist object - " + pojo.toString());
    }
    return retValue;
  }
}
