/*
 * Answers taxonomy browsing requests with a flat, ';'-delimited list of nodes. The parameter
 * carries an optional root id, a command and a pruning flag. The command "siblings" lists the
 * level that contains the root; any other command lists the root's children. With no root, the
 * reply lists each public taxonomy with a count of its top-level categories. With a root, it lists
 * the root's children sorted by term, each followed by an indexed document count. Pruning drops
 * categories whose own count and every descendant's count are missing or zero. A listing that
 * produces nothing, or that throws, is answered with EMPTY_CATEGORY.
 */
package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CommandGetTaxonomyNodes implements INetServerCommandHandler {
  
  private static final Logger logger = Logger.getLogger(CommandGetTaxonomyNodes.class);

  public static final String COMMAND_GET_TAXONOMY_NODES = "GetTaxonomyNodes";
  /**
   * Fixed reply sent when a listing has no entries or the listing step throws.
   */
  public static final String EMPTY_CATEGORY = "None;adsk.9999;0";
  public static final Logger LOGGER               = Logger.getLogger(CommandGetTaxonomyNodes.class);
  
  @Override
  public String usage() {
    return COMMAND_GET_TAXONOMY_NODES+" - GetTaxonomyNodes <root> <command> <pruned> ";
  }


  @Override
  public void execute(String[] params, DataOutputStream ds) throws IOException {
    try {

      // Two fields mean "command;pruned" and three mean "root;command;pruned", e.g.
      // "c7;siblings;true". String.split drops trailing empty fields.
      String[] args = params[0].split(";");
      
      String root = "";
      String command = "";
	  boolean bPruned = true;
      
      // Any other field count only logs a warning. Root and command stay empty and pruning stays
      // on, so the reply is the top-level taxonomy listing.
      if(args.length == 2)
      {
    	  command = args[0];
    	  // parseBoolean yields true only for "true" in any letter case, so any other text turns
    	  // pruning off.
    	  bPruned = Boolean.parseBoolean(args[1]);
      }
      else if(args.length == 3)
      {
    	  root = args[0];
    	  command = args[1];
    	  bPruned = Boolean.parseBoolean(args[2]);
      }
      else
      {
    	  logger.warn("Incorrect number of arguments to GetTaxonomyNode - Please refer to the usage");
      }

      
      String result;
      try{
          // Only the exact, case-sensitive "siblings" selects the sibling listing; every other
          // command, including an empty one, lists children.
          if("siblings".equals(command)){
            result =  internalGetSiblings(root, bPruned);
          } else{
            result =  internalGetChildren(root, bPruned);
          }
        } catch (Exception e) {
          logger.error("getSiblings() or getChildren() failed "+e);
          result =EMPTY_CATEGORY;
        } 
        
        byte[] data = result.getBytes(Constants.DEFAULT_ENCODING);
        ds.writeInt(data.length);
        ds.write(data);
    } catch (Exception e) // general exception
    {
      logger.error("Failed to execute the command "+COMMAND_GET_TAXONOMY_NODES, e);
      String msg = NetServer.STANDARD_FAILURE_MESSAGE+" - "+e.getMessage();
      ds.writeInt(msg.length());
      ds.writeBytes(msg);
    }
  }
  

  /**
   * Lists the parent's children, i.e. the root and its siblings. An empty root, or a root without
   * a parent, falls back to the top-level listing of public taxonomies.
   */
  public static String internalGetSiblings(String root, boolean bPruned) throws IOException{
    
    String siblings = null;
    
    if(root == null || root.length() == 0) {
      siblings=internalGetChildren(null, bPruned);
    } else{
      TaxonomyCategory cat = TaxonomyCache.getCategoryById(root);
      TaxonomyCategory parent = cat.getParent();
        
      if(parent == null) {
        siblings =  internalGetChildren(null, bPruned);
      } else {
        siblings = internalGetChildren(parent.getId(), bPruned);
      }
    }
    
    return siblings;
  }
  
  /**
   * Every entry appended here ends in ';', so the final character is trimmed before returning.
   */
  public static String internalGetChildren(String root, boolean bPruned) throws IOException{

	  StringBuilder builder = new StringBuilder();
	  
	  TaxonomyCategory cat = null;
	  
	  // For the root, use the public taxonomies
	  if(root == null || root.length() == 0) {
		// Taxonomies that are not public are skipped and never appear at the top level.
		for (MappedTaxonomy taxonomy : TaxonomyCache.getInstance().getTaxonomies().values()) {
			if(!taxonomy.isPublic()){
				continue;
			}
				
		  builder.append(taxonomy.getDescription()).append(";")
		  .append(taxonomy.getId()).append(";");
		  // The top-level children are only counted, not listed. E.g. a taxonomy with 5 children,
		  // 2 of them pruned, yields "Desc;id;3;".
		  int nKids = 0;			  
		  for(TaxonomyCategory kid: taxonomy.getRootCategory().getChildren()){

			  if(bPruned == true){
				  if(_internalFilterCategory(kid) == true){
					  continue;
				    }
			   }

		   nKids ++;			  
			}
		  builder.append(nKids).append(";");
		  }
	  }else{//end for without a root
		  cat = TaxonomyCache.getCategoryById(root);
		  
		  ArrayList<TaxonomyCategory> children = cat.getChildren();

		  // Sorts the list returned by getChildren in place, ignoring case, so "apple" comes
		  // before "Banana".
		  Collections.sort(children, new Comparator<TaxonomyCategory>(){
			public int compare(TaxonomyCategory c1, TaxonomyCategory c2) {
				return c1.getTerm().compareToIgnoreCase(c2.getTerm());
			}
		  });
	
	for (TaxonomyCategory k : children) {
		   
	  		  //If the flag is select then don't list empty categories.
		  	  if (bPruned == true){
		  		  
		  		  if(_internalFilterCategory(k) == true){
		  				  continue;
		  			 }
		  	  }
		  	  
		      // E.g. term "desk", label "Desks", id "c7" and an indexed count of 12 produce
		      // "desk;Desks;c7;1;12;1;". Categories without display info end at
		      // "desk;Desks;c7;1;".
		      builder.append(k.getTerm())
		      .append(";")
		      .append(k.getLabel())
		      .append(";")
		      .append(k.getId())
		      .append(";1;").append(internalAppendDisplayInfo(k)); // Leaf for now not supported it's always 1
		    }
	}
	
	String result = builder.toString();
	// Strips the trailing ';' of the last entry. An empty builder means nothing was listed.
	return result.length()>0 ? result.substring(0, result.length()-1) : EMPTY_CATEGORY;
  }

  
  /**
   * For a mapped category that has a canonical category, builds a statistics key from the
   * canonical id plus "&name=value" for each defined attribute, e.g. "canon42&color=red". A found
   * count gives "count;1;", and a missing count gives "0;0;". Any other category gives an empty
   * string. With several attributes, the key follows the HashMap's iteration order.
   */
  public static String internalAppendDisplayInfo(TaxonomyCategory c) {
    // Intermediate cats that can support displaying a count are canonical normalized attributes
    StringBuilder builder = new StringBuilder();
    if (c instanceof MappedCategory) {
	  MappedCategory mappedCat            = (MappedCategory) c;
	  CanonicalCategory canonicalCat               = mappedCat.getCanonicalCategory();
      if (canonicalCat != null) {
        String id          = canonicalCat.getId();
        HashMap<String, NormalizedAttribute> attributes = mappedCat.getDefinedAttributes();
        if (attributes != null) {
          for (NormalizedAttribute na : attributes.values()) {
            id = String.format("%1$s&%2$s=%3$s", id, na.getName(), na.getStringValue());
          }
        }
        Long count = LuceneSearchEngine.getInstance().getStatistics().getStatisticsCountByCategory(id);
        if (count != null) {
		  builder.append(count).append(";1;");// Leaf for now not supported it's always 1
        } else {
		  builder.append("0;0;");// Leaf for now not supported it's always 0
        }
      }
    }
	return builder.toString();
  }

  /**
   * Returns true when the category should be hidden. Categories that are not mapped, or have no
   * canonical category, are kept. A mapped category is hidden only when its statistics key, built
   * as in internalAppendDisplayInfo, has a null or zero count and every child is hidden by this
   * same recursive test.
   */
  private static boolean _internalFilterCategory(TaxonomyCategory input) throws IOException {
     if (!(input instanceof MappedCategory)) {
       return false;
     }
     // The category is fetched again from the cache by id and cast. The statistics key comes from
     // that cached instance, not from the argument.
     MappedCategory mappedCat = (MappedCategory)TaxonomyCache.getCategoryById(input.getId());
     CanonicalCategory canonicalCat                 = mappedCat.getCanonicalCategory();
     if (canonicalCat == null) {
       return false;
     }
     
     String                  id           = canonicalCat.getId();
     HashMap<String,NormalizedAttribute> attributes = mappedCat.getDefinedAttributes();
     if (attributes != null) {
       for (NormalizedAttribute na : attributes.values()) {
         id = String.format("%1$s&%2$s=%3$s", id, na.getName(), na.getStringValue());
       }
     }
     Long count = LuceneSearchEngine.getInstance().getStatistics().getStatisticsCountByCategory(id);
     if (count != null && count.longValue() != 0) {
       return false;
     }
     
     if (input.getChildren() != null)
     {
    	  for (TaxonomyCategory child : input.getChildren()) {
    		  // One child that is kept is enough to keep the parent, so the remaining children are
    		  // not examined.
    		  if(!_internalFilterCategory(child)){
    			  return false;
    		  }
    	  }
     }
     // Reached for a zero-count category whose children are all hidden, or which has no children
     // at all.
     return true;
   }
  
}
