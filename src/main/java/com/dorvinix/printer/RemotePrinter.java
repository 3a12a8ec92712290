/*
 * Chooses a printer class by printer type and forwards connect, read, write, close and image
 * encoding to it. The static printerType and opened fields are shared by all instances. After the
 * first successful open asks the device for its type, later opens in any instance skip that query,
 * and new instances build the last selected type.
 */
package com.dorvinix.printer;

import android.graphics.Bitmap;

public class RemotePrinter
{
	private static VAR.PrinterType printerType=VAR.PrinterType.PT_THERMAL;
	private Printer2 printer=null;
	private VAR.TransType transType=VAR.TransType.TRANS_WIFI;
	private String address="192.168.43.250:9100";
	private static boolean opened=false;

	
	public RemotePrinter()
	{
		selectPrinter(printerType);
	}
	
	public RemotePrinter(VAR.TransType transType,String address)
	{
		this.transType=transType;
		this.address=address;
		selectPrinter(printerType);
	}
	
	/**
	 * Builds a new printer only when the current one is not of the required class, using this
	 * instance's transport type and address. The static printerType is updated even when the
	 * method returns false.
	 */
	private boolean selectPrinter(VAR.PrinterType ptype)
	{
		printerType=ptype;
		switch(printerType)
		{
			case PT_THERMAL:
			{
				if(!(printer instanceof ThermalPrinter))
				{
					printer=null;
					printer=new ThermalPrinter(transType,address);
				}
				break;
			}
			case PT_DOT9:
			{
				if(!(printer instanceof ImagePrinter))
				{
					printer=null;
					printer=new ImagePrinter(transType,address);
					break;
				}
				// an existing 9-dot printer is reported as not selected
				return false;
			}

			case PT_DOT24:
			{
				if(!(printer instanceof BitmapPrinter))
				{
					printer=null;
					printer=new BitmapPrinter(transType,address);
				}
				break;
			}
		
			default: return false;
		}
		return true;
	}
	
	private Printer2 createPrinter(VAR.PrinterType ptype)
	{
		switch(ptype)
		{
			case PT_THERMAL: return new ThermalPrinter(transType,address);
			case PT_DOT9:    return new ImagePrinter(transType,address);
			case PT_DOT24:   return new BitmapPrinter(transType,address);
		
			default: return null;
		}
	}
	
	private void destroy()
	{
		this.printer=null;
	}
	
	public boolean close()
	{
		return printer.disconnect();
	}
	
	public byte[] convertImage(Bitmap image)
	{
		return printer.encodeBitmap(image);
	}
	
	public byte[] convertImage(String fileName)
	{
		return printer.encodeImageFile(fileName);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}
	
	public int getLastErrorCode()
	{
		return ErrorCodes.getErrorCode();
	}
	
	public boolean isConnected()
	{
		return printer.isConnected();
	}
	
	public boolean open()
	{
		boolean ret=printer.connect();
		
		if(!ret) return ret;
		
		if(!opened)
		{
			// Codes 0 to 2 select a PrinterType by ordinal, so 1 gives PT_DOT9. Any other code
			// records 65534 but still returns the successful connect result, and opened stays
			// false, so the next open queries again.
			int status=printer.getPrinterType();
			if(status<0||status>2)
			{
				ErrorCodes.setErrorCode(65534);
				return ret;
			}
			
			VAR.PrinterType newType=VAR.PrinterType.values()[status];
			// opened is set only when selectPrinter succeeds; for PT_DOT9 with an ImagePrinter
			// already in place it returns false, so the query repeats on the next open.
			if(selectPrinter(newType)) opened=true;
		}
		return ret;
	}
	
	public int recvData(byte[] buffer)
	{
		return printer.read(buffer);
	}
	
	public int sendData(byte[] datum)
	{
		return printer.write(datum);
	}
}
