/*
 * Holds one lexicon entry's name, id, occurrence count and accumulated type flags, and is
 * serializable; main is a standalone timing loop that counts how many of two large random int
 * arrays' pairs are equal.
 */
package com.evrinex.search.lexicon;

import java.io.Serializable;
import java.util.Random;

public class Word implements Serializable
{
   static long updateCount=0;
	String name;
	int id;
	int count=0;	
	int type=0;
	public Word()
	{
	}
	public Word(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
	public void setName(String name)
	{
	   this.name = name;
	}
	public String getName()
	{
		return name;
	}
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public void setCount(int count)
	{
		this.count = count;
	}
	public int getCount()
	{
		return count;
	}
	public void incrCount()
	{
		count++;
	}
	public void setType(int type)
	{
		// Type flags accumulate by OR, so setType(1) then setType(4) leaves 5, and no call can
		// clear a bit.
		this.type|=type;
	}
	public int getType()
	{
		return type;
	}
	public static void main(String[] argv)
	{
		int i;
	    int item = 20000000;
		Random random = new Random(item);
		int[] array1 = new int[item];
		for (i=0; i<array1.length;i++)
		{
			array1[i] = random.nextInt(array1.length/1000);
		}
		int[] array2 = new int[item];
		for (i=0; i<array2.length;i++)
		{
			array2[i] = random.nextInt(array1.length/1000);
		}
		long start =  System.currentTimeMillis();
	int hit= 0,j =0;
		for(i=0; i<item; i++)
		{
		 // XOR is zero only when both values are equal; values are drawn from 0 to 19999, so
		 // roughly one pair in 20000 is a hit.
		 int j2 = array1[i] ^ array2[i];
			if(j2 == 0)
			{
				hit++;
				j = j*5 + 45;
			}
		}
		System.out.println("FOund "+hit+ " in " + Long.toString(System.currentTimeMillis()-start) +" ms");
	}
}
