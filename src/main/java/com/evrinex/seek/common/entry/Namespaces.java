package com.evrinex.seek.common.entry;

/**
 * The Interface Namespaces.
 */
public interface Namespaces
{
    //members
    //----------------------------------------------

    /** PART Atom namespace. */
    public final static String PART_ATOM = "http://www.w3.org/2005/Atom";

    /** ADSK PART Atom namespace. */
    public final static String ADSK_PART_ATOM = "urn:schemas-autodesk-com:partatom";
}
