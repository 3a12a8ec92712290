package com.dorvinix.printer;

/**
 * A link to the printer: connect opens it, close closes it, isConnected tells whether it is open,
 * write sends the buffer and read receives into it.
 */
public abstract class Transport
{
	public abstract boolean connect();
	
	public abstract boolean close();
	
	public abstract boolean isConnected();
	
	public abstract int write(byte[] buffer);
	
	public abstract int read(byte[] buffer);
}
