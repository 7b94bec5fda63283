package com.evrinex.framework.parse.xls;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * One indexed row or column of cell values; the list passed in is kept as the same reference and
 * is handed out by getValues.
 */
public abstract class XLSStrip {
	/**
	 * This is one of the few enums used to run a comparison between two
	 * instances of this class
	 *
	 */
	public enum StripType{
		XLS_UNKNOWN(-1),
		XLS_ROW(0),
		XLS_COLUMN(1);
		
		private int type = -1;
		StripType(int type){
			this.type = type;
		}
	}
	
	/**
	 * These defaults are overwritten by the only constructor.
	 */
	private int stripIndex = -1;
	private ArrayList<String> values = null;
	private StripType type = StripType.XLS_UNKNOWN;
	
	protected XLSStrip(int index, ArrayList<String> values, StripType type){
		this.stripIndex = index;
		this.values = values;
		this.type = type;
	}
	
	/**
	 * Retrieves the row/column index
	 */
	public final int getIndex(){
		return this.stripIndex;
	}
	
	StripType getType(){
		return this.type;
	}
	
	/**
	 * Returns the values for the row/column
	 */
	public final ArrayList<String> getValues(){
		return this.values;
	}
	
	/**
	 * This is a comparator that checks if the two rows/columns are the
	 * same. It is implemented such that this can be used in sort methods
	 */
	private static final Comparator<XLSStrip> COMPARATOR = new Comparator<XLSStrip>() {
        // Null strips order before non-null ones. Strips of different types order by their type,
        // and strips of the same type order by index alone.
        public int compare(XLSStrip strip1, XLSStrip strip2) {
           if(strip1==null && strip2==null){
        	   return 0;
           }else if(strip1==null && strip2!=null){
        	   return -1;
           }else if(strip1!=null && strip2==null){
        	   return 1;
           }else if(!strip1.getType().equals(strip2.getType())){
        	   return strip1.getType().compareTo(strip2.getType());
           }
           
           int index1 = strip1.getIndex();
           int index2 = strip2.getIndex();
           
           if(index1==index2){
        	   return 0;
           }else return index1<index2?-1:1;
        }
    };
    
    /**
     * This method provides access to the comparator
     */
    public static final Comparator<XLSStrip> getcomparator(){
    	return XLSStrip.COMPARATOR;
    }
}
