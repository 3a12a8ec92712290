package com.bi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bi.listener.ActCallback;
import com.bi.model.G;
import com.bi.model.Model;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valdevel.ipos.R;
import com.valdevel.ipos.model.printer.GenericPrinter;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

/**
 * Static helpers of the com.bi framework: resources, persistence, dialogs, formats and views.
 * com.valdevel.ipos.Ut extends it with the app's own helpers.
 */
public class Util {

	public interface ReturnInterface<T> {
		void get(T t);
	}

	public interface Duet<A, B> {
		void get(A a, B b);
	}

	public interface MethodInterface<R, T> {
		R invoke(T t);
	}

	public interface GetView {
		void get(View v);
	}

	public interface GetInterface<T> {
		T get();
	}

	/**
	 * Returned by map(keys): value(values) pairs the keys with the values by position, in key
	 * order.
	 */
	public static class MapBuilder {
		private final String[] keys;

		private MapBuilder(String... keys) {
			this.keys = keys;
		}

		@SuppressWarnings("unchecked")
		public <V> HashMap<String, V> value(Object... values) {
			HashMap<String, V> map = new LinkedHashMap<String, V>();
			for (int i = 0; i < keys.length; i++) {
				map.put(keys[i], i < values.length ? (V) values[i] : null);
			}
			return map;
		}
	}

	public static final Handler mainThread = new Handler(Looper.getMainLooper());
	public static final Timer timer = new Timer(true);

	/** Server date-time; its text sorts in time order, so callers compare it as strings. */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/** Dates as shown to the user. */
	public static final SimpleDateFormat DATE = new SimpleDateFormat("dd MMM yyyy");
	/** One folder or book key per day. */
	public static final SimpleDateFormat DATE2 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	/** Dates as date fields and the server's from/to take them. */
	public static final SimpleDateFormat DATE3 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/** Sortable day, compared with convertTimeStamp(t, "yyyy-MM-dd") to find today's items. */
	public static final SimpleDateFormat YYMMDD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat TIMESTAMP = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	/** Number format of asCurrency; SplashScreen replaces it from the profile's settings. */
	public static NumberFormat df = new DecimalFormat("#,###");

	/** Font for all text when set (setAppFont, setSpannableFont). */
	public static Typeface defaultFont;

	public static final File downloadFolder = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	/**
	 * Button texts of the next dialog; setDialogText changes them and each dialog puts the defaults
	 * back once built. A null NEUTRAL shows no neutral button.
	 */
	public static String POSITIVE = Resources.getSystem().getString(android.R.string.ok);
	private static String NEUTRAL = null;
	private static String NEGATIVE = Resources.getSystem().getString(android.R.string.cancel);

	public static String s(int res, Object... args) {
		if (args.length == 0) {
			return MainApplication.baseContext.getString(res);
		}
		return MainApplication.baseContext.getString(res, args);
	}

	public static List<String> a(int res) {
		return Arrays.asList(MainApplication.baseContext.getResources().getStringArray(res));
	}

	public static String getResName(int res) {
		try {
			return MainApplication.baseContext.getResources().getResourceEntryName(res);
		} catch (Resources.NotFoundException e) {
			return "" + res;
		}
	}

	public static InputStream getAsset(String f) {
		try {
			return MainApplication.baseContext.getAssets().open(f);
		} catch (IOException e) {
			return null;
		}
	}

	private static Gson parser;

	/**
	 * Gson for server JSON and for everything the app stores. Printers keep their own class across
	 * a save: see ClassTypeAdapterFactory.
	 */
	public static Gson parser() {
		if (parser == null) {
			parser = new GsonBuilder()
					.registerTypeAdapterFactory(new ClassTypeAdapterFactory(GenericPrinter.class))
					.registerTypeAdapterFactory(new PostProcessFactory())
					.create();
		}
		return parser;
	}

	/**
	 * For a declared type that has subclasses (MultiPrinter keeps GenericPrinter subclasses in one
	 * list), an object of a subclass is written with its class name under "class", and read back
	 * as that class. JSON without "class", such as the server's, reads as the declared type.
	 */
	private static class ClassTypeAdapterFactory implements TypeAdapterFactory {
		private static final String CLASS = "class";
		private final Class<?> base;

		ClassTypeAdapterFactory(Class<?> base) {
			this.base = base;
		}

		@Override
		public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
			if (type.getRawType() != base) {
				return null;
			}
			final TypeAdapterFactory factory = this;
			final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
			return new TypeAdapter<T>() {
				@Override
				@SuppressWarnings("unchecked")
				public void write(JsonWriter out, T value) throws IOException {
					if (value == null) {
						out.nullValue();
						return;
					}
					Class<T> cls = (Class<T>) value.getClass();
					JsonElement tree = gson.getDelegateAdapter(factory, TypeToken.get(cls)).toJsonTree(value);
					if (cls != base && tree.isJsonObject()) {
						tree.getAsJsonObject().addProperty(CLASS, cls.getName());
					}
					elements.write(out, tree);
				}

				@Override
				@SuppressWarnings("unchecked")
				public T read(JsonReader in) throws IOException {
					JsonElement tree = elements.read(in);
					if (tree == null || tree.isJsonNull()) {
						return null;
					}
					Class<?> cls = base;
					if (tree.isJsonObject()) {
						JsonObject object = tree.getAsJsonObject();
						if (object.has(CLASS)) {
							try {
								Class<?> c = Class.forName(object.remove(CLASS).getAsString());
								if (base.isAssignableFrom(c)) {
									cls = c;
								}
							} catch (ClassNotFoundException e) {
								Log.w("PARSER:", Log.getStackTraceString(e));
							}
						}
					}
					return (T) gson.getDelegateAdapter(factory, TypeToken.get(cls)).fromJsonTree(tree);
				}
			};
		}
	}

	/**
	 * A model with a public postProcess() (PaymentItem, OrderItem) has it called once it is read,
	 * so that fields kept as JSON text (t_detail, note) are parsed.
	 */
	private static class PostProcessFactory implements TypeAdapterFactory {
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			final Method post;
			try {
				post = type.getRawType().getMethod("postProcess");
			} catch (NoSuchMethodException e) {
				return null;
			}
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					delegate.write(out, value);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					T value = delegate.read(in);
					if (value != null) {
						try {
							post.invoke(value);
						} catch (Exception e) {
							Log.w("PARSER:", Log.getStackTraceString(e));
						}
					}
					return value;
				}
			};
		}
	}

	/** Instances by class name or key, read from the default Paper book once. */
	private static final HashMap<String, Object> instances = new HashMap<String, Object>();

	private static synchronized <T> T load(Class<T> c, String key) {
		Object o = instances.get(key);
		if (o == null) {
			String json = Paper.book().read(key);
			if (json != null) {
				o = parser().fromJson(json, c);
				instances.put(key, o);
			}
		}
		return c.cast(o);
	}

	private static synchronized void save(Object o, String key) {
		instances.put(key, o);
		Paper.book().write(key, parser().toJson(o));
	}

	/**
	 * The stored instance of c, or a new one (kept in memory, stored by the next setInstance).
	 */
	public static synchronized <T> T get(Class<T> c) {
		return get(c, c.getName());
	}

	public static synchronized <T> T get(Class<T> c, String id) {
		T o = load(c, id);
		if (o == null) {
			try {
				Constructor<T> constructor = c.getDeclaredConstructor();
				constructor.setAccessible(true);
				o = constructor.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			instances.put(id, o);
		}
		return o;
	}

	/** The stored instance, or null when nothing was stored. */
	public static <T> T getInstance(Class<T> c) {
		return load(c, c.getName());
	}

	public static <T> T getInstance(Class<T> c, String id) {
		return load(c, id);
	}

	public static void setInstance(Object o) {
		save(o, o.getClass().getName());
	}

	public static void setInstance(Object o, String id) {
		save(o, id);
	}

	public static synchronized void deleteInstance(Class<?> c) {
		instances.remove(c.getName());
		Paper.book().delete(c.getName());
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.baseContext);
	}

	public static String getString(String k) {
		return getString(k, null);
	}

	public static String getString(String k, String def) {
		return preferences().getString(k, def);
	}

	public static void setString(String k, String v) {
		preferences().edit().putString(k, v).apply();
	}

	public static long getLong(String key) {
		return preferences().getLong(key, 0);
	}

	public static void setLong(String key, long value) {
		preferences().edit().putLong(key, value).apply();
	}

	private static SharedPreferences vars(Context c) {
		return c.getSharedPreferences("VAR", Context.MODE_PRIVATE);
	}

	/** Value stored by setVar under k, or null. */
	public static <T> T getVar(Context c, String k, Class<T> cls) {
		String json = vars(c).getString(k, null);
		return json == null ? null : parser().fromJson(json, cls);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getVar(String k, Class<?> cls, T def) {
		String json = vars(MainApplication.baseContext).getString(k, null);
		return json == null ? def : (T) parser().fromJson(json, cls);
	}

	public static void setVar(Context c, String k, Object v) {
		vars(c).edit().putString(k, parser().toJson(v)).apply();
	}

	public static void setVar(String k, Object v) {
		setVar(MainApplication.baseContext, k, v);
	}

	public static String streamToString(InputStream is) throws IOException {
		return streamToString(is, false);
	}

	/**
	 * With nl each line ends with "\n"; without it the lines are joined as they are.
	 */
	public static String streamToString(InputStream is, boolean nl) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				if (nl) {
					sb.append('\n');
				}
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	public static byte[] readFile(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Writes s to f, making f's folder first. */
	public static void saveString(String s, File f) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(s.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Saves b as PNG in downloadFolder, named by the current time. */
	public static File savePhoto(Bitmap b) throws IOException {
		return savePhoto(b, System.currentTimeMillis() + ".png");
	}

	public static File savePhoto(Bitmap b, String name) throws IOException {
		return savePhoto(b, new File(downloadFolder, name));
	}

	public static File savePhoto(Bitmap b, File f) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return f;
	}

	/** Writes the base64 image to the cache folder and returns its file:// address. */
	public static String base64toUri(String s) throws IOException {
		byte[] data = android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		File f = new File(MainApplication.baseContext.getCacheDir(), MD5(s));
		if (!f.exists()) {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		}
		return Uri.fromFile(f).toString();
	}

	public static String getRealPathFromURI(Context c, Uri u) {
		Cursor cursor = c.getContentResolver().query(u, new String[] { MediaStore.MediaColumns.DATA },
				null, null, null);
		if (cursor == null) {
			return u.getPath();
		}
		try {
			int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			return cursor.moveToFirst() ? cursor.getString(index) : u.getPath();
		} finally {
			cursor.close();
		}
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** The first argument that is not null, or null. */
	@SafeVarargs
	public static <T> T notNull(T... a) {
		for (T t : a) {
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@SafeVarargs
	public static <T> T sel(int i, T... vals) {
		return vals[i];
	}

	/** s cut to at most len characters. */
	public static String sub(String s, int len) {
		return s.length() > len ? s.substring(0, len) : s;
	}

	/** The parts that are neither null nor empty, joined by sep. */
	public static String join(String sep, String... parts) {
		return join(Arrays.asList(parts), sep);
	}

	public static String join(Collection<?> c, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Object o : c) {
			if (o == null || ("" + o).isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(sep);
			}
			sb.append(o);
		}
		return sb.toString();
	}

	public static MapBuilder map(String... keys) {
		return new MapBuilder(keys);
	}

	public static <K, V> Pair<K, V> p(K key, V value) {
		return new Pair<K, V>(key, value);
	}

	@SafeVarargs
	public static <K, V> Map<K, V> asMap(Pair<K, V>... pairs) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (Pair<K, V> p : pairs) {
			map.put(p.first, p.second);
		}
		return map;
	}

	public static <A, B> List<B> transList(List<A> l, MethodInterface<B, A> f) {
		List<B> out = new ArrayList<B>();
		for (A a : l) {
			out.add(f.invoke(a));
		}
		return out;
	}

	public static <T> List<T> synchronizedList() {
		return Collections.synchronizedList(new ArrayList<T>());
	}

	public static String asCurrency(double d) {
		return asCurrency(d, s(R.string.rp) + " ");
	}

	/** cur followed by d in df, e.g. ("Rp -", 5000) gives "Rp -5,000". */
	public static String asCurrency(double d, String cur) {
		return cur + df.format(d);
	}

	public static String asCurrency(Number d) {
		return asCurrency(d.doubleValue());
	}

	public static String asCurrency(Number d, String cur) {
		return asCurrency(d.doubleValue(), cur);
	}

	public static String asCurrency(String d) {
		return asCurrency(d, s(R.string.rp) + " ");
	}

	/** Text that is not a number is returned as it is. */
	public static String asCurrency(String d, String cur) {
		try {
			return asCurrency(Double.parseDouble(d), cur);
		} catch (NumberFormatException e) {
			return d;
		}
	}

	/**
	 * Reformats a dateFormat timestamp with fmt; an empty fmt gives "dd/MM/yy HH:mm". A timestamp
	 * that does not parse is returned as it is.
	 */
	public static String convertTimeStamp(String ts, String fmt) {
		try {
			return new SimpleDateFormat(isEmpty(fmt) ? "dd/MM/yy HH:mm" : fmt).format(dateFormat.parse(ts));
		} catch (Exception e) {
			return ts;
		}
	}

	public static String SHA1(String s) {
		return hash("SHA-1", s);
	}

	public static String MD5(String s) {
		return hash("MD5", s);
	}

	private static String hash(String algorithm, String s) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
			return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final Random random = new Random();
	private static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String uniqueId() {
		return UUID.randomUUID().toString();
	}

	/** len random letters and digits. */
	public static String uniqueId(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		return sb.toString();
	}

	/** url ready for "&name=value" to be appended. */
	public static String normalizeUrl(String s) {
		return s.contains("?") ? s : s + "?";
	}

	public static boolean isPrimitive(Class<?> c) {
		return c.isPrimitive() || c == Integer.class || c == Long.class || c == Double.class
				|| c == Float.class || c == Short.class || c == Byte.class || c == Boolean.class
				|| c == Character.class;
	}

	public static Object toPrimitive(String s, Class<?> c) {
		if (c == Integer.class || c == int.class)
			return Integer.valueOf(s);
		if (c == Long.class || c == long.class)
			return Long.valueOf(s);
		if (c == Double.class || c == double.class)
			return Double.valueOf(s);
		if (c == Float.class || c == float.class)
			return Float.valueOf(s);
		if (c == Short.class || c == short.class)
			return Short.valueOf(s);
		if (c == Byte.class || c == byte.class)
			return Byte.valueOf(s);
		if (c == Boolean.class || c == boolean.class)
			return Boolean.valueOf(s);
		if (c == Character.class || c == char.class)
			return s.charAt(0);
		return s;
	}

	/** Logs the current stack under the tag s. */
	public static void trace(String s) {
		Log.w(s, Log.getStackTraceString(new Throwable(s)));
	}

	public static boolean isTablet(Context c) {
		return (c.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int screenWidth(Context c) {
		return c.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screenHeight(Context c) {
		return c.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dpTOPx(Context c, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				c.getResources().getDisplayMetrics()));
	}

	public static float dpToPx(Resources r, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public static int spToPx(Context c, int sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				c.getResources().getDisplayMetrics()));
	}

	/**
	 * The device id the server binds an account to: the IMEI, or ANDROID_ID where the phone does not
	 * give it.
	 */
	@SuppressWarnings({ "deprecation", "MissingPermission", "HardwareIds" })
	public static String getImei() {
		Context c = MainApplication.baseContext;
		String id = null;
		try {
			id = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			Log.w("IMEI:", "" + e);
		}
		if (isEmpty(id)) {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/** Names of the Google accounts on the device. */
	@SuppressWarnings("MissingPermission")
	public static List<String> getGoogleId(Context c) {
		List<String> ids = new ArrayList<String>();
		for (Account account : AccountManager.get(c).getAccountsByType("com.google")) {
			ids.add(account.name);
		}
		return ids;
	}

	/** Sends the user to the date settings while automatic time is off. */
	@SuppressWarnings("deprecation")
	public static void cekAutoTime(Context c) {
		int auto = Build.VERSION.SDK_INT >= 17
				? Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 1)
				: Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 1);
		if (auto == 0) {
			Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
			if (!(c instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			c.startActivity(intent);
		}
	}

	private static int notifId = (int) (System.currentTimeMillis() & 0xffffff);

	/**
	 * Shows a notification with the given Notification.DEFAULT_* flags and returns its id, which
	 * NotificationManager.cancel takes.
	 */
	public static synchronized int createNotif(Context c, String title, String text, int defaults) {
		String channel = "default";
		NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(channel,
					c.getApplicationInfo().loadLabel(c.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		int id = ++notifId;
		manager.notify(id, new NotificationCompat.Builder(c, channel)
				.setSmallIcon(c.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setDefaults(defaults)
				.build());
		return id;
	}

	public static void openLink(Context c, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(c instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		c.startActivity(intent);
	}

	/**
	 * Opens a mail app with the message and attachment. Returns false when none can be started.
	 */
	public static boolean sendEmail(Context c, String to, String subject, String body, File attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (!isEmpty(to)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		}
		Intent chooser = Intent.createChooser(intent, subject);
		if (!(c instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			c.startActivity(chooser);
			return true;
		} catch (Exception e) {
			Log.w("EMAIL:", Log.getStackTraceString(e));
			return false;
		}
	}

	/** Camera photo, scaled to fit width x height when those are set. */
	public static void takePicture(Activity a, int width, int height, final ReturnInterface<Bitmap> ri) {
		final int w = width, h = height;
		Model.startActivityForResult(a, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new Duet<Integer, Intent>() {
			@Override
			public void get(Integer resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					if (bitmap != null) {
						ri.get(fit(bitmap, w, h));
					}
				}
			}
		});
	}

	/** Picked image, decoded at about width x height when those are set. */
	public static void openGallery(final Activity a, int width, int height, final ReturnInterface<Bitmap> ri) {
		final int w = width, h = height;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		Model.startActivityForResult(a, intent, new Duet<Integer, Intent>() {
			@Override
			public void get(Integer resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						InputStream in = a.getContentResolver().openInputStream(data.getData());
						BitmapFactory.decodeStream(in, null, options);
						in.close();
						options.inSampleSize = 1;
						while (w > 0 && h > 0 && options.outWidth / (options.inSampleSize * 2) >= w
								&& options.outHeight / (options.inSampleSize * 2) >= h) {
							options.inSampleSize *= 2;
						}
						options.inJustDecodeBounds = false;
						in = a.getContentResolver().openInputStream(data.getData());
						Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
						in.close();
						if (bitmap != null) {
							ri.get(fit(bitmap, w, h));
						}
					} catch (IOException e) {
						Log.e("Image:", Log.getStackTraceString(e));
					}
				}
			}
		});
	}

	private static Bitmap fit(Bitmap b, int width, int height) {
		if (width <= 0 || height <= 0 || (b.getWidth() <= width && b.getHeight() <= height)) {
			return b;
		}
		float scale = Math.min(width / (float) b.getWidth(), height / (float) b.getHeight());
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
				Math.max(1, Math.round(b.getHeight() * scale)), true);
	}

	public static void getVideo(Activity a, final ReturnInterface<Uri> ri) {
		Model.startActivityForResult(a, new Intent(MediaStore.ACTION_VIDEO_CAPTURE), new Duet<Integer, Intent>() {
			@Override
			public void get(Integer resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					ri.get(data.getData());
				}
			}
		});
	}

	/** Runs r on a new thread and returns the thread. */
	public static Thread loadTask(Context c, final Runnable r) {
		Thread thread = new Thread(r);
		thread.start();
		return thread;
	}

	public static boolean isRunning(Activity a) {
		return a != null && !a.isFinishing() && (Build.VERSION.SDK_INT < 17 || !a.isDestroyed());
	}

	/**
	 * Maps each id entry name (R.id.send gives "send") to the views that carry it, v included, in
	 * tree order. The rows inside an AdapterView belong to their adapter and are left out.
	 */
	public static HashMap<String, List<View>> getViewsID(View v) {
		HashMap<String, List<View>> map = new LinkedHashMap<String, List<View>>();
		addViewsID(v, map);
		return map;
	}

	private static void addViewsID(View v, HashMap<String, List<View>> map) {
		if (v.getId() != View.NO_ID) {
			try {
				String name = v.getResources().getResourceEntryName(v.getId());
				List<View> list = map.get(name);
				if (list == null) {
					map.put(name, list = new ArrayList<View>());
				}
				list.add(v);
			} catch (Resources.NotFoundException e) {
				// an id made at run time has no name
			}
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				addViewsID(vg.getChildAt(i), map);
			}
		}
	}

	/** Every view below vg. */
	public static List<View> getAllView(ViewGroup vg) {
		List<View> list = new ArrayList<View>();
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			list.add(v);
			if (v instanceof ViewGroup) {
				list.addAll(getAllView((ViewGroup) v));
			}
		}
		return list;
	}

	/** Layout params for a child of v (a list's header or footer). */
	public static ViewGroup.LayoutParams generateLayoutParams(View v) {
		if (v instanceof AbsListView) {
			return new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Sets the public int field param ("width", "height") of v's layout params. */
	public static void setParam(View v, String param, int value) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		try {
			lp.getClass().getField(param).setInt(lp, value);
		} catch (Exception e) {
			Log.w("PARAM:", Log.getStackTraceString(e));
			return;
		}
		v.setLayoutParams(lp);
	}

	/** Calls ri once, after v's next layout. */
	public static <T extends View> void onViewUp(final T v, final ReturnInterface<T> ri) {
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				ri.get(v);
			}
		});
	}

	/** True when the screen point (x, y) falls on v. */
	public static boolean isInside(View v, float x, float y) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return x >= location[0] && x < location[0] + v.getWidth() && y >= location[1]
				&& y < location[1] + v.getHeight();
	}

	public static void closeKeyboard(View v) {
		if (v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void closeKeyboard(Activity a) {
		if (a == null) {
			return;
		}
		View v = a.getCurrentFocus();
		closeKeyboard(v != null ? v : a.getWindow().getDecorView());
	}

	public static void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Sets f on every TextView in v. */
	public static void setAppFont(View v, Typeface f) {
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			t.setTypeface(f, t.getTypeface() != null ? t.getTypeface().getStyle() : Typeface.NORMAL);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setAppFont(vg.getChildAt(i), f);
			}
		}
	}

	private static class FontSpan extends MetricAffectingSpan {
		private final Typeface tf;

		FontSpan(Typeface tf) {
			this.tf = tf;
		}

		@Override
		public void updateDrawState(TextPaint p) {
			p.setTypeface(tf);
		}

		@Override
		public void updateMeasureState(TextPaint p) {
			p.setTypeface(tf);
		}
	}

	/** text drawn in tf; with no tf, text as it is. */
	public static CharSequence font(CharSequence text, Typeface tf) {
		if (tf == null || text == null) {
			return text;
		}
		SpannableString s = new SpannableString(text);
		s.setSpan(new FontSpan(tf), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static CharSequence setSpannableFont(String s) {
		return font(s, defaultFont);
	}

	private static final int[] PRESSED = { android.R.attr.state_pressed };
	private static final int[] FOCUSED = { android.R.attr.state_focused };
	private static final int[] SELECTED = { android.R.attr.state_selected };
	private static final int[] ACTIVATED = { android.R.attr.state_activated };

	/** c with color as its default; pressed, focused and selected keep c's own colors. */
	public static ColorStateList getColorSelector(ColorStateList c, int color) {
		boolean stateful = c != null && c.isStateful();
		int[][] states = { PRESSED, FOCUSED, SELECTED, {} };
		int[] colors = new int[states.length];
		for (int i = 0; i < states.length - 1; i++) {
			colors[i] = stateful ? c.getColorForState(states[i], color) : color;
		}
		colors[states.length - 1] = color;
		return new ColorStateList(states, colors);
	}

	public static void setColor(TextView t, int color) {
		t.setTextColor(getColorSelector(t.getTextColors(), color));
	}

	/** Background of v in color, darker while pressed, selected or activated. */
	@SuppressWarnings("deprecation")
	public static void setItemSelector(View v, int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		int dark = Color.HSVToColor(Color.alpha(color), hsv);
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED, new ColorDrawable(dark));
		states.addState(SELECTED, new ColorDrawable(dark));
		states.addState(ACTIVATED, new ColorDrawable(dark));
		states.addState(new int[] {}, new ColorDrawable(color));
		v.setBackgroundDrawable(states);
	}

	/** The icon in color, lighter while pressed. */
	public static Drawable setSelector(int icon, int color) {
		Context c = MainApplication.baseContext;
		Drawable normal = ContextCompat.getDrawable(c, icon).mutate();
		normal.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		Drawable pressed = ContextCompat.getDrawable(c, icon).mutate();
		pressed.setColorFilter((color & 0x00ffffff) | 0x80000000, PorterDuff.Mode.SRC_IN);
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED, pressed);
		states.addState(new int[] {}, normal);
		return states;
	}

	/** The drawable res, tinted with color while pressed, focused or selected. */
	public static Drawable setSelector2(int res, int color) {
		Context c = MainApplication.baseContext;
		Drawable tinted = ContextCompat.getDrawable(c, res).mutate();
		tinted.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED, tinted);
		states.addState(FOCUSED, tinted);
		states.addState(SELECTED, tinted);
		states.addState(new int[] {}, ContextCompat.getDrawable(c, res));
		return states;
	}

	/** Marks setBack's layer, so a background is wrapped once. */
	private static class BackDrawable extends LayerDrawable {
		BackDrawable(Drawable[] layers) {
			super(layers);
		}
	}

	/**
	 * Gives v a darker look while pressed, over the background it already has.
	 */
	@SuppressWarnings("deprecation")
	public static void setBack(View v) {
		Drawable background = v.getBackground();
		if (background instanceof BackDrawable) {
			return;
		}
		StateListDrawable touch = new StateListDrawable();
		touch.addState(PRESSED, new ColorDrawable(0x33000000));
		touch.addState(new int[] {}, new ColorDrawable(0));
		v.setBackgroundDrawable(new BackDrawable(background != null
				? new Drawable[] { background, touch } : new Drawable[] { touch }));
	}

	/** v is half transparent while touched; clicks pass on. */
	public static void touchAlpha(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(0.5f);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					view.setAlpha(1f);
					break;
				}
				return false;
			}
		});
	}

	/** Fades v in (show) or out and away. */
	public static void toogleAnimation(final View v, boolean show) {
		v.animate().cancel();
		if (show) {
			v.setAlpha(0f);
			v.setVisibility(View.VISIBLE);
			v.animate().alpha(1f).setDuration(200).setListener(null);
		} else {
			v.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
				@Override
				public void run() {
					v.setVisibility(View.GONE);
					v.setAlpha(1f);
				}
			});
		}
	}

	/**
	 * Lets the window draw under a translucent status bar and returns the view to put a background
	 * in, or null where the platform has no translucent status bar.
	 */
	public static ViewGroup setTranslucent(Activity a) {
		if (Build.VERSION.SDK_INT < 19) {
			return null;
		}
		a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		return (ViewGroup) a.getWindow().getDecorView();
	}

	/** One row model per image in res, each showing its image in the view id of layout. */
	public static List<Model> dummy_m(int layout, int id, Integer[] res) {
		List<Model> list = new ArrayList<Model>();
		G g = new G(layout, id);
		for (Integer r : res) {
			list.add(g.i(r));
		}
		return list;
	}

	/** Toast from any thread. */
	public static void toast(final Context c, final String msg) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c != null ? c : MainApplication.baseContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void setDialogText(String ok, String neutral, String cancel) {
		POSITIVE = ok;
		NEUTRAL = neutral;
		NEGATIVE = cancel;
	}

	private static void resetDialogText() {
		setDialogText(Resources.getSystem().getString(android.R.string.ok), null,
				Resources.getSystem().getString(android.R.string.cancel));
	}

	private static AlertDialog.Builder builder(Context c, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		if (!isEmpty(title)) {
			builder.setTitle(setSpannableFont(title));
		}
		return builder;
	}

	/** Inflates layout and binds m to it. */
	private static View modelView(Context c, Model m, int layout) {
		Context themed = m.getTheme(layout) > 0 ? new ContextThemeWrapper(c, m.getTheme(layout)) : c;
		View view = LayoutInflater.from(themed).inflate(layout, null);
		if (defaultFont != null) {
			setAppFont(view, defaultFont);
		}
		m.getData(view, 0);
		return view;
	}

	/** Shows d as m's current dialog, so m's clickfinish and closeDialog close it. */
	private static Dialog showModel(Context c, Model m, Dialog d) {
		m.setCurrentDialog(d);
		m.setUpDialog(c, d);
		d.show();
		return d;
	}

	/** m shown on layout; the layout's own buttons drive it. */
	public static Dialog createDialog(Context c, Model m, int layout, String title) {
		View view = modelView(c, m, layout);
		return showModel(c, m, builder(c, title).setView(view).create());
	}

	/** m shown on layout with OK and Cancel; OK passes the form's data (Model.getItem) to onOk. */
	public static Dialog createDialog(Context c, Model m, int layout,
			final ReturnInterface<HashMap<String, Object>> onOk) {
		final View view = modelView(c, m, layout);
		AlertDialog.Builder builder = builder(c, null).setView(view)
				.setPositiveButton(POSITIVE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) {
							onOk.get(Model.getItem(view));
						}
					}
				}).setNegativeButton(NEGATIVE, null);
		resetDialogText();
		return showModel(c, m, builder.create());
	}

	/** m shown on layout with OK and Cancel; OK passes the dialog's view to onOk. */
	public static Dialog createDialog(Context c, Model m, int layout, String title,
			final ReturnInterface<View> onOk) {
		final View view = modelView(c, m, layout);
		AlertDialog.Builder builder = builder(c, title).setView(view)
				.setPositiveButton(POSITIVE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) {
							onOk.get(view);
						}
					}
				}).setNegativeButton(NEGATIVE, null);
		resetDialogText();
		return showModel(c, m, builder.create());
	}

	/** v in a dialog, with an OK button when ok is given and a Cancel button when cancel is. */
	public static Dialog createDialog(Context c, View v, String title, final Runnable ok, final Runnable cancel) {
		AlertDialog.Builder builder = builder(c, title).setView(v);
		if (ok != null) {
			builder.setPositiveButton(POSITIVE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ok.run();
				}
			});
		}
		if (cancel != null) {
			builder.setNegativeButton(NEGATIVE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel.run();
				}
			});
		}
		resetDialogText();
		Dialog d = builder.create();
		d.show();
		return d;
	}

	/** msg with OK, which runs ok, and Cancel. */
	public static Dialog confirmDialog(Context c, String msg, final Runnable ok) {
		AlertDialog.Builder builder = builder(c, null).setMessage(setSpannableFont(msg))
				.setPositiveButton(POSITIVE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ok != null) {
							ok.run();
						}
					}
				}).setNegativeButton(NEGATIVE, null);
		resetDialogText();
		Dialog d = builder.create();
		d.show();
		return d;
	}

	/** ri gets true for ok and false for cancel. */
	public static Dialog showConfirmationDialog(Context c, String msg, String ok, String cancel,
			final ReturnInterface<Boolean> ri) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ri.get(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		Dialog d = builder(c, null).setMessage(setSpannableFont(msg)).setPositiveButton(ok, listener)
				.setNegativeButton(cancel, listener).create();
		d.show();
		return d;
	}

	/**
	 * Three buttons: ri gets 1 for b1, 2 for b2 and 3 for b3, or -1 when the dialog is cancelled. An
	 * empty text hides its button.
	 */
	public static Dialog showConfirmationDialog(Context c, String msg, final ReturnInterface<Integer> ri,
			String b1, String b2, String b3) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ri.get(which == DialogInterface.BUTTON_POSITIVE ? 1
						: which == DialogInterface.BUTTON_NEGATIVE ? 2 : 3);
			}
		};
		Dialog d = builder(c, null).setMessage(setSpannableFont(msg)).setPositiveButton(b1, listener)
				.setNegativeButton(b2, listener).setNeutralButton(b3, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ri.get(-1);
					}
				}).create();
		d.show();
		return d;
	}

	public static Dialog showEditDialog(Context c, String title, String init, final ReturnInterface<String> ri) {
		return showEditDialog(c, title, init, 0, onPositive(ri));
	}

	public static Dialog showEditDialog(Context c, String title, int inputType, final ReturnInterface<String> ri) {
		return showEditDialog(c, title, "", inputType, onPositive(ri));
	}

	public static Dialog showEditDialog(Context c, String title, int inputType, Duet<String, Integer> ri) {
		return showEditDialog(c, title, "", inputType, ri);
	}

	public static Dialog showEditDialog(Context c, String title, String init, Duet<String, Integer> ri) {
		return showEditDialog(c, title, init, 0, ri);
	}

	private static Duet<String, Integer> onPositive(final ReturnInterface<String> ri) {
		return new Duet<String, Integer>() {
			@Override
			public void get(String text, Integer which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					ri.get(text);
				}
			}
		};
	}

	/**
	 * A text field starting at init, with the InputType inputType when it is set. ri gets the text
	 * and the DialogInterface.BUTTON_* that was pressed.
	 */
	public static Dialog showEditDialog(Context c, String title, String init, int inputType,
			final Duet<String, Integer> ri) {
		final EditText edit = new EditText(c);
		edit.setId(android.R.id.edit);
		edit.setInputType(inputType != 0 ? inputType : InputType.TYPE_CLASS_TEXT);
		edit.setSingleLine(true);
		if (init != null) {
			edit.setText(init);
			edit.setSelection(edit.getText().length());
		}
		FrameLayout frame = new FrameLayout(c);
		int pad = dpTOPx(c, 20);
		frame.setPadding(pad, pad / 2, pad, 0);
		frame.addView(edit);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ri != null) {
					ri.get(edit.getText().toString(), which);
				}
			}
		};
		AlertDialog.Builder builder = builder(c, title).setView(frame)
				.setPositiveButton(POSITIVE, listener).setNegativeButton(NEGATIVE, listener);
		if (NEUTRAL != null) {
			builder.setNeutralButton(NEUTRAL, listener);
		}
		resetDialogText();
		Dialog d = builder.create();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		d.show();
		return d;
	}

	/** A list of vals; a choice goes to ri and closes the dialog. */
	@SafeVarargs
	public static <T> Dialog chooseDialog1(Context c, String title, ReturnInterface<T> ri, T... vals) {
		return chooseDialog1(c, title, ri, Arrays.asList(vals));
	}

	public static <T> Dialog chooseDialog1(Context c, String title, final ReturnInterface<T> ri, final List<T> vals) {
		CharSequence[] items = new CharSequence[vals.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = setSpannableFont("" + vals.get(i));
		}
		Dialog d = builder(c, title).setItems(items, choice(ri, vals)).create();
		d.show();
		return d;
	}

	/** Hands the chosen one of vals to ri. */
	private static <T> DialogInterface.OnClickListener choice(final ReturnInterface<T> ri, final List<T> vals) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ri != null) {
					ri.get(vals.get(which));
				}
			}
		};
	}

	/** Like chooseDialog1, each row being the model shown on layout. */
	public static <T extends Model> Dialog chooseDialog2(Context c, String title, final int layout,
			final ReturnInterface<T> ri, final List<T> vals) {
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return vals.size();
			}

			@Override
			public Object getItem(int position) {
				return vals.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return vals.get(position).getListView(convertView, layout, position, parent);
			}
		};
		Dialog d = builder(c, title).setAdapter(adapter, choice(ri, vals)).create();
		d.show();
		return d;
	}

	/** A spinning progress dialog with msg, or null when it cannot be shown. */
	public static ProgressDialog showLoading(Context c, String msg) {
		try {
			return ProgressDialog.show(c, null, msg, true);
		} catch (Exception e) {
			Log.w("LOADING:", Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Runs task on a new thread behind a progress bar; task reports its progress from 0 to 1
	 * through the ReturnInterface it gets. The bar closes when task ends.
	 */
	public static void showLoading(Activity a, String msg, final ReturnInterface<ReturnInterface<Double>> task) {
		final ProgressDialog dialog = new ProgressDialog(a);
		dialog.setMessage(msg);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
		final ReturnInterface<Double> progress = new ReturnInterface<Double>() {
			@Override
			public void get(final Double value) {
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						dialog.setProgress((int) (value * 100));
					}
				});
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {
					task.get(progress);
				} finally {
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								// the activity may be gone
							}
						}
					});
				}
			}
		}.start();
	}

	/** A progress dialog that closes when its activity pauses. */
	public static ProgressDialog loadUntilPause(Context c, String msg) {
		final ProgressDialog dialog = ProgressDialog.show(c, null, msg, true);
		final Activity activity = Model.getActivity(c);
		final Application app = MainApplication.baseContext;
		app.registerActivityLifecycleCallbacks(new ActCallback() {
			@Override
			public void onActivityPaused(Activity act) {
				if (act == activity) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// already gone
					}
					app.unregisterActivityLifecycleCallbacks(this);
				}
			}
		});
		return dialog;
	}
}
