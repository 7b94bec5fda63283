/*
 * Interface with no members; it adds no methods to what implements it.
 */
package com.evrinex.framework.security;

public interface 
IUserProfile
{
}
