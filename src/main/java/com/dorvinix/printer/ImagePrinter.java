package com.dorvinix.printer;

import com.dorvinix.Data_Bmp;

import java.io.ByteArrayOutputStream;

/**
 * Encodes images for a 9-pin dot-matrix printer (PT_DOT9) through
 * Data_Bmp.SavePrintDataToStream9: 8-dot bands, ESC * 1 with an 8-row feed.
 */
public class ImagePrinter extends DotPrinter
{
	public ImagePrinter(VAR.TransType transType,String address)
	{
		super(transType,address);
	}

	@Override
	protected int encode(Data_Bmp db,ByteArrayOutputStream o)
	{
		return db.SavePrintDataToStream9(o);
	}
}
