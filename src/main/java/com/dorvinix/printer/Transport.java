package com.dorvinix.printer;

/**
 * A link to the printer. The names follow SocketTransport, which gives them these meanings:
 * connect opens the link, getStatus closes it, reset tells whether it is open, read2 sends the
 * buffer and write receives into it.
 */
public abstract class Transport
{
	public abstract boolean connect();
	
	public abstract boolean getStatus();
	
	public abstract boolean reset();
	
	public abstract int read2(byte[] buffer);
	
	public abstract int write(byte[] buffer);
}
