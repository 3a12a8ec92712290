/*
 * Renders lines, text and image files onto an in-memory white ARGB bitmap and exports it either as
 * PNG or as ESC/POS bit-image commands for dot printers. Drawing and export methods share the
 * bitmap and canvas fields. The raster exporters read pixels with getPixel, treat any pixel other
 * than opaque white as a dot, and cut the image into horizontal bands of 24 or 8 rows. Each band
 * becomes an ESC * header, one byte per 8 vertical dots per column, a carriage return and an ESC J
 * paper feed of the band height. recycleBitmap must come last, since drawing and export need the
 * bitmap and canvas.
 */
package com.dorvinix.printer;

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

public class RasterCanvas {
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Page size for the no-argument constructor; the Bitmap constructor replaces both with the
     * source size. Width also sets the 24-dot band buffer size and the column count in each raster
     * header.
     */
    private int width=900;
    private int height=720;
    /**
     * Bytes written by the most recent raster export, taken from DataOutputStream.size(); it stays
     * 0 until one runs, and PNG export does not change it.
     */
    private int dataSize = 0;

    public RasterCanvas() {
        // ARGB_8888 makes getPixel return full 32-bit colors, which the exporters compare against
        // 0xffffffff.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    public RasterCanvas(Bitmap srcBitmap) {
        width=srcBitmap.getWidth();
        height=srcBitmap.getHeight();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // Filling white before drawing the source makes transparent source pixels come out opaque
        // white, so they print no dots.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(srcBitmap,0,0,null);
    }
    public int getDataSize() {
        return dataSize;
    }

    public int drawLine(float startX, float startY, float endX, float endY){
        Paint paint = new Paint();
        // Text size and typeface do not affect a line; the line uses the Paint's default hairline
        // stroke width.
        Typeface typeface = Typeface.create("宋体", Typeface.NORMAL);
        paint.setTypeface(typeface);
        paint.setTextSize(22);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX,startY,endX,endY,paint);
        return 1;
    }

    /**
     * Draws black 22-pixel text in STROKE style, so glyphs are outlined; y is the text baseline,
     * so y = 0 puts most of the glyphs above the canvas.
     */
    public int drawText(Typeface typeface,String text,float x,float y){
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(22);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawText(text, 0, text.length(), x, y, paint);
        return 1;
    }
    public int drawDefaultText(String text,float x,float y){
        Paint paint = new Paint();
        // A family name Android does not know falls back to the default typeface.
        Typeface typeface = Typeface.create("宋体", Typeface.NORMAL);
        paint.setTypeface(typeface);
        paint.setTextSize(22);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawText(text, 0, text.length(), x, y, paint);
        return 1;
    }
    /**
     * PNG is lossless, so Android ignores the quality 90. Closing the buffered wrapper also closes
     * o, so the caller cannot write to o afterwards. The method returns 1 even when compress
     * throws.
     */
    public int writePng(OutputStream o) {
        OutputStream bos = new BufferedOutputStream(o);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
    public int savePng(String pngFileName) {
        OutputStream bos = null;
        try {
            // Passing false for append truncates any existing file.
            bos = new BufferedOutputStream(new FileOutputStream(pngFileName, false));
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns 0 when an exception is caught; failures are also printed.
        return 1;
    }

    // 24-dot column raster (ESC * 39) written to a file
    public int saveRaster24(String binaryFileName) {
        // A band line needs 5 header bytes, 3 per column and 4 trailer bytes. Width 900 gives
        // 2709, and the buffer is sized from the width.
        byte[] data = new byte[5 + width * 3 + 4];

        int i, j, k, h, l, m;
        int color, matrix, prev_zero;
        boolean in_line, col_empty;

        FileOutputStream binaryFile = null;
        DataOutputStream binData = null;

        try {
            binaryFile = new FileOutputStream(binaryFileName, false);
            binData = new DataOutputStream(binaryFile);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // Only full 24-row bands are written: height 720 gives 30 bands, while height 730 also
        // gives 30, and its last 10 rows are not emitted.
        for (h = 0; h <= (height / 24) - 1; h++) {
            i = 0;
            in_line = false;
            prev_zero = 0;
            data[i++] = 0x1b;
            data[i++] = 0x2a;
            data[i++] = 39;
            // The column count is little-endian: 900 is 0x384, so this writes 0x84 and then 0x03.
            data[i++] = (byte) (width & 0xff);    // Set length of line data
            data[i++] = (byte) (width >> 8);
            for (j = 0; j <= width - 1; j++) {
                col_empty = true;
                // Each column takes three bytes, with l choosing the upper, middle or lower 8 rows
                // of the band, in that order.
                for (l = 0; l <= 2; l++) {
                    matrix = 0;
                    for (k = 0; k <= 7; k++) {
                        m = (h * 24) + (l * 8) + k;
                        if (m >= height)
                            color = 0;
                        else
                            color = bitmap.getPixel(j, m);
                        // Shifting before adding puts the topmost row of each byte in bit 7, so a
                        // column with only its top pixel dark gives 0x80.
                        matrix = matrix << 1;
                        // Any color other than opaque white, including light gray or translucent
                        // white, becomes a dot.
                        if (color != 0xffffffff) {
                            matrix++;
                            in_line = true;
                            prev_zero = 0;
                        }
                    }
                    data[i++] = (byte) matrix;
                    if (matrix != 0)
                        col_empty = false;
                }
                // count trailing blank columns
                if (col_empty)
                    prev_zero++;
                else
                    prev_zero = 0;
            }
            // Trailing blank columns are cut from the band. With width 900 and the last 100
            // columns blank, i drops by 300 bytes and the header becomes 800 (0x20, 0x03). Leading
            // and inner blank columns are kept.
            if (in_line && prev_zero > 0) {
                i = i - prev_zero * 3;
                data[3] = (byte) ((width - prev_zero) & 0xff);
                data[4] = (byte) ((width - prev_zero) >> 8);
            }
            // A carriage return and then ESC J 24 feed the paper by the band height, so the next
            // band prints directly below this one.
            data[i++] = 13;
            data[i++] = 0x1b;
            data[i++] = 0x4a;
            data[i++] = 24;

            if (binData != null) {
                try {
                    // A band with no dots sends only the 24-dot feed, which keeps vertical spacing
                    // without sending any column data.
                    if (!in_line)
                    {
                        binData.writeByte(0x1b);
                        binData.writeByte(0x4a);
                        binData.writeByte(24);
                    }
                    else
                    {
                        binData.write(data, 0, i);
                    }
                } catch (Exception e) {
                    // A failed write is printed, and the loop carries on with the next band.
                    e.printStackTrace();
                }
            }
        }

        if (binData != null) {
            try {
                // size() counts every byte sent through this wrapper, which equals the file
                // length.
                dataSize = binData.size();
                binData.flush();
                binData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (binaryFile != null) {
            try {
                binaryFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns 0 when the file cannot be opened, and 1 even when a write fails; errors are printed.
        return 1;
    }

    /**
     * Writes the same layout as saveRaster24, but with 8-row bands, ESC * mode 1 and one byte per
     * column.
     */
    public int saveRaster8(String binaryFileName) {
        // The fixed buffer must hold 5 + width + 4 bytes, so it fits band lines for widths up to
        // 3063 columns.
        byte[] data = new byte[3072];

        int i, j, k, h, l, m;
        int color, matrix, prev_zero;
        boolean in_line, col_empty;

        FileOutputStream binaryFile = null;
        DataOutputStream binData = null;

        try {
            binaryFile = new FileOutputStream(binaryFileName, false);
            binData = new DataOutputStream(binaryFile);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // Height 720 gives 90 bands of 8 rows; rows below the last full band are not written.
        for (h = 0; h <= (height / 8) - 1; h++) {
            i = 0;
            in_line = false;
            prev_zero = 0;
            data[i++] = 0x1b;
            data[i++] = 0x2a;
            data[i++] = 1;
            data[i++] = (byte) (width & 0xff);    // Set length of line data
            data[i++] = (byte) (width >> 8);
            for (j = 0; j <= width - 1; j++) {
                matrix = 0;
                col_empty = true;
                // This loop runs once (l = 0), so each column yields a single byte.
                for (l = 0; l <= 0; l++) {
                    for (k = 0; k <= 7; k++) {
                        m = (h * 8) + (l * 8) + k;
                        if (m >= height)
                            color = 0;
                        else
                            color = bitmap.getPixel(j, m);
                        matrix = matrix << 1;
                        if (color != 0xffffffff) {
                            matrix++;
                            in_line = true;
                            prev_zero = 0;
                        }
                    }
                    data[i++] = (byte) matrix;
                    if (matrix != 0)
                        col_empty = false;
                }
                // count trailing blank columns
                if (col_empty)
                    prev_zero++;
                else
                    prev_zero = 0;
            }
            if (in_line && prev_zero > 0) {
                // Each trimmed column removes one byte here, against three in the 24-dot version.
                i = i - prev_zero * 1;
                data[3] = (byte) ((width - prev_zero) & 0xff);
                data[4] = (byte) ((width - prev_zero) >> 8);
            }
            data[i++] = 13;
            data[i++] = 0x1b;
            data[i++] = 0x4a;
            // The feed matches the 8-row band height.
            data[i++] = 8;

            if (binData != null) {
                try {
                    if (!in_line)
                    {
                        binData.writeByte(0x1b);
                        binData.writeByte(0x4a);
                        binData.writeByte(8);
                    }
                    else
                    {
                        binData.write(data, 0, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (binData != null) {
            try {
                dataSize = binData.size();
                binData.flush();
                binData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (binaryFile != null) {
            try {
                binaryFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 1;
    }
	
	/**
	 * Produces the same bytes as saveRaster24 but writes them to a caller's stream, which
	 * ThermalPrinter uses with an in-memory stream. Closing binData at the end also closes o, and
	 * a ByteArrayOutputStream stays readable after close.
	 */
	public int writeRaster24(OutputStream o)
	{
        byte[] data=new byte[5+width*3+4];
        
        int i,j,k,h,l,m;
        int color,matrix,prev_zero;
        boolean in_line,col_empty;
        
        DataOutputStream binData = null;
        
        try
        {  
            binData = new DataOutputStream(o);    
        } 
        catch (Exception e)
        {  
            e.printStackTrace();  
        } 
        
        for (h=0; h <= (height/24)-1; h++)
        {
            i=0;
            in_line=false;      
            prev_zero=0;
            data[i++] = 0x1b;  
            data[i++] = 0x2a;
            data[i++] = 39;    
            data[i++] = (byte) (width & 0xff);		// Set length of line data
            data[i++] = (byte) (width >> 8); 
            for (j=0; j <= width-1; j++)
            {
                col_empty=true;
                for (l=0; l <= 2; l++)
                { 
                    matrix=0;
                    for (k = 0; k <= 7; k++)
                    {   
                        m=(h*24)+(l*8)+k;    
                        if (m>= height)           
                            color = 0;
                        else
                            color = bitmap.getPixel(j,m);
                        matrix = matrix << 1; 
                        if (color!=0xffffffff)
                        {                      
                            matrix++;
                            in_line=true;
                            prev_zero=0;
                        }
                    }    
                    data[i++]=(byte) matrix;
                    if (matrix!=0) col_empty=false;
                }   
                // count trailing blank columns
                if (col_empty) prev_zero++;
                else prev_zero=0;
            }
            if (in_line && prev_zero>0)
            {
                i=i-prev_zero*3;  
                data[3] = (byte) ((width-prev_zero) & 0xff);
                data[4] = (byte) ((width-prev_zero) >> 8);
            }  
            data[i++]   = 13;  
            data[i++] = 0x1b;  
            data[i++] = 0x4a; 
            data[i++] = 24;  
 
            if (binData!=null)
            {
                try
                {
                    if (!in_line)
                    { 
                        binData.writeByte(0x1b);  
                        binData.writeByte(0x4a);
                        binData.writeByte(24); 
                    }
                    else
                        binData.write(data, 0, i);
                } 
                catch (Exception e)
                {   
                    e.printStackTrace();   
                }
            }	        
        }
        
        if (binData!=null)
        {
            try
            {  
                // The wrapper's counter starts at 0, so dataSize counts only the bytes written in
                // this call, not anything o already held.
                dataSize=binData.size();
            	binData.flush();
                binData.close();  
            } 
            catch (Exception e)
            {     
               e.printStackTrace();
            } 
        }
        
        return 1; 
   }
	
    public String buildText(){
    	String str = "";
        str = str + "";
        for (int j=0;j<=width-1;j++){
        	for (int i=0;i<=height-1;i++){
        		for (int k=0;k<=24;k++){
        		}	
        	}
        }
        return str;
    }
    
    /**
     * Decodes the file through BitmapDrawable and draws it with its top-left corner at (x, y) in
     * canvas pixels; parts past the canvas edge are clipped. The method returns 0 and prints the
     * error when the file cannot be read.
     */
    public int drawImage(String imageFileName, float x, float y){
    		FileInputStream inputStream = null;
    		try {
            // Errors such as a missing file are printed, and the method then returns 0.
            inputStream = new FileInputStream(imageFileName);
            BitmapDrawable drawable = new BitmapDrawable(inputStream);
            Bitmap imgSrc = drawable.getBitmap();
            canvas.drawBitmap(imgSrc, x, y, null);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        } finally {
            // The stream is closed on both the success and the failure path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }    
        return 1;    
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * After this call, drawing and export throw NullPointerException because bitmap and canvas are
     * null. A second call only clears the fields again.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        canvas = null;
    }

    @Override
    protected void finalize() throws Throwable {
        recycleBitmap();
        super.finalize();
    }
}
