/*
 * Keeps a white ARGB bitmap with its canvas, lets callers draw images, lines and text on it, and
 * then exports it either as PNG or as monochrome dot data. Each dot export reads pixels back with
 * getPixel and counts a packed RGB value at or below 0x00e0e0e0 as a dot. The Save*PrintData*
 * methods cut the image into horizontal bands, write a header, column bytes and a trailer for each
 * band, and record the bytes written in DataLength. Most exports take their band and column counts
 * from Width and Height, so drawing must finish before exporting, and Destroy must come last.
 */
package com.dorvinix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;


public class Data_Bmp {

	public static boolean JmPrinterEnabled = false;
	public static boolean tmpVVV = true;
	/**
	 * Pixel size of the canvas, 900 by 720 for the no-argument constructor; GetPrintData78MII can
	 * lower Width to 420 for good.
	 */
	@SuppressWarnings("unused")
	private  int Width = 900;
	@SuppressWarnings("unused")
	private int Height = 720;
	/**
	 * Byte count of the last dot-data export, 0 until one of the Save*PrintData* methods runs.
	 */
	@SuppressWarnings("unused")
	private int DataLength = 0;
	
	private Bitmap MyBitmap;
	private Canvas MyCanvas;

	
	/**
	 * The canvas is filled white first, so untouched pixels read back as light and print as no
	 * dot.
	 */
	public Data_Bmp() {
		MyBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		MyCanvas = new Canvas(MyBitmap); 
		MyCanvas.drawColor(Color.WHITE);
	}
	
	/**
	 * Copies bmp onto a fresh white ARGB_8888 bitmap of the same size, so transparent source
	 * pixels become white; this object never recycles bmp itself.
	 */
	public Data_Bmp(Bitmap bmp) {
		Width = bmp.getWidth();
		Height = bmp.getHeight();
		MyBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		MyCanvas = new Canvas(MyBitmap);
		MyCanvas.drawColor(Color.WHITE);
		MyCanvas.drawBitmap(bmp, 0,0, null);
	}
	
	/**
	 * Frees the bitmap; afterwards every draw or export method would dereference the null fields,
	 * so call it last. The null check makes a second call, such as the one from finalize,
	 * harmless.
	 */
	public void Destroy(){
		if (MyBitmap!=null) MyBitmap.recycle();
		MyBitmap = null;MyCanvas = null;
		return;
	}
	
	@Override
	protected void finalize() throws Throwable {
		Destroy();
		super.finalize();
	}
	
	//获取数据宽度
	public int getWidth(){
		return Width;
	}
	
	//获取数据高度
	public int getHeight(){
		return Height;
	}
	
	/**
	 * Returns the byte count recorded by the last Save*PrintData* call, or 0 before any.
	 */
	public int getDataLength(){
		return DataLength;
	}
	
	/**
	 * Decodes the image file and draws it unscaled with its top-left corner at (x, y). The result
	 * is 1 in every case; a missing or unreadable file only prints a stack trace.
	 */
	public int DrawPic(String fileName,float x,float y){
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(fileName);
			BitmapDrawable bmpDraw = new BitmapDrawable(fin);
			Bitmap bmpk = bmpDraw.getBitmap();
			MyCanvas.drawBitmap(bmpk,x,y,null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fin!=null){
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 1;
	}
	
	/**
	 * Draws a black line; the typeface and text size have no effect on it, and the stroke width
	 * left at 0 is drawn by Android as a one-pixel hairline.
	 */
	public int DrawLine(float x1,float y1,float x2,float y2){
		Paint p = new Paint();
    	Typeface font = Typeface.create("宋体", Typeface.NORMAL);
        p.setTypeface(font);
        p.setTextSize(22);	
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);      //描边效果
        MyCanvas.drawLine(x1,y1,x2, y2, p);
        return 1;
	}
	/**
	 * Draws Text with its baseline at y in 22-pixel black glyphs; STROKE style outlines the glyphs
	 * rather than filling them.
	 */
	public int DrawText(String Text, float x, float y) {
		Paint p = new Paint();
    	Typeface font = Typeface.create("宋体", Typeface.NORMAL);
        p.setTypeface(font);
        p.setTextSize(22);	
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        MyCanvas.drawText(Text, 0, Text.length(), x, y, p);
		
		return 1;
	}
	/**
	 * Same as DrawText but with the caller's typeface.
	 */
	public int DrawTextI(Typeface typeface,String Text, float x, float y) {
		Paint p = new Paint();
        p.setTypeface(typeface);
        p.setTextSize(22);	
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        MyCanvas.drawText(Text, 0, Text.length(), x, y, p);
		
		return 1;
	}
	
	/**
	 * Packs a 0/1 dot matrix (rows by columns) into rows of 420 bytes, one byte per column, where
	 * each pair of output rows holds 16 input rows interleaved: even rows go to row kk, odd rows
	 * to kk+1, most significant bit first. DotData must have at least one row.
	 */
	byte[][] DotToByte(byte[][] DotData)
	{
			
		int i,j;
		int WidthColl=0,HeightRow=0;
		int Nr,Nc;
			
		HeightRow=DotData.length;
		WidthColl=DotData[0].length;
		// Nc equals the input width for any width up to 420; GetPrintData78M passes at most 210.
		Nc=WidthColl%421;
			
			
		// Output row count is the number of 8-row groups rounded up to an even number: 20 rows
		// give 3 groups, rounded to 4.
		if((HeightRow % 8)>0)
			Nr=(HeightRow/8)+1;
		else
			Nr=(HeightRow/8);
		if((Nr % 2)>0)
			Nr=Nr+1;
			
		byte[][] ScrData=new byte[Nr][];
		for(i=0;i<Nr;++i)
			ScrData[i]=new byte[420];
				
		for(i=0;i<Nr;++i)
		{
			for(j=0;j<420;++j)
				ScrData[i][j]=0;
		}
		int lineH,kk=0;
		for(j=0;j<Nc;++j)
		{
			lineH=0;kk=0;
			while(lineH<HeightRow)
			{
				// One pass consumes 16 input rows: with i = 0, row 0 sets bit 7 of row kk and row
				// 1 sets bit 7 of row kk+1; with i = 7, rows 14 and 15 set bit 0 of both.
				for(i=0;i<8;++i)
				{
					if(DotData[lineH][j]==1)
						ScrData[kk][j] |= 1<<(7-i);
					// Checking after each increment lets a height that is not a multiple of 16
					// stop mid-byte, leaving the lower bits 0.
					if(++lineH>=HeightRow) break;
					if(DotData[lineH][j]==1)
						ScrData[kk+1][j] |=1<<(7-i);
					if(++lineH>=HeightRow) break;
				}
				if(lineH>=HeightRow) break;
				kk=kk+2;
			}
		}
			
		return ScrData;
	}
	
	/**
	 * Like DotToByte but keeps only even input rows, 8 per output byte, so each output row covers
	 * 16 input rows with no interleaving; row 0 is bit 7 and row 14 is bit 0 of the first byte.
	 */
	byte[][] DotToByte3(byte[][] DotData)
	{
			
		int i,j;
		int WidthColl=0,HeightRow=0;
		int Nr,Nc;
			
		HeightRow=DotData.length;
		WidthColl=DotData[0].length;
		Nc=WidthColl%421;
			
			
		// One output row per 16 input rows, rounded up: 20 rows give 2.
		if((HeightRow % 16)>0)
			Nr=(HeightRow/16)+1;
		else
			Nr=(HeightRow/16);
			
		byte[][] ScrData=new byte[Nr][];
		for(i=0;i<Nr;++i)
			ScrData[i]=new byte[420];
				
		for(i=0;i<Nr;++i)
		{
			for(j=0;j<420;++j)
				ScrData[i][j]=0;
		}
		int lineH,kk=0;
		for(j=0;j<Nc;++j)
		{
			lineH=0;kk=0;
			while(lineH<HeightRow)
			{
				for(i=0;i<8;++i)
				{
					if(DotData[lineH][j]==1)
						ScrData[kk][j] |= 1<<(7-i);
					lineH+=2;
					if(lineH>=HeightRow) break;
				}
				if(lineH>=HeightRow) break;
				kk=kk+1;
			}
		}
			
		return ScrData;
	}
	
	
	//得到点阵数据
	public byte[][] GetPrintData78MII(){
		int x, y, m;
		int j;
		int PrintHeiht;
		
		byte data;
		int nHight;
				
		// Only even bitmap rows are sampled, so each byte row covers 16 bitmap rows. Height 720
		// gives 735/16 = 45 rows.
		nHight = (Height + 15) / 16;
		
		// Clamping assigns the field, so getWidth and every later export of this object also use
		// at most 420 columns.
		if(Width > 420)
			Width = 420;
		
		byte[][] ScrData = new byte[nHight][(Width)*1];
		
		for (y = 0; y <= (nHight - 1); ++y) {	
			for (x = 0; x <= (Width-1); ++x) {	
				data = 0;
				for(m = 0; m <= 7; ++m){
					// Bitmap row for bit m of output row y: y = 1, m = 3 gives row 22; rows past
					// Height count as white and give 0 bits.
					j = (y*8+m)*2;
					if(j <  Height )		
						PrintHeiht =  MyBitmap.getPixel(x, j) & 0x00ffffff; 
					else PrintHeiht = 0x00ffffff;
					data = (byte) (data<<1);	
					// The whole packed RGB value is compared, so the red byte weighs most:
					// 0xDFFFFF counts as a dot and 0xE0FFFF does not.
					if(PrintHeiht <= 0x00e0e0e0)
						data = (byte) (data + 1);		//补成一个整字节				
				}
				ScrData[y][x*1] = data;
			}			
		}
		
		return ScrData;
	}
	
	

	//点阵数据存成文件
	@SuppressWarnings("resource")
	public int SavePrintDataToFile(String FileName) {
		
		
		int x, y, j, bit;
		int m,n, PrintHeiht;
		byte[] bPicture;
		byte bImageData, h=0;
		boolean blank_line=true, ret_flag=true;
		DataOutputStream dout=null;
		
		// One band needs 5 header bytes, 3 bytes per column and a 4-byte trailer; Width 900 gives
		// a 3793-byte buffer for at most 2709 bytes used.
		bPicture = new byte[1024+((Width+23)*24/8)];
				
		FileOutputStream foutput = null;
		try{
			// Opening overwrites the file; if it fails dout stays null, the bands are still
			// computed but nothing is written and DataLength keeps its old value.
			foutput = new FileOutputStream(FileName, false);
			dout = new DataOutputStream(foutput);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// One band per 24 bitmap rows, rounded up: Height 720 gives 30 bands.
		for (y = 0; y <= ((Height+23)/24-1); ++y) {
			n = 0;
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x2a;
			bPicture[n++] = 0x27;
			// Column count goes low byte first, 900 giving 0x84 then 0x03; it is rewritten below
			// when trailing columns are blank.
			bPicture[n++] = (byte) (Width & 0x00ff);
			bPicture[n++] = (byte) (Width >> 8);
			
			
			m = 0;
			ret_flag = true;
			
			for (x = 0; x <= (Width-1)  ; ++x) {					
				blank_line = true;
				 
				
				// Each column emits three bytes from top to bottom, each holding 8 rows MSB first.
				for (h=0; h<=2; ++h){
					bImageData=0;
					for(bit = 0; bit<=7; ++bit)
					{
						j=(y*24+h*8+bit);
						if(j< Height ){	
							PrintHeiht = MyBitmap.getPixel(x, j) & 0x00ffffff;
						}else PrintHeiht = 0x00ffffff;
						bImageData = (byte) (bImageData<<1);	
						if(PrintHeiht <= 0x00e0e0e0){
							bImageData = (byte) (bImageData+1);		//补成一个整字节
							blank_line = false;	
							ret_flag = false;
						}
					}
					bPicture[n++] = bImageData;
					if(bImageData != 0x00){
						blank_line = false;
					}		
				}	
		
				// m ends as the number of blank columns at the right edge, since any inked column
				// resets it to 0.
				if(blank_line == true){
					//remove blank
					m++;
				}
				else
				{
					m=0;					
				}	
			}
			
			// Drops trailing blank columns from both the data and the header count: 100 blank
			// columns out of 900 cut 300 bytes and send 800 as the width.
			if(ret_flag==false  && m > 0){
				n = n - m*3;	
				bPicture[3] = (byte) ((Width-m) & 0x00ff);
				bPicture[4] = (byte) ((Width-m) >> 8);			
			}
			
			bPicture[n++] = 0x0d; 
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x4a; 
			bPicture[n++] = 24;
			
			//n是当前数据长度
			if(dout!=null){
				try {				
					// A band with no dot at all is sent only as the three bytes ending in 24, the
					// same bytes that close the trailer.
					if(ret_flag==true){
						dout.writeByte(0x1b);dout.writeByte(0x4a);dout.writeByte(24);
					}
					else
					{
						dout.write(bPicture, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		if(dout!=null){
			try {
				// Read before close; the count covers every byte written through dout, and closing
				// dout also closes foutput.
				this.DataLength = dout.size();
				dout.flush();				
				dout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(foutput!=null){
			try {
				foutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 1;
		
	}
	
	//点阵数据存成文件
	public int SavePrintDataToFile9(String FileName) {
				
		int x, h, y, j, bit;
		int m,n, PrintHeiht;
		byte[] bPicture;
		byte bImageData;
		boolean blank_line=true, ret_flag=true;
		DataOutputStream dout = null;
		
		bPicture = new byte[1024+((Width+23)*24/8)];
		
		FileOutputStream foutput = null;
		try{
			foutput = new FileOutputStream(FileName, false);
			dout = new DataOutputStream(foutput);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Same flow as SavePrintDataToFile but with 8-row bands and one byte per column, so Height
		// 720 gives 90 bands, the header's third byte is 0x01, and the trailer and blank-band
		// bytes end in 8.
		for (y = 0; y <= ((Height+7)/8-1); ++y) {
			n = 0;
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x2a;
			bPicture[n++] = 0x01;
			bPicture[n++] = (byte) (Width & 0x00ff);
			bPicture[n++] = (byte) (Width >> 8);
			
			
			m = 0;
			ret_flag = true;
			
			for (x = 0; x <= (Width-1)  ; ++x) {					
				blank_line = true;
				 
				
				for (h=0; h<=0; ++h){
					bImageData=0;
					for(bit = 0; bit<=7; ++bit)
					{
						j=(y*8+h*8+bit);
						if(j< Height ){	
							PrintHeiht = MyBitmap.getPixel(x, j) & 0x00ffffff;
						}else PrintHeiht = 0x00ffffff;
						bImageData = (byte) (bImageData<<1);	
						if(PrintHeiht <= 0x00e0e0e0){
							bImageData = (byte) (bImageData+1);		//补成一个整字节
							blank_line = false;	
							ret_flag = false;
						}
					}
					bPicture[n++] = bImageData;
					if(bImageData != 0x00){
						blank_line = false;
					}		
				}	
		
				if(blank_line == true){
					//remove blank
					m++;
				}
				else
				{
					m=0;					
				}	
			}
			
			if(ret_flag==false  && m > 0){
				// One byte per column here, so trimming m blank columns removes m bytes.
				n = n - m;	
				bPicture[3] = (byte) ((Width-m) & 0x00ff);
				bPicture[4] = (byte) ((Width-m) >> 8);			
			}
			
			bPicture[n++] = 0x0d; 
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x4a; 
			bPicture[n++] = 8;
			
			//n是当前数据长度
			if(dout!=null){
				try {				
					if(ret_flag==true){
						dout.writeByte(0x1b);dout.writeByte(0x4a);dout.writeByte(8);
					}
					else
					{
						dout.write(bPicture, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		if(dout!=null){
			try {
				this.DataLength = dout.size();
				dout.flush();				
				dout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(foutput!=null){
			try {
				foutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 1;
	}
	
	
	//点阵数据存成数据流
	public int SavePrintDataToStream9(OutputStream Ostream) {
				
		int x, h, y, j, bit;
		int m,n, PrintHeiht;
		byte[] bPicture;
		byte bImageData;
		boolean blank_line=true, ret_flag=true;
		
		
		DataOutputStream dout=null;
		
		bPicture = new byte[1024+((Width+23)*24/8)];
		
		try{
			// Wraps the caller's stream; the close at the end also closes Ostream, so the caller
			// cannot write to it afterwards.
			dout = new DataOutputStream(Ostream);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Bands, trimming and blank-band output match SavePrintDataToFile9 byte for byte.
		for (y = 0; y <= ((Height+7)/8-1); ++y) {
			n = 0;
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x2a;
			bPicture[n++] = 0x01;
			bPicture[n++] = (byte) (Width & 0x00ff);
			bPicture[n++] = (byte) (Width >> 8);
			
			
			m = 0;
			ret_flag = true;
			
			for (x = 0; x <= (Width-1)  ; ++x) {					
				blank_line = true;
				 
				
				for (h=0; h<=0; ++h){
					bImageData=0;
					for(bit = 0; bit<=7; ++bit)
					{
						j=(y*8+h*8+bit);
						if(j< Height ){	
							PrintHeiht = MyBitmap.getPixel(x, j) & 0x00ffffff;
						}else PrintHeiht = 0x00ffffff;
						bImageData = (byte) (bImageData<<1);	
						if(PrintHeiht <= 0x00e0e0e0){
							bImageData = (byte) (bImageData+1);		//补成一个整字节
							blank_line = false;	
							ret_flag = false;
						}
					}
					bPicture[n++] = bImageData;
					if(bImageData != 0x00){
						blank_line = false;
					}		
				}	
		
				if(blank_line == true){
					//remove blank
					m++;
				}
				else
				{
					m=0;					
				}	
			}
			
			if(ret_flag==false  && m > 0){
				n = n - m;	
				bPicture[3] = (byte) ((Width-m) & 0x00ff);
				bPicture[4] = (byte) ((Width-m) >> 8);			
			}
			
			bPicture[n++] = 0x0d; 
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x4a; 
			bPicture[n++] = 8;
			
			//保存数据流
			if(dout!=null){
				try {				
					if(ret_flag==true){
						dout.writeByte(0x1b);dout.writeByte(0x4a);dout.writeByte(8);
					}
					else
					{
						dout.write(bPicture, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		if(dout!=null){
			try {
				this.DataLength = dout.size();
				dout.flush();				
				dout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 1;
		
	}
	
			
	/**
	 * Builds a 0/1 matrix from the bitmap's own size rather than the Width and Height fields, at
	 * most 210 columns wide, and packs it with DotToByte; output columns 210 to 419 stay 0.
	 */
	public byte[][] GetPrintData78M(){
		int x, y;
		int PrintHeiht;
		int nWidth = MyBitmap.getWidth();
		int nHight = MyBitmap.getHeight();
		
		if(nWidth > 210)nWidth = 210;
		byte[][] ScrData = new byte[nHight][nWidth];
		for (y = 0; y < nHight; ++y) {	
			for (x = 0; x < nWidth; ++x) {					
				PrintHeiht = MyBitmap.getPixel(x, y) & 0x00ffffff;  	
				if(PrintHeiht <= 0x00e0e0e0){
					ScrData[y][x] = 1;		
				}
				else
				{
					ScrData[y][x] = 0;
				}			
			}			
		}		
		return DotToByte(ScrData);
		
	}
	
	/**
	 * Stream form of SavePrintDataToFile: the same 24-row bands go to Ostream, which is closed at
	 * the end.
	 */
	public int SavePrintDataToStream(OutputStream Ostream){
		
		
		int x, y, j, bit;
		int m,n;
		int PrintHeiht;
		byte[] bPicture;
		byte bImageData, h=0;
		boolean blank_line=true, ret_flag=true;
		
		
		DataOutputStream dout=null;
		
		bPicture = new byte[1024+((Width+23)*24/8)];
		
		try{
			dout = new DataOutputStream(Ostream);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		for (y = 0; y <= ((Height+23)/24-1); ++y) {
			n = 0;
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x2a;
			bPicture[n++] = 0x27;
			bPicture[n++] = (byte) (Width & 0x00ff);
			bPicture[n++] = (byte) (Width >> 8);
			
			
			m = 0;
			ret_flag = true;
			
			for (x = 0; x <= (Width-1)  ; ++x) {					
				blank_line = true;
				 
				
				for (h=0; h<=2; ++h){
					bImageData=0;
					for(bit = 0; bit<=7; ++bit)
					{
						j=(y*24+h*8+bit);
						if(j< Height ){	
							PrintHeiht = MyBitmap.getPixel(x, j) & 0x00ffffff;
						}else PrintHeiht = 0x00ffffff;
						bImageData = (byte) (bImageData<<1);	
						if(PrintHeiht <= 0x00e0e0e0){
							bImageData = (byte) (bImageData+1);		//补成一个整字节
							blank_line = false;	
							ret_flag = false;
						}
					}
					bPicture[n++] = bImageData;
					if(bImageData != 0x00){
						blank_line = false;
					}		
				}	
		
				if(blank_line == true){
					//remove blank
					m++;
				}
				else
				{
					m=0;					
				}	
			}
			
			if(ret_flag==false  && m > 0){
				n = n - m*3;	
				bPicture[3] = (byte) ((Width-m) & 0x00ff);
				bPicture[4] = (byte) ((Width-m) >> 8);			
			}
			
			bPicture[n++] = 0x0d; 
			bPicture[n++] = 0x1b; 
			bPicture[n++] = 0x4a; 
			bPicture[n++] = 24;
			
			//保存数据流
			if(dout!=null){
				try {				
					if(ret_flag==true){
						dout.writeByte(0x1b);dout.writeByte(0x4a);dout.writeByte(24);
					}
					else
					{
						dout.write(bPicture, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		if(dout!=null){
			try {
				this.DataLength = dout.size();
				dout.flush();				
				dout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 1;
		
	}
	
	
	/**
	 * Writes the bitmap as PNG; the quality 90 is ignored for this lossless format. Closing the
	 * buffer flushes it and closes Ostream too.
	 */
	public int SaveToStream(OutputStream Ostream){	
		OutputStream os = new BufferedOutputStream(Ostream);
		try{
			MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				os.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			};
		}
		return 1;
	}
	
	
	//保存为png格式的图片
	public int SaveToFile(String FileName){
		
		OutputStream os = null;
		
		try{
			

			// Overwrites any existing file with the PNG encoding of the bitmap; the result is 1
			// even when writing fails.
			os = new BufferedOutputStream(new FileOutputStream(FileName, false));
			
			MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				os.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			};
		}
		return 1;
	}
	public String GetData(){
		String StrData = "";
		
		StrData = StrData + "";
		

		for (int x = 0; x <= (Width-1); ++x) {		
			for (int y = 0; y <= (Height-1); ++y) {	
				for(int n = 0; n <= 24; ++n){
					
				}
			
				
			}						
		}
		return StrData;
	}

}
