/*
 * Background thread that copies a process stream into a buffer, character by character. It wakes
 * any waiter whenever no more bytes are ready at that moment. A caller clears the buffer, triggers
 * output, waits with a timeout, then reads the buffer. All buffer access synchronizes on the
 * watcher itself.
 */
package com.evrinex.cv.rm;

import java.io.IOException;
import java.io.InputStream;

class InputStreamWatcher extends Thread
{
	InputStream is;
	StringBuffer sb = new StringBuffer();

	InputStreamWatcher(InputStream is)
	{
		this.is = is;
	}

	public synchronized void clearBuffer() throws IOException
	{
		sb = new StringBuffer();
	}

	public synchronized String getBuffer()
	{
		return sb.toString();
	}

	public void waitForOutput(long timeout) throws InterruptedException
	{
		synchronized (this)
		{
			wait(timeout);
		}
	}

	private void notifyForOutputOver()
	{
		synchronized (this)
		{
			notifyAll();
		}
	}

	public void run()
	{
		try
		{
			int ch = 0;
			// Ends on end of stream; a read IOException also ends the thread silently.
			while (-1 != (ch = is.read()) )
			{
				synchronized (this)
				{
					sb.append((char) ch);
				}
				
				// No bytes ready is treated as the end of a burst, which releases waitForOutput
				// early.
				if(0 == is.available())
				{
					notifyForOutputOver();
				}
			}
		} catch (IOException ioe)
		{

		}
	}

}
