/*
 * Counts word n-grams of a fixed degree across sentences and reports the ones seen more than once.
 * Each sentence is lowercased, split on spaces and punctuation, and stripped of stop words and
 * one-character tokens. Every run of degree consecutive kept words becomes an n-gram key.
 * addSentence feeds those keys into a shared count map, treating a phrase and its word-reversed
 * form as one entry. getNGrams looks up a sentence's n-grams in that map, and sort, print and save
 * read it in descending count order. Stop words and the lexicon are loaded once, when the class
 * initializes.
 */
package com.evrinex.search.lexicon;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.IndexerConstants;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class NGramGenerator
{
   private static final Logger LOGGER = Logger.getLogger(NGramGenerator.class);
   /**
    * Lazily created shared instance; the volatile flag lets the double-checked creation in
    * getInstance publish the instance safely to other threads.
    */
   static NGramGenerator ngramGenerator = null;
   static volatile boolean instanceCreated = false;
   /**
    * Stop words mapped to themselves; only the presence of a key is ever tested.
    */
   static HashMap stopList = new HashMap();
   static String[] stopWords = {};
   static 
   {
      String[] stopWords = PropertiesManager.getProperties().getProperty("com.evrinex.indexer.ngram.stopwords").split(",");
      for(int i = 0; i < stopWords.length; i++)
      {
         stopList.put(stopWords[i], stopWords[i]);
      }
      Lexicon.loadLexicon();
   }

   class NGram
   {
      String name;
      int count;
      public NGram(String name, int count)
      {
         this.name = name;
         this.count = count;
      }
   }

   /**
    * Counts keyed by n-gram text; a reversed phrase is stored under whichever word order was seen
    * first.
    */
   HashMap<String, NGram> ngrams = new HashMap<String, NGram>();
   public String NGRAM_FILE_NAME = null;
   
   int degree;
   
   NGramGenerator(int degree)
   {
      this.degree = degree;
      NGRAM_FILE_NAME = "ngram-" + degree + ".txt";
   }
   /**
    * Later calls return the first instance, which keeps the degree given on that first call.
    */
   public static NGramGenerator getInstance(int degree)
   {
      if(!instanceCreated)
      {
         synchronized(NGramGenerator.class)
         {
            if(!instanceCreated)
            {
                ngramGenerator = new NGramGenerator(degree);
                instanceCreated = true;
            }
         }
      }
      return ngramGenerator;
   }

   /**
    * Adds one occurrence: an existing entry for the text, or for its words reversed, is
    * incremented; otherwise a new entry starts at 1, so "window casement" after "casement window"
    * raises that entry to 2. Synchronized so concurrent addSentence calls do not lose counts.
    */
   synchronized void addToMGramMap(String ngramTxt)
   {
      NGram ngram = ngrams.get(ngramTxt);
      if(ngram == null)
      {
         ngram = ngrams.get(StringUtil.reverseWords(ngramTxt));
         if(ngram == null)
         {
            ngrams.put(ngramTxt, new NGram(ngramTxt, 1));
         }
         else
         {
            ngram.count++;
         }
         
      }
      else
      {
         ngram.count++;
      }
   }

   public ArrayList<NGram> getNGrams(String sentence)
   {
      ArrayList<NGram> nGramList = new ArrayList<NGram>();
      try
      {
         ArrayList<String> nGrams = extractNGram(sentence);
         for (String str : nGrams)
         {
            NGram ngram = ngrams.get(str);
            if (ngram == null)
            {
               ngram = ngrams.get(StringUtil.reverseWords(str));
            }
            // Only phrases seen at least twice are returned; misses and singletons are dropped.
            if (ngram != null && ngram.count > 1)
            {
               nGramList.add(ngram);
            }
         }
      }
      catch(Exception e)
      {
         LOGGER.error("failed to get NGrams", e);
      }
      return nGramList;
   }

   private ArrayList extractNGram(String sentence)
   {
      ArrayList<String> nGrams = new ArrayList<String>();
      if (sentence != null)
      {
         try
         {
            sentence = sentence.toLowerCase();
            StringTokenizer tokens = new StringTokenizer(sentence, " .-,_(){}<>=:/%\"");
            String[] words = new String[tokens.countTokens()];
            int j = 0;
            while (tokens.hasMoreTokens())
            {
               String token = tokens.nextToken().trim();

               if (stopList.get(token) == null && token.length() > 1)
               {
                  words[j++] = token;
               }
            }
            // Kept words fill the array from the front, leaving unused trailing slots null; for "a
            // delta faucet" with degree 2, "a" is dropped as too short, so words is [delta,
            // faucet, null], i=0 yields "delta faucet", and i=1 reaches the null slot and is
            // skipped.
            if (words.length >= degree)
            {
               for (int i = 0; i < words.length - degree + 1; i++)
               {
                  StringBuffer buffer = new StringBuffer();
                  boolean skip = false;
                  for (j = 0; j < degree; j++)
                  {
                     // stop words leave null slots; n-grams spanning them are dropped
                     if (words[i + j] == null)
                     {
                        skip = true;
                     }
                     else
                     {
                        String word = words[i + j];
                        buffer.append(word);
                        if(j < degree -1)
                        {
                           buffer.append(" ");
                        }
                     }
                  }

                  String ngramTxt = buffer.toString();
                  if (!skip)
                  {
                     nGrams.add(ngramTxt);
                  }
               }
            }
         }
         catch (Exception e)
         {
            LOGGER.error("failed to extract NGrams", e);
         }
      }
      return nGrams;

   }

   public void addSentence(String sentence)
   {
      ArrayList<String> nGrams = extractNGram(sentence);
      for (String ngram : nGrams)
      {
         addToMGramMap(ngram);
      }
   }

   /**
    * Copies the entries and orders them by count, highest first; synchronized so the map cannot
    * change while it is being copied.
    */
   public synchronized List sort()
   {
      List<NGram> ngramsList = new ArrayList<NGram>(ngrams.values());
      Collections.sort(ngramsList, new Comparator<NGram>()
         {
            public int compare(NGram lhs, NGram rhs)
            {
               if (lhs.count > rhs.count)
               {
                  return -1;
               }
               else if (lhs.count < rhs.count)
               {
                  return 1;
               }
               return 0;
            }
         });
      return ngramsList;
   }

   public void save()
   {
      // When the lexicon is served from memory, nothing is written.
      if(Lexicon.LOAD_LEXICON_FROM_MEMORY)
      {
         return;
      }
      save(IndexerConstants.indexDirName + "/" + DateUtil.getDirNameFromDate(0L) + NGRAM_FILE_NAME);
   }

   public void save(String fileName)
   {
      DataOutputStream fos = null;
      try
      {
         FileUtil.makeDirFromFileName(fileName);
         List<NGram> sortedNGrams = sort();
         
         fos = new DataOutputStream(
                     new FileOutputStream(fileName));
         for (NGram ngram : sortedNGrams)
         {
            // list is sorted by descending count, so the rest are singletons
            if (ngram.count == 1)
            {
               break;
            }
            else
            {
               // writeBytes keeps only the low byte of each char, so the file holds one byte per
               // character.
               fos.writeBytes(ngram.name + " - "+ ngram.count + "\r\n");
            }
         }
      }
      catch(Exception e)
      {
         // Failures are printed, not rethrown; the stream is still closed in the finally block.
         e.printStackTrace();

      }
      finally
      {
         try
         {
            if(fos != null)
            {
               fos.close();
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   public void print()
   {
      List<NGram> sortedNGrams = sort();
      for (NGram ngram : sortedNGrams)
      {
         System.out.println(ngram.name + " - " + ngram.count);
      }
   }
   public static void main(String argv[])
   {
      String[] sentences = {"delta faucet", "casement window", "casement.. window and door", "delta faucet alunimiun"};
      // Built directly rather than through getInstance. With degree 2, "delta faucet" and
      // "casement window" each appear in two sentences, so they reach count 2 and are printed and
      // saved, unless their words are configured as stop words.
      NGramGenerator gen = new NGramGenerator(2);
      for (int i = 0; i < sentences.length; i++)
      {
         gen.addSentence(sentences[i]);
      }
      gen.print();
      gen.save();
   }
}
