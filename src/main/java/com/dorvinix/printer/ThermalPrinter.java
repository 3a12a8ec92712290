/*
 * Encodes images as 24-dot ESC * band data in memory through RasterCanvas.writeRaster24. The
 * result is stored in imageData and returned, or null after an error code is recorded.
 * encodeImageFile first checks that the file exists and then decodes it before encoding.
 */
package com.dorvinix.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ThermalPrinter extends Printer2
{
	public byte[] imageData=null;
	
	public ThermalPrinter(VAR.TransType transType,String address)
	{
		super(transType,address);
	}
	
	@Override
	public byte[] encodeBitmap(Bitmap bitmap)
	{
		// Cleared so that a failed call returns null instead of the previous image.
		imageData=null;
		RasterCanvas rc=new RasterCanvas(bitmap);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int rc24=-1;
		// writeRaster24 returns 1 when it finishes, so rc24 stays -1 only when it throws.
		try { rc24=rc.writeRaster24(baos); } catch(Exception e) { rc24=-1; }
		if(rc24==1)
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
		
		RasterCanvas rc=new RasterCanvas(bitmap);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int rc24=-1;
		try { rc24=rc.writeRaster24(baos); } catch(Exception e) { rc24=-1; }
		
		// RasterCanvas drew its own copy of the pixels, so the decoded bitmap can be recycled
		// here.
		bitmap.recycle();
		if(rc24==1)
		{
			imageData=baos.toByteArray();
		}
		else
			ErrorCodes.setErrorCode(16387);
			
		return imageData;
	}
	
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
