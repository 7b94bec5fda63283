package com.evrinex.framework.web;

/**
 * Interface must be used by controllers which
 * are login required. 
 * 
 *
 */
public interface ILoginRequired
{
    
}
