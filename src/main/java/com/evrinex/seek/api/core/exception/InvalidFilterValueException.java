package com.evrinex.seek.api.core.exception;

import com.evrinex.seek.api.core.Filter;

/**
 * Exception indicating that whatever value with which user tried to filter the results
 * was invalid. Eg: sending a boolean value for a parameter when it is always expected to be an integer.
 *
 */
public class InvalidFilterValueException extends Exception
{
    
    /**
     * Only the two-argument constructor sets filter and filterValue. With every other constructor
     * both getters return null.
     */
    private Filter filter = null;
    private String filterValue = null;
    
    
    public InvalidFilterValueException(){
        
    }
    
    public InvalidFilterValueException(Filter filter, String filterValue){
        this.filter = filter;
        this.filterValue = filterValue;
    }


    /**
     * @param cause
     */
    public InvalidFilterValueException(Throwable cause)
    {
        super(cause);
    }


    /**
     * @param message
     * @param cause
     */
    public InvalidFilterValueException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param message
     */
    public InvalidFilterValueException(String message)
    {
        super(message);
    }

    public Filter getFilter() {
        return filter;
    }

    public String getFilterValue() {
        return filterValue;
    }
    
}
