package com.dorvinix.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.Data_Bmp;

import java.io.ByteArrayOutputStream;

/**
 * Encodes images for a dot-matrix printer through Data_Bmp; the subclass picks the band format.
 */
abstract class DotPrinter extends Printer2
{
	/**
	 * Holds the last encode result. It is reset to null at each call and left null on any failure.
	 */
	public byte[] imageData=null;
	
	DotPrinter(VAR.TransType transType,String address)
	{
		super(transType,address);
	}
	
	@Override
	public byte[] encodeBitmap(Bitmap bitmap)
	{
		imageData=null;
		Data_Bmp db=new Data_Bmp(bitmap);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int rc=-1;
		try { rc=encode(db,baos); } catch(Exception e) { rc=-1; }
		if(rc==1)
		{
			imageData=baos.toByteArray();
		}
		else
			ErrorCodes.setErrorCode(16387);
			
		return imageData;
	}
	
	@Override
	public byte[] encodeImageFile(String fileName)
	{
		imageData=null;
		
		if(!FileUtils.fileExists(fileName))
		{
			ErrorCodes.setErrorCode(16386);
			return imageData;
		}
		
		Bitmap bitmap=null;
		try { bitmap=BitmapFactory.decodeFile(fileName); } catch(Exception e) { bitmap=null; }
		if(bitmap==null)
		{
			ErrorCodes.setErrorCode(16385);
			return imageData;
		}
		
		Data_Bmp db=new Data_Bmp(bitmap);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int rc=-1;
		try { rc=encode(db,baos); } catch(Exception e) { rc=-1; }
		
		// Data_Bmp draws its own copy, so the decoded bitmap can be recycled here.
		bitmap.recycle();
		if(rc==1)
		{
			imageData=baos.toByteArray();
		}
		else
			ErrorCodes.setErrorCode(16387);
			
		return imageData;
	}
	
	/** Writes the print data of db to o; 1 on success. */
	protected abstract int encode(Data_Bmp db,ByteArrayOutputStream o);

	@Override
	public void reset()
	{
	
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		reset();
		super.finalize();
	}
}
