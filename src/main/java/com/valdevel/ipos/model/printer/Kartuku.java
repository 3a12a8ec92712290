/*
 * Connects the point of sale to a card payment terminal through EcrLink, using the Wi-Fi settings
 * for the terminal's host and port. A card payment pings the terminal with check, sends the sale
 * request from getCmd, parses the reply into transaction and posts payOrder to the main thread.
 * Receipts go to the terminal's printer as a "96" start message, one "97" message per line and a
 * "98" end message. They are sent either directly by print(String) or queued to EcrService2. A
 * successful payment sets block, which makes the next printThread call skip printing.
 */
package com.valdevel.ipos.model.printer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.Checklist;
import com.bi.model.Model;
import com.valdevel.ipos.EcrService2;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.PaymentType;
import com.example.hikoswanto.ecrservice.EcrLink;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class Kartuku extends GenericWifi {

	public transient PaymentType transaction = new PaymentType("Kartuku", 0)
		.setId("7").setOnPay(new Util.Duet<View, PaymentType>() {
		@Override
		public void get(final View o, final PaymentType item) {
			// PaymentType.pay clears onPay after this call: it is set again for the next payment.
			final Util.Duet<View, PaymentType> onPay = this;
			Ut.mainThread.post(new Runnable() {
				@Override
				public void run() {
					item.setOnPay(onPay);
				}
			});
			// check calls this back on its ping thread, so the blocking sale exchange below runs
			// there and not on the main thread.
			check(o, new Util.ReturnInterface<Boolean>() {
				@Override
				public void get(Boolean k) {
					if(k) {
						Log.w("KARTUKU:", "START");
						String cmd = getCmd(item);
						String or = ecrMessageEncodeDecode(cmd);
						// Only replies starting with "00" are treated as approved; a null reply or
						// any other prefix shows the edc_tg toast.
						if(or != null && or.startsWith("00")) {
							Log.w("KARTUKU:", "TRANS:" + or);
							transaction.ecrdata = or;
							// Each field is read only when the reply is long enough: ref from
							// characters 52 to 67, bank code from 98 to 99, card letter at 100 and
							// approval number from 114 to 119.
							if(or.length() > 68)
								transaction.ref = or.substring(52, 68);
							if (or.length() > 101) {
								String a = or.substring(98, 100);
								String b = or.substring(100, 101);
								Log.w("KARTUKU:", "TRANS:" + a + ":" + b);
								// For bank code "01" and letter "V" the lookups give MANDIRI and
								// VISA, joined with a space as "VISA MANDIRI". An empty result
								// falls back to OTHERS.
								transaction.type = Ut.join(" ", new String[]{CODE2.get(b), CODE.get(a)});
								if (Model.isEmpty(transaction.type))
									transaction.type = "OTHERS";
								Log.w("KARTUKU:", "SUCCESS:" + Ut.parser().toJson(transaction));
							}
							if (or.length() > 120)
								transaction.no_apprv = or.substring(114, 120);
							Ut.mainThread.post(new Runnable() {
								@Override
								public void run() {
									block = true;
									transaction.getParent().payOrder(o, transaction);
								}
							});
						}else{
							Ut.toast(o.getContext(), Ut.s(R.string.edc_tg));
						}
					}
				}
			});
		}

	});


	public transient PaymentType transaction_m = new PaymentType("Kartuku Manual", 1)
			.setTypes(Arrays.asList("MANDIRI", "MEGA", "CITI", "BNI", "BCA", "DANAMON", "BUKOPIN",
					"NIAGA", "PERMATA", "AMEX", "BRI", "BRI BRIZZI",
					"BII", "DKI", "OTHERS"));



	public transient View v;
	/**
	 * Maps the two-digit bank code from the terminal reply to a bank name; "00" maps to an empty
	 * name.
	 */
	public static final Map<String, String> CODE = Ut.map(new String[]{"01", "02"
			, "03", "04", "05", "06", "07", "08",
			"09", "10", "11", "51", "12", "13", "00"}).value(new String[]{"MANDIRI", "MEGA", "CITI", "BNI",
			"BCA", "DANAMON", "BUKOPIN",
			"NIAGA", "PERMATA", "AMEX", "BRI",
			"BRI BRIZZI", "BII", "DKI", ""});

	public static final Map<String, String> CODE2 = Ut.map(new String[]{"V", "M"
			, "D", "F", "O"})
			.value(new String[]{"VISA", "MASTER", "DEBIT", "FLAZZ", ""});

	public transient Thread t1;
	public transient ProgressDialog loading;
	public transient boolean block;
	public Kartuku(){
		draw_logo = true;
		name = "Kartuku";
		port = 80;
	}

	/**
	 * Runs one request in the order encrypt, connect, send, receive, disconnect, decrypt. On any
	 * exception it logs, shows a toast when v is set, disconnects best-effort and returns null,
	 * which every caller here treats as failure.
	 */
	public String ecrMessageEncodeDecode(String sendcontent) {
		EcrLink ecrLink = null;
		try {
			ecrLink = new EcrLink();
			ecrLink.setIP(printer_id);
			ecrLink.setPort(port);
			ecrLink.atomEncrypt(sendcontent);
			ecrLink.atomConnectSocket();
			ecrLink.atomSendMessage();
			ecrLink.atomReceiveMessage();
			ecrLink.atomDisconnectSocket();
			return ecrLink.atomDecrypt();
		}catch (Exception e){
			String error = Log.getStackTraceString(e);
			Log.w("KARTUKU:", error);
			if(v != null)
				Ut.toast(v.getContext(), error);
			if(ecrLink != null)
				try {
					ecrLink.atomDisconnectSocket();
				} catch (Exception ignored) {
				}
		}
		return null;
	}

	@Override
	public void openDrawer(View v){
		Log.w("DRAWER:", "OPEN");
	}

	@Override
	public void overridePayment(View v, List<PaymentType> payments){
		this.v = v;
		// Removing first prevents a duplicate entry. Reinsertion at index 1 when is_used needs at
		// least one payment already in the list.
		payments.remove(transaction);
		if(is_used)
			payments.add(1, transaction);
	}

	public String getCmd(PaymentType item){
		Calendar date=Calendar.getInstance();
		SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd");
		int trace_me= Ut.seq(format.format(date.getTime()), 1) + 1;
		// The message is "03", then the paid amount zero-padded to 12 digits, then "90009", then
		// the trace padded to 4 digits, then the yyyyMMdd date. An amount of 15000 with trace 7
		// gives "03" + "000000015000" + "90009" + "0007" + date. %04d pads but never truncates, so
		// a trace above 9999 lengthens the message.
		return "03" + String. format("%012d", item.getPaid().longValue())+"90009"+String.format("%04d",trace_me)+format.format(date.getTime());
	}
	public String getPing(){
		return "CT" + "90009";
	}

	public String getCmdPrint(String r){
		return "98" + r;
	}
	@Override
	public boolean print(String text) throws Exception {
		Log.w("KARTUKU:", "PRINT");
		// Unlike the service path, every line is trimmed here. The first null reply, whether at
		// the start, at a line or at the end, makes the method return false.
		String[] clist = text.split("\\n");
		String req = "96";
		String or;
		if ((or = ecrMessageEncodeDecode(req)) == null)
			return false;
		else
		for(String d : clist){
			d = d.trim();
			if(!d.isEmpty()) {
				Log.w("KARTUKU:", d);
				or = ecrMessageEncodeDecode("97" + d);
				if(or == null)
					return false;
			}
		}
		or = ecrMessageEncodeDecode(getCmdPrint(""));
		Log.w("KARTUKU:", "END:" + or);
		return or != null;
	}

	@Override
	public void printThread(View v, String text, Util.ReturnInterface<Boolean> result){
		// Consumes the flag set by a successful payment, skipping this print and reporting true.
		// Otherwise the text is queued to EcrService2 and result is not called.
		if (block) {
			block = false;
			if(result != null)
			result.get(true);
		}else
			print(v.getContext(), text);
	}

	/**
	 * Mirrors print(String) through EcrService2 intents. Only the start intent carries IP and
	 * PORT; each later intent carries the "|" print parameter.
	 */
	public void print(final Context c, String text){
		try {
			Intent intent = new Intent(c, EcrService2.class);
			intent.putExtra("kartuku.ecrlink.appservice.IP", printer_id);
			intent.putExtra("kartuku.ecrlink.appservice.PORT", port);
			intent.putExtra("kartuku.ecrlink.appservice.MESSAGE", "96");
			c.startService(intent);
			String[] clist = text.split("\\n");
			for (String d : clist) {
				if (!d.trim().isEmpty()) {
					// lines indented with spaces are sent untrimmed
					Log.w("KARTUKU:", (d = d.startsWith(" ") ? d : d.trim()));
					Intent lineIntent = new Intent(c, EcrService2.class);
					lineIntent.putExtra("kartuku.ecrlink.appservice.PRINT_PARAMETER", "|");
					lineIntent.putExtra("kartuku.ecrlink.appservice.MESSAGE", "97" + d);
					c.startService(lineIntent);
				}
			}
			Intent endIntent = new Intent(c, EcrService2.class);
			endIntent.putExtra("kartuku.ecrlink.appservice.PRINT_PARAMETER", "|");
			endIntent.putExtra("kartuku.ecrlink.appservice.MESSAGE", "98");
			c.startService(endIntent);
		}catch (Exception e) {
			Log.w("KARTUKU:", Log.getStackTraceString(e));
		}
	}

	@Override
	public void is_checked(View v) {
		super.is_checked(v);
		updateView(R.id.print_categories, false);
		updateView(R.id.edit_print_categories, false);
	}

	@Override
	public void checkPrint(final View v, final Util.ReturnInterface<Boolean> result) {
		// This override acts only when no host is configured: it opens the setup dialog and then
		// pings the terminal through check. With a host already set it returns without calling
		// result.
		if(v == null && is_checking)
			return;
		is_checking = true;
		if(isEmpty(printer_id)){
			Ut.createDialog(v.getContext(), this, R.layout.edit_printer_wifi,
					new Util.ReturnInterface<HashMap<String, Object>>() {
						@Override
						public void get(HashMap<String, Object> o) {
							try {
								add(o);
								printer_id = "" + o.get("printer_id");
								port = Integer.valueOf("" + o.get("port"));
								padding = Integer.valueOf("" + o.get("padding"));
								length = Integer.valueOf("" + o.get("length"));
								printFor = new ArrayList<>(
										((Checklist) o.get("print_type")).getSelected());
								is_checking = false;
								check(v, result);
							} catch (Exception e) {
								Ut.toast(v.getContext(),
										Ut.s(R.string.pps));
								if (result != null)
									result.get(false);
								is_checking = false;
							}
						}
					});
		}
	}

	/**
	 * Pings the terminal on thread t1 while a 5-second timer waits; the one-element array lets the
	 * timer reach the thread created after it. Cancelling the timer can race with a run already
	 * under way, so done's compareAndSet lets only the first of the two report. As a result,
	 * result is called once: true for a non-empty reply, false for an empty reply or a timeout.
	 */
	public void check(final View v, final Util.ReturnInterface<Boolean> result) {
		if (v == null && is_checking)
			return;
		is_checking = true;
		final ProgressDialog dialog = Ut.showLoading(v.getContext(),
				Ut.s(R.string.edc_m));

		final AtomicBoolean done = new AtomicBoolean();
		final Thread[] ping = new Thread[1];
		final TimerTask timer;
		final TimerTask timeOutTaskMutual = timer = new TimerTask() {
			@Override
			public void run() {
				if (!done.compareAndSet(false, true))
					return;
				ping[0].interrupt();
				is_checking = false;
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				Ut.toast(v.getContext(), Ut.s(R.string.edc_tm));
				if (result != null)
					result.get(false);
			}
		};

		t1 = new Thread() {
			@Override
			public void run() {
				String res = ecrMessageEncodeDecode(getPing());
				timer.cancel();
				if (!done.compareAndSet(false, true))
					return;
				if (!Model.isEmpty(res)) {
					if (result != null)
						result.get(true);
				} else {
					Ut.toast(v.getContext(), Ut.s(R.string.edc_gt));
					if (result != null)
						result.get(false);
				}
				is_checking = false;
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		};
		ping[0] = t1;
		t1.start();

		Ut.timer.schedule(timeOutTaskMutual, 5000);
	}

    public String getdraw_logo(View v){
        return "";
    }
}
