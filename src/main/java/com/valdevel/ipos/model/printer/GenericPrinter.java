/*
 * Drives an ESC/POS receipt printer over a Bluetooth RFCOMM connection and turns point-of-sale
 * data into printable jobs: receipts, tickets, order lists, labels and sales recaps. Each print
 * method builds either plain text or an EscPrintTemplate, and printThread sends it on a background
 * task through print(String). When the field c holds a template, print(String) sends that
 * template's commands and ignores the text it is given. All bytes pass through print(byte[], int),
 * which opens or reuses one cached output stream per device address and retries on failure.
 * checkPrint must run first when no device is selected, because it is the step that fills
 * printer_id and name.
 */
package com.valdevel.ipos.model.printer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.bi.Util;
import com.bi.model.Checklist;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.util.ListMap;
import com.bi.util.SimpleReceiver;
import com.bi.util.SummaryMap;
import com.bi.util.SummaryMapD;
import com.valdevel.ipos.App;
import com.valdevel.ipos.PrinterConnectionDialog;
import com.valdevel.ipos.R;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.CashSync;
import com.valdevel.ipos.model.Discount;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.OrderGroup;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentList;
import com.valdevel.ipos.model.PaymentSync;
import com.valdevel.ipos.model.PaymentType;
import com.valdevel.ipos.model.Profile;
import com.gprinter.command.EscCommand;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class GenericPrinter extends Model implements PrinterInterface {
	public static final int A1 = 15;
	public static final int A2 = 14;

	public static final int MAX_RETRY = 3;

	public static String MENU = "";
	public static final String MENU2 = "";
	public static String ORDER = "";
	public static final String STRUK = "";
	public static final String TOPPING = "";

	/**
	 * Output streams are keyed by device address and the map is static. Every instance with the
	 * same printer_id therefore writes to one shared connection, and a failed write on one
	 * instance drops it for all of them.
	 */
	private static Map<String, OutputStream> streamMap = new HashMap<>();
	public static ProgressDialog load;

	/**
	 * Logo waiting to be printed before the next job. drawLogo sets it, printLogo prints it, and
	 * printThread clears it once the job has finished.
	 */
	public transient File logo;
	public int type = 0;
	/**
	 * Characters per printed line. Every column width, dash rule, centring and truncation below is
	 * computed from this value.
	 */
	public int length = 32;
	/**
	 * Number of blank lines fed after each job so the printed text clears the cutter.
	 */
	public int padding = 8;

	public boolean is_used = true;
	public boolean draw_logo = false;
	public boolean print_ticket = false;
	public boolean two_line_menu = true;

	/**
	 * Print types this printer accepts, stored as the labels returned by getPrintType. By default
	 * all of them are selected, and printFor(String...) tests against this list.
	 */
	public List<String> printFor = new ArrayList<>(getPrintType());
	/**
	 * Categories whose order items printPesanan passes on to printDaftarPesan.
	 */
	public HashSet<String> catagories = new HashSet<>();

	/**
	 * Stops checkPrint from starting again while a check is still running. The result wrapper
	 * inside checkPrint sets it back to false.
	 */
	public transient boolean is_checking;
	/**
	 * Template entries copied over the defaults each time tamplate() is called. getReceiptString
	 * writes its item layout here, so the choice stays on this instance for later jobs.
	 */
	public transient HashMap<String, String> override = new HashMap<>();

	public String printer_id;
	public String name;

	/**
	 * Labels are returned in a fixed order. enFrom and deFrom match them to the R.array.print_type
	 * entries by position, so both lists must stay in the same order.
	 */
	public static List<String> getPrintType() {
		return Arrays.asList(new String[]{
				Ut.s(R.string.receipt),
				Ut.s(R.string.bofs),
				Ut.s(R.string.sd),
				Ut.s(R.string.rkp_pnjl),
				Ut.s(R.string.daftar_pesanan),
				Ut.s(R.string.psn_br),
				Ut.s(R.string.label)
		});
	}

	/**
	 * Default instance with no device address yet, so the first checkPrint opens device selection.
	 * It prints for every category that Order reports.
	 */
	public GenericPrinter(){
		printer_id = "";
		name = "Bluetooth";
		length = 32;
		catagories.addAll(Ut.get(Order.class).getCategories());
	}

	public GenericPrinter(String printer_id){
		this(printer_id,32);
	}

	/**
	 * Turns on the two-line menu layout and logo printing, and accepts every current order
	 * category.
	 */
	public GenericPrinter(String printer_id,int length){
		this.printer_id = printer_id;
		this.length = length;
		two_line_menu = true;
		draw_logo = true;
		catagories.addAll(Ut.get(Order.class).getCategories());
	}

	@Override
	public String getId() {
		// Combines name and address, so the same address under another name gives a different id.
		return name+":"+printer_id;
	}

	@Override
	public int getLayout() {
		return R.layout.printer_item;
	}

	@Override
	public CharSequence getTitle() {
		return name;
	}

	@Override
	public String getDescription() {
		return printer_id + "";
	}

	/**
	 * Shows the category count and the edit button only when the psn_br print type is selected.
	 * The listener is removed before the switch state is written back. Otherwise that write would
	 * fire onCheckedChanged and overwrite is_used.
	 */
	public void is_checked(View view){
		if(view instanceof CompoundButton){
			Log.w("PRINT:CAT:",printFor.contains(Ut.s(R.string.psn_br))+":"+printFor);
			updateView(
					R.id.print_categories,
					printFor.contains(Ut.s(R.string.psn_br)) ? catagories.size()+" "+ Ut.s(R.string.kategori) : Boolean.valueOf(false)
			);
			updateView(
					R.id.edit_print_categories,
					Boolean.valueOf(printFor.contains(Ut.s(R.string.psn_br)))
			);
			CompoundButton cmp = (CompoundButton) view;
			cmp.setOnCheckedChangeListener(null);
			setField(view,0,is_used);
			cmp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					is_used = isChecked;
				}
			});
		}
	}

	/**
	 * Removes this printer from the MultiPrinter list only after the user confirms, then redraws
	 * the list.
	 */
	public void clickdelete(View view){
		Ut.confirmDialog(
			view.getContext(),
			Ut.s(R.string.del_print,name),
			new Runnable(){
				@Override
				public void run() {
					Ut.get(MultiPrinter.class).printer.remove(GenericPrinter.this);
					Ut.get(MultiPrinter.class).updateView(new Integer[]{Integer.valueOf(R.id.list)});
				}
			}
		);
	}

	public int getEditPrinterLayout(){
		return R.layout.edit_printer;
	}

	/**
	 * Applies the values returned by the edit dialog in order. Any exception, such as a length
	 * that is not a number, is swallowed. Fields assigned before the failure, like draw_logo and
	 * name, keep their new values, and the later ones keep their old values.
	 */
	public void clickedit(final View v){
		Util.ReturnInterface<HashMap<String,Object>> todo = new Util.ReturnInterface<HashMap<String, Object>>() {
			@Override
			public void get(HashMap<String, Object> value) {
				Log.w("PRINT:",""+value);
				try {
					add(value);
					if(value.containsKey("draw_logo"))
					draw_logo = (Boolean)value.get("draw_logo");
					if(value.containsKey("name"))
					name = value.get("name")+"";
					length = Integer.valueOf(value.get("length")+"");
					padding = Integer.valueOf(value.get("padding")+"");
					// The checklist's getSelected already converts display labels back to
					// print-type labels, as set up in getprint_type.
					printFor = new ArrayList<>(((Checklist)value.get("print_type")).getSelected());
					updateView();
				} catch (Exception e){

				}
			}
		};
		Ut.createDialog(
			v.getContext(),
			this,
			getEditPrinterLayout(),
			todo
		);
	}

	/**
	 * Maps print-type labels to display labels by position. A label not found gives index -1, so
	 * get throws and that entry is silently dropped. For example, an unknown string in the input
	 * makes the output one entry shorter.
	 */
	public List<String> enFrom(List<String> in){
		List<String> out = new ArrayList<>();
		List<String> labels = Ut.a(R.array.print_type);
		List<String> types = getPrintType();
		for(String s:in){
			try {
				out.add(labels.get(types.indexOf(s)));
			} catch (Exception e){

			}
		}
		return out;
	}

	/**
	 * Does the reverse of enFrom: display labels back to print-type labels, with unmatched entries
	 * dropped the same way.
	 */
	public List<String> deFrom(List<String> in){
		List<String> out = new ArrayList<>();
		List<String> labels = Ut.a(R.array.print_type);
		List<String> types = getPrintType();
		for(String s:in){
			try {
				out.add(types.get(labels.indexOf(s)));
			} catch (Exception e){

			}
		}
		return out;
	}

	/**
	 * The checklist is built once and kept in the view's tag. Later calls return the same object,
	 * so selections made in the dialog survive redraws.
	 */
	public Object getprint_type(View view) {
		if(view.getTag(R.id.item) == null){
			view.setTag(
					R.id.item,
					new Checklist<String>("",enFrom(getPrintType())){
						@Override
						public List<String> getSelected() {
							return deFrom(super.getSelected());
						}
					}.setSelected(enFrom(printFor))
			);
		}
		return view.getTag(R.id.item);
	}

	/**
	 * Replaces the whole category set with the user's selection, then refreshes the switch row so
	 * the category count shown is updated.
	 */
	public void clickedit_print_categories(View v){
		new Checklist<>(
			Ut.s(R.string.pilih_kategori),
			Ut.get(Order.class).getCategories()
		).setSelected(catagories).select(
			v,
			new Util.ReturnInterface<Checklist<String>>(){
				@Override
				public void get(Checklist<String> value) {
					catagories = new HashSet<>(value.getSelected());
					updateView(new Integer[]{Integer.valueOf(R.id.is_checked)});
				}
			}
		);
	}

	/**
	 * Returns true when there is no cached stream, or when a three-byte probe still fails after
	 * print's retries. A successful probe returns false. A failing probe also removes the stream
	 * from the cache, inside print.
	 */
	public boolean isNoConnection(){
		OutputStream o = streamMap.get(printer_id);
		if(o != null){
			try {
				print(new byte[3]);
				return false;
			} catch (Exception e){
				return true;
			}
		}
		return true;
	}

	/**
	 * Brings the printer to a ready state in stages: Bluetooth adapter present, adapter enabled,
	 * device chosen, connection open. A stage that is missing either asks the user and then calls
	 * checkPrint again, or reports false. The callback wraps result1 so that every outcome clears
	 * is_checking, closes the loading dialog and broadcasts the outcome before forwarding it.
	 */
	@Override
	public void checkPrint(final View v,final Util.ReturnInterface<Boolean> result1){
		Log.w("PRINT:CHECK:",is_checking+":"+v);
		if(is_checking || v == null) return;

		is_checking = true;

		final Util.ReturnInterface<Boolean> result = new Util.ReturnInterface<Boolean>(){
			@Override
			public void get(Boolean value) {
				is_checking = false;
				if(load != null){
					load.dismiss();
				}
				SimpleReceiver.broadcast(v.getContext(), "PRINT",
						value);
				if(result1 != null) result1.get(value);
			}
		};

		String adr = printer_id;

		Log.w("PRINT:ADR",""+adr);

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Util.toast(v.getContext(),
					Ut.s(R.string.dnfba));
			if(result != null) result.get(false);
			is_checking = false;
			return;
		}
		// After the user answers the enable request, RESULT_OK resets the guard and runs the whole
		// check again with the same wrapped callback. Any other answer reports false.
		if (!bluetoothAdapter.isEnabled()) { // Jika Bluetooth belum aktif
			final Util.ReturnInterface<Boolean> r = result;
			PaymentSync.startActivityForResult(
					v.getContext(),
					new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
					new Util.Duet<Integer, Intent>(){
						@Override
						public void get(Integer resultCode, Intent data) {
							if(resultCode.intValue() == Activity.RESULT_OK){
								is_checking = false;
								checkPrint(v, r);
							} else {
								Util.toast(v.getContext(),
										Ut.s(R.string.nbmp));
								if(r != null) r.get(false);
							}
						}
					}
			);
		} else if(isEmpty(adr)) { // Jika device belum terpilih
			// The receiver is registered before the selection dialog opens, so the chosen device
			// cannot be missed. For example, "Kitchen AA:BB:CC:DD:EE:FF" gives name "Kitchen" and
			// printer_id "AA:BB:CC:DD:EE:FF". Unregistering first makes each selection handled
			// only once.
			new SimpleReceiver<String>(v.getContext(), "PRINTER") {
				@Override
				public void onReceive(String data) {
					unregister();
					// the last 17 characters are the device address
					GenericPrinter.this.name = data.substring(0,data.length()-17).trim();
					GenericPrinter.this.printer_id = data.substring(data.length()-17);
					load = Ut.showLoading(v.getContext(),
							Ut.s(R.string.mp));
					is_checking = false;
					checkPrint(v,result);
				}
			};
			try {
				AppCompatActivity activity = (AppCompatActivity)getActivity(v.getContext());
			  	new PrinterConnectionDialog().show(
						activity.getSupportFragmentManager(),
					"PrinterConnectionDialog"
				);
			} catch (Exception e){

			}
		} else if(isNoConnection()){
			// The loading dialog is created on the main thread, because this branch may run when a
			// previous dialog is still showing. The connection attempt runs on a separate thread
			// so the UI is not blocked.
			if (load == null || !load.isShowing()) {
				Ut.mainThread.post(new Runnable() {
					@Override
					public void run() {
						load = Ut.showLoading(v.getContext(),
								Ut.s(R.string.mp));
						if(load != null) load.setCancelable(true);
					}
				});
			}
			new Thread() {
				@Override
				public void run() {
					try {
						// Sends only an initialize command. The print call opens the socket if
						// needed, so success here means the device accepted a connection.
						Thread.sleep(300);
						EscCommand esc = new EscCommand();
						esc.addInitializePrinter();
						print(toByte(esc.getCommand()));
						Ut.mainThread.post(new Runnable(){
							@Override
							public void run() {
								Util.toast(v.getContext(),
										Ut.s(R.string.pt));
								if(result != null) result.get(true);
							}
						});
					} catch (Exception e) {
						Log.e("PRINT:", Log.getStackTraceString(e));
						Ut.mainThread.post(new Runnable(){
							@Override
							public void run() {
								Util.toast(v.getContext(), Ut.s(R.string.pgt));
								if(result != null) result.get(false);
							}
						});
					}
				}
			}.start();
		} else
		{
			Util.toast(v.getContext(),
					Ut.s(R.string.pt));
			if(result != null) result.get(true);
		}
	}

	/**
	 * Sends bytes using the default number of retries.
	 */
	public void print(byte[] data) throws Exception {
		print(data,MAX_RETRY);
	}

	/**
	 * Builds one admission ticket for a single unit of a menu item. The ticket has the shop name
	 * in double size, date and time lines, a type line and a CODE39 barcode, then the paper is
	 * cut. Locking on the class object keeps tickets from interleaving with other jobs that lock
	 * the same class. Any failure is logged and not rethrown.
	 */
	public void printTicket(Menu menu, int i) {
		synchronized (getClass()) {
			try {
			EscCommand esc = new EscCommand();
			esc.addSelectCharacterFont(EscCommand.FONT.FONTB);
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);

			UCls setting = Profile.getSetting(menu.shop_id);
			if (!isEmpty(setting.name))
				esc.addText(Ut.center(setting.name.toUpperCase(Locale.US), length / 2) + "\n\n", "");

			esc.addSelectCharacterFont(EscCommand.FONT.FONTA);
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
			esc.addText("DATE:    ", "");
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
			esc.addText(new SimpleDateFormat("EEE, d MMM yyyy").format(new Date()), "");
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
			esc.addPrintAndLineFeed();
			esc.addText("TIME:    ", "");
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
			esc.addText(new SimpleDateFormat("").format(new Date()), "");
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
			esc.addPrintAndLineFeed();
			esc.addText("TYPE:    ", "");
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
			// Subtracts the nine characters of the "TYPE:    " label. With length 32, width is 23.
			// Title "Coffee" and price "15.000" (6 characters each) leave a gap of 23 - 12 - 1 =
			// 10 spaces. A longer title is cut so that the price still fits.
			int width = length - 9;
			String title = "" + menu.getTitle();
			// Prints the unit price, because getPrice is divided by qty.
			String price = Ut.asCurrency(menu.getPrice() / menu.qty);
			String gap = " ";
			if (title.length() + price.length() <= width) {
				gap = Ut.repeat(" ", width - (title.length() + price.length()) - 1);
			} else {
				title = title.substring(0, width - price.length() - 1);
			}
			esc.addText(title + gap + price, "");
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
			esc.addPrintAndLineFeed();
			esc.addPrintAndLineFeed();

			String barcodePrefix = "000";
			if (!isEmpty(menu.barcode))
				barcodePrefix = menu.barcode.substring(0, 3);
			String date = new SimpleDateFormat("").format(new Date());
			esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);  //对齐方式
			esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);//设置条码可识别字符位置
			esc.addSetBarcodeHeight((byte) 80); //高度
			esc.addSetBarcodeWidth((byte) 2);   //宽度
			Log.w("BARCODE:", barcodePrefix+date+String.format("",(i+1)));
			esc.addCODE39(
					barcodePrefix+date+String.format("", (i + 1)));
			esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
			esc.addPrintAndLineFeed();
			esc.addPrintAndLineFeed();
			esc.addPrintAndLineFeed();
			esc.addPrintAndLineFeed();
			esc.addPrintAndLineFeed();
			esc.addPrintAndLineFeed();
			esc.addCutPaper();
			print(toByte(esc.getCommand()));
			} catch (Exception e){
				Log.w("PRINT",Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Writes bytes to the device, connecting on first use. The RFCOMM socket uses the first
	 * service UUID the device reports. Below SDK 15 that UUID is read by reflection. On any
	 * failure the stream is closed and dropped from the cache, and after 100 ms the write is
	 * retried on a new connection. The exception is rethrown only when retry reaches 0, so
	 * MAX_RETRY of 3 allows up to four attempts.
	 */
	public void print(byte[] data, int retry) throws Exception {
		OutputStream os = streamMap.get(printer_id);
		try {
			// Locking on the runtime class serializes connection setup and writes from every
			// thread that uses this printer class.
			synchronized (getClass()) {
				if (os == null) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printer_id);
					BluetoothSocket socket;
					UUID uuid = UUID.fromString("");
					try {
						uuid = (Build.VERSION.SDK_INT >= 15) ? device.getUuids()[0].getUuid() :
								((ParcelUuid[]) (Class.forName("android.bluetooth.BluetoothDevice").getMethod("").invoke(device)))[0].getUuid();
					} catch (Exception e){

					}
					socket = device.createRfcommSocketToServiceRecord(uuid);
					socket.connect();

					os = socket.getOutputStream();

					streamMap.put(printer_id, os);
				}

				os.write(data);
				os.flush();
			}
		} catch (Exception e) {
			if(os != null)
				os.close();

			streamMap.remove(printer_id);
			if (retry <= 0){
				Log.w("PRINT:ERR:",Log.getStackTraceString(e));
				throw e;
			}

			try {
				Thread.sleep(100);
			} catch (Exception e2){

			}

			print(data, retry - 1);
		}
	}

	/**
	 * When print_ticket is on, prints one ticket per unit first. For example, qty 3 gives tickets
	 * 0, 1 and 2. Then the receipt is queued with its logo.
	 */
	@Override
	public void printReceipt(final View view, final Util.ReturnInterface<Boolean> result, PaymentItem payment) {
		try {
			if(print_ticket) {
				for(Menu menu :  payment.getOrder())
					for(int i = 0;i < menu.qty;i++) {
						printTicket(menu, i);
					}
			}

			Log.w("PRINT:E","RECEIPT");
			drawLogo(view,getlogo(payment));
			printThread(
				view,
				getReceiptString(payment),
				result
			);
		} catch (Exception e){
			Log.w("PRINT:E",Log.getStackTraceString(e));
		}
	}

	/**
	 * True when every non-bonus menu's uuid is in ids. An empty menu list also gives true.
	 * getReceiptString uses this to tell an order-wide discount from one that covers only some
	 * items.
	 */
	public boolean isAll(List<String> ids,List<Menu> menus){
		for(Menu m:menus){
			if(!m.is_bonus && !ids.contains(m.uuid())) return false;
		}
		return true;
	}

	public File getlogo(PaymentItem payment){
		return payment.getlogo(length,2);
	}

	/**
	 * Prints the pending template c when one is set, and ignores str in that case. Otherwise str
	 * is compiled as a template, which also appends the feed and cut. Returns false instead of
	 * throwing, so callers must check the result.
	 */
	public boolean print(String str) throws Exception {
		try {
			if (c != null) {
				Log.w("PRINT:X:",c+"");
				print(toByte(c.get().getCommand()));
			} else {
				Log.w("PRINT:T:",str+"");
				print(cutPaper(str));
			}
			return true;
		} catch (Exception e){

		}
		return false;
	}

	public transient EscPrintTemplate c;
	public transient HashMap<String,String> TEMPLATE;
	/**
	 * Builds the default templates once. Placeholders are split on "|" into name, width and
	 * alignment, and names may use "::" to reach nested data. Angle-bracket tags become printer
	 * commands. The second "void" entry replaces the first. Override entries are copied into the
	 * cached map each call and stay there afterwards.
	 */
	public HashMap<String, String> tamplate() {
		if(TEMPLATE == null) {
			TEMPLATE = new HashMap<>();
			TEMPLATE.put("label","[-]\n<x>[title]\n[category]\n<x>[price]<r>\n{or||barcode||<brc=[barcode]>}\n[-]\n\n\n\n<cut>");
			TEMPLATE.put("item","[qty|2]x [name|-20] [total|15|r]\n{or||disc||Disc [disc]<r>\n}");
			TEMPLATE.put("","   [name|-5] [total|1|r]\n");
			TEMPLATE.put("void","[name] [total]<r>\n");
			TEMPLATE.put("payment","   [name|-5] [total|1|r]\n");
			TEMPLATE.put("discount","   [name|-5] [total|1|r]\n");
			TEMPLATE.put("receipt",
				"[header][-]\n" +
				"[item]" +
				"{or||void||\n[void]" +
				"}" +
				"[-]\n" +
				"   SUBTOTAL [|-13][subtotal|1|r]\n" +
				"[discount]" +
				"[tax]" +
				"[qty|3]TOTAL [total|-9|r]\n" +
				"[payment]" +
				"{or||change||   CHANGE [total|-10|r]\n" +
				"}" +
				"[footer]\n");

			TEMPLATE.put("void", "[|-14][name] [total]\n");
		}

		TEMPLATE.putAll(override);

		return TEMPLATE;
	}

	/**
	 * Builds the receipt as plain text in a fixed order: header, item rows with per-item
	 * discounts, voids, item total, order discounts, discount total, subtotal, charges and taxes,
	 * total, payments, change, footer. The same values are also recorded into a "receipt"
	 * template. Only the text string is returned, and that is what printReceipt sends.
	 */
	public String getReceiptString(PaymentItem ii) {

		Log.w("PRINT:E","RECEIPT:START");

		EscPrintTemplate template = getTemplate(new HashMap<String, Object>(),"receipt");
		// Seeds these sections with empty values. When one is never filled it prints nothing and
		// fails its "or" test, instead of printing its own placeholder name.
		template.s("void","discount","logo","change","payment","");
		template.
				s("-", Ut.repeat("-",length));

		String out = "";

		String header = "";
		if(!header.isEmpty()){
			out += header+"\n\n\n\n\n\n";
		}

		// With length 32, x is 29, which gives column widths 13, 2 and 14.
		int x = length-3;

		int w2 = (int)(0.45*x);
		int w3 = (int)(0.1*x);
		int w4 = x-w2-w3;
		String menu_h = MENU
				.replaceAll("",""+w2)
				.replaceAll("",""+w3)
				.replaceAll("",""+w4);
		String line = ""
				.replaceAll("",""+(length-8))
				.replaceAll("", Ut.repeat(
						"-",
						length
					)
				);
		String items_s = "";
		String item_s = ""
				.replaceAll("",""+(length-14));

		// discounts that only apply to some of the menus are listed per menu
		ListMap menu_disc = new ListMap<>();
		List<Discount> disc1 = new ArrayList<>();

		// Order-level discounts in disc1 are applied later to the total after item discounts.
		// Per-item discounts are stored under each menu id they name.
		for(Discount d:ii.getDiscount()){
			if(!isEmpty(d.menu_id) && !isAll(d.menu_id,ii.orders)){
				for(String id:d.menu_id){
					menu_disc.add(id,d);
				}
			} else {
				disc1.add(d);
			}
		}

		int qty = 0;
		double subtotal = 0;
		double disc_total = 0;
		for (Menu m : ii.orders) {
			// Recovers the price before the item's own discount. A discounted price of 90 at
			// discount 0.1 gives p = 100, and d below is then 10. When p is not positive the price
			// column stays blank.
			double p = m.getPrice()/(1.0-m.discount);
			String p_s = (p > 0 ? asCurrency(p) : "");

			Map<String,Object> att = new HashMap<>();

			String row;
			// The two-line layout puts the name on one line, truncated to the full width, and the
			// price on the next line. The one-line layout cuts the name to length - 15, or length
			// - 17 for non-menu lines that carry the " * " prefix.
			if(two_line_menu) {

				String mn = (m.isMenu() ? "" : " * ") + m.qty + "" + m.gettitle(null);
				row = items_s + (m.isMenu() && Profile.getSetting(ii.getshop_id()).struk_type == 1 ? "\n" : "") +
						Ut.sub(mn, length) +
						"\n";

				if (!isEmpty(p_s)) {
					row += String.format(
							item_s,
							" ",
							p_s);
				}

				override.put("item", "[qty|2]x [name|-4]\n [total|-1|r]\n{or||disc||Disc [disc]<r>\n}");
				att.put("name",mn);
			} else {
				String m_s = Ut.sub(m.gettitle(null), length - 15);
				row = items_s + (m.isMenu() && Profile.getSetting(ii.getshop_id()).struk_type == 1 ? "\n" : "") +
						(m.isMenu() ? String.format(
								item_s,
								Ut.sub(
										m.qty + "" + m_s, length - 15),
								p_s) : String.format(
								item_s,
								" * " + Ut.sub(
										m.qty + "" + m_s, length - 17),
								p_s));

				override.put("item", "[qty|2]x [name|-20] [total|15|r]\n{or||disc||Disc [disc]<r>\n}");
				att.put("name",m_s);
			}

			att.put("qty", m.qty);
			att.put("total", p_s);

			// Counts main menu lines only, not each unit. This count is printed next to TOTAL.
			qty += (m.isMenu() ? 1 : 0);
			Math.abs(m.tax);

			double d = m.discount * p;
			String extra = "";
			if (d > 0) {
				att.put("disc",asCurrency(d,"-"));
				extra = "" + String.format(
					"%" + length + "",
					"Disc. " + asCurrency(d,"-"));
			}

			List<Discount> disc = (List<Discount>) menu_disc.get(m.uuid());
			if(disc != null)
			for(Discount d1:disc){
				// Per-item discounts are a percentage of the item's already-discounted price. A
				// zero amount is skipped, so it adds neither a line nor any value.
				double dd1 = d1.getPercentage()*m.getPrice();
				if(dd1 == 0) continue;
				disc_total += dd1;
				String disc_s = " "+asCurrency(dd1, "-");
				extra += String.format(
					"%" + length + "",
						Ut.sub(""+d1.getTitle(),length-disc_s.length()) + disc_s
				);
			}

			// items_s grows as a running concatenation, because each row starts with all the
			// earlier rows.
			items_s = row + extra;
			att.put("extra",extra);
			disc_total += d;
			subtotal += p;

			template.s("item",att);
		}

		// Voided entries are listed after the items and taken off the subtotal.
		for (Discount d1 : ii.getCanceled()) {
			double dd = d1.getValue(0);
			items_s += String.format(
					"%"+length+"",
					d1.getTitle() + " " + asCurrency(dd,"-")
			);

			subtotal -= dd;

			template.s("void",
					Ut.map(new String[]{"name", "total"})
					.value(new CharSequence[]{
							d1.getTitle(),
							asCurrency(dd,"-")
					})
			);

		}

		// Service-type charges (type 1) are computed on the discounted sum minus the non-taxable
		// part. Taxes (type 2) use that base plus all service charges, so tax also falls on the
		// charges. For example, a base of 100000 with 5000 in charges passes 105000 to each tax.
		double charge_base = ii.getSumDiscount()-ii.getNonTaxSum();
		double charge_total = 0;

		String charge_s = "\n";
		for (Discount d : ii.getCharges(1)) {
			G charge_g = d.getModel(charge_base);

			if (charge_g != null) {
				Double v = ((Number) Ut.notNull(new Number[]{(Number)charge_g.items[2], 0})).doubleValue();
				charge_total += v;

				charge_s += String.format(
					item_s,
						"   " + charge_g.items[0],
						asCurrency(v.doubleValue())
				);

				template.s("",
						Ut.map(new String[]{"name", "total"})
						.value(
								charge_g.items[0],
								asCurrency(v.doubleValue())
						)
				);

			}

		}

		double tax_base = charge_base + charge_total;
		for (Discount d : ii.getCharges(2)) {
			G charge_g = d.getModel(tax_base);

			if (charge_g != null) {
				Double v = ((Number) Ut.notNull(new Number[]{(Number)charge_g.items[2], 0})).doubleValue();

				charge_s += String.format(
					item_s,
						"   " + charge_g.items[0],
						asCurrency(v.doubleValue())
				);

				template.s("",
						Ut.map(new String[]{"name", "total"})
								.value(
										charge_g.items[0],
										asCurrency(v.doubleValue())
								)
				);

			}

		}

		Profile.getCurrent();
		out += ii.getheader(length);
		template.s("header",ii.getheader(length));
		out += String.format(line,items_s.trim());

		double total = ii.getSubSum();

		out += String.format(
			item_s,
			"   " + Ut.s(R.string.item_total).toUpperCase(Locale.US),
			asCurrency(subtotal)
		);

		// Order-wide discounts are valued on the subtotal after item discounts have been taken
		// off. Their names are cut so that the amount column still fits.
		double total0 = total-disc_total;

		for (Discount d : disc1) {
			double val = d.getValue(total0);
			disc_total += val;
			String name = Ut.sub(d.getshort().toUpperCase(Locale.US), length - 15-3);
			out += String.format(
				item_s,
				"   " + name,
				asCurrency(val,"-")
			);

			template.s("discount",
					Ut.map(new String[]{"name", "total"}).value(new String[]{
							d.getshort(),
							asCurrency(val,"-")
					})
			);

		}

		// The discount total line appears only when some discount was applied.
		if(disc_total > 0)
		out += String.format(
			item_s,
			"   " + Ut.s(R.string.discount_total).toUpperCase(Locale.US),
			asCurrency(disc_total,"-")
		);

		out += String.format(
			item_s,
			"   " + Ut.s(R.string.subtotal).toUpperCase(Locale.US),
			asCurrency(ii.getSumDiscount())
		);

		template.s("subtotal", asCurrency(ii.getSumDiscount()));

		out += charge_s;

		double refund = ii.getRefund();


		// struk_type 1 prints one total line with the menu count. Other types frame TOTAL, and
		// REFUND when positive, between dash rules.
		if(Profile.getSetting(ii.getshop_id()).struk_type == 1)
			 out += String.format(
					item_s,
					String.format("", qty)+" TOTAL ",
					asCurrency(ii.gettotal())
			);
		else {

			out += Ut.repeat("-", length) + "\n";

			out += String.format(
					item_s,
					"   " + Ut.s(R.string.total).toUpperCase(Locale.US),
					asCurrency(ii.gettotal())
			);
			if (refund > 0) {
				out += String.format(
						item_s,
						"   " + "REFUND",
						asCurrency(-refund)
				);
			}

			out += Ut.repeat("-", length) + "\n";
		}

		template.s("qty", Integer.valueOf(qty));
		template.s("total", asCurrency(ii.gettotal()));

		double pay_sum = ii.getSum();
		double i_pay_sum = ii.getPaymentSum();

		List<PaymentType> pays = ii.getDetail();

		String pay_s = "";

		if (!PaymentItem.isEmpty(pays)) {
			for (PaymentType pt : pays) {
				pay_s += String.format(
					item_s,
						"   " + pt.getTitle(),
						asCurrency(pt.getPaid().doubleValue())
				);

				// Prints only the characters after the first twelve of the reference. A 16-digit
				// card number shows its last four. A reference of twelve characters or fewer
				// prints no digits.
				if(!isEmpty(pt.ref)){
					pay_s += String.format(
					"%"+length+"",
							Ut.s(R.string.no_kartu)+""+pt.ref.substring(Math.min(12, pt.ref.length()))
					);
				}

				template.s("payment",
						Ut.map(new String[]{"name", "total"}).value(new CharSequence[]{
								pt.getTitle(),
								asCurrency(pt.getPaid().doubleValue())
						})
				);

			}
		}

		out += pay_s;

		// Change is the amount tendered minus the amount due. It is printed, less any refund, only
		// when it is positive.
		double change = i_pay_sum - pay_sum;

		//Lunas atau Sisa Piutang
		if (change > 0) {
			out += String.format(
				item_s,
					"   " + Ut.s(R.string.change).toUpperCase(Locale.US),
					asCurrency(change-refund)
			);

			template.s("change", asCurrency(ii.getPaymentSum() - ii.getSum() - refund));
		}

		String footer = ii.getFooter(length);
		out += footer;
		template.s("footer", ii.getFooter(length));

		File f = getlogo(ii);

		// The logo tag is added only when logo printing is on and a logo file exists.
		if(f != null && draw_logo)
			template.s("logo","<img=file:/"+f.getAbsolutePath()+">\n");

		return out;
	}

	/**
	 * Renders a text template against a data map. ekey is this template's own key and is used to
	 * find sub-templates for nested values. It also compiles the rendered text into ESC commands.
	 * It is an inner class, so length, padding, draw_logo and the template map all come from the
	 * enclosing printer.
	 */
	public class EscPrintTemplate {
		public Map<String,Object> data;
		public String ekey;
		public String s;

		/**
		 * Stores a value under param. An empty slot is overwritten. A second value turns the slot
		 * into a list, and later values are appended. This is how repeated sections such as "item"
		 * or "payment" build their rows.
		 */
		public EscPrintTemplate s(String param,Object o){
			Object obj = data.get(param);
			if(isEmpty(obj)){
				data.put(param,o);
			} else {
				if(obj instanceof List){
					((List)obj).add(o);
				} else {
					List<Object> ls = new ArrayList<Object>();
					ls.add(obj);
					ls.add(o);
					data.put(param,ls);
				}
			}
			return this;
		}

		/**
		 * First pass: pieces alternate between literal text and calls. A call piece names a public
		 * method of this class, for example or, followed by its arguments. The first method with
		 * that name is invoked and its result is inserted. A piece that throws is dropped. Second
		 * pass: the result is split again, and each part has its placeholders filled.
		 */
		public String getString(){
			String[] ss = s.split("");
			String out = "";
			for(int i = 0;i < ss.length;i++){
				try {
					if(i%2==1){
						// call a method of this template by name, e.g. "or"
						String[] call = ss[i].split("");
						for(Method m:getClass().getMethods()){
							if(call[0].equals(m.getName())){
								Object[] args = new Object[call.length-1];
								for(int j = 1;j < call.length;j++){
									args[j-1] = call[j];
								}
								out += m.invoke(this,args);
								break;
							}
						}
						continue;
					}
					out += ss[i];
				} catch (Exception e){
				}
			}
			ss = out.split("");
			out = "";
			for(String part: ss){
				out += getString(part, 0)+"";
			}
			return out;
		}

		/**
		 * Fills the placeholders in one piece of text. Each value is padded or cut to its width.
		 * Overflow beyond the declared widths is added up in w_plus. When the first pass (shift 0)
		 * overflows, the text is rendered once more with that shift, which narrows the relative
		 * widths so the line still fits.
		 */
		public String getString(String text,int shift){
			String[] sl = text.split("");
			int w_plus = 0;
			String out = "";
			for(int i = 0;i < sl.length;i++){
				String piece;
				if(i%2==1){
					String[] parts = sl[i].split("\\|");
					String[] path = parts[0].split("\\:\\:",2);
					List<Object> item = getItem(data, path, null);
					Object o = item.get(0);
					String key = item.get(1)+"";
					// A missing value keeps the raw placeholder name, so an unknown placeholder
					// prints its own name.
					if(o == null)
						key = parts[0];

					String template = get(tamplate(),Ut.join("::", new String[]{ekey, key}));
					// A map value that has a template under "ekey::key", or under plain key as a
					// fallback, is rendered as a nested template.
					if(o instanceof Map && template != null) o = getTemplate(template, (HashMap)o, Ut.join("::", new String[]{ekey, key}));

					String value;
					if(o instanceof EscPrintTemplate){
						value = ((EscPrintTemplate) o).getString();
					} else if(o != null) value = o+"";
					else value = key;

					// A list is rendered element by element and the results are joined. An empty
					// list renders as nothing.
					if(o instanceof List){
						List<Object> list = (List)o;
						if(!list.isEmpty()){
							value = "";
							for(Object ot :list)
							{
								String template2 = get(tamplate(),Ut.join("::", new String[]{ekey, key}));
								if(ot instanceof Map  && template2 != null)
								ot = getTemplate(
									template2,
									(HashMap)ot,
									Ut.join("::", new String[]{ekey, key})
								);
								value += ""+(
									ot instanceof EscPrintTemplate
										? ((EscPrintTemplate) ot).getString()
										: (ot != null
											? ot+""
											: "")
								);
							}
						} else value = "";
					}

					// The default width is the placeholder's own length plus two. Multi-line
					// values reset the overflow count and take no width.
					int w = sl[i].length()+2;
					if(value.contains("\n")){
						w_plus = 0;
						w = 0;
					}
					String template0 = "";

					if(parts.length>1) {
						try {
							w = Integer.valueOf(parts[1]);
							String align = "";
							if(parts.length>2){
								align = parts[2].toLowerCase(Locale.US);
							}
							// a negative width is counted from the line length
							boolean relative = w < 0;
							// Negative widths are counted from the line length, less the shift.
							// With length 32, "[name|-20]" gives 12. After a 2-character overflow
							// elsewhere it gives 10. It never drops below 1.
							if(relative)
								w = Math.max(1,length+w-shift);
							template0 = "%"+("".equals(align)?"-":"")+w+"";
							if(relative)
								value = Ut.sub(value, w);
							if("".equals(align)){
								value = Ut.center(value,w);
							}
						} catch (Exception e){
							Log.w("PRINT:EX:",Log.getStackTraceString(e));
						}
					}
					piece = String.format(template0,value);
					// Records how far a piece ran past its width, which triggers the re-render
					// with a shift.
					w_plus += w > 0 ? piece.length()-w : 0;
				} else piece = sl[i];
				out += piece;
			}
			return w_plus > 0 && shift == 0 ? getString(text,w_plus) : out;
		}

		/**
		 * Returns l when data holds a non-empty value for key, and an empty string otherwise.
		 * Templates use it to include a section only when there is data for it.
		 */
		public String or(String key,String l){
			try {
				Log.w("PRINT:OR:",key+":"+data.get(key)+":"+l);
				if(isEmpty(data.get(key))) return "";
				return l;
			} catch (Exception e){
				Log.w("PRINT:OR:",Log.getStackTraceString(e));
			}
			return "";
		}

		/**
		 * Walks a "::" path through nested maps and lists, with list segments read as indexes. It
		 * returns the value found and the last key name. A bad index or a missing step gives null
		 * with the last key reached.
		 */
		public List<Object> getItem(Object o,String[] ss,String last){
			try {
				if (o instanceof Map) {
					Object o2 = ((Map) o).get(ss[0]);
					if(ss.length > 1) return getItem(o2,ss[1].split("\\:\\:",2),ss[0]);
					return Arrays.asList(o2,ss[0]);
				} else if (o instanceof List) {
					Object o2 = ((List) o).get(Integer.valueOf(ss[0]));
					if(ss.length > 1) return getItem(o2,ss[1].split("\\:\\:",2),ss[0]);
					return Arrays.asList(o2,last);
				}
			} catch (Exception e){

			}
			return Arrays.asList((Object)null,last);
		}

		/**
		 * Renders the template, then splits on angle brackets so that odd pieces are tags. Each
		 * tag is applied as a command and each non-empty literal as text. The job always ends with
		 * padding feed lines and a paper cut.
		 */
		public EscCommand get(){
			EscCommand esc = new EscCommand();
			String text = getString();
			String[] ss = text.split("<|>");

			Log.w("PRINT:T", "" + Arrays.asList(ss));

			for (int i = 0; i < ss.length; i++) {
				if (i % 2 == 1) {
					apply(ss[i], esc);
				} else {
					if (!isEmpty(ss[i])) {
						Log.w("PRINT:T", ss[i]);
						esc.addText(ss[i]);
					}
				}
			}
			esc.addPrintAndFeedLines((byte)padding);
			esc.addCutPaper();
			return esc;
		}

		/**
		 * Looks up a template key. When it is not found, the leading "segment::" is removed and
		 * the lookup tried again. For example, "receipt::item" falls back to "item".
		 */
		private String get(HashMap<String, String> tamplate,String key){
			String out = tamplate.get(key);
			if(out == null) {
				String[] ss = key.split("\\:\\:", 2);
				if(ss.length > 1){
					return get(tamplate,ss[1]);
				}
			}
			return out;
		}

		/**
		 * Same rendering as get(), but the tags are dropped and padding newlines appended, giving
		 * the job as plain text.
		 */
		public String getCleanString(){
			StringBuilder out = new StringBuilder();
			String text = getString();
			String[] ss = text.split("<|>");
			for (int i = 0; i < ss.length; i++) {
				if (i % 2 == 0 && !isEmpty(ss[i])) {
					out.append(ss[i]);
				}
			}
			out.append(Ut.repeat("\n",padding));
			return out.toString();
		}

		/**
		 * Sets each named key to an empty string, which marks it as present but empty.
		 */
		public EscPrintTemplate s(String ... args){
			for(String arg:args){
				data.put(arg, "");
			}
			return this;
		}
	}

	/**
	 * Runs every handler whose regex key matches the whole tag, in the map's iteration order. A
	 * tag that matches nothing is ignored. The handler map is rebuilt on each call.
	 */
	public void apply(String s, EscCommand esc) {
		Map<String,Util.Duet<String,EscCommand>> cmds = getMap();
		for(String k:cmds.keySet()){
			if(s.matches(k)) {
				cmds.get(k).get(s, esc);

				Log.w("PRINT:TAGS",k+":"+s);
			}
		}
	}

	public Map<String,Util.Duet<String,EscCommand>> getMap(){
		Map<String,Util.Duet<String,EscCommand>> out
			= new HashMap<>();
		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
					}
				}
		);
		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
					}
				}
		);
		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
					}
				}
		);

		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectCharacterFont(EscCommand.FONT.FONTB);
						esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
					}
				}
		);
		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectCharacterFont(EscCommand.FONT.FONTA);
						esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
					}
				}
		);
		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectCharacterFont(EscCommand.FONT.FONTA);
						esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_2);
					}
				}
		);

		// Prints the image only when logo printing is on. It loads the image from the tag text
		// with its first four characters (img=) and last two characters removed, at a raster width
		// of 120 dots.
		out.put(
			"img=.*",
			new Util.Duet<String, EscCommand>() {
				@Override
				public void get(String src, EscCommand esc) {
					if(draw_logo)
						esc.addRastBitImage(
								ImageLoader.getInstance().loadImageSync(
								src.substring(4, src.length() - 2)
						), 15 * 8, 0);
				}
			}
		);

		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addSelectCharacterFont(EscCommand.FONT.FONTA);
						esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
						esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
					}
				}
		);

		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						esc.addCutPaper();
					}
				}
		);

		// Passes the tag text, lowercased, to the printer as a raw user command. An empty tag
		// sends nothing.
		Util.Duet<String,EscCommand> write = new Util.Duet<String, EscCommand>() {
			@Override
			public void get(String src, EscCommand esc) {
				if(!isEmpty(src)) {
					esc.addUserCommand(Ut.str2byte(src.toLowerCase(Locale.US)));
				}
			}
		};

		out.put("", write);
		out.put("", write);
		out.put("", write);

		out.put(
				"",
				new Util.Duet<String, EscCommand>() {
					@Override
					public void get(String src, EscCommand esc) {
						if(!isEmpty(src)) {
							esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
							esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);//设置条码可识别字符位置
							esc.addSetBarcodeHeight((byte) 80); //高度
							esc.addSetBarcodeWidth((byte) 2);   //宽度
							// Encodes the tag text after its first four characters as CODE39,
							// using the same layout settings as the tickets.
							esc.addCODE39(src.substring(4));
							esc.addPrintAndLineFeed();
						}
					}
				}
		);

		// Adds one handler for each width and height factor from 1 to 4, sixteen in all. Each
		// picks its MUL_n enum constants by name.
		for(int i = 1;i < 5;i++) {
			for(int j = 1;j < 5;j++) {
				final int widthZoom = i;
				final int heightZoom = j;
				out.put(
						""+i+j,
						new Util.Duet<String, EscCommand>() {
							@Override
							public void get(String src, EscCommand esc) {
								esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.valueOf("MUL_"+widthZoom), EscCommand.HEIGHT_ZOOM.valueOf("MUL_"+heightZoom));
							}
						}
				);
			}
		}

		return out;
	}

	/**
	 * Unboxes the command vector that EscCommand builds into the byte array that print writes.
	 */
	public byte[] toByte(Vector<Byte> vectorByte) {
		byte[] bs = new byte[vectorByte.size()];
		int i = 0;
		while (i < vectorByte.size()) {
			bs[i] = vectorByte.get(i).byteValue();
			i++;
		}
		return bs;
	}

	public EscPrintTemplate getTemplate(String txt, Map<String,Object> map,String key){
		EscPrintTemplate t = getTemplate();
		t.s = txt;
		t.data = map;
		t.ekey = key;
		return t;
	}

	/**
	 * Looks up the template text by key, with the "::" fallback, and binds it to the given data.
	 */
	public EscPrintTemplate getTemplate(Map<String,Object> map,String key){
		EscPrintTemplate t = getTemplate();
		t.s = t.get(
				tamplate(),
				key
		);
		t.data = map;
		t.ekey = key;
		return t;
	}

	public EscPrintTemplate getTemplate(){
		return new EscPrintTemplate();
	}

	public EscPrintTemplate getTemplate(String txt){
		EscPrintTemplate t = getTemplate();
		t.s = txt;
		t.data = new HashMap<>();
		return t;
	}

	/**
	 * Compiles a string through the template engine, so its tags run and a feed and cut are
	 * appended.
	 */
	public byte[] cutPaper(String str){
		return toByte(getTemplate(str).get().getCommand());
	}

	public String toString(Vector<Byte> b){
		byte[] bs = new byte[b.size()];
		for(int i = 0;i < b.size();i++){
			bs[i] = b.get(i);
		}
		return new String(bs, Charset.forName(""));
	}

	public static String asCurrency(double val){
		return Ut.asCurrency(val,"");
	}

	public static String asCurrency(double val,String sign){
		return Ut.asCurrency(val,sign);
	}

	/**
	 * Prints the bitmap at length × 11 dots wide, for example 352 dots for 32 characters. A
	 * missing file does nothing, and errors are only logged.
	 */
	public void printLogo(File file){
		if(file == null || !file.exists()) return;
		try {
			EscCommand esc = new EscCommand();
			esc.addRastBitImage(BitmapFactory.decodeFile(file.getAbsolutePath()),length*11,0);
			print(toByte(esc.getCommand()));
		} catch (Exception e){
			Log.w("PRINT:LOGO:",Log.getStackTraceString(e));
		}
	}

	@Override
	public void displayTransaction(View v, Order o) {

	}

	/**
	 * Prints order slips grouped by customer id, with four blank lines between groups. Inside a
	 * group, items with the same menu, shop and note are merged into one line with a count. Items
	 * with status above 0 are listed first. The rest follow under VOID with negative counts and
	 * topping quantities. The text becomes the pending template c, so angle-bracket text in item
	 * names runs as commands.
	 */
	@Override
	public void printDaftarPesan(final View v, final Util.ReturnInterface<Boolean> result,List<OrderItem> items) {
		try {
		if(isEmpty(items)) {
			Ut.toast(v.getContext(),
					Ut.s(R.string.dpk));
			return;
		}
		String out = "";
		String header = Ut.center(Ut.s(R.string.daftar_pesanan), length) + "\n";

		int x = length;
		int w2 = (int)(0.7*x);
		String menu_h = ORDER
				.replaceAll("",""+w2)
				.replaceAll("",""+((x-w2)));

				// Each distinct customer id gets its own block, with the printer's name centred,
				// or the default title when the name is empty.
				ListMap lmi = new ListMap<>();
				for(OrderItem oi:items) {
					lmi.add(oi.getcust_id(null),oi);
				}
				for(Map.Entry entry: (Set<Map.Entry>) lmi.entrySet()) {
					List<OrderItem> its = new ArrayList<>((Collection<OrderItem>) entry.getValue());
					if (!isEmpty(out)) {
						out += "\n\n\n\n";
					}
					out += "" + ((String) entry.getKey()).trim() + "\n";
					out += Ut.repeat("-", length) + "\n";
					out += Ut.center(!isEmpty(name) ? name : Ut.s(R.string.daftar_pesanan), length) + "\n";
					out += Ut.repeat("-", length) + "\n";
					ListMap orders = new ListMap<>();
					ListMap orders2 = new ListMap<>();
					for (OrderItem order : its) {
						if (order.status > 0) {
							orders.add(order.menu_id + "|" + order.shop_id + "|" + order.getnote(null), order);
						} else {
							orders2.add(order.menu_id + "|" + order.shop_id + "|" + order.getnote(null), order);
						}
					}
					for (List<OrderItem> order0 : (Collection<List<OrderItem>>) orders.values()) {
						String t;
						OrderItem order = order0.get(0);
					  	out += order0.size() + ""+ order.getTitle()+ "\n";

						for (Menu t1 : order.toMenu().getTopping()) {
							t = (t1.qty > 0 ? ""+t1.qty : "");
							out += "   * " + t + t1.gettitle(null) + "\n";
						}
						Menu.NOTE n = order.getNoteObj();
						if (n != null && !isEmpty(n.note))
							out += "   -" + n.note + "\n";
						out += "\n";
					}

					if (orders2.size() > 0)
						out += "VOID\n";

					for (List<OrderItem> order0 : (Collection<List<OrderItem>>) orders2.values()) {
						String t;
						OrderItem order = order0.get(0);
						out += (-order0.size()) + "" + order.getTitle() + "\n";

						for (Menu t1 : order.toMenu().getTopping()) {
							t = (t1.qty > 0 ? "-"+t1.qty : "");
							out += "   * " + t + t1.gettitle(null) + "\n";
						}
						Menu.NOTE n = order.getNoteObj();
						if (n != null && !isEmpty(n.note))
							out += "   -" + n.note + "\n";
						out += "\n";
					}

					out += new SimpleDateFormat("").format(new Date()) + "\n";
					out += Ut.notNull(new String[]{Profile.getCurrent().name, ""});
				}
				c = getTemplate("\n"+out);
				printThread(v, c.getCleanString(), result);
		} catch (Exception e){
			Log.w("PRINT:E",Log.getStackTraceString(e));
		}
	}

	/**
	 * Shortens only strings of at least lim characters, cutting them to lim - 1.
	 */
	public static String trimLength(String in,int lim){
		if(in.length()>=(lim)){
			in = in.replaceAll("","");
			in = Ut.sub(in,lim-1);
		}
		return in;
	}

	/**
	 * Lets the user choose between a receipt built from the order group and an order list of its
	 * items.
	 */
	@Override
	public void printOrder(final View v, final Util.ReturnInterface<Boolean> result, final OrderGroup items) {
		Ut.chooseDialog(
			v.getContext(),
			Ut.s(R.string.js),
			new Util.ReturnInterface<String>() {
				@Override
				public void get(String value) {
					if(Ut.s(R.string.bofs).equals(value)) {
						printReceipt(
								v,
								result,
								items.toPayment()
						);
					} else {
						printDaftarPesan(
								v,
								result,
								items.orders
						);
					}
				}
			},
			null,
			new String[]{
				Ut.s(R.string.bofs),
				Ut.s(R.string.sd)
			}
		);
	}

	/**
	 * Runs a print job on a background task. Any pending logo is printed first, then the text
	 * followed by padding newlines. A false result from print becomes an exception, which is
	 * logged, shown as a toast and reported as false. The wrapper clears c and logo and posts the
	 * result to the view's thread, so v must not be null.
	 */
	public void printThread(final View v, final String r, final Util.ReturnInterface<Boolean> result1){
		final Util.ReturnInterface<Boolean> result = new Util.ReturnInterface<Boolean>(){
			@Override
			public void get(final Boolean value0) {
				c = null;
				logo = null;
				v.post(
					new Runnable(){
						@Override
						public void run() {
							if(result1 != null) result1.get(value0);
						}
					}
				);
			}
		};
		Ut.loadTask(
			null,
			new Runnable() {
				@Override
				public void run() {
					Log.w("PRINT:", r + "");
					try {

						if (logo != null) {
							printLogo(logo);
							logo = null;
						}
						String s = r + Ut.repeat("\n", padding);
						Log.w("PRINT:X:", "START");
						if (!print(s)) {
							throw new Exception(Ut.s(R.string.pgt));
						}
						Log.w("PRINT:X:", "SUCCESS");
						if (result != null) result.get(true);
					} catch (final Exception e) {
						if (e instanceof Exception) {
							App.logException((Exception) e);
						}
						if (v != null) {
							Ut.toast(v.getContext(), e.getMessage());
						}
						if (result != null)
							result.get(false);
						Log.w("PRINT:", "FINISH");
					}
				}
			},
			2
		);
	}

	/**
	 * Builds the sales recap. Sales are grouped by shop, then category, then title with unit
	 * price, for example "Tea:5000". A shop-level summary is followed, when detailed is true, by
	 * item details, void lines and refund lines, then the totals from PaymentList.getSummary. An
	 * empty list only shows a toast. struk_type 1 for the first payment's shop hands the whole job
	 * to printRekapVar2.
	 */
	@Override
	public void printRekap(View view, Util.ReturnInterface<Boolean> result, List<PaymentItem> payments, CashSync sync,
			boolean detailed) {
		try {
			if (isEmpty(payments)) {
				Ut.toast(view.getContext(), Ut.s(R.string.dpk2));
				return;
			}
			for (PaymentItem payment : payments) {
				Log.w("RECEIPT:3", payment.getorder_id() + ":" + payment.getCanceled());
				Log.w("RECEIPT:3", payment.getorder_id() + ":" + Ut.parser().toJson(payment));
			}
			if (Profile.getSetting(payments.get(0).getshop_id()).struk_type == 1) {
				printRekapVar2(view, result, payments, sync, detailed);
				return;
			}
			int x = length - 3;
			int w2 = (int) (0.45 * x);
			int w3 = (int) (0.1 * x);
			String menu_h = MENU.replaceAll("", "" + w2).replaceAll("", "" + w3);
			String item_s = "".replaceAll("", "" + (length - 14));
			menu_h.replaceAll("", "" + (x - w2 - w3));
			HashMap shops = new HashMap<>();
			new ListMap<>();
			SummaryMapD shopCount = new SummaryMapD<>();
			SummaryMap menuQty = new SummaryMap<>();
			SummaryMap otherQty = new SummaryMap<>();
			HashSet users = new HashSet<>();
			HashSet shopNames = new HashSet<>();
			for (PaymentItem payment : payments) {
				users.add(payment.getUser());
				shopNames.add(payment.getshop_name(null));
				String shopKey = payment.getshop_id() + "|||" + payment.getshop_name(null);
				shopCount.add(shopKey, 1.0);
				if (!shops.containsKey(shopKey)) {
					shops.put(shopKey, new HashMap<>());
				}
				for (Menu menu : payment.orders) {
					ListMap category = (ListMap) ((HashMap) shops.get(shopKey)).get("" + menu.category);
					if (category == null) {
						category = new ListMap<>();
						((HashMap) shops.get(shopKey)).put("" + menu.category, category);
					}
					category.add(menu.gettitle(null) + ":" + (int) (menu.getPrice() / menu.qty), menu);
					if (menu.isMenu()) {
						menuQty.add(shopKey, menu.qty);
					} else {
						otherQty.add(shopKey, menu.qty);
					}
				}
			}
			String out = Ut.s(R.string.nama) + " : " + Ut.join(users, ", ") + "\n" + Ut.s(R.string.toko) + " : "
					+ Ut.join(shopNames, ", ") + "\n";
			// The date range takes the last payment as the start and the first as the end, so the
			// list is expected newest first.
			out += Ut.s(R.string.dari)
					+ Ut.convertTimeStamp(payments.get(payments.size() - 1).getOrderTime(), "") + "\n";
			out += Ut.s(R.string.sampai) + Ut.convertTimeStamp(payments.get(0).getOrderTime(), "") + "\n";
			out += Ut.repeat("-", length) + "\n";
			out += Ut.center(Ut.s(R.string.laporan_rekap), length) + "\n";
			out += Ut.repeat("-", length) + "\n";
			String summary = "";
			String details = Ut.repeat("-", length) + "\n";
			details += Ut.center("DETAIL", length) + "\n";
			details += Ut.repeat("-", length) + "\n";
			Iterator shopIterator = shops.entrySet().iterator();
			double sales = 0.0;
			while (shopIterator.hasNext()) {
				Map.Entry shop = (Map.Entry) shopIterator.next();
				String[] shopParts = ((String) shop.getKey()).split("", 2);
				String shopDetails = details + Ut.center(shopParts[1].toUpperCase(Locale.US), length) + "\n";
				shopDetails += Ut.repeat("-", length) + "\n";
				summary += Ut.center(shopParts[1].toUpperCase(Locale.US), length) + "\n" + Ut.repeat("-", length) + "\n";
				// Category totals go into both the summary and the grand sales figure. Item rows
				// go into the detail section only.
				for (Map.Entry category : (Set<Map.Entry>) ((HashMap) shop.getValue()).entrySet()) {
					if (!isEmpty((CharSequence) category.getKey())) {
						shopDetails += "\n";
						shopDetails += Ut.center(((String) category.getKey()).toUpperCase(Locale.US), length) + "\n";
					}
					List rows = new ArrayList<>();
					G g = new G(R.layout.outbox_menu, new int[]{R.id.title, R.id.qty, R.id.total});
					Iterator menuIterator = ((ListMap) category.getValue()).entrySet().iterator();
					double categoryTotal = 0.0;
					int categoryQty = 0;
					while (menuIterator.hasNext()) {
						Map.Entry menuEntry = (Map.Entry) menuIterator.next();
						Iterator itemIterator = ((List) menuEntry.getValue()).iterator();
						int qty = 0;
						double total = 0.0;
						while (itemIterator.hasNext()) {
							Menu menu = (Menu) itemIterator.next();
							qty += menu.qty;
							total += menu.getPrice();
						}
						categoryQty += qty;
						categoryTotal += total;
						rows.add(g.i(((Menu) ((List) menuEntry.getValue()).get(0)).gettitle(null), Integer.valueOf(qty),
								asCurrency(total), Double.valueOf(total)));
					}
					summary += (String) category.getKey() + "\n";
					summary += String.format(item_s, "   Quantity", Integer.valueOf(categoryQty));
					summary += String.format(item_s, "   Amount", asCurrency(categoryTotal));
					sales += categoryTotal;
					// highest total first
					Collections.sort(rows, new Comparator<G>() {
						@Override
						public int compare(G left, G right) {
							Double leftTotal = ((Number) left.items[3]).doubleValue();
							return (int) (Double.valueOf(((Number) right.items[3]).doubleValue()) - leftTotal);
						}
					});
					for (G row : (List<G>) rows) {
						if (two_line_menu) {
							shopDetails += Ut.sub(row.items[1] + "" + row.items[0], length) + "\n";
							shopDetails += String.format(item_s, " ", row.items[2]);
						} else {
							shopDetails += String.format(item_s, Ut.sub(row.items[1] + "" + row.items[0], length - 15),
									row.items[2]);
						}
						((Double) row.items[3]).doubleValue();
					}
				}
				// details keeps growing across shops, so each shop's block is added after the ones
				// before it.
				details = shopDetails + "\n\n";
			}
			out += summary;
			out = (detailed ? out + details : out) + Ut.repeat("-", length) + "\n";
			out += String.format(item_s, Ut.s(R.string.penjualan).toUpperCase(Locale.US), asCurrency(sales));
			int menuSold = 0;
			int otherSold = 0;
			// Counts sold units separately for main menus and for other items, summing qty over
			// every order line.
			for (PaymentItem payment : payments) {
				payment.setParent(parent);
				for (Menu menu : payment.getOrder()) {
					if (menu.isMenu()) {
						menuSold += menu.qty;
						continue;
					}
					otherSold += menu.qty;
				}
			}
			out += String.format(item_s,
					(App.PNAME + " " + Ut.s(R.string.terjual)).toUpperCase(Locale.US) + " ", Integer.valueOf(menuSold));
			out += String.format(item_s,
					(App.SPNAME + " " + Ut.s(R.string.terjual)).toUpperCase(Locale.US) + " ", Integer.valueOf(otherSold));
			// The first list holds voided lines, the second refunded lines and the third value the
			// refund count. Totals are shown negated.
			Triplet<List<Pair<String, Double>>, List<Pair<String, Double>>, Integer> refunds = PaymentList.sumRefund(payments);
			String voids = Ut.repeat("-", length) + "\n" + Ut.center("VOID", length) + "\n" + Ut.repeat("-", length)
					+ "\n";
			double voidTotal = 0.0;
			for (Pair<String, Double> pair : refunds.getValue0()) {
				voidTotal -= pair.getValue1();
				String amount = asCurrency(-pair.getValue1().doubleValue());
				if (two_line_menu) {
					voids += Ut.sub(pair.getValue0(), length) + "\n";
					voids += String.format(item_s, " ", amount);
					continue;
				}
				voids += String.format(item_s, Ut.sub(pair.getValue0(), length - 15), amount);
			}
			out = (detailed ? out + voids : out) + String.format(item_s, "TOTAL VOID", asCurrency(voidTotal));
			out += Ut.repeat("-", length) + "\n" + Ut.center("REFUND", length) + "\n"
					+ Ut.repeat("-", length) + "\n";
			int refundCount = refunds.getValue2().intValue();
			String refundLines = "";
			double refundTotal = 0.0;
			for (Pair<String, Double> pair : refunds.getValue1()) {
				refundTotal -= pair.getValue1();
				String amount = asCurrency(-pair.getValue1().doubleValue());
				if (two_line_menu) {
					refundLines += Ut.sub(pair.getValue0(), length) + "\n";
					refundLines += String.format(item_s, " ", amount);
					continue;
				}
				refundLines += String.format(item_s, Ut.sub(pair.getValue0(), length - 15), amount);
			}
			out = (detailed ? out + refundLines : out)
					+ String.format(item_s, Ut.s(R.string.tr).toUpperCase(Locale.US), asCurrency(refundTotal));
			out += String.format(item_s, Ut.s(R.string.jr).toUpperCase(Locale.US), Integer.valueOf(refundCount));
			// A summary entry with one item becomes a section heading. An entry with two or more
			// items becomes a name and value row.
			for (Model model : PaymentList.getSummary(null, payments, sync, "")) {
				if (model instanceof G) {
					Object[] items = ((G) model).items;
					if (items.length == 1) {
						out += Ut.repeat("-", length) + "\n";
						out += Ut.center("" + items[0], length) + "\n";
						out += Ut.repeat("-", length) + "\n";
						continue;
					}
					if (items.length >= 2) {
						out += String.format(item_s, Ut.sub("" + items[0], length - 14), "" + items[1]);
					}
				}
			}
			out += "\n\n\n";
			printThread(view, "\n" + out, result);
		} catch (Exception e) {
			Log.w("ERR:", Log.getStackTraceString(e));
		}
	}

	/**
	 * Totals non-cash payments by name, and by sub-type when one is set, over payments whose total
	 * is positive. Each payment is capped at its receipt's total. What remains of the total is
	 * counted as cash. For example, a total of 100000 with 60000 on card adds 40000 cash, and
	 * 120000 on card adds 100000 card and no cash.
	 */
	public String addDetailSum(List<PaymentItem> payments) {
		String item_s = "".replaceAll("", "" + (length - 14));
		new G(R.layout.field_2, new int[]{R.id.f_name, R.id.f_content, R.id.separator});
		new G(R.layout.outbox_menu2, new int[]{R.id.f_name, R.id.total, R.id.qty});
		ListMap byName = new ListMap<>();
		HashMap byType = new HashMap<>();
		String out = "";
		for (PaymentItem payment : payments) {
			double total = payment.gettotal();
			if (total <= 0.0) {
				continue;
			}
			double nonCash = 0.0;
			for (PaymentType paymentType : payment.getDetail()) {
				if (paymentType == null || Ut.s(R.string.cash).equalsIgnoreCase(paymentType.name)) {
					continue;
				}
				double paid = Math.min(total, paymentType.getPayment().doubleValue());
				nonCash += paid;
				byName.add(paymentType.name, Double.valueOf(paid));
				if (!isEmpty(paymentType.type)) {
					ListMap types = (ListMap) byType.get(paymentType.name);
					if (types == null) {
						types = new ListMap<>();
					}
					types.add(paymentType.type, Double.valueOf(paid));
					byType.put(paymentType.name, types);
				}
			}
			// whatever is not paid otherwise counts as cash
			double cash = total - nonCash;
			if (cash > 0.0) {
				byName.add(Ut.s(R.string.cash), Double.valueOf(cash));
			}
		}
		List names = new ArrayList<>(byName.keySet());
		Collections.sort(names);
		// A payment name with no sub-types prints one line with its count and sum. A name with
		// sub-types prints a heading followed by one line per sub-type, both in sorted order.
		for (String paymentName : (List<String>) names) {
			ListMap types = (ListMap) byType.get(paymentName);
			if (types == null) {
				List values = (List) byName.get(paymentName);
				if (values == null) {
					values = new ArrayList<>();
				}
				double sum = Ut.sum(values);
				out += String.format(item_s, paymentName.toUpperCase(Locale.US) + " (" + values.size() + ")", asCurrency(sum));
				continue;
			}
			out += String.format(item_s, paymentName.toUpperCase(Locale.US), "");
			List typeNames = new ArrayList<>(types.keySet());
			Collections.sort(typeNames);
			for (String typeName : (List<String>) typeNames) {
				List values = (List) types.get(typeName);
				if (values == null) {
					values = new ArrayList<>();
				}
				double sum = Ut.sum(values);
				out += String.format(item_s, (" " + typeName).toUpperCase(Locale.US) + " (" + values.size() + ")",
						asCurrency(sum));
			}
		}
		return out;
	}

	/**
	 * Condensed recap: gross quantity and total, charges per title valued on each payment's
	 * subtotal, total sales, totals per payment type, net sales, and the discount line. printRekap
	 * calls it only with a non-empty list, which the TOTAL lookups need.
	 */
	public void printRekapVar2(View view, Util.ReturnInterface<Boolean> result, List<PaymentItem> payments, CashSync sync,
			boolean detailed) {
		HashMap shops = new HashMap<>();
		ListMap byPaymentType = new ListMap<>();
		ListMap totals = new ListMap<>();
		ListMap charges = new ListMap<>();
		SummaryMap shopCount = new SummaryMap<>();
		SummaryMap shopQty = new SummaryMap<>();
		for (PaymentItem payment : payments) {
			String shopKey = payment.getshop_id() + "|||" + payment.getshop_name(null);
			shopCount.add(shopKey, 1);
			if (!shops.containsKey(shopKey)) {
				shops.put(shopKey, new HashMap<>());
			}
			for (Menu menu : payment.orders) {
				ListMap category = (ListMap) ((HashMap) shops.get(shopKey)).get("" + menu.category);
				if (category == null) {
					category = new ListMap<>();
					((HashMap) shops.get(shopKey)).put("" + menu.category, category);
				}
				category.add(menu.gettitle(null) + ":" + (int) (menu.getPrice() / menu.qty), menu);
				shopQty.add(shopKey, menu.qty);
			}
			for (Discount discount : payment.getCharges()) {
				charges.add(discount.title, Double.valueOf(discount.getValue(payment.getSubSum())));
			}
			totals.add("TOTAL", Double.valueOf(payment.gettotal()));
			totals.add("", Double.valueOf(payment.getDiscount(payment.getSubSum())));
			byPaymentType.add(payment.getpayment_type(), Double.valueOf(payment.gettotal()));
		}
		String row_s = "" + length + "" + (length - 19) + "";
		String out = "Cashier Financial\nDDD\n\n" + String.format(row_s, "GROSS", Integer.valueOf(SUM2(shopQty.values())), "",
				asCurrency(SUM((Collection) totals.get("TOTAL"))));
		for (Map.Entry entry : (Set<Map.Entry>) charges.entrySet()) {
			out += String.format(row_s, entry.getKey(), Integer.valueOf(((List) entry.getValue()).size()), "",
					asCurrency(SUM((Collection) entry.getValue())));
		}
		out += String.format(row_s, "Total Sales", Integer.valueOf(((List) totals.get("TOTAL")).size()), "",
				asCurrency(SUM((Collection) totals.get("TOTAL"))));
		for (Map.Entry entry : (Set<Map.Entry>) byPaymentType.entrySet()) {
			out += String.format(row_s, entry.getKey(), Integer.valueOf(((List) entry.getValue()).size()), "",
					asCurrency(SUM((Collection) entry.getValue())));
		}
		List cash = (List) byPaymentType.get(Ut.s(R.string.cash).toUpperCase(Locale.US));
		if (cash == null) {
			cash = new ArrayList<>();
		}
		// Net sales here count only payments whose payment type equals the cash label in upper
		// case.
		out += String.format(row_s, "NET SALES", Integer.valueOf(cash.size()), "", asCurrency(SUM((Collection) cash)));
		out += String.format(row_s, "", Integer.valueOf(((List) totals.get("")).size()), "",
				"-" + asCurrency(SUM((Collection) totals.get(""))));
		out += new SimpleDateFormat("").format(new Date()) + "\n";
		printThread(view, out + Ut.notNull(new String[]{Profile.getCurrent().name, ""}) + "\n", result);
	}

	private int SUM2(Collection<Integer> collection) {
		int sum = 0;
		for (Integer value : collection) {
			sum += value.intValue();
		}
		return sum;
	}

	private double SUM(Collection<Double> collection) {
		double sum = 0.0;
		for (Double value : collection) {
			sum += value;
		}
		return sum;
	}

	/**
	 * Sends two writes on a background thread and ignores any error. Each write goes through
	 * print, so it also opens the connection if none is cached.
	 */
	@Override
	public void openDrawer(View view) {
		new Thread() {
			@Override
			public void run() {
				try {
					print(new byte[]{});
					print(new byte[]{});
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * False whenever the printer is switched off. Otherwise true only when every given type is
	 * selected, so a call with no types returns true.
	 */
	public boolean printFor(String... types) {
		boolean used = this.is_used;
		if (!this.is_used) {
			Log.w("PRINT:", this.is_used + ":" + String.valueOf(Arrays.asList(types)) + ":" + printFor);
			return this.is_used;
		}
		for (String t : types) {
			if (!printFor.contains(t)) {
				Log.w("PRINT:", "FALSE:" + t + ":" + printFor);
				return false;
			}
		}
		Log.w("PRINT:", "TRUE:" + String.valueOf(Arrays.asList(types)) + ":" + printFor);
		return true;
	}

	@Override
	public void overridePayment(View view, List<PaymentType> list) {

	}

	/**
	 * Keeps only items in the selected categories. When none remain nothing is printed and the
	 * callback is never called.
	 */
	@Override
	public void printPesanan(View view, Util.ReturnInterface<Boolean> result, List<OrderItem> orderItems) {
		List<OrderItem> orders2 = new ArrayList<>();
		for(OrderItem io:orderItems){
			if(catagories.contains(io.category))
				orders2.add(io);
		}
		Log.w("PRINT:X:",catagories+":"+orders2);
		if(!orders2.isEmpty())
		printDaftarPesan(view,result, orders2);
	}

	/**
	 * Fills the "label" template with the menu's title, category, price, barcode and a dash rule.
	 * It is sent as the pending template, so the empty text given to printThread is ignored. The
	 * callback clears c again.
	 */
	@Override
	public void printLabel(View v, Menu menu) {
		EscPrintTemplate template = getTemplate(Ut.map(new String[]{
				"title","category","price","barcode","-"
		}).value(new Object[]{
			menu.gettitle(null),menu.category,menu.getprice(null),menu.barcode,Ut.repeat("-", length)
		}),"label");
			template.s(
				"item",
					Ut.map(new String[]{
							"qty","name","total","disc"
					}).value(new Serializable[]{Integer.valueOf(100),"","",""})
			);
			template.s(
				"item",
					Ut.map(new String[]{
							"qty","name","total","disc"
					}).value(new Serializable[]{Integer.valueOf(2),"Test2","",""})
			);
		c = template;
		printThread(v,"",new Util.ReturnInterface<Boolean>() {
			@Override
			public void get(Boolean value) {
				c = null;
			}
		});
	}

	@Override
	public List<Runnable> getinput(View view, Util.ReturnInterface<String> content) {
		return new ArrayList<>();
	}

	/**
	 * Queues the logo only when logo printing is on. Otherwise any pending logo is cleared.
	 */
	@Override
	public void drawLogo(View view, File f) {
		logo = !draw_logo ? null : f;
	}
}
