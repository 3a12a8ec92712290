/*
 * Static helpers for a point-of-sale app, built on Util: PIN keypad prompts, choice dialogs,
 * background task launchers, bitmap conversion and rendering (blur, thresholding, QR codes, text
 * images), text layout, view-tree searches, full-screen and status-bar control, and zip packaging.
 * Each keypad prompt stores its dialog in the shared weak-reference table `ref` through setRef,
 * keyed by a layout or view id, and its listener later gets the dialog back through getRef to
 * dismiss it. The static `cancel` field holds the fallback callback of the open admin PIN prompt,
 * which checkPinAdmin and that dialog's listeners share. Resource strings come from formatString,
 * which uses the current activity when there is one and the application context otherwise.
 */
package com.valdevel.ipos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.bi.MainApplication;
import com.bi.SingleModeActivity;
import com.bi.Util;
import com.bi.model.LoadModel;
import com.bi.model.Model;
import com.bi.util.Base64;
import com.bi.util.Run;
import com.bi.util.URLImageParser;
import com.valdevel.ipos.model.IPOS;
import com.valdevel.ipos.model.Keypad;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.Profile;
import com.facebook.device.yearclass.YearClass;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

public class Ut extends Util {
	/**
	 * Replaces [img] and [/img] markers with an <img> tag under a fixed upload base URL, then
	 * parses the HTML. When v is non-null, images load through URLImageParser bound to that view;
	 * when v is null, no image getter is passed.
	 */
	public static CharSequence toHtml(final View v, String html)
	{
		html=html.replaceAll("\\[img\\]", "<img src='https://uploads.example/uploads/");
		html=html.replaceAll("\\[/img\\]", "'/>");

		return Html.fromHtml(html, v!=null?new URLImageParser(v, v.getContext()):null, null);
	}

	/**
	 * Pressed, focused and selected states all show colour c2, and every other state shows c1,
	 * both with the same corner radii r. The empty state set must be added last, because
	 * StateListDrawable uses the first entry that matches and an empty set matches any state.
	 */
	public static Drawable getSel1(int c1, int c2, float r[]) {
		PaintDrawable p = new PaintDrawable(c1);
		PaintDrawable r1 = new PaintDrawable(c2);
		r1.setCornerRadii(r);
		p.setCornerRadii(r);
		StateListDrawable state = new StateListDrawable();
		state.addState(new int[] { android.R.attr.state_pressed }, r1);
		state.addState(new int[] { android.R.attr.state_focused }, r1);
		state.addState(new int[] { android.R.attr.state_selected }, r1);
		state.addState(new int[] {},
				p);
		return state;
	}

	/**
	 * Corner radii for getSel1, as x,y pairs in PaintDrawable order: top-left, top-right,
	 * bottom-right, bottom-left. LEFT rounds only the left corners by 8, RIGHT only the right
	 * corners, and BOTH all four.
	 */
	public static final float[] LEFT = new float[] { 8, 8, 0, 0, 0, 0, 8, 8 };
	public static final float[] RIGHT = new float[] { 0, 0, 8, 8, 8, 8, 0, 0 };
	public static final float[] BOTH = new float[] { 8, 8, 8, 8, 8, 8, 8, 8 };

	/**
	 * Returns a new blurred ARGB_8888 bitmap and leaves the input as it is. The input is first
	 * redrawn as ARGB_8888 because the blur script is built for U8_4 elements (four bytes per
	 * pixel); if that conversion throws, the original bitmap is used. The RenderScript context is
	 * destroyed after the output is copied back, so a new one is created on every call.
	 */
	@SuppressLint("NewApi")
	public static Bitmap blurRenderScript(Context context, Bitmap bmp, int radius) {
		try {
			bmp = RGB565toARGB888(bmp);
		} catch (Exception e) {e.printStackTrace();}

		Bitmap blurredBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

		RenderScript rs = RenderScript.create(context);
		Allocation input = Allocation.createFromBitmap(rs, bmp);
		Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setInput(input);
		script.setRadius(radius);
		script.forEach(output);

		output.copyTo(blurredBitmap);
		rs.destroy();

		return blurredBitmap;
	}

	public static boolean isTablet(Context context) {
		return Util.isTablet(context);
	}

	/**
	 * Shows the toast on whatever activity SingleModeActivity currently reports.
	 */
	public static void toast(String msg) {
		toast(SingleModeActivity.getActivity(), msg);
	}

	/**
	 * getPixels always yields packed ARGB ints, whatever the source config, so setPixels on a new
	 * ARGB_8888 bitmap of the same size is a direct copy. It needs a temporary int array of
	 * width×height entries, e.g. 1,000,000 ints for a 1000×1000 image.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap RGB565toARGB888(Bitmap img) throws Exception {
		int numPixels = img.getWidth() * img.getHeight();
		int[] pixels = new int[numPixels];

		// Get the pixels.  Each int is the color values for one pixel.
		img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

		// Create a Bitmap of the appropriate format.
		Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

		// Set RGB pixels.
		result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
		return result;
	}

	/**
	 * Searches outward from parent: if the id is not under this view, it repeats from the parent's
	 * parent, so the closest ancestor subtree holding the id wins. It returns null on reaching a
	 * parent that is not a View, such as the view root.
	 */
	public static View findNearest(ViewParent parent, int id) {
		if (parent instanceof View) {
			View res = ((View) parent).findViewById(id);
			return res != null ? res : findNearest(parent.getParent(), id);
		}

		return null;
	}

	/**
	 * At each ancestor level, only direct children are checked, and the first that is an instance
	 * of type is returned. The walk continues upward until a parent that is not a ViewGroup, which
	 * gives null.
	 */
	public static View findNearest(ViewParent parent, Class<?> type) {
		if (parent instanceof ViewGroup) {
			for (int x = 0; x < ((ViewGroup) parent).getChildCount(); x++) {
				View res = ((ViewGroup) parent).getChildAt(x);
				if (type.isInstance(res)) {
					return res;
				}

			}
			return  findNearest(parent.getParent(), type);
		}

		return null;
	}

	/**
	 * Fallback callback of the open admin PIN prompt. checkPinAdmin sets it, a correct PIN clears
	 * it, and the dialog's cancel and dismiss listeners read it.
	 */
	public static Runnable cancel;

	/**
	 * Plays the default notification sound. Any exception is swallowed, including the one raised
	 * when getRingtone returns null, so a missing sound never reaches the caller.
	 */
	public static void beep(Context context) {
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
			r.play();
		} catch (Exception ex) {
			// do nothing
		}

	}

	/**
	 * Opens the secure user PIN keypad and runs r only when the current profile accepts the
	 * entered PIN; a wrong PIN only shows a toast. The dialog is stored under R.layout.user_pin so
	 * the listener can dismiss it through getRef.
	 */
	public static void checkPin(final View v, final Runnable r) {
		Keypad key = new Keypad(formatString(R.string.enter_pin),
				R.layout.user_pin).setSecure(true);
		final Dialog alert = createDialog(v.getContext(), key,
				R.layout.user_pin, "");
		setRef(R.layout.user_pin, alert);
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		key.setListener(new Util.Duet<String, Boolean>() {
			public void get(String s, Boolean i) {
				// The listener is called as keys are entered. It acts once the text reaches the
				// keypad length or the keypad passes true. The dialog is dismissed before the PIN
				// is checked, so a wrong PIN needs a fresh prompt.
				if (s.length() == key.length || i) {
					Dialog dialog = getRef(R.layout.user_pin);
					if (dialog != null)
					{
						dialog.dismiss();
					}

					if (Profile.getCurrent().checkPin(s)) {
						Log.w("PIN:", "" + r);
						if (r != null)
							r.run();
					} else {
						toast(v.getContext(), formatString(R.string.wrong_pin));
					}
				}
			}
		});
	}

	/**
	 * Looks up the admin setting by the name Order.getSelected returns.
	 */
	public static void checkPinAdmin(View v, Runnable r) {
		String name = Order.getSelected();
		UCls shop = Profile.getSettingByName(name);
		checkPinAdmin(v, shop, r);
	}

	/**
	 * Passes run as the fallback, which also runs when no admin PIN is set.
	 */
	public static void checkPinAdmin(View v, Runnable r, Runnable run) {
		String name = Order.getSelected();
		UCls shop = Profile.getSettingByName(name);
		checkPinAdmin(v, shop, r, run, true);
	}

	public static void checkPinAdmin(View v, String name, Runnable r) {
		UCls shop = Profile.getSetting(name);
		checkPinAdmin(v, shop, r);
	}

	/**
	 * Does nothing at all when the setting has no name. Otherwise it behaves like checkPinAdmin(v,
	 * b, r): an empty PIN gives the create-PIN toast, and a set PIN gives the prompt.
	 */
	public static void checkPinAdminStrict(View v, String name, Runnable r) {
		UCls b = Profile.getSetting(name);
		if (!isEmpty(b.name)) {
			if (Model.isEmpty(b.pin)) {
				toast(v.getContext(), formatString(R.string.create_admin_pin, b.name));
			} else {
				checkPinAdmin(v, b, r);
			}
		}
	}

	/**
	 * Notice is on, so an empty admin PIN only gives a toast, and r is not run.
	 */
	public static void checkPinAdmin(View v, UCls b, Runnable r) {
		checkPinAdmin(v, b, r, null, true);
	}

	/**
	 * With an empty PIN and notice true, it shows a toast, runs the fallback run (not r) and
	 * returns. With an empty PIN and notice false, both checks are skipped and r runs directly in
	 * the else branch. With a PIN set, r runs only when the entered text equals b.pin exactly.
	 */
	public static void checkPinAdmin(final View v, final UCls b, final Runnable r, Runnable run, boolean notice) {
		if (Model.isEmpty(b.pin) && notice) {
			toast(v.getContext(), formatString(R.string.create_admin_pin, b.name));
			if (run != null) {
				run.run();
			}
			return;
		}

		if (!Model.isEmpty(b.pin)) {
			// run is kept in the static cancel so the dialog listeners can reach it. A second
			// prompt opened before this one closes replaces it.
			cancel = run;
			Keypad key = new Keypad(formatString(R.string.admin_pin) + " " + b.name, R.layout.user_pin).setSecure(true);
			final Dialog alert = createDialog(v.getContext(), key, R.layout.user_pin, "");
			setRef(R.layout.user_pin, alert);
			alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			key.setListener(new Duet<String, Boolean>() {
				public void get(String s, Boolean i) {
					if (s.length() == key.length || i) {
						Dialog dialog = Ut.getRef(R.layout.user_pin);
						if (dialog != null) {
							dialog.dismiss();
						}
						// On success, cancel is cleared after r runs, so the dismiss listener
						// finds nothing to run. On a wrong PIN, cancel is still set, so the
						// dismiss just done also runs the fallback.
						if (b.pin.equals(s)) {
							if (r != null) {
								r.run();
							}

							cancel = null;
						} else {
							toast(SingleModeActivity.getActivity(), formatString(R.string.wrong_pin));
						}
					}
				}
			});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Copies cancel and clears it before running it. The dismiss that follows a
					// cancel then sees null, so the fallback runs only once.
					if (cancel != null) {
						Runnable c = cancel;
						cancel = null;
						c.run();
					}
				}
			});

			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Unlike onCancel, this leaves cancel set, because the value is only read
					// here.
					if (cancel != null) {
						cancel.run();
					}
				}
			});
		} else {
			if (r != null) {
				r.run();
			}
		}
	}

	/**
	 * Numeric keypad, at most 8 characters, started from "" + init (e.g. 12.5 becomes "12.5"),
	 * with its display formatted by Util.asCurrency. On the finishing call (i true), empty text
	 * returns init; otherwise the text is parsed with Double.valueOf, which throws on non-numeric
	 * text.
	 */
	public static void showNumInput(final View v, String title,	final double init, final Util.ReturnInterface<Double> callback) {
		Keypad key = new Keypad(title, R.layout.user_pin) {
			@Override
			public String gettext(View v) {
				return Util.asCurrency(super.gettext(v), "");
			}
		}.setType(" ").setInit("" + init);

		key.setLength(8);
		final Dialog alert = createDialog(v.getContext(), key, R.layout.user_pin, "");
		// The listener reaches the dialog only through this weak reference, and skips the dismiss
		// if the dialog has already been collected.
		final WeakReference<Dialog> dialogRef = new WeakReference<Dialog>(alert);

        alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		key.setListener(new Util.Duet<String, Boolean>() {
			 public void get(String s, Boolean i) {
				 if (i) {
							 if (!Util.isEmpty(s)) {
								 callback.get(Double.valueOf(s));
							 } else {
								 callback.get(init);
							 }

							 if (dialogRef.get() != null) {
								 dialogRef.get().dismiss();
							 }
				 }
			 }
		 });
	}

	/**
	 * Text version of showNumInput: the display shows init while nothing has been typed, an empty
	 * result returns init, and a null callback only dismisses.
	 */
	public static void showSeqInput(View v, String title, final String init, final ReturnInterface<String> callback) {
		Keypad key = new Keypad(title, R.layout.user_pin) {
			@Override
			public String gettext(View v) {
				return isEmpty(text) ? init : text;
			}
		}.setType(" ").setInit(init);

		key.setLength(8);
		final Dialog alert = createDialog(v.getContext(), key, R.layout.user_pin, "");
		final WeakReference<Dialog> dialogRef = new WeakReference<>(alert);
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		key.setListener(new Duet<String, Boolean>() {
			public void get(String s, Boolean i) {
				if (i) {
					if (callback != null) {
						if (!isEmpty(s)) {
							callback.get(s);
						} else {
							callback.get(init);
						}
					}

					if (dialogRef.get() != null) {
						dialogRef.get().dismiss();
					}
				}
			}
		});
	}

	/**
	 * Card number keypad with 16 characters. The runnables returned by the current printer's
	 * getinput run when the keypad finishes, before the default onFinish handling.
	 */
	public static void showCardInput(final View v, final String title, final String init, final ReturnInterface<String> c) {
		final List<Runnable> finishers = IPOS.getCurrentPrinter().getinput(v, null);

		Keypad key = new Keypad (title, R.layout.user_pin) {
			@Override
			public String gettext(View v) {
				// Pads with underscores to 16 characters and groups them by four, e.g. "1234"
				// shows as "1234-____-____-____". Text longer than 16 characters makes substring
				// throw.
				String in = text + "________________".substring(text.length());
				return in.substring(0, 4) + "-" + in.substring(4, 8) + "-" + in.substring(8, 12) + "-" + in.substring(12, 16);
			}

			@Override
			public boolean onFinish(Context ctx, int always) {
				for (Runnable f : finishers) {
					f.run();
				}
				return super.onFinish(ctx, always);
			}
		}.setType("").setLength(16);

		final Dialog alert = createDialog(v.getContext(), key, R.layout.card_input, "");
		setRef(R.layout.card_input, alert);
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		key.setListener(new Duet<String, Boolean>() {
			public void get(String s, Boolean i) {
				if (i) {
					// A short entry is left-padded with X to 16 characters, e.g. "4321" becomes
					// twelve X characters followed by "4321".
					s = StringUtils.leftPad(s, 16, "X");
					Dialog dialog = getRef(R.layout.card_input);
					if (dialog != null) {
						dialog.dismiss();
					}

					if (c != null) {
						c.get(s);
					}
				}
			}
		});

		// Keeps the system soft keyboard hidden so input comes only from the on-screen keypad.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Wraps the varargs in a fixed-size list and delegates.
	 */
	@SafeVarargs
	public static <T> Dialog chooseDialog(Context context, String msg, final Util.ReturnInterface<T> ok, T selected, T... vals) {
		return chooseDialog(context,msg,ok,selected,Arrays.asList(vals));
	}
	/**
	 * Single-choice list labelled with "" + value. Tapping a row passes that value to ok and
	 * dismisses at once, so there is no confirm button.
	 */
	public static <T> Dialog chooseDialog(Context context, String msg, final Util.ReturnInterface<T> ok, T selected, final List<T> vals) {
		AlertDialog.Builder ab_conf = new AlertDialog.Builder(context);

		android.content.DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int s) {
				if (ok != null) {
					ok.get(vals.get(s));
				}

				dialog.dismiss();
			}
		};

		if (msg != null) {
			ab_conf.setTitle(Util.setSpannableFont(msg));
		}

		String[] valString = new String[vals.size()];
		int i=0;
		int si = 0;
		for (T v : vals) {
			valString[i] = "" + v;
			// The checked row starts at index 0 when nothing matches selected; with duplicates,
			// the last equal element wins. A null element in vals throws here.
			if (v.equals(selected)) {
				si = i;
			}
			i++;
		}
		ab_conf.setSingleChoiceItems(valString, si, dialogClickListener);
		Dialog res = ab_conf.create();
		res.show();
		return res;
	}

    /**
     * Multi-choice list. The working set starts as a copy of selected and is changed as rows are
     * ticked. Only the positive button delivers it, as an unordered HashSet. Entries in selected
     * that are missing from vals stay in the set.
     */
    public static <T> Dialog chooseMulti(Context context, String msg, final Util.ReturnInterface<Collection<T>> ok, List<T> selected, final List<T> vals) {
        AlertDialog.Builder ab_conf = new AlertDialog.Builder(context);

        final HashSet<T> temp = new HashSet<T>(selected);

        android.content.DialogInterface.OnMultiChoiceClickListener multi = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int s, boolean b) {
                if (b) {
                    temp.add(vals.get(s));
                } else {
                    temp.remove(vals.get(s));
                }
            }
        };

        ab_conf.setPositiveButton(POSITIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(ok!=null) {
                    ok.get(temp);
                }
            }
        });

        if (msg != null) {
            ab_conf.setTitle(Util.setSpannableFont(msg));
        }

        String[] valString = new String[vals.size()];
        boolean []sel=new boolean[vals.size()];
        int i=0;
        for (T v : vals) {
            valString[i] = "" + v;
            sel[i] = selected.contains(v);
            i++;
        }
        ab_conf.setMultiChoiceItems(valString, sel, multi);
        Dialog res = ab_conf.create();
        res.show();
        return res;
    }

	/**
	 * Runs run and returns a handle for how it was started. Without a usable Activity on the main
	 * thread, it always starts a plain Thread. Otherwise type 0 uses a LoadModel shown as an
	 * activity, type 1 uses Util.loadTask, and type 2 uses a spinner dialog plus a thread. Any
	 * other type runs nothing and returns null, and so does any Throwable raised while starting.
	 */
	public static Object loadTask(Context act, Runnable run, int type) {
		try {
			if (!(act instanceof Activity) || Looper.myLooper() != Looper.getMainLooper()
					|| ((Activity) act).isFinishing()) {
				// no usable activity on the UI thread: just run in the background
				Thread thread = new Thread() {
					public void run() {
						run.run();
					}
				};
				thread.start();
				return thread;
			}

			if (type == 0) {
				LoadModel model = new LoadModel(act) {
					protected boolean load(ReturnInterface<Integer> progress) {
						run.run();
						return true;
					}
				};
				model.showAsActivity(act);
				return model;
			}

			if (type == 1) {
				Runnable task = new Runnable() {
					public void run() {
						run.run();
					}
				};
				Util.loadTask(act, task);
				return task;
			}

			if (type == 2) {
				ProgressDialog progress = ProgressDialog.show(
						new ContextThemeWrapper(act, R.style.Theme_AppCompat_Dialog_Alert),
						Ut.formatString(R.string.load_data),
						Ut.formatString(R.string.waiting), true);
				new Thread() {
					public void run() {
						try {
							run.run();
						} finally {
							// The finally block makes the spinner close even if run throws. The
							// cancel is posted to the main thread because the dialog belongs to
							// the UI thread.
							mainThread.post(new Runnable() {
								public void run() {
									try {
										progress.cancel();
									} catch (Exception e) {
										// dialog may already be gone
									}
								}
							});
						}
					}
				}.start();
				return progress;
			}
		} catch (Throwable e) {
			return null;
		}
		return null;
	}

	/**
	 * Repeated concatenation: repeat("ab", 3) gives "ababab", and a repeat of zero or less gives
	 * "".
	 */
	public static String repeat(String str, int repeat) {
		String out = "";
		for (int i = 0; i < repeat; i++) {
			out += str;
		}
		return out;
	}

	/**
	 * Centres each line of the trimmed text in width columns. A line longer than width is cut at
	 * width and the rest is centred on the following lines, e.g. 12 letters at width 10 give 10
	 * letters, then 2 centred letters.
	 */
	public static String center(String str, int width) {
		str = str.trim();

		String out = "";
		for (String s : str.split("\\r?\\n")) {
			if (!out.isEmpty()) {
				out = out + "\n";
			}

			if (s.length() > width) {
				out = out + s.substring(0, width) + "\n"
						+ center(s.substring(width), width);
				continue;
			}

			// Pads width spaces on both sides, then takes a middle window. For "abc" at width 10:
			// length 23, start 23/2 - 10/2 = 11 - 5 = 6, and substring(6, 16) is 4 spaces, "abc",
			// 3 spaces. The integer division puts the odd spare space on the right.
			String in = String.format("%" + width + "s%s%" + width + "s", "", s,"");
			float start = (in.length() / 2) - (width / 2);
			out = out + in.substring((int) start, (int) (start + width));
		}
		return out;
	}

	/**
	 * Linear blend, e.g. interpolate(10, 20, 0.25) = 12.5.
	 */
	public static float interpolate(float a, float b, float proportion) {
		return (a + ((b - a) * proportion));
	}

	/**
	 * Hue, saturation and value are each blended linearly, and alpha is blended separately, then
	 * converted back. A proportion outside 0–1 throws.
	 */
	public static int interpolateColor(int a, int b, float proportion) {
		if ((proportion > 1) || (proportion < 0)) {
			throw new IllegalArgumentException(
					"proportion must be [0 - 1]");
		}

		float[] hsva = new float[3];
		float[] hsvb = new float[3];
		float[] hsv_result = new float[3];
		Color.colorToHSV(a, hsva);
		Color.colorToHSV(b, hsvb);
		for (int i = 0; i < 3; ++i) {
			hsv_result[i] = interpolate(hsva[i], hsvb[i], proportion);
		}

		return Color.HSVToColor(
				(int) interpolate(Color.alpha(a), Color.alpha(b), proportion),
				hsv_result);
	}

	/**
	 * A null element throws when it is unboxed.
	 */
	public static double sum(Collection<Double> subTotal) {
		double sum = 0;

		for (Double d : subTotal) {
			sum += d;
		}

		return sum;
	}

	public static <T> T last(T... a) {
		return last(0, a);
	}

	/**
	 * Counts back from the end: i = 0 gives the last element, i = 1 the one before. An empty
	 * array, or i ≥ length, throws ArrayIndexOutOfBoundsException.
	 */
	public static <T> T last(int i, T... a) {
		return a[a.length - (i + 1)];
	}

	/**
	 * Zero or fewer places falls back to Math.round to a whole number. Otherwise a BigDecimal is
	 * built from the double's decimal string, so round(2.345, 2) sees exactly 2.345, and HALF_DOWN
	 * turns that tie into 2.34, while 2.3451 gives 2.35.
	 */
	public static double round(double value, int places) {
		if (places <= 0) {
			return Math.round(value);
		}

		BigDecimal decimal = new BigDecimal("" + value);
		decimal = decimal.setScale(places, RoundingMode.HALF_DOWN);

		return decimal.doubleValue();
	}

	/**
	 * Pixels with alpha below 50 become opaque white (-1) and the rest are copied, colours kept,
	 * into an RGB_565 bitmap.
	 */
	public static Bitmap whitenTransparent(Bitmap bmpOriginal) {
		// Pixels are read one by one with getPixel. The input is recycled at the end, so callers
		// must not touch it afterwards.
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(),	Bitmap.Config.RGB_565);

		for (int i = 0; i < bmpOriginal.getWidth(); i++) {
			for (int j = 0; j < bmpOriginal.getHeight(); j++) {
				int px = bmpOriginal.getPixel(i, j);

				if (Color.alpha(px) < 50) {
					bmpGrayscale.setPixel(i, j, -1);
				} else {
					bmpGrayscale.setPixel(i, j, px);
				}
			}
		}

		bmpOriginal.recycle();
		return bmpGrayscale;
	}

	/**
	 * Thresholds on HSV value: brightness above 0.8 becomes opaque white and the rest opaque
	 * black, and alpha is ignored. The input is recycled, like in whitenTransparent.
	 */
	public static Bitmap toBlackAndWhite(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(),
				bmpOriginal.getHeight(), Bitmap.Config.RGB_565);
		float[] hsv = new float[3];

		for (int i = 0; i < bmpOriginal.getWidth(); i++) {
			for (int j = 0; j < bmpOriginal.getHeight(); j++) {
				int px = bmpOriginal.getPixel(i, j);
				Color.colorToHSV(bmpOriginal.getPixel(i, j), hsv);

				if (hsv[2] > .8f) {
					bmpGrayscale.setPixel(i, j, -1);
				} else {
					bmpGrayscale.setPixel(i, j, 0xFF000000);
				}
			}
		}

		bmpOriginal.recycle();
		return bmpGrayscale;
	}

	/**
	 * Start times of open measurements, keyed by name.
	 */
	public static final HashMap<String, Long> bench = new HashMap<String, Long>();

	/**
	 * Calls come in pairs per name: the first records the start time, and the second logs the
	 * elapsed time and removes the entry, so the same name can be measured again.
	 */
	public static void bench(String name) {
		Long s = bench.get(name);
		if (s == null) {
			Long start = System.currentTimeMillis();
			bench.put(name, start);
			Log.w("S:" + name, "START:" + System.currentTimeMillis());
		} else {
			long time = System.currentTimeMillis() - s;

			// Only runs longer than 200 ms are reported, in buckets: 350 ms gives "UI Delay
			// 200-500", and 700 ms gives "UI Delay 501-1000".
			if (time > 200) {
				String value = time <= 500 ? "UI Delay 200-500" :
								time <= 1000 ? "UI Delay 501-1000" : "UI Delay > 1000";

				App.addEvent(value, map(new String[] { "MODEL", "ID" }).value(new String[] { Build.MODEL, "" + name }));
			}

			Log.w("B:" + name, "TIME:" + time + ":" + (Looper.myLooper() == Looper.getMainLooper() ? true : false));
			bench.remove(name);
		}
	}

	/**
	 * A null object removes the key; otherwise the object is stored as a weak reference. The loop
	 * then drops entries whose referents have been collected.
	 */
	public static void setRef (final int what, Object dialog) {
		if (dialog == null) {
			ref.remove(what);
		} else {
			ref.put(what, new WeakReference(dialog));
			for (int x =0; x < ref.size(); x++) {
				if (ref.valueAt(x).get() == null) {
					ref.removeAt(x);
				}
			}
		}
	}

	/**
	 * Gives null when the key is absent, since the null entry throws and is caught, and also when
	 * the referent has been collected, in which case the key is dropped. The cast is unchecked, so
	 * a wrong type fails only at the caller's assignment.
	 */
	public static <T> T getRef (final int what) {
		Object dialog;

		try {
			dialog = ref.get(what).get();
			if (dialog == null) {
				ref.remove(what);
			}
		} catch (Exception e) {
			return null;
		}

		return (T) dialog;
	}

	/**
	 * String.class reads the whole file as text; any other class is parsed from JSON with
	 * parser(). Failures are logged and give null.
	 */
	public static <T> T open(File file, Class<T> c) {
		if (c == String.class) {
			try {
				return (T) streamToString(new FileInputStream(file));
			} catch (Exception e) {
				Log.w("ERR:", Log.getStackTraceString(e));
				return null;
			}
		}

		try (FileReader reader = new FileReader(file)) {
			return (T) parser().fromJson(reader, c);
		} catch (Exception e) {
			Log.w("ERR:", Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Persistent counter: adds peek to the stored long, saves it and returns it, e.g. stored 41
	 * with peek 1 gives 42. The stored long is truncated to int.
	 */
	public static int seq(String seq, int peek) {
		int val = (int) Util.getLong(seq) + peek;
		Util.setLong(seq, val);
		return val;
	}

	/**
	 * True when pos is a substring of "fnb", e.g. "f", "nb" or "fnb", but not "bf". A null pos
	 * throws.
	 */
	public static boolean type(String pos) {
		return "fnb".contains(pos);
	}

	/**
	 * The flags are ORed onto the decor view's current visibility, so existing flags stay. The two
	 * later ORs add flags already in the initial set.
	 */
	public static void setFullScreen (Activity act) {
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		// Navigation bar hiding.
		flags|= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		// Status bar hiding.
		flags|= View.SYSTEM_UI_FLAG_FULLSCREEN;
		View decorView = act.getWindow().getDecorView();
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
	}


	/**
	 * Changes the attribute copy, then writes it back with setAttributes, which is what applies
	 * the change.
	 */
	public static void toggleFullscreen(Activity act, boolean mIsFullScreen) {
		final WindowManager.LayoutParams attrs = act.getWindow()
				.getAttributes();

		if (mIsFullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		act.getWindow().setAttributes(attrs);
	}

	/**
	 * With remove false, it adds a touch-catching overlay over the status bar, its height taken
	 * from the system dimen, or 0 when the dimen is missing. The overlay is stored under
	 * R.id.status so a later call with remove true can find it and take it off.
	 */
	public static void disableStatusBar(Activity act, boolean remove) {
		if (remove) {
			View view = getRef(R.id.status);
			if (view != null) {

				((WindowManager) act.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE)).removeView(view);
				setRef(R.id.status, null);
			}
		} else {
			WindowManager manager = ((WindowManager) act
					.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE));

			WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
			localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			localLayoutParams.gravity = Gravity.TOP;
			localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					|

					// Draws over status bar
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

			localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			int resId = act.getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			int result = 0;

			if (resId > 0) {
				result = act.getResources().getDimensionPixelSize(resId);
			}

			localLayoutParams.height = result;
			localLayoutParams.format = PixelFormat.TRANSPARENT;
			customViewGroup view = new customViewGroup(act);
			manager.addView(view, localLayoutParams);
			setRef(R.id.status, view);
		}
	}

	/**
	 * Overlay with no layout work. It intercepts every touch event so touches never reach the
	 * status bar beneath it.
	 */
	public static class customViewGroup extends ViewGroup {
		public customViewGroup(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Intercepted touch!
			Log.v("customViewGroup", "**********Intercepted");
			return true;
		}
	}

	/**
	 * Removes every null element in place and returns the same collection; a null collection comes
	 * back as null.
	 */
	public static <T extends Collection> T delNull(T a) {
		if (a != null) {
			a.removeAll(Collections.singleton(null));
		}
		return a;
	}

	/**
	 * Height is 2·pad, plus the logo height, plus 20 px per line, and width is the given width
	 * plus 2·pad. At a density where 20 dp equals 40 px, three lines without a logo give 80 + 60 =
	 * 140 px. The logo is drawn at y 0, and text baselines start at pad + 20 after it.
	 */
	public static Bitmap createBitmap(File logo, String content, int width) {
		int pad = Ut.dpTOPx(App.baseContext, 20);
		int height = 2 * pad;
		width = width + (2 * pad);

		Bitmap logoBmp = null;
		if (!Model.isEmpty(logo)) {
			logoBmp = BitmapFactory.decodeFile(logo.getAbsolutePath());
			height+=logoBmp.getHeight();
		}

		String[] lines = content.split("\\n");
		for (String line : lines) {
			height+=20;
		}

		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		paint.setTextSize(30);
		paint.setTypeface(font);

		int offset = pad;
		if (logoBmp != null) {
			canvas.drawBitmap(logoBmp, pad, 0, paint);
			offset+=logoBmp.getHeight();
		}

		for (String line : lines) {
			// The text size set here (20) replaces the 30 set above.
			paint.setTextSize(20);
			paint.setStrokeWidth(0);
			paint.setAntiAlias(false);
			offset+=20;
			canvas.drawText(line, pad, offset, paint);
		}

		return image;
	}

	/**
	 * Two letters from s modulo 676 (26·26): 0 gives "AA", 27 gives "BB", 675 gives "ZZ", and 676
	 * wraps back to "AA".
	 */
	public static String toAlpha(int s) {
		int offset = s % 676;
		char pre = (char) ((offset / 26) + 65);
		char post = (char) ((offset % 26) + 65);
		return "" + pre + post;
	}

	/**
	 * Encodes the bitmap as PNG, which ignores the quality argument, and embeds it as a base64
	 * data URI in an img tag.
	 */
	public static String toHtml(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
		final byte[] blob = baos.toByteArray();
		String img = Base64.encodeBytes(blob);
		return "<img src=\"data:image/png;base64," + img + "\"/>";
	}

	/**
	 * Largest width of the view and all of its descendants, found recursively. Each width is
	 * logged.
	 */
	public static int getMaxWidth(View v) {
		int width = v.getWidth();
		Log.w("WIDTH", "" + width);

		if (v instanceof ViewGroup) {
			for (int x = 0; x < ((ViewGroup) v).getChildCount(); x++) {
				View r = ((ViewGroup) v).getChildAt(x);
				width = Math.max(width, getMaxWidth(r));
			}
		}

		return width;
	}

	/**
	 * Lays the view out at width×height, re-measures it exactly at that size and lays it out
	 * again, then draws it over black. A given res is drawn into as it is and must be large
	 * enough.
	 */
	public static Bitmap toBitmap(Bitmap res, View v, int width, int height) {
		v.layout(0, 0, width, height);
		int w = v.getWidth();
		int h = v.getHeight();
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(w,
				View.MeasureSpec.EXACTLY);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(h,
				View.MeasureSpec.EXACTLY);
		v.measure(measuredWidth, measuredHeight);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		if (res == null) {
			res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		Canvas c = new Canvas(res);
		c.drawColor(Color.BLACK);
		v.draw(c);
		return res;
	}

	/**
	 * Draws the text in white at the default size, with its baseline at -ascent so the tops of the
	 * glyphs sit at y 0.
	 */
	public static Bitmap toBitmap(Bitmap res, CharSequence v, int width,int height) {
		if (res == null) {
			res = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas c = new Canvas(res);
		c.drawColor(Color.BLACK);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		c.drawText("" + v, 0, -p.ascent(), p);
		return res;
	}


	/**
	 * Debounce: returns true while the view is blocked; otherwise it blocks the view for timeout
	 * ms and returns false. With a timeout of 500, a second tap 100 ms later gets true.
	 */
	public static boolean block(View v, int timeout) {
		if (v.getTag(R.id.blocked) != null) {
			return true;
		}

		v.setTag(R.id.blocked, true);
		mainThread.postDelayed(new Run<View>(v) {
			public void run(View v) {
				v.setTag(R.id.blocked, null);
			}
		}, timeout);
		return false;
	}

	/**
	 * A max of 0 dumps the whole logcat buffer (-d); any other value gets the last max lines (-t).
	 * Failure gives "".
	 */
	public static String getLog(int max) {
		try {
			Process process = max == 0 ? Runtime.getRuntime().exec(
					new String[] { "logcat", "-d" }) : Runtime.getRuntime()
							.exec(new String[] { "logcat", "-t", "" + max });

			return streamToString(process.getInputStream(), true);
		} catch (Exception e) {
			Log.e("ERR:", Log.getStackTraceString(e));
			return "";
		}
	}

	/**
	 * True only when the HOME intent resolves to this package; when no default home app is chosen,
	 * it resolves to the system chooser and gives false.
	 */
	public static boolean isMyLauncherDefault() {
		MainApplication ctx = App.baseContext;
		final PackageManager pm = ctx.getPackageManager();
		ResolveInfo ri = pm.resolveActivity(new Intent("android.intent.action.MAIN").addCategory(Intent.CATEGORY_HOME), 0);
		return (ri.activityInfo != null) && ctx.getPackageName().equals(ri.activityInfo.packageName);
	}

	/**
	 * Starts the HOME intent in a new, cleared task, which brings up the default home app or the
	 * chooser.
	 */
	public static void OpenChooser(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static boolean has(View v, int id) {
		return Model.getActivity(v).findViewById(id) != null;
	}

	public static boolean isTablet(View v) {
		return isTablet(v.getContext());
	}

	/**
	 * Joins two JSON object texts by dropping str1's last character and j2's first character:
	 * {"a":1} and {"b":2} give {"a":1,"b":2}. If either side is empty, the other is returned
	 * unchanged.
	 */
	public static String joinJSON(String str1, String j2) {
		if (isEmpty(str1))
			return j2;
		if (isEmpty(j2))
			return str1;
		str1 = str1.substring(0, str1.length() - 1);
		j2 = j2.substring(1, j2.length());
		return str1 + "," + j2;
	}

	/**
	 * Like seq, but a stored 0 counts as 1, so stored 0 with count 1 saves and returns 2.
	 */
	public static int getCount(String str1, int count) {
		int c = (int) Util.getLong(str1);
		c = c == 0 ? 1 : c;
		c += count;
		Util.setLong(str1, c);
		return c;
	}

	/**
	 * 300×300 QR code with black modules on white. It returns null when the encoder rejects its
	 * arguments; a WriterException goes to the caller.
	 */
	public static Bitmap createQRCode(String data) throws WriterException {
		int QR_CODE_WIDTH = 300;
		int QR_CODE_HEIGHT = 300;

		BitMatrix bitMatrix;
		Writer writer = new MultiFormatWriter();
		Map<EncodeHintType, String> hint = null;

		try {
			bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, QR_CODE_WIDTH, QR_CODE_HEIGHT, hint);
		} catch (IllegalArgumentException e) {
			return null;
		}

		int[] pixels = new int[QR_CODE_WIDTH * QR_CODE_HEIGHT];
		int offset = 0;

		for (int y = 0; y < QR_CODE_HEIGHT; y++) {
			offset = y * QR_CODE_WIDTH;
			for (int x = 0; x < QR_CODE_WIDTH; x++) {
				pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(QR_CODE_WIDTH, QR_CODE_HEIGHT, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, QR_CODE_WIDTH, 0, 0, QR_CODE_WIDTH, QR_CODE_HEIGHT);

		return bitmap;
	}

	/**
	 * Lays the view out at the given size without measuring it, and draws onto a new transparent
	 * bitmap.
	 */
	public static Bitmap toBitmap(View v, final int width2, final int height){
		Bitmap bitmap = Bitmap.createBitmap(width2, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.layout(0, 0, width2, height);
		v.draw(canvas);
		return bitmap;
	}

	public static String formatString(int res, Object... args) {
		return notNull(SingleModeActivity.getActivity(), App.baseContext).getString(res, args);
	}

	/**
	 * Only leaf views are compared; a ViewGroup's own tag is never checked. The match uses equals
	 * against the string.
	 */
	public static ArrayList<View> getViewsByTag(View root, String tag){
		ArrayList<View> result = new ArrayList<>();

		if (root instanceof ViewGroup) {
			final int childCount = ((ViewGroup) root).getChildCount();
			for (int i = 0; i < childCount; i++) {
				result.addAll(getViewsByTag(((ViewGroup) root).getChildAt(i), tag));
			}
		} else {
			final Object rootTag = root.getTag();
			if (rootTag != null && rootTag.equals(tag)) {
				result.add(root);
			}
		}

		return result;
	}

	/**
	 * Arrays.asList gives a fixed-size list, so add and remove throw.
	 */
	public static List<String> getStringArray2(int res) {
		return Arrays.asList(Ut.notNull(SingleModeActivity.getActivity(), App.baseContext).getResources().getStringArray(res));
	}

	/**
	 * Shared registry for setRef and getRef, keyed by layout or view ids and holding weak
	 * references.
	 */
	public static SparseArray<WeakReference> ref = new SparseArray();

	/**
	 * Matches process names exactly, so a process named with a ":suffix" after the package is not
	 * counted.
	 */
	public static boolean isAppRunning(final Context context, final String packageName) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null)
		{
			for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two's-complement bytes of the hex value: "ff" gives {0x00, 0xFF} with a sign byte, and
	 * "000a" gives {0x0A}, because leading zero bytes are dropped.
	 */
	public static byte[] str2byte(String s) {
		BigInteger i = new BigInteger(s, 16);
		return i.toByteArray();
	}

	/**
	 * Press bounce, skipped on devices with a year class of 2013 or lower. The spring is driven
	 * toward 1, so the scale 1 - 0.1·value shrinks toward 0.9; once the value reaches 1, the end
	 * is set back to 0 and the view grows back.
	 */
	public static void spring(View view) {
		int year = YearClass.get(App.baseContext);
		if (2013<year){
			SpringSystem mSpringSystem = SpringSystem.create();
			Spring mSpring = mSpringSystem.createSpring();
			mSpring.addListener(new SimpleSpringListener() {
				@Override
				public void onSpringUpdate(Spring spring) {
					// On each update of the spring value, we adjust the scale of the view to match the
					// springs new value.
					float mappedValue = (float)spring.getCurrentValue();
					if(mappedValue>=1)spring.setEndValue(0);
					float scale=(float)(1f - (mappedValue * .1f));
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
			});

			mSpring.setEndValue(1);
		}
	}

	/**
	 * Every value is stored as a string through "" + value, so null becomes "null".
	 */
	public static Bundle toBundle(HashMap<String,Object> data) {
		Bundle b=new Bundle();
		for(Map.Entry<String,Object> e:data.entrySet()){
			b.putString(e.getKey(),""+e.getValue());
		}

		return b;
	}

	/**
	 * Zips each file on its own as name.zip into downloadFolder/zipFileName, then zips that whole
	 * folder into downloadFolder/zipFileName.zip. Only the final zip decides the result: null when
	 * it fails, even if earlier files failed silently.
	 */
	public static File zip(String zipFileName, File... files) {
		File folder = new File(downloadFolder, zipFileName);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		for (File file : files) {
			File f = new File(folder, file.getName() + ".zip");
			zipFileAtPath(file.getAbsolutePath(),	f.getAbsolutePath());
		}

		File f=new File(downloadFolder, zipFileName + ".zip");
		boolean status = zipFileAtPath(folder.getAbsolutePath(), f.getAbsolutePath());
		return status ? f : null;
	 }

	/**
	 * A directory becomes entries with paths relative to its parent; a single file becomes one
	 * entry named by its last path component. Any exception returns false.
	 */
	public static boolean zipFileAtPath(String sourcePath,	String toLocation) {
		final int BUFFER = 2048;
		File sourceFile = new File(sourcePath);

		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(toLocation);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			try {
				if (sourceFile.isDirectory()) {
					// basePathLength is the parent path's length, so for source "/a/b", a file
					// "/a/b/c.txt" gets the entry name "/b/c.txt".
					zipSubFolder(out, sourceFile, sourceFile.getParent().length());
				} else {

					final byte data[] = new byte[BUFFER];

					FileInputStream fi = new FileInputStream(sourcePath);
					origin = new BufferedInputStream(fi, BUFFER);

					ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
					entry.setTime(sourceFile.lastModified());
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
				}
			} finally {
				if (origin != null) {
					origin.close();
				}
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Recurses into subfolders with the same base length, so entries keep their folder structure.
	 * Folders without files produce no entry.
	 */
	private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
		// get a list of files from current directory
		File[] fileList = folder.listFiles();
		BufferedInputStream origin = null;

		for (File file : fileList) {
			if (file.isDirectory()) {
				zipSubFolder(out, file, basePathLength);
			} else {
				final int BUFFER = 2048;
				String unmodifiedFilePath = file.getPath();
				String relativePath = unmodifiedFilePath.substring(basePathLength);
				FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				origin = new BufferedInputStream(fi, BUFFER);
				try {
					ZipEntry entry = new ZipEntry(relativePath);

					entry.setTime(file.lastModified()); // to keep modification time after unzipping
					out.putNextEntry(entry);
					int count;

					byte data[] = new byte[BUFFER];
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		}
	}

	/**
	 * "/a/b/c.txt" gives "c.txt", and "/a/b/" gives "b" because split drops trailing empty
	 * strings. "/" splits to nothing and gives "".
	 */
	public static String getLastPathComponent(String filePath) {
		String[] segments = filePath.split("/");
		if (segments.length == 0)
			return "";
		return segments[segments.length - 1];
	}

	/**
	 * Values 1 to 5 each get their own label; any other value, including 0 and negatives, gets the
	 * last label.
	 */
	public static String getDifName(int diff) {
		return
			diff==1?"Cupu"
		:diff==2?"Amatir"
		:diff==3?"Standar"
		:diff==4?"Boleh Coba"
		:diff==5?"Pro":"Dewa";
	}
}
