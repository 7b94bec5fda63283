/*
 * Empty interface; it declares no members at all.
 */
package com.evrinex.framework.net;

public interface INetServer
{
}
