package com.dorvinix.printer;

import com.dorvinix.Data_Bmp;

import java.io.ByteArrayOutputStream;

/**
 * Encodes images for a 24-pin dot-matrix printer (PT_DOT24) through
 * Data_Bmp.SavePrintDataToStream: 24-dot bands, ESC * 39 with a 24-row feed.
 */
public class BitmapPrinter extends DotPrinter
{
	public BitmapPrinter(VAR.TransType transType,String address)
	{
		super(transType,address);
	}

	@Override
	protected int encode(Data_Bmp db,ByteArrayOutputStream o)
	{
		return db.SavePrintDataToStream(o);
	}
}
