package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;
import com.evrinex.search.common.util.URLUtil;

/**
 * This processor is responsible for creating a FileMessage
 * which will then be sent for file retrieval.
 */
public class Fetcher extends ProcessorChain {

  public Fetcher(Processor nextProcessor) {
    super(nextProcessor);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
   */
  public Message process(Message message) throws ProcessorException {
	  FileMessage fileMessage = null;
	  // Any message that is not a KeyValueMessage fails here with a ClassCastException.
	  KeyValueMessage keyValueMessage = (KeyValueMessage) message;
	  // "https" is tested before "http" because every "https" value also starts with "http". Both
	  // tests ignore case.
	  if (StringUtil.isEmpty(keyValueMessage.getValue())==false && keyValueMessage.getValue().toLowerCase().startsWith("https")) {
	      fileMessage = new FileMessage(getFeedIdIfExist(message), getIdIfExist(message), keyValueMessage.getKey(), keyValueMessage.getValue(),FileMessage.Protocol.HTTPS,getFileTypeIfExist(message),getFileMetaDataIfExist(message));
	    } else if (StringUtil.isEmpty(keyValueMessage.getValue())==false && keyValueMessage.getValue().toLowerCase().startsWith("http")) {
	        fileMessage = new FileMessage(getFeedIdIfExist(message), getIdIfExist(message), keyValueMessage.getKey(), keyValueMessage.getValue(),FileMessage.Protocol.HTTP,getFileTypeIfExist(message),getFileMetaDataIfExist(message));
	      } else {
	         // Every other value, including an empty one, is taken as a filesystem location
	         // resolved by URLUtil.
	         fileMessage = new FileMessage(getFeedIdIfExist(message), getIdIfExist(message), keyValueMessage.getKey(), URLUtil.resolveDataAndHostedInURL(keyValueMessage.getValue()), FileMessage.Protocol.FILESYSTEM,getFileTypeIfExist(message),getFileMetaDataIfExist(message));
	  }
	  // The message id and replyer name are carried over so a later ReplyMessage can answer the
	  // original sender.
	  fileMessage.setMessageId(message.getMessageId());
	  fileMessage.setReplyerName(message.getReplyerName());
	  if (getNextProcessor() != null) {
		  return getNextProcessor().process(fileMessage);
	  }
	  return fileMessage;
  }
  
  /**
   * Entry UID is taken from the entry link, else from the key (the file name given to Extract)
   * @param message
   * @return entry UID
   */
  private String getIdIfExist(Message message){
    if (message instanceof EntryLinkMessage) {
        return ((EntryLinkMessage) message).getEntryUID();
    }
    return ((KeyValueMessage) message).getKey();
}
  
  
  /**
   * Feed id is taken from the entry link
   * @param message
   * @return feed id
   */
  private String getFeedIdIfExist(Message message){
	    if (message instanceof EntryLinkMessage) {
	        return ((EntryLinkMessage) message).getFeedId();
	    }
	    return null;
	}
	
	
	  /**
	   * File meta data should be extracted from link meta data
	   * @param message
	   * @return file meta data
	   */
	  private String getFileMetaDataIfExist(Message message){
		    if (message instanceof EntryLinkMessage) {
		    	return ((EntryLinkMessage)message).getLinkOriginalMetaData();
		    }
		    return null;
		}
  
  /**
   * Type should be mentioned inside entry link
   * @param message
   * @return file type
   */
  private String getFileTypeIfExist(Message message){
    if (message instanceof EntryLinkMessage) {
        return ((EntryLinkMessage) message).getLinkType();
    }
    return null;
}
  
}
