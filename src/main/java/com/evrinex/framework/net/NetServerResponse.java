/*
 * Holds a reply as bytes, set directly or from a string encoded in the platform default charset.
 */
package com.evrinex.framework.net;

public class NetServerResponse
{

	byte results[];

	public void setResponse(byte arr[])
	{
		results = arr;
	}

	public void setResponse(String str)
	{
		results = str.getBytes();
	}
}
