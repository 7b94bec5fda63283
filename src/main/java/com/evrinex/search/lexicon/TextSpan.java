package com.evrinex.search.lexicon;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 *TextSpan is a textspan of characters that describes  a single term.
 */
public class TextSpan
{
   /**
    * Text lives in 1024-char buffers addressed by one global position. With 10240 buffers, that is
    * 10,485,760 chars in all.
    */
   static final int BUF_SIZE = 1024;
   static AtomicInteger currentPos;
   static AtomicReferenceArray<char[]> charBuffers;
   static AtomicInteger currentId;
   static boolean Debug = false;
   static int nulls;
   public static AtomicInteger count = new AtomicInteger(0);

   int begin;
   int end;
   AtomicReferenceArray<TextSpan> base;
   int id;
   AtomicInteger frequency;
   int type;

   /**
    * Empty node with no text, usable as the starting node of the tree.
    * Children are indexed by their first character, 'a' at 0.
	*/
   TextSpan()
   {
      this.end = 0;
      this.begin = 0;
      // Automatic ids are negative and count down from -1. Id 0 marks an internal node.
      this.id = currentId.decrementAndGet();
      count.incrementAndGet();
   }
   /**
   Node over an existing buffer range with the given children.
   */
   TextSpan(int beg, int en, AtomicReferenceArray<TextSpan> bas, int typeTag, int freq)
   {
      this.begin = beg;
      this.end = en;
      this.base = bas;
      type = typeTag;

      frequency = new AtomicInteger(freq);
      id = currentId.decrementAndGet();
      count.incrementAndGet();
   }
    
   /**
   A new leaf node whose text is copied into the shared character buffers.
   */
   TextSpan(String str, int typeTag, int freq, int newId)
   {
      //reserve space; allocate the next buffer when the string crosses a buffer boundary
      int pos = currentPos.getAndAdd(str.length());
      // Example: pos 1020 with length 6 ends at 1026, and 1026 % 1024 = 2 is below 1020, so buffer
      // 1 is needed. An end of exactly 1024 also allocates buffer 1, which getText then reads with
      // zero length.
      if((pos + str.length())%BUF_SIZE < (pos%BUF_SIZE))
      {
         char[] newbuf = new char[BUF_SIZE];
         try
         {
            // Only one thread installs the buffer. A thread that loses drops its own array and
            // writes into the winner's.
            if(!charBuffers.compareAndSet((pos + str.length())/BUF_SIZE, null, newbuf))
            {
               newbuf = null;
            }
         }
         catch(Exception e)
         {
            System.out.println(charBuffers.length() + "-" + pos + "-" + str.length());
            e.printStackTrace();
         }
      }
      //copy string
      copyString(pos, str);
      this.begin = pos;
      this.end = pos + str.length();;
      this.type = typeTag;
      this.frequency = new AtomicInteger(freq);
      //new id
      if(newId == 0)
      {
         this.id = currentId.decrementAndGet();
      }
      else
      {
         if(newId < currentId.get())
         {
            currentId.set(newId);
            this.id = newId;
         }
         else
         {
            this.id = newId;
         }
      }
      println("A " + str + " " + this.begin + " " + this.end);
      count.incrementAndGet();
   }

   /**
    * Must run before any node is built, since the counters and buffers start out null. Calling it
    * again restarts positions, and later text overwrites what is stored.
    */
   static void init()
   {
      currentPos = new AtomicInteger(0);
      currentId = new AtomicInteger(0);
      charBuffers = new AtomicReferenceArray<char[]>(10240);
      charBuffers.set(0, new char[BUF_SIZE]);
   }

   void copyString(int pos, String str)
   {
      char[] charbufs = str.toCharArray();
      for(int i = pos; i < pos+charbufs.length; i++)
      {
         if(charBuffers.get(i/BUF_SIZE) == null)
            charBuffers.compareAndSet(i/BUF_SIZE, null, new char[BUF_SIZE]);
         charBuffers.get(i/BUF_SIZE)[i%BUF_SIZE] = charbufs[i-pos];
      }
   }

   TextSpan getChild(int pos)
   {
      if(base == null)
         return null;
      return base.get(pos);
   }

   String getText()
   {
      // A span covers at most two buffers. Example: begin 1020 and end 1026 read 4 chars from
      // buffer 0 and 2 from buffer 1.
      int bindx = begin/BUF_SIZE;
      int eindx = end/BUF_SIZE;
      if(bindx == eindx)
      {
         return new String(charBuffers.get(bindx), begin%BUF_SIZE, end-begin);
      }
      String res = new String(charBuffers.get(bindx), begin%BUF_SIZE, BUF_SIZE - (begin%BUF_SIZE));
      res += new String(charBuffers.get(eindx), 0, end%BUF_SIZE);
      return res;
   }

   char getChar(int pos)
   {
      return charBuffers.get(pos/BUF_SIZE)[pos%BUF_SIZE];
   }
   
   int getSize()
   {
      return end - begin;
   }

   void setFrequency(int freq)
   {
      frequency.set(freq);
   }

   int getFrequency()
   {
      return frequency.get();
   }

   void setType(int type)
   {
      this.type =  type;
   }

   int getType()
   {
      return this.type;
   }

   int incrementFrequency(int val)
   {
      return frequency.addAndGet(val);
   }
   int getId()
   {
      return id;
   }
   int setId(int newId)
   {
      if(newId == 0)
      {
         this.id = currentId.decrementAndGet();
      }
      else
      {
         if(newId < currentId.get())
         {
            currentId.set(newId);
            this.id = newId;
         }
         else
         {
            this.id = newId;
         }
      }
      return this.id;
   }
   /**
    * Splits this node at pos, moving the remainder of its text into a child node.
    */
   int split(int pos, String splitStr, int typeTag, int freq, int newId)
   {
      // Requires 0 < pos < size. A non-empty splitStr must start with a different letter from the
      // remainder, or it replaces ts1 in the slot.
      println("S " + this.getText() + " " + splitStr);
      //Create a copy of this node with the old name
      TextSpan ts1 =  new TextSpan(begin + pos, end, base, type, frequency.get());
      // ts1 keeps the old id, children, type and frequency, so the full word still resolves to the
      // same id.
      ts1.id = this.id;
      //Id 0 marks this node as an internal node
      id = 0;
      //Replace base with new node
      AtomicReferenceArray<TextSpan> nbase = new AtomicReferenceArray<TextSpan>(27);
      // Children are indexed by letter minus 'a'. A first char outside 'a' to '{' throws
      // IndexOutOfBoundsException.
      nbase.set(getChar(begin + pos)-97, ts1);  
      nulls += 25;
      base = nbase;
      end = begin + pos;
      //New node for new word

      if(splitStr.length() != 0)
      {
         TextSpan ts2 = new TextSpan(splitStr, typeTag, freq, newId);
         nbase.set(splitStr.charAt(0)-97, ts2);  
         // The shared prefix is not a word by itself.
         this.setFrequency(0);//Dummy node
         return ts2.id;
      }
      else
      {
         // An empty splitStr means the prefix is itself a word, so this node gets a real id again.
         this.type = typeTag;
         this.setFrequency(freq);
         if(newId == 0)
         {
            this.id = currentId.decrementAndGet();
         }
         else
         {
            if(newId < currentId.get())
            {
               currentId.set(newId);
               this.id = newId;
            }
            else
            {
               this.id = newId;
            }
         }
         return this.id;
      }
   }

   /*
      Returns how many leading characters of str match this.getText()
   */
   int findOverLap(String str)
   {
      char[] mychars = str.toLowerCase().toCharArray();
      int i =0, j = 0;
      // Example with text "window": "wind" gives 4, "winter" gives 3 and "windows" gives 6.
      for(i = begin, j=0; i< end && j < mychars.length; i++, j++)
      {
         if(getChar(i) != mychars[j])
         {
            return j;
         }
      }
      if(i < end)
      {
         return j;
      }
      //Return number of chars matched
      return i-begin;   
   }

   /*
   Finds the shortest path below this node that stays under bound, passing through
   internal nodes; the path text is appended to resString[0]
   */
   TextSpan getShortestSpan(int bound, String[] resString)
   {
      TextSpan res = null;
      int min = Integer.MAX_VALUE, shortSpan = 0;
      String[] minStr = new String[1];
      minStr[0] = resString[0];
      String minSoFar = resString[0];

      if(base == null)
         return null;
      for(int i = 0; i < base.length(); i++)
      {
         TextSpan tmp = base.get(i);
         if(tmp == null)
            continue;
         if(tmp.getId() == 0)
         {
            shortSpan = tmp.getSize();
            minStr[0] = resString[0] + tmp.getText();
            // The remaining bound shrinks by each internal node's length. A path counts only if
            // its total length stays strictly below bound.
            tmp = tmp.getShortestSpan(bound-shortSpan, minStr);
            if(tmp != null)
            {
               shortSpan += tmp.getSize();
            }
            else
            {
               continue;
            }
         }
         else
         {
            shortSpan = tmp.getSize();
            minStr[0] = resString[0] + tmp.getText();
         }
         if(shortSpan < min && shortSpan < bound)
         {
            min = shortSpan;
            res = tmp;
            minSoFar = minStr[0];
         }
      }
      // When no child qualifies, this returns null and resString keeps the value passed in.
      resString[0] = minSoFar;
      return res;
   }

   /**
   Returns the first direct child that is not an internal node, otherwise the node with
   the highest id found below the internal children; the path text goes to resString[0]
   */
   TextSpan getMostProbable(String[] resString, boolean exact)
   {
      TextSpan res = null;
      int max = Integer.MIN_VALUE, bestSpan=0;
      String[] bestStr = new String[1];
      bestStr[0] = resString[0];
      String maxSoFar = resString[0];

      if(base == null)
      {
         return null;
      }
      for(int i = 0; i < base.length(); i++)
      {
         // The exact argument is overwritten on every pass, so the first leaf child in letter
         // order is returned at once.
         exact = true;
         TextSpan tmp = base.get(i);
         if(tmp == null)
            continue;
         if(tmp.getId() == 0)
         {
            bestSpan = tmp.getId();
            bestStr[0] = resString[0] + tmp.getText();
            exact = false;
            tmp = tmp.getMostProbable(bestStr, exact);
            if(tmp == null)
               continue;
            bestSpan = tmp.getId();
         }
         else
         {
            bestSpan = tmp.getId();
            bestStr[0] = resString[0] + tmp.getText();
         }
         // Since max starts below every id, the node with the highest id reached through internal
         // children is picked, also when all ids are automatic (negative) ones.
         if(exact)
         {
            resString[0] = bestStr[0];
            return tmp;   
         }
         else if(bestSpan > max)
         {
            max = bestSpan;
            res = tmp;
            maxSoFar = bestStr[0];
         } 
      }
      resString[0] = maxSoFar;
      return res;
   }

   /**
   Adds a new leaf child keyed by the first char of str. Returns null when it was added,
   otherwise the child already in that slot.
   */
   TextSpan append(String str, int typeTag, int freq, int newId)
   {
      println("Ap " + this.getText() + " " + str);
      TextSpan ts = null;
      synchronized(this)
      {
      if(base == null)
      {
         base = new AtomicReferenceArray<TextSpan>(27);
         nulls += 27;
      }
      else
      {
         // When base was null, the slot is taken as empty without being read.
         ts = base.get(str.charAt(0)-97);
      }
      }
      if(ts == null)
      {
         ts = new TextSpan(str, typeTag, freq, newId);  
         // If another thread filled the slot first, its node is returned. The node just built is
         // discarded, but its text stays in the buffers.
         if(base.compareAndSet(str.charAt(0)-97, null, ts))
         {
            nulls -=1;
            return null;
         }
         ts = base.get(str.charAt(0)-97);
      }
      return ts;
   }

   void println(String str)
   {
      if(Debug)
      {
         System.out.println(str);
      }
   }
   
   int getNulls()
   {
      return nulls;
   }

   public static void main(String[] args) 
   {
      // This builds 26^3 = 17,576 three-letter strings, 52,728 chars in all, filling buffers 0 to
      // 51. Since 1024 is not a multiple of 3, many strings cross a buffer boundary.
      init();
      TextSpan ts = new TextSpan();
      for(char i = 'a';i<='z';i++)
      {
         for(char j = 'a';j<='z';j++)
         {

            for(char k = 'a';k<='z';k++)
            {
               ts= new TextSpan(""+i+j+k,1,1, 0);
            }
         }
      }
      for(int i = 0; i < ts.currentPos.get(); i++)
      {
         System.out.print(""+ts.getChar(i)+i);
      }
   }
}
