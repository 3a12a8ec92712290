/*
 * Sends one HTTP call to the app's JSON API and turns the reply into an object of type cls, with
 * several ways to run that call off the main thread and a saved queue that retries calls until
 * they succeed. A caller configures an instance with the fluent setters (path, format arguments,
 * form fields, certificate, profile) and then calls request(). request() chooses GET or multipart
 * POST, adds profile headers and a timezone header, runs the call with OkHttp, and passes the body
 * to toObj, which reads a Status envelope before parsing the payload. Each send clears data, data2
 * and param, so an instance must be set up again before it is reused. The static
 * persistentRequests queue and pendingThread are shared by all instances and are read and changed
 * while holding the Request.class lock.
 */
package com.bi;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.bi.model.LoadModel;
import com.bi.model.Model;
import com.bi.util.CustomMultiPartEntity;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Profile;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * The type parameter is the class the JSON reply is parsed into. Cloneable lets copy() start from
 * a field-by-field clone.
 */
public class Request<T> implements Cloneable {
    /**
     * These are the values of the type field. See request() for how they choose the HTTP method.
     */
    public static final int GET = 2;
    public static final int POST = 1;
    /**
     * Both messages are read from string resources once, when the class loads.
     */
    public static final String ERROR_CON = Ut.s(R.string.con_err);
    public static final String ERROR_API = Ut.s(R.string.server_err);
    public static CookieStore cookieStore;
    /**
     * This is the single thread that drains persistentRequests. It is null when no such thread is
     * running, and it is only read or set under the Request.class lock.
     */
    public static Thread pendingThread;
    /**
     * The queue is loaded lazily with Util.getVar and saved again after every change. The head
     * entry is retried until a send succeeds.
     */
    public static ArrayList<Request> persistentRequests;
    private static Status LAST_ERROR;
    /**
     * Each update thread is keyed by the object it fills, so an object gets at most one thread at
     * a time. Access is guarded by locking the map itself.
     */
    public transient HashMap<T, Thread> threadMap = new HashMap<>();
    public String url;
    public transient Class<T> cls;
    /**
     * This is the body or query map. set(Map) replaces it, request() merges data2 into it, and the
     * map is dropped after every send.
     */
    public Map<String, Object> data;
    /**
     * Single fields added with set(name, v) go here. They are merged into data at send time and
     * override data's values for the same keys.
     */
    public Map<String, Object> data2;
    /**
     * These are the String.format arguments for url, already URL-encoded by put().
     */
    public String[] param;
    public boolean print_error = true;
    public int type = POST;
    /**
     * This is a raw resource id of an X.509 certificate. Zero means the default TLS setup is used.
     */
    public int cert_id;
    protected transient Context ctx;
    public transient Thread process;
    public transient Profile profile;
    /**
     * These fields come from the device-wide TrafficStats counters and System.nanoTime(). The
     * upload values are set only by the Apache entity listener; the download values are finished
     * in streamToString.
     */
    public long uploadTime, byteUploaded, downloadTime, byteDownloaded;
    /**
     * This listener receives upload progress and the final result of a queued persistent request.
     */
    public PersistentListener listener;
    /**
     * This is the host used when no "base_url" instance is stored. setBase changes it for this
     * instance only.
     */
    private String BASE_URL = API.BASE_URL;

    /**
     * Only the raw class of the token is kept, so its type arguments are lost. Use toObj with a
     * TypeToken to keep the full generic type.
     */
    public Request(String url, TypeToken<T> cls) {
        this.url = url;
        this.cls = (Class<T>) cls.getRawType();
    }

    public Request(String url, Class<T> cls) {
        this.url = url;
        this.cls = cls;
    }

    /**
     * This constructor leaves url and cls null. copy() falls back to it when clone() throws.
     */
    public Request() {

    }

    public Request<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public Request<T> setBase(String base) {
        setBaseUrl(base);
        return this;
    }

    public Request<T> setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * The map is copied, so later changes to the caller's map do not reach this request. Any
     * earlier data is replaced.
     */
    public Request<T> set(Map<String, Object> data) {
        this.data = new HashMap<>(data);
        return this;
    }

    /**
     * clone() is shallow. Both maps get their own copies so that request() on the copy, which
     * merges into data and then clears it, leaves this instance's fields unchanged. The param
     * array and all other references stay shared. The fallback instance has only the two maps set.
     */
    public Request<T> copy() {
        Request<T> copy;
        try {
            copy = (Request<T>) clone();
        } catch (Exception e) {
            copy = new Request<>();
        }
        if (data != null)
            copy.data = new HashMap<>(data);
        if (data2 != null)
            copy.data2 = new HashMap<>(data2);
        return copy;
    }

    /**
     * The array is kept as given and encoded in place, so an array the caller passed in is changed
     * as well. For example, put("a b") stores "a%20b".
     */
    public Request<T> put(String... args) {
        param = args;
        for (int i = 0; i < args.length; i++) {
            args[i] = Uri.encode(args[i]);
        }
        return this;
    }


    public Request<T> printError(boolean print) {
        print_error = print;
        return this;
    }

    public Request<T> setCert(int cert_id) {
        this.cert_id = cert_id;
        return this;
    }

    /**
     * Mode 0 means that, when ctx is not null, the request runs inside a LoadModel screen.
     */
    public Object requestAsync(Context ctx, Util.ReturnInterface<T> s) {
        return requestAsync(ctx, s, 0);
    }

    /**
     * With no context the request always runs on a plain background thread.
     */
    public Object requestAsync() {
        return requestAsync(null, null, 0);
    }

    /**
     * The int argument here is the run mode, not the HTTP method field it shadows. A null ctx
     * means a background thread, whatever the mode. Otherwise 0 runs the call in a LoadModel
     * screen, 1 uses Util.loadTask, and 2 shows a ProgressDialog and uses a thread. Any other mode
     * sends nothing and returns null. The return value is the thread, model, runnable or dialog
     * that was started.
     */
    public Object requestAsync(Context ctx, final Util.ReturnInterface<T> result, int type) {
        this.ctx = ctx;
        if (ctx == null) {
            // only one background request at a time
            if (process != null)
                return null;
            // Without a context, while a previous background call on this instance is still
            // running, the method returns null and the callback is never called.
            process = new Thread() {
                public void run() {
                    T out = request();
                    if (result != null) result.get(out);
                    // process is cleared only after the callback returns. A callback that calls
                    // requestAsync() again on this instance without a context therefore gets null.
                    process = null;
                    Request.this.ctx = null;
                }
            };
            process.start();
            return process;
        } else if (type == 0) {
            LoadModel model = new LoadModel(ctx) {
                protected boolean load(Util.ReturnInterface<Integer> s) {
                    T out = request();
                    if (result != null) result.get(out);
                    Request.this.ctx = null;
                    return true;
                }
            };
            model.showAsActivity(ctx);
            return model;
        } else if (type == 1) {
            Runnable r = new Runnable() {
                public void run() {
                    T out = request();
                    if (result != null) result.get(out);
                    Request.this.ctx = null;
                }
            };
            Util.loadTask(ctx, r);
            return r;
        } else if (type == 2) {
            // The dialog is created on the calling thread, while the network call runs on the new
            // thread.
            final ProgressDialog dialog = ProgressDialog.show(new ContextThemeWrapper(ctx, R.style.Base_Theme_AppCompat_Light_Dialog), Ut.s(R.string.connecting), Ut.s(R.string.waiting), true);
            new Thread() {
                public void run() {
                    try {
                        T out = request();
                        if (result != null) result.get(out);
                        Request.this.ctx = null;
                    } finally {
                        // The dialog is cancelled in finally, 100 ms later on the main thread, so
                        // it goes away even when the request or the callback throws. Errors from
                        // cancelling it are ignored.
                        Ut.mainThread.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                }
                            }
                        }, 100);
                    }
                }
            }.start();
            return dialog;
        }
        return null;
    }

    /**
     * This runs the call synchronously on the calling thread, so it must not be called on
     * Android's main thread. It returns null on any failure.
     */
    public T request() {
        String url = this.url;
        // The counters are zeroed so that each send reports only its own traffic.
        uploadTime = byteUploaded = downloadTime = byteDownloaded = 0;
        // Both CONNECTION broadcasts send true. The second one is scheduled only after the send
        // did not throw, because it sits inside try.
        SimpleReceiver.broadcast(App.baseContext, "CONNECTION", true);
        T result = null;
        try {
            // For example, url "user/%s/detail" with param {"42"} becomes "user/42/detail".
            if (param != null && param.length > 0)
                url = String.format(this.url, (Object[]) param);
            Log.w("Response:URL:", getTag() + "");
            if (data2 != null) {
                if (data == null)
                    data = new HashMap<>();
                data.putAll(data2);
            }
            // If type is POST, the call is a POST. If type is GET, it is a GET even when data is
            // set, and data goes into the query. For any other value the call is a POST when data
            // exists and a GET otherwise.
            if (type != GET && data != null || type == POST) {
                if (data == null)
                    data = new HashMap<>();
                // The profile's user fields are added only to POST bodies. A GET gets only the
                // header setup.
                setUp(data);
                result = postUrl(url, data, cls);
            } else
                result = getUrl(url, cls);
            Ut.timer.schedule(new TimerTask() {
                public void run() {
                    SimpleReceiver.broadcast(App.baseContext, "CONNECTION", true);
                }
            }, 1000);
        } catch (Exception e) {
            // postUrl and getUrl catch their own errors and return null. This block sees
            // exceptions thrown before them, such as a String.format mismatch between url and
            // param.
            Log.w("Response:E:" + url, Log.getStackTraceString(e));
            if (print_error && ctx != null)
                Util.toast(ctx, "Can't connect to server please check your internet connection and tries again !");
        } finally {
            // The send uses up its configuration. A retry must set data and param again or start
            // from copy(), as startPendingRequest does.
            data = null;
            data2 = null;
            param = null;

        }
        return result;
    }

    /**
     * The profile set with setProfile takes precedence over Profile.getCurrent(). User data is
     * added only when that profile is signed in.
     */
    public void setUp(Map<String, Object> data) {
        if (data == null)
            data = new HashMap<String, Object>();
        Profile pr = this.profile != null ? this.profile : Profile.getCurrent();
        if (pr.isSignin()) {
            pr.setUserData(data);
        }
    }

    public Request<T> context(Context ctx) {
        this.ctx = ctx;
        return this;
    }

    /**
     * A null value removes the key from data2 only. A value already in data for that key is left
     * in place.
     */
    public Request<T> set(String name, Object v) {
        if (data2 == null)
            data2 = new HashMap<>();
        if (v != null)
            data2.put(name, v);
        else
            data2.remove(name);
        return this;
    }

    public Request<T> clear() {
        data = null;
        data2 = null;
        return this;
    }

    /**
     * The timeout and retry fields are not applied to GET calls, so OkHttp's defaults are used.
     */
    public T getUrl(String url, Class<T> cls) {
        try {
            SSLSocketFactory sf = getSSl(App.baseContext, cert_id);
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            OkHttpClient c = client.build();
            // A custom socket factory is used only when cert_id is not zero and getSSl could build
            // one.
            if (sf != null) c = c.newBuilder().sslSocketFactory(sf).build();
            Log.w("Response:BASE:" + getTag(), "" + getBaseUrl());
            // A GET carries its parameters in the query.
            HttpUrl.Builder query = HttpUrl.parse(getBaseUrl() + url).newBuilder();
            // Each value is converted with "" + value, so {"page": 2} adds ?page=2 and a null
            // value becomes the text "null".
            if (data != null)
                for (Map.Entry<String, Object> e : data.entrySet())
                    query.addQueryParameter(e.getKey(), "" + e.getValue());
            okhttp3.Request request = setUp(new okhttp3.Request.Builder()).url(query.build())
                    .get().build();
            Log.w("Response:Post:Header:2" + getTag(), ":" + request.headers());
            Log.w("Response:Post:Param:" + getTag(), ":" + Ut.parser().toJson(data));
            // The body is read whatever the HTTP status is. toObj decides success from the JSON
            // content.
            Response response = c.newCall(request).execute();
            return toObj(response.body().byteStream());
        } catch (Exception e) {
            Log.w("Response:Get:Failed:" + getTag(), Log.getStackTraceString(e));
            if (print_error) Util.toast(ctx, ERROR_CON);
            return null;
        }
    }

    public RequestBody setUpPost(MultipartBody.Builder builder, Map<String, Object> map) throws Exception {
        if (map.size() == 0)
            return RequestBody.create(null, new byte[0]);

        builder.setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof File) {
                File f = (File) e.getValue();
                builder.addFormDataPart(e.getKey(), f.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), f));
            } else if (e.getValue() instanceof String) {
                String vv = e.getValue() + "";
                if (vv.startsWith("file://")) {
                    File f = new File(vv.substring(7));
                    if (f.exists()) {
                        builder.addFormDataPart(e.getKey(), f.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), f));
                    } else
                        throw new Exception("File " + f.getName() + " tidak ditemukan");
                } else
                    builder.addFormDataPart(e.getKey() + "", vv);
            } else {
                try {
                    builder.addFormDataPart(e.getKey() + "", Util.parser().toJson(e.getValue()));
                } catch (Exception ee) {

                }
            }
        }

        return builder.build();
    }

    /**
     * Profile headers are added only when the profile is signed in. The language header falls back
     * to "id" when no "lang" value is stored.
     */
    public okhttp3.Request.Builder setUp(okhttp3.Request.Builder request) {
        Profile pr = this.profile != null ? this.profile : Profile.getCurrent();
        if (pr.isSignin())
            pr.setUp(request);
        request.addHeader("X-API-LANG", Ut.getString("lang", "id"));
        // getOffset includes daylight saving, and dividing by 60000 gives minutes. For example,
        // 330 becomes "+05:30" and -180 becomes "-03:00", because hours and minutes are each
        // padded to two digits.
        int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60); //offset in minutes
        String timeZone = (gmtOffset >= 0 ? "+" : "-") + (Math.abs(gmtOffset) / 60 < 10 ? "0" : "") + Math.abs(gmtOffset) / 60
                + ":" + (Math.abs(gmtOffset) % 60 < 10 ? "0" : "") + Math.abs(gmtOffset) % 60;
        request.addHeader("X-API-TIMEZONE", timeZone);
        Log.w("Response:Post:Header:3" + getTag(), "X-API-TIMEZONE:" + timeZone);
        return request;
    }

    /**
     * These values are in seconds and are applied only by postUrl.
     */
    public int connectTimeout = 15;
    public int writeTimeout = 30;
    public int readTimeout = 30;
    public boolean retryOnConnectionFailure = true;

    public Request<T> setTimeout(int connect, int write, int read, boolean retry) {
        connectTimeout = connect;
        writeTimeout = write;
        readTimeout = read;
        retryOnConnectionFailure = retry;
        return this;
    }

    public T postUrl(String url, Map<String, Object> data, Class<T> cls) {
        try {
            SSLSocketFactory sf = getSSl(App.baseContext, cert_id);
            OkHttpClient.Builder client = new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(retryOnConnectionFailure);
            OkHttpClient c = client.build();
            // newBuilder() keeps the timeouts set above and swaps in only the socket factory.
            if (sf != null) c = c.newBuilder().sslSocketFactory(sf).build();
            Log.w("Response:BASE:" + getTag(), "" + getBaseUrl());
            MultipartBody.Builder b = new MultipartBody.Builder();
            RequestBody body = setUpPost(b, data);
            okhttp3.Request request = setUp(new okhttp3.Request.Builder()).url(getBaseUrl() + url)
                    .post(body).build();
            Log.w("Response:Post:Header:2" + getTag(), ":" + request.headers());
            Log.w("Response:Post:Param:" + getTag(), ":" + Ut.parser().toJson(data));
            Response response = c.newCall(request).execute();
            return toObj(response.body().byteStream());
        } catch (Exception e) {
            Log.w("Response:Post:Failed:" + getTag(), Log.getStackTraceString(e));
            if (print_error) Util.toast(ctx, ERROR_CON);
            return null;
        }
    }

    /**
     * This is the Apache HttpClient counterpart of the OkHttp header setup. It adds profile
     * headers only when the profile is signed in.
     */
    protected void setUp(HttpRequestBase request) {
        Profile pr = profile != null ? profile : Profile.getCurrent();
        if (pr.isSignin())
            pr.setUp(request);
    }

    /**
     * total counts only the key lengths and file sizes of the file parts. With no file part, total
     * stays 0, so no progress is reported and the upload figures are never closed off.
     */
    protected void setUpPost(HttpPost request, Map<String, Object> map) throws UnsupportedEncodingException {
        CustomMultiPartEntity entity = new CustomMultiPartEntity();
        long size = 0;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof File) {
                FileBody p = new FileBody((File) e.getValue());
                entity.addPart(e.getKey() + "", p);
                size += (e.getKey() + "").length() + ((File) e.getValue()).length();
            } else if (e.getValue() instanceof String) {
                entity.addPart(e.getKey() + "", new StringBody(e.getValue() + ""));
            } else {
                try {
                    entity.addPart(e.getKey() + "", new StringBody(Util.parser().toJson(e.getValue())));
                } catch (Exception ee) {

                }
            }

        }
        final long total = size;
        entity.setListener(new CustomMultiPartEntity.ProgressListener() {
            @Override
            public void transferred(long num) throws IOException {
                // The first callback records the starting transmit counter and the start time.
                if (byteUploaded <= 0) {
                    byteUploaded = TrafficStats.getTotalTxBytes();
                    uploadTime = System.nanoTime();
                }
                // Integer percent, for example total 1000 and num 900 gives 90. At that point the
                // upload figures become differences and the download baseline is started.
                if (total > 0 && (int) ((num * 100) / total) >= 90) {
                    byteUploaded = TrafficStats.getTotalTxBytes() - byteUploaded;
                    uploadTime = System.nanoTime() - uploadTime;
                    byteDownloaded = TrafficStats.getTotalRxBytes();
                    downloadTime = System.nanoTime();
                }
                if (listener != null && total > 0)
                    listener.setProgress((int) ((num * 100) / total));
            }
        });
        request.setEntity(entity);

    }

    public T toObj(InputStream stream) throws Exception {
        return toObj(stream, cls);
    }

    /**
     * The stream is read fully in 1 KB chunks and decoded as UTF-8. The download baselines are
     * turned into the received byte count and the elapsed time.
     */
    public String streamToString(InputStream stream) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int l;
        while ((l = stream.read(buf)) != -1) {
            o.write(buf, 0, l);
        }
        byteDownloaded = TrafficStats.getTotalRxBytes() - byteDownloaded;
        downloadTime = System.nanoTime() - downloadTime;
        String res = new String(o.toByteArray(), "UTF-8");
        Log.w("RES:START:", res + "");
        return res;
    }

    /**
     * A String target returns the raw text. Otherwise the text is first parsed as a Status
     * envelope, and a Status target returns that envelope, or null if parsing failed. A parse
     * failure or a successful envelope goes on to parse the payload into cls. A failed envelope
     * shows its message and returns null, and it also signs the user out on "Invalid API key" or
     * "Invalid PIN".
     */
    public <A> A toObj(InputStream stream, Class<A> cls) throws Exception {
        if (cls == String.class)
            return (A) streamToString(stream);
        String res = streamToString(stream);
        if (cls == String.class)
            return (A) res;
        Log.w("Response:" + getTag(), ":" + res + ":");
        Status state = new Status();
        try {
            // Gson ignores unknown fields, so a JSON object without the envelope fields parses
            // with retcode 0 and success null and counts as success. A JSON array throws here,
            // which leaves state null and also takes the payload path.
            state = parse(res, Status.class);
        } catch (Exception e) {
            if (print_error && cls == Status.class) Util.toast(MainApplication.baseContext, ERROR_API);
            state = null;
        }
        if (cls == Status.class) {
            return (A) state;
        } else if (state == null || state.isSuccess()) {
            try {
                return parse(res, cls);
            } catch (Exception e) {
                Log.e("Response:ERR:2:" + getTag() + ":" + print_error, Log.getStackTraceString(e));
                if (print_error) Util.toast(MainApplication.baseContext, ERROR_API);
                return null;
            }
        } else {
            if (ctx != null && print_error)
                Util.toast(ctx, state == null ? ERROR_CON : state.getMsg());
            if ("Invalid API key".equalsIgnoreCase(state.msg) || "Invalid PIN".equalsIgnoreCase(state.msg))
                Profile.signout(ctx);
            return null;
        }
    }

    /**
     * This method's type parameter shadows the class's T, so it can parse into any class.
     */
    public <T> T parse(String res, Class<T> cls) throws Exception {
        return Util.parser().fromJson(res, cls);
    }

    /**
     * The "type_action" field takes precedence for the log tag, then the raw url when there are no
     * params, and otherwise the formatted url.
     */
    public String getTag() {
        if (data != null && data.containsKey("type_action"))
            return data.get("type_action") + "";
        else if (Model.isEmpty(param))
            return url;
        return String.format(url, (Object[]) param);
    }


    public static class Status {
        public String msg = ERROR_API;
        public String message;
        public int retcode;
        public int version;
        public String success;
        public String error;
        public String result;
        public String user_id;
        public String salesresult_visit_id;
        public String id;
        public String key;

        /**
         * Only the exact string "false" fails the success check. A missing success field, "FALSE"
         * or "0" still counts as success when retcode is 0.
         */
        public boolean isSuccess() {
            return retcode == 0 && !"false".equals(success);
        }

        public void printMsg(Context ctx) {
            Util.toast(ctx, getMsg());
        }


        public static boolean success(Status sta) {
            return success(sta, true);
        }

        /**
         * Returns false for a null status. The message is shown only when printMsg is set and the
         * status exists but failed.
         */
        public static boolean success(Status sta, boolean printMsg) {
            if (printMsg && sta != null && !sta.isSuccess())
                sta.printMsg(MainApplication.baseContext);
            return sta != null && sta.isSuccess();
        }

        /**
         * message is passed to Util.notNull before msg. msg starts as the generic server error
         * text.
         */
        public String getMsg() {
            return Util.notNull(new String[]{message, msg});
        }
    }

    /**
     * The stored error is shown once and then cleared, so a second call shows nothing.
     */
    public static void printLastError(Context ctx) {
        if (LAST_ERROR != null) {
            LAST_ERROR.printMsg(ctx);
            LAST_ERROR = null;
        }
    }

    /**
     * The request runs synchronously and its result is merged into obj. The object's threadMap
     * entry is then removed.
     */
    public void update(T obj) {
        if (obj instanceof Model) {
            Model model = (Model) obj;
            model.merge((Model) request());
            synchronized (threadMap) {
                threadMap.remove(obj);
            }
        }
    }

    /**
     * Returns obj at once and fills it later on a new thread. A second call for the same object
     * while its thread runs starts nothing. Objects that are not a Model are returned without
     * sending anything.
     */
    public T updateAsync(final T obj) {
        synchronized (threadMap) {
            if (obj instanceof Model && !threadMap.containsKey(obj)) {
                final Model model = (Model) obj;
                Thread t = new Thread() {
                    public void run() {
                        T r = request();
                        model.merge((Model) r);
                        model.updateView();
                        synchronized (threadMap) {
                            threadMap.remove(obj);
                        }
                    }
                };
                threadMap.put(obj, t);
                t.start();
            }
        }
        return obj;
    }

    /**
     * obj must be a Model, because it is cast without a check. Only a non-null result is merged. i
     * is the run mode passed to requestAsync.
     */
    public T updateAsync(Context ctx, final T obj, int i) {
        final Model model = (Model) obj;
        requestAsync(ctx, new Util.ReturnInterface<T>() {
            @Override
            public void get(T result) {
                if (result != null) {
                    model.merge((Model) result);
                    model.updateView();
                }
            }
        }, i);
        return obj;
    }

    /**
     * A non-empty id attaches a PersistentListener that broadcasts under that id. The request is
     * added to the end of the queue, the queue is saved, and the drain thread is started if none
     * is running. Save errors are ignored.
     */
    public void persistentRequest(Context ctx, String id) {
        if (persistentRequests == null)
            persistentRequests = Util.getVar("persistentRequests", ArrayList.class, new ArrayList<Request>());
        if (!Util.isEmpty(id)) {
            listener = new PersistentListener(id);
            listener.setContext(ctx);
        }
        synchronized (Request.class) {
            persistentRequests.add(this);
            try {
                Util.setVar("persistentRequests", persistentRequests);
            } catch (Exception e) {
            }
        }
        startPendingRequest(ctx);
    }

    /**
     * The queue is processed in order. The head is sent as a copy so that its fields survive a
     * failure, and on null or a failed Status the loop stops and leaves the head queued for the
     * next start. On success the listener gets the result, then the head is removed and the queue
     * is saved.
     */
    public static void startPendingRequest(Context ctx) {
        synchronized (Request.class) {
            if (persistentRequests == null)
                persistentRequests = Util.getVar("persistentRequests", ArrayList.class, new ArrayList<Request>());
            if (pendingThread == null) {
                (pendingThread = new Thread() {
                    public void run() {
                        while (true) {
                            Request req;
                            synchronized (Request.class) {
                                if (persistentRequests.isEmpty()) {
                                    pendingThread = null;
                                    break;
                                }
                                req = persistentRequests.get(0);
                            }
                            Object res = req.copy().request();
                            // For targets other than Status, only a null result counts as a
                            // failure.
                            if (res == null || res instanceof Status && !((Status) res).isSuccess())
                                break;
                            else {
                                if (req.listener != null)
                                    req.listener.get((Serializable) res);
                                synchronized (Request.class) {
                                    persistentRequests.remove(0);
                                    try {
                                        Util.setVar("persistentRequests", persistentRequests);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        // The identity check keeps this thread from clearing a newer drain thread
                        // that started after this one set pendingThread to null on an empty queue.
                        synchronized (Request.class) {
                            if (pendingThread == this)
                                pendingThread = null;
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The result is broadcast under id and progress under "progress:" + id through SimpleReceiver.
     * ctx is transient and must be set with setContext before a broadcast.
     */
    public static class PersistentListener<T extends Serializable> implements Util.ReturnInterface<T> {
        public transient Context ctx;
        public String id;

        public PersistentListener() {

        }

        public PersistentListener(String id) {
            this.id = id;
        }

        public void setContext(Context ctx) {
            this.ctx = ctx;
        }

        public void setProgress(int progress) {
            SimpleReceiver.broadcast(ctx, "progress:" + id, progress);
        }

        @Override
        public void get(T s) {
            SimpleReceiver.broadcast(ctx, id, s);
        }
    }

    /**
     * Each call builds a new DataCache wrapped around this request.
     */
    public DataCache<T> getCache() {
        return new DataCache<>(this);
    }

    public DataCache<T> getCache(String tag) {
        return new DataCache<>(tag, this);
    }

    /**
     * Runs in LoadModel mode. When the result is a Model, it is opened as an activity with the
     * given layout and title.
     */
    public void requestOpen(final Context ctx, final String title, final int layout) {
        requestAsync(ctx, new Util.ReturnInterface<T>() {
            @Override
            public void get(T result) {
                if (result != null && result instanceof Model) {
                    ((Model) result).showAsActivity(ctx, layout, title);
                }
            }
        });
    }

    /**
     * Keeps the token's full generic type, unlike the constructor. Unlike the Class variant, it
     * never returns the Status itself, never signs the user out, and shows toasts on the
     * application context.
     */
    public <A> A toObj(InputStream stream, TypeToken<A> token) throws IOException {
        String res = streamToString(stream);
        Log.w("Response:" + getTag(), res + "");
        Status state = new Status();
        try {
            state = Util.parser().fromJson(res, Status.class);
        } catch (Exception e) {
            state = null;
        }
        if (state == null || state.isSuccess()) {
            try {
                return Util.parser().fromJson(res, token.getType());
            } catch (Exception e) {
                if (print_error) Util.toast(MainApplication.baseContext, ERROR_API);
                return null;
            }
        } else {
            if (print_error) Util.toast(MainApplication.baseContext, state.getMsg());
            return null;
        }
    }

    private boolean usemsgpack;

    public String getBaseUrl() {
        String baseUrl = Ut.getInstance(String.class, "base_url");
        usemsgpack = false;
        return "http://" + (Model.isEmpty(baseUrl) ? BASE_URL : baseUrl) + "/index.php?/" +
                "53" + "/api/json/";
    }

    public void setBaseUrl(String base) {
        BASE_URL = base;
    }

    /**
     * A zero id, or any failure while building, returns null, and callers then use default TLS.
     * The one-certificate keystore serves both as the trust store and as the key store.
     */
    public SSLSocketFactory getSSl(Context ctx, int localTrustStore) {
        SSLSocketFactory ret = null;
        if (localTrustStore == 0) return null;
        try {
            KeyStore keyStore = buildKeyStore(ctx, localTrustStore);
            SSLContext m_SSLContext = SSLContext.getInstance("SSL");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            tmf.init(keyStore);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            kmf.init(keyStore, "keystore_pass".toCharArray());
            m_SSLContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            ret = m_SSLContext.getSocketFactory();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * This builds an Apache client: https on port 443 uses a factory that trusts the resource
     * certificate, and http uses plain sockets on port 80. useAllHosts turns off hostname checks.
     */
    public static HttpClient getHttpClient(Context ctx, int localTrustStore,
                                           boolean useAllHosts) throws Exception {
        KeyStore trustStore = buildKeyStore(ctx, localTrustStore);
        org.apache.http.conn.ssl.SSLSocketFactory sf = new org.apache.http.conn.ssl.SSLSocketFactory(trustStore);
        if (useAllHosts)
            sf.setHostnameVerifier(new AllowAllHostnameVerifier());
        HttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ClientConnectionManager ccm = new
                ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }

    /**
     * The connection trusts only the certificate in the resource. The url must use https, because
     * the cast fails for any other connection class.
     */
    public static HttpsURLConnection getHttpsUrlConnection(String url,
                                                           Context ctx, int localTrustStore,
                                                           boolean useAllHosts) throws Exception {
        KeyStore trustStore = buildKeyStore(ctx, localTrustStore);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext sSLContext = SSLContext.getInstance("TLS");
        sSLContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(sSLContext.getSocketFactory());
        if (useAllHosts)
            conn.setHostnameVerifier(new AllowAllHostnameVerifier());
        return conn;
    }

    /**
     * load(null, null) initializes an empty keystore, which is required before an entry can be
     * added. The certificate is stored under the alias "ca".
     */
    private static KeyStore buildKeyStore(Context ctx, int resId)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", readCert(ctx, resId));
        return trustStore;
    }

    /**
     * The raw resource is parsed as X.509, and the stream is closed even when parsing fails.
     */
    private static Certificate readCert(Context ctx, int resId)
            throws CertificateException, IOException {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        try {
            CertificateFactory certificateFactory
                    = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificate(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * The given profile's headers and user data are used instead of the current profile's.
     */
    public Request<T> setProfile(Profile p) {
        profile = p;
        return this;
    }
}
