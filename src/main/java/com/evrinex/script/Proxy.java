package com.evrinex.script;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Network proxy for debugging purpose
 * 
 *
 */
public class Proxy
{
	/**
	 * Main method for running.
	 * 
	 * @param args Not used.
	 */
	public static void main (String[] args) throws Exception
	{
		// Serves one client at a time. Each accepted connection gets a fresh upstream socket and a
		// single request and response exchange, then both sockets are closed.
		ServerSocket localSocketListener		= new ServerSocket (80);
		Socket localSocket	= null;
		Socket serverSocket	= null;
		
		while (true)
		{
			try
			{
				localSocket	= localSocketListener.accept();
				serverSocket	= new Socket ("203.0.113.10", 80);

				InputStream localInputStream	= null;
				OutputStream serverOutputStream	= null;
				InputStream serverInputStream	= null;
				OutputStream localOutputStream	= null;
				try
				{
					localInputStream	= localSocket.getInputStream();
					serverOutputStream	= new BufferedOutputStream (serverSocket.getOutputStream());
					
					serverInputStream	= serverSocket.getInputStream();
					localOutputStream	= new BufferedOutputStream (localSocket.getOutputStream());
					
					int read			= 0;
					int available		= 0;
					// Waits for the first byte, then forwards the bytes that have already arrived.
					// The loop ends as soon as none are buffered.
					if ((read = localInputStream.read()) != -1)
					{
						serverOutputStream.write (read);
						System.out.print ((char)read);
					}
					while ((available = localInputStream.available()) > 0)
					{
						for (int i = 0; i < available; i++)
						{
							if ((read = localInputStream.read()) == -1)
							{
								break;
							}
	
							serverOutputStream.write (read);
							// Every relayed byte is also echoed to standard output as a character.
							System.out.print ((char)read);
						}
					}

					serverOutputStream.flush();
					System.out.println ("---------------------");
					
					// The server's answer is relayed back until it closes the connection, flushing
					// whenever no further bytes are buffered.
					read			= 0;
					while ((read = serverInputStream.read()) != -1)
					{
						localOutputStream.write (read);
						System.out.print ((char)read);
						if (serverInputStream.available() == 0)
						{
							localOutputStream.flush();
						}
					}

					localOutputStream.flush();
				}
				finally
				{
					if (serverInputStream != null)
					{
						serverInputStream.close();
					}
					
					if (localOutputStream != null)
					{
						localOutputStream.close();
					}
					
					if (localInputStream != null)
					{
						localInputStream.close();
					}
		
					if (serverOutputStream != null)
					{
						serverOutputStream.close();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Both sockets are closed after every exchange, and the accept loop never ends.
				if (localSocket != null)
				{
					localSocket.close();
				}
				
				if (serverSocket != null)
				{
					serverSocket.close();
				}
			}
		}
	}
}
