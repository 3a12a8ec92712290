/*
 * Adapts the GenericUSB printer to one device. The constructor sets a 48-column layout with logos,
 * and checkPrint fills p_id before the base check runs. The drawer opens through the library's
 * UsbPrinter, and logos are converted by Data_Bmp and printed as raw bytes.
 */
package com.valdevel.ipos.model.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.bi.Util;
import com.dorvinix.Data_Bmp;
import com.dorvinix.UsbPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class IM78 extends GenericUSB {
	public IM78(){
		printer_id = "IM78";
		name = "Dorvinix IM78";
		length = 48;
		two_line_menu = false;
		draw_logo = true;
		padding = 5;
	}

	@Override
	public void openDrawer(View v){
		UsbPrinter drawer = new UsbPrinter();
		drawer.UnLockOfCashBox();
	}
	
	
	@Override
	public void checkPrint(final View v, final Util.ReturnInterface<Boolean> result){

		//IM78 Vid Pid
		p_id = new int[]{7072, 8706};
		super.checkPrint(v, result);
	}
	
	@Override
	public void printLogo(File logo){
		if(logo == null || !logo.exists())
			return;
		try {
			Bitmap bm = BitmapFactory.decodeFile(logo.getAbsolutePath());
			Data_Bmp db = new Data_Bmp(bm);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// A non-positive result from SavePrintDataToStream prints nothing; decode and
			// conversion errors are swallowed as well.
			if(db.SavePrintDataToStream(buffer) <= 0){

			} else {
				byte[] a = buffer.toByteArray();
				print(a);
			}
		}catch (Exception e){

		}
	}
}
