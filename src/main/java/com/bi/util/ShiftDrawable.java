package com.bi.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import java.io.InputStream;

public class ShiftDrawable extends BitmapDrawable
{
	private Bitmap bitmap;
	private float percentage = 0f, ratio = 1f;;
	private int scr_width2, scr_width;
	private View view;
	private static Bitmap sourceBitmap;
	
    public ShiftDrawable(Resources res)
    {
    	super(res);
    }

    public ShiftDrawable(Resources res, int r)
    {
        // The decoded bitmap is also kept in the static sourceBitmap, shared by all instances.
        super(res, sourceBitmap = BitmapFactory.decodeResource(res, r));
        bitmap = sourceBitmap;
    }
    
    public ShiftDrawable(Resources res, Bitmap b)
    {
    	super(res, b);
    	bitmap = b;
    } 
    
    public ShiftDrawable(Resources res, InputStream is)
    {
        super(res, sourceBitmap = BitmapFactory.decodeStream(is));
        bitmap = sourceBitmap;
    }

    public ShiftDrawable(Resources res, String filepath)
    {
        super(res, sourceBitmap = BitmapFactory.decodeFile(filepath));
        bitmap = sourceBitmap;
    }
    
    public void setWidth(int width)
    {
    	scr_width2 = width;
    }

    /**
     * The getter for the private variable percentage
     * @return percentage
     */
    public float getTranslate()
    {
    	return percentage;
    }

    /**
     * Setter for the private variable percentage
     * @param p This is used as the default Drawables do not allow for getting and
     * setting values, we use the percentage to transform the image
     */
    public void setTranslate(float p)
    {
    	// The stored offset is scaled by ratio, which starts at 1.
    	percentage = p * ratio;
    }

    /**
     * Draw the image to the screen.
     * @param canvas Draw the image to the screen.
     */
    @Override
    public void draw(Canvas canvas)
    {
        Rect bound = getBounds();
        float height = bound.bottom - bound.top;
        // Width keeps the bitmap's aspect ratio at the bounds' height, e.g. a 400x200 bitmap in
        // 100-high bounds draws 200 wide.
        int width = (int)(bitmap.getWidth() * height / bitmap.getHeight());
       	// Bounds are narrowed for drawing and restored at the end.
       	setBounds(bound.left, bound.top, bound.left + width, bound.bottom);
        
       	if(scr_width2 <=0 && scr_width > 0)
        {
        	scr_width2 = scr_width - width % scr_width;
        	Log.v("Ratio:", canvas.getClipBounds()+":"+width+":"+scr_width+":"+scr_width2);
        }
        // Java % keeps the sign of the dividend, so negative offsets are shifted up into [0,
        // width). E.g. percentage 0.25, width 200, scr_width2 0 gives -50, then 150.
        int tx = (int)(-percentage * (width-scr_width2)) % width;
        if(tx<0) tx += width;
    	canvas.translate(tx, 0);
    	// When shifted right, a second copy one width to the left fills the gap, so the image
    	// tiles.
    	if(tx>0)
    	{
    		canvas.translate(-width, 0);
	        super.draw(canvas);
	    	canvas.translate(width, 0);
    	}
        super.draw(canvas);
    	// Undoes the translation so the canvas is left as it was received.
    	canvas.translate(-tx, 0);
        setBounds(bound);
    }

	public View getView()
	{
		return view;
	}

	public void setView(View view)
	{
		this.view = view;
	}
}
