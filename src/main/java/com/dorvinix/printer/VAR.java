/*
 * Transport and printer kinds; RemotePrinter.open maps reported codes 0 to 2 to PrinterType by
 * ordinal.
 */
package com.dorvinix.printer;

public class VAR
{
	public static enum TransType
	{
		TRANS_WIFI,
		TRANS_BT,
		TRANS_USB,
	}
	
	public static enum PrinterType
	{
		PT_THERMAL,
		PT_DOT9,
		PT_DOT24,
	}
}
