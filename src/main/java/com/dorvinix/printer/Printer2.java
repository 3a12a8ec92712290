package com.dorvinix.printer;

import android.graphics.Bitmap;

/**
 * A printer on a Transport chosen from the TransType. The project has a transport for TRANS_WIFI
 * only (SocketTransport); a TRANS_BT or TRANS_USB printer holds none, so it does not connect and
 * sends and receives nothing.
 */
public abstract class Printer2
{
	private Transport transport=null;
	
	/**
	 * For TRANS_WIFI the address is "host:port", e.g. "192.168.43.250:9100". Without a port,
	 * 9100 is used.
	 */
	public Printer2(VAR.TransType transType,String address)
	{
		switch(transType)
		{
			case TRANS_WIFI:
			{
				int colon=address.lastIndexOf(':');
				if(colon<0) transport=new SocketTransport(address,9100);
				else transport=new SocketTransport(address.substring(0,colon),Integer.parseInt(address.substring(colon+1)));
				break;
			}
			
			default: break;
		}
	}
	
	public abstract byte[] encodeBitmap(Bitmap bitmap);
	
	public abstract byte[] encodeImageFile(String fileName);
	
	public abstract void reset();
	
	public boolean connect()
	{
		if(transport==null)
		{
			ErrorCodes.setErrorCode(4097);
			return false;
		}
		return transport.connect();
	}
	
	public boolean disconnect()
	{
		if(transport==null) return true;
		return transport.close();
	}
	
	public boolean isConnected()
	{
		if(transport==null) return false;
		return transport.isConnected();
	}
	
	/**
	 * The printer type as a VAR.PrinterType ordinal, or -1 when not connected. These printers
	 * have no status query, so a connected printer reports PT_THERMAL, the default type.
	 */
	public int getPrinterType()
	{
		if(!isConnected()) return -1;
		return VAR.PrinterType.PT_THERMAL.ordinal();
	}
	
	/**
	 * Receives into buffer and returns the byte count.
	 */
	public int read(byte[] buffer)
	{
		if(transport==null)
		{
			ErrorCodes.setErrorCode(4099);
			return 0;
		}
		return transport.read(buffer);
	}
	
	/**
	 * Sends buffer and returns the byte count.
	 */
	public int write(byte[] buffer)
	{
		if(transport==null)
		{
			ErrorCodes.setErrorCode(4099);
			return 0;
		}
		return transport.write(buffer);
	}
}
