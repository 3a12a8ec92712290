/*
 * Carries bytes to a printer over TCP: connect opens a socket to the host and port, write and read
 * move bytes, and close drops it. The socket is static, so every instance shares one connection,
 * and connect in any instance closes whatever socket was open. Failures record a code in
 * ErrorCodes and return 0 or false.
 */
package com.dorvinix.printer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketTransport extends Transport
{
	private String host="192.168.43.250";
	private int port=9100;
	public static Socket socket;
	
	public SocketTransport(String host,int port)
	{
		this.host=host;
		this.port=port;
	}
	
	@Override
	public int write(byte[] buffer)
	{
		if(socket==null)
		{
			ErrorCodes.setErrorCode(4099);
			return 0;
		}
		
		int written=0;
		try
		{
			DataOutputStream output=new DataOutputStream(socket.getOutputStream());
			output.write(buffer);
			// The counter belongs to this fresh wrapper, so on success it equals buffer.length; an
			// empty buffer gives 0 and is reported as a write error.
			written=output.size();
		}
		catch(IOException e)
		{
			ErrorCodes.setErrorCode(4100);
			e.printStackTrace();
			written=0;
		}
		
		if(written<=0) ErrorCodes.setErrorCode(4100);
		
		return written;
	}
	
	@Override
	public boolean connect()
	{
		// close leaves socket null, so if the Socket constructor throws, the null check below
		// returns false.
		this.close();
		
		try
		{
			socket=new Socket(host,port);
		}
		catch(UnknownHostException e)
		{
			ErrorCodes.setErrorCode(4097);
			e.printStackTrace();
		}
		catch(IOException e)
		{
			ErrorCodes.setErrorCode(4097);
			e.printStackTrace();
		}
		
		if(socket!=null)	return true;
		
		ErrorCodes.setErrorCode(4097);
		return false;
	}
	
	@Override
	public boolean isConnected()
	{
		// This only reports that a socket object exists; it does not probe the peer.
		return socket==null?false:true;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		release();
		super.finalize();
	}
	
	public void release()
	{
	
	}
	
	@Override
	public int read(byte[] buffer)
	{
		if(socket==null)
		{
			ErrorCodes.setErrorCode(4099);
			return 0;
		}
		
		int readBytes=0;
		try
		{
			DataInputStream input=new DataInputStream(socket.getInputStream());
			// The read blocks until at least one byte arrives. End of stream gives -1, which is
			// returned and also records 4101.
			readBytes=input.read(buffer);
		}
		catch(IOException e)
		{
			ErrorCodes.setErrorCode(4101);
			e.printStackTrace();
			readBytes=0;
		}
		
		if(readBytes<=0) ErrorCodes.setErrorCode(4101);
		
		return readBytes;
	}
	
	@Override
	public boolean close()
	{
		if(socket!=null)
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
				ErrorCodes.setErrorCode(4098);
				e.printStackTrace();
			}
			
			socket=null;
		}
		
		// It returns true even when close threw, because the socket reference is dropped either
		// way.
		return true;
	}
}
