package com.dorvinix.printer;

/**
 * Keeps the code of the last error. Static, so every printer and transport shares one code, and
 * each error overwrites the one before.
 */
public class ErrorCodes
{
	private static int errorCode=0;
	
	public static int getErrorCode()
	{
		return errorCode;
	}
	
	public static void setErrorCode(int code)
	{
		errorCode=code;
	}
}
