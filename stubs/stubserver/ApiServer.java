// Stand-in for the app's own HTTP API server, which can't be had: it answers the app's calls to
// http://<base_url>/index.php?/53/api/json/<path> (and /order for the kitchen order sync) from a
// small data file, and keeps every change that the app sends in memory.
// Start: java -cp <classes>:<gson.jar> stubserver.ApiServer PORT [DATAFILE]
// (DATAFILE defaults to stubs/stubserver/data.json). It listens on 127.0.0.1 only.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final String PREFIX = "/53/api/json/";
    static final List<String> MENU_NUMBERS = Arrays.asList("price", "discount", "tax", "is_instant", "no_tax",
            "stok", "min_stok", "stok_notif", "stok_dsp", "min_stok_dsp", "dsp_notif");
    static final List<String> PROFILE_SETTINGS = Arrays.asList("c_name", "currency", "currency_locale", "feature",
            "multi_outlet", "use_comma", "is_inventory_enabled", "is_display_enabled", "tax_name", "tax_type", "order_types");

    final Gson gson = new Gson();
    final JsonObject db;
    final Map<String, byte[]> uploads = new HashMap<>();
    long seq;

    public static void main(String[] args) throws Exception {
        String file = args.length > 1 ? args[1] : "stubs/stubserver/data.json";
        HttpServer http = serve(Integer.parseInt(args[0]), file);
        System.out.println("stubserver: listening on 127.0.0.1:" + http.getAddress().getPort() + ", data " + file);
    }

    /** Starts a server on the port (0: any free one) from the data file. */
    public static HttpServer serve(int port, String file) throws IOException {
        ApiServer api = new ApiServer(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", api::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return http;
    }

    public ApiServer(String json) {
        db = JsonParser.parseString(json).getAsJsonObject();
        for (String key : Arrays.asList("accounts", "shops", "users", "categories", "units", "menus", "discounts",
                "groups", "members", "transactions", "cashflows", "stocklog", "orders", "voucher_codes",
                "voucher_logs", "purchases")) {
            if (!db.has(key)) db.add(key, new JsonArray());
            for (JsonObject o : list(key)) {
                try {
                    seq = Math.max(seq, Long.parseLong(str(o, "id")));
                } catch (Exception e) {
                }
            }
        }
        for (JsonObject a : list("accounts")) {
            if (!a.has("token")) a.addProperty("token", sha1("TOKEN:" + str(a, "email") + str(a, "password")));
            a.remove("password");
        }
        for (JsonObject u : list("users")) {
            if (!u.has("token")) u.addProperty("token", sha1("TOKEN:" + str(u, "username") + str(u, "pin")));
            u.remove("pin");
        }
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/uploads/")) {
                byte[] file;
                synchronized (this) {
                    file = uploads.get(path.substring(9));
                }
                reply(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            String name = null;
            if ("/index.php".equals(path) && query != null && query.startsWith(PREFIX))
                name = query.substring(PREFIX.length());
            else if ("/order".equals(path))
                name = "order";
            if (name == null || !"POST".equals(ex.getRequestMethod())) {
                reply(ex, 404, "application/json", gson.toJson(err("Not found")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req();
            r.headers = ex.getRequestHeaders();
            r.host = r.headers.getFirst("Host");
            parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()), r);
            Object out;
            synchronized (this) {
                out = call(name, r);
            }
            byte[] body = (out instanceof String ? (String) out : gson.toJson(out)).getBytes(StandardCharsets.UTF_8);
            System.out.println("stubserver: " + name + " " + r.fields.keySet() + (r.files.isEmpty() ? "" : " files " + r.files.keySet()) + " -> " + body.length + " bytes");
            reply(ex, 200, "application/json; charset=utf-8", body);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "application/json", gson.toJson(err("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static class Req {
        Headers headers;
        String host;
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> filenames = new HashMap<>();
        JsonObject user, account;

        // A value of "null" is what the app sends for a null object.
        String f(String key) {
            String v = fields.get(key);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }
    }

    // multipart/form-data: parts split at "--boundary", headers, a blank line, then the content.
    static void parseMultipart(String type, byte[] body, Req r) {
        if (type == null || !type.startsWith("multipart/form-data")) return;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
            if (part.startsWith("--")) break;
            if (part.startsWith("\r\n")) part = part.substring(2);
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fn.find()) {
                r.files.put(n.group(1), bytes);
                r.filenames.put(n.group(1), fn.group(1));
            } else
                r.fields.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    // ---- dispatch ----

    Object call(String name, Req r) {
        switch (name) {
            case "register":
                return register(r);
            case "reset":
                return find("accounts", "email", r.f("email")) != null ? ok(null) : err("Email not found");
            case "login":
                return login(r);
        }
        if (!authorize(r)) return err("Invalid API key");
        switch (name) {
            case "logout":
                return ok(null);
            case "min_ver": {
                JsonObject s = ok(null);
                s.addProperty("version", db.has("min_version") ? db.get("min_version").getAsInt() : 0);
                return s;
            }
            case "shops":
                return shops(r);
            case "setting":
                return setting(r);
            case "get_user":
                return getUser(r);
            case "add_user":
                return addUser(r);
            case "edit_user":
                if (r.f("password") == null) return err("PIN required");
                r.user.addProperty("token", r.f("password"));
                return ok(str(r.user, "id"));
            case "remove_user":
                return removeUser(r);
            case "menu2":
            case "getstock":
                return menus(r);
            case "edit_menu":
                return editMenu(r);
            case "del_menu":
                return delMenu(r);
            case "user": {
                JsonArray a = new JsonArray();
                for (JsonObject c : ofAccount("categories", r)) a.add(str(c, "name"));
                return a;
            }
            case "unit":
                return out(ofAccount("units", r), "account_id");
            case "edit_stok":
                return editStock(r);
            case "stock":
                return since(inShops("stocklog", r), r.f("timestamp"), new HashSet<>());
            case "buy2":
                return buy(r);
            case "sync":
                return sync(r);
            case "tverify":
                return verify(r);
            case "delete":
                return deleteTransaction(r);
            case "edit_trans":
                return editTransaction(r);
            case "stok_refund":
                return refundStock(r);
            case "rekap":
                return transactionsOut(byDate(inShops("transactions", r), "order_time", r));
            case "rekap2":
                return out(byDate(inShops("cashflows", r), "timestamp", r));
            case "c_transaction": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject t : inShops("transactions", r))
                    if (r.f("id") != null && r.f("id").equals(str(t, "costumer_id"))) l.add(t);
                return transactionsOut(l);
            }
            case "spending":
                return spending(r);
            case "discount2": {
                List<JsonObject> l = new ArrayList<>();
                Set<String> shops = shopIds(r.user);
                for (JsonObject d : ofAccount("discounts", r))
                    if (shops.contains(str(d, "shop_id")) || num(d, "to_all_shop") == 1) l.add(d);
                return out(l, "account_id");
            }
            case "getgroup":
                return out(ofAccount("groups", r), "account_id");
            case "costumer":
                return out(ofAccount("members", r), "account_id");
            case "costumer_edit":
                return editMember(r);
            case "clogin": {
                for (JsonObject c : ofAccount("members", r))
                    if (r.f("email") != null && r.f("email").equalsIgnoreCase(str(c, "email")))
                        return out(c, "account_id");
                return err("Member not found");
            }
            case "purchase":
                return purchase(r);
            case "cache":
                return upload(r, "cache");
            case "checkvoucher":
                return checkVoucher(r);
            case "delvoucher":
                return delVoucher(r);
            case "order":
                return orders(r);
        }
        return err("Unknown path " + name);
    }

    // ---- accounts, users, shops ----

    // The headers X-API-ID / X-API-USER / X-API-PASS name a staff user (PIN) or an owner account
    // (email and password); X-API-PASS is SHA1("TOKEN:" + username + password).
    boolean authorize(Req r) {
        String id = r.headers.getFirst("X-API-ID"), user = r.headers.getFirst("X-API-USER");
        String pass = r.headers.getFirst("X-API-PASS"), email = r.headers.getFirst("X-API-EMAIL");
        if (pass == null) return false;
        JsonObject u = find("users", "id", id);
        if (u == null && user != null) {
            JsonObject owner = find("accounts", "email", email);
            for (JsonObject s : list("users"))
                if (user.equals(str(s, "username")) && owner != null && str(owner, "id").equals(str(s, "account_id")))
                    u = s;
        }
        if (u != null && user != null && user.equals(str(u, "username"))) {
            if (!pass.equalsIgnoreCase(str(u, "token"))) return false;
            r.user = u;
            r.account = find("accounts", "id", str(u, "account_id"));
            return r.account != null;
        }
        JsonObject a = null;
        for (JsonObject x : list("accounts"))
            if (user != null && user.equalsIgnoreCase(str(x, "email"))) a = x;
        if (a == null || !pass.equalsIgnoreCase(str(a, "token"))) return false;
        r.user = r.account = a;
        return true;
    }

    Object login(Req r) {
        if (authorize(r)) return profile(r.user, r);
        boolean staff = find("users", "id", r.headers.getFirst("X-API-ID")) != null;
        return err(staff ? "Wrong PIN" : "Wrong username or password");
    }

    JsonObject profile(JsonObject u, Req r) {
        JsonObject acc = find("accounts", "id", str(u, u.has("account_id") ? "account_id" : "id"));
        boolean staff = u != acc;
        JsonObject p = new JsonObject();
        for (String k : PROFILE_SETTINGS)
            if (acc.has(k)) p.add(k, acc.get(k));
        p.addProperty("id", str(u, "id"));
        p.addProperty("email", str(acc, "email"));
        p.addProperty("username", staff ? str(u, "username") : str(acc, "email"));
        p.addProperty("name", str(u, "name"));
        p.addProperty("avatar", str(u, "avatar"));
        p.addProperty("role_id", staff ? num(u, "role_id") : 1);
        p.addProperty("sub_id", str(acc, "id"));
        if (staff) {
            p.addProperty("s_id", str(u, "s_id"));
            JsonObject shop = find("shops", "id", str(u, "s_id"));
            if (shop != null) p.addProperty("shop_name", str(shop, "name"));
        }
        JsonArray ids = new JsonArray();
        for (String id : shopIds(u)) ids.add(id);
        p.add("shop_id", ids);
        if (r.host != null) p.addProperty("image_url", "http://" + r.host + "/uploads/");
        return p;
    }

    // Staff with a role above Owner (2) work in their own shop; the account and Owners in all.
    Set<String> shopIds(JsonObject u) {
        Set<String> ids = new LinkedHashSet<>();
        if (u.has("account_id") && num(u, "role_id") > 2) {
            ids.add(str(u, "s_id"));
            return ids;
        }
        String acc = str(u, u.has("account_id") ? "account_id" : "id");
        for (JsonObject s : list("shops"))
            if (acc.equals(str(s, "account_id"))) ids.add(str(s, "id"));
        return ids;
    }

    Object register(Req r) {
        String email = r.f("email");
        if (email == null || r.f("token") == null) return err("Email and password required");
        if (find("accounts", "email", email) != null) return err("Email already registered");
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId());
        a.addProperty("email", email);
        a.addProperty("token", r.f("token"));
        a.addProperty("name", r.f("name") != null ? r.f("name") : email);
        if (r.f("c_name") != null) a.addProperty("c_name", r.f("c_name"));
        db.getAsJsonArray("accounts").add(a);
        JsonObject shop = new JsonObject();
        shop.addProperty("id", nextId());
        shop.addProperty("account_id", str(a, "id"));
        shop.addProperty("name", r.f("shop_name") != null ? r.f("shop_name") : r.f("c_name") != null ? r.f("c_name") : "Outlet 1");
        db.getAsJsonArray("shops").add(shop);
        return ok(str(a, "id"));
    }

    Object shops(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject s : list("shops"))
            if (str(r.account, "id").equals(str(s, "account_id"))) l.add(s);
        return out(l, "account_id");
    }

    Object setting(Req r) {
        JsonObject data = json(r.f("data")).getAsJsonObject();
        JsonObject shop = find("shops", "id", str(data, "id"));
        if (shop == null || !str(r.account, "id").equals(str(shop, "account_id"))) return err("Shop not found");
        if (num(r.user, "role_id") > 3 && r.user.has("account_id")) return err("Not allowed");
        for (Map.Entry<String, JsonElement> e : data.entrySet())
            if (!"id".equals(e.getKey()) && !"account_id".equals(e.getKey())) shop.add(e.getKey(), e.getValue());
        return ok(str(shop, "id"));
    }

    Object getUser(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject s : list("shops")) {
            if (!str(r.account, "id").equals(str(s, "account_id"))) continue;
            JsonObject marker = new JsonObject();
            marker.addProperty("id", "-1");
            marker.addProperty("shop_name", str(s, "name"));
            marker.addProperty("s_id", str(s, "id"));
            a.add(marker);
            for (JsonObject u : list("users")) {
                if (!str(s, "id").equals(str(u, "s_id"))) continue;
                JsonObject p = new JsonObject();
                for (String k : Arrays.asList("id", "username", "name", "avatar", "s_id")) p.addProperty(k, str(u, k));
                p.addProperty("role_id", num(u, "role_id"));
                p.addProperty("shop_name", str(s, "name"));
                p.addProperty("email", str(r.account, "email"));
                // A user marked "offline" in the data file logs in on the device against this hash.
                if (u.has("offline") && u.get("offline").getAsBoolean()) p.addProperty("offline_pass", str(u, "token"));
                a.add(p);
            }
        }
        return a;
    }

    Object addUser(Req r) {
        String pin = r.f("password") != null ? r.f("password") : r.f("pin");
        JsonObject shop = find("shops", "id", r.f("s_id"));
        if (r.user.has("account_id") && num(r.user, "role_id") > 3) return err("Not allowed");
        if (shop == null || !str(r.account, "id").equals(str(shop, "account_id"))) return err("Shop not found");
        if (r.f("username") == null || pin == null) return err("Username and PIN required");
        for (JsonObject u : list("users"))
            if (r.f("username").equals(str(u, "username")) && str(r.account, "id").equals(str(u, "account_id")))
                return err("Username already used");
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId());
        u.addProperty("account_id", str(r.account, "id"));
        u.addProperty("s_id", r.f("s_id"));
        u.addProperty("username", r.f("username"));
        u.addProperty("name", r.f("name") != null ? r.f("name") : r.f("username"));
        u.addProperty("role_id", r.f("role_id") != null ? Integer.parseInt(r.f("role_id")) : 6);
        if (r.files.containsKey("avatar")) u.addProperty("avatar", (String) upload(r, "avatar"));
        else if (r.f("avatar") != null) u.addProperty("avatar", r.f("avatar"));
        u.addProperty("token", sha1("TOKEN:" + r.f("username") + pin));
        db.getAsJsonArray("users").add(u);
        return ok(str(u, "id"));
    }

    Object removeUser(Req r) {
        JsonObject u = find("users", "id", r.f("user_id"));
        if (u == null || !str(r.account, "id").equals(str(u, "account_id"))) return err("User not found");
        if (r.user.has("account_id") && num(r.user, "role_id") > 3) return err("Not allowed");
        db.getAsJsonArray("users").remove(u);
        return ok(r.f("user_id"));
    }

    // ---- menus and stock ----

    Object menus(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : inShops("menus", r))
            if (r.f("id") == null || r.f("id").equals(str(m, "id"))) l.add(menuOut(m));
        return l;
    }

    // The price sent out has the menu's discount applied; sub_price keeps the price before it.
    JsonObject menuOut(JsonObject m) {
        JsonObject o = m.deepCopy();
        JsonObject shop = find("shops", "id", str(m, "shop_id"));
        JsonObject cat = find("categories", "id", str(m, "category_id"));
        if (shop != null) o.addProperty("shop_name", str(shop, "name"));
        if (cat != null) o.addProperty("category", str(cat, "name"));
        double price = dbl(m, "price");
        o.addProperty("sub_price", price);
        o.addProperty("price", price * (1 - dbl(m, "discount")));
        return o;
    }

    Object editMenu(Req r) {
        JsonObject m = r.f("id") != null ? find("menus", "id", r.f("id")) : null;
        if (r.f("id") != null && (m == null || !shopIds(r.user).contains(str(m, "shop_id"))))
            return err("Menu not found");
        if (m == null) {
            String shop = r.f("shop_id") != null ? r.f("shop_id") : shopIds(r.user).iterator().next();
            if (!shopIds(r.user).contains(shop)) return err("Shop not found");
            m = new JsonObject();
            m.addProperty("id", nextId());
            m.addProperty("shop_id", shop);
            db.getAsJsonArray("menus").add(m);
        }
        for (Map.Entry<String, String> e : r.fields.entrySet()) {
            String k = e.getKey(), v = r.f(k);
            if (k.equals("id") || k.equals("shop_id") || k.equals("shop_name") || k.equals("gambar")) continue;
            if (k.equals("category")) {
                if (v != null) m.addProperty("category_id", category(r, v));
            } else if (k.equals("title") || k.equals("name")) {
                m.addProperty("name", v);
            } else if (MENU_NUMBERS.contains(k)) {
                m.addProperty(k, v == null ? 0 : number(v));
            } else
                m.addProperty(k, v);
        }
        if (r.files.containsKey("gambar")) m.addProperty("image", (String) upload(r, "gambar"));
        return ok(str(m, "id"));
    }

    String category(Req r, String name) {
        for (JsonObject c : ofAccount("categories", r))
            if (name.equals(str(c, "name"))) return str(c, "id");
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId());
        c.addProperty("account_id", str(r.account, "id"));
        c.addProperty("name", name);
        db.getAsJsonArray("categories").add(c);
        return str(c, "id");
    }

    Object delMenu(Req r) {
        JsonObject m = find("menus", "id", r.f("id"));
        if (m == null || !shopIds(r.user).contains(str(m, "shop_id"))) return err("Menu not found");
        db.getAsJsonArray("menus").remove(m);
        return ok(r.f("id"));
    }

    Object editStock(Req r) {
        JsonArray changes = new JsonArray();
        String shop = null;
        for (JsonElement e : json(r.f("tambah")).getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            JsonObject m = find("menus", "id", str(t, "menu_id"));
            if (m == null || !shopIds(r.user).contains(str(m, "shop_id"))) return err("Menu not found");
            changes.add(addStock(m, dbl(t, "count")));
            shop = str(m, "shop_id");
        }
        if (shop == null) return err("Nothing to update");
        stockLog(r, shop, r.f("type"), r.f("keterangan"), changes);
        return ok(null);
    }

    JsonObject addStock(JsonObject m, double count) {
        m.addProperty("stok", dbl(m, "stok") + count);
        JsonObject c = new JsonObject();
        c.addProperty("name", str(m, "name"));
        c.addProperty("count", "" + count);
        return c;
    }

    void stockLog(Req r, String shop, String type, String description, JsonArray changes) {
        JsonObject s = new JsonObject();
        s.addProperty("id", nextId());
        s.addProperty("shop_id", shop);
        s.addProperty("operator", str(r.user, "name"));
        s.addProperty("description", description);
        s.addProperty("type", type);
        s.addProperty("timestamp", now());
        s.add("changes", changes);
        db.getAsJsonArray("stocklog").add(s);
    }

    // ---- transactions ----

    Object buy(Req r) {
        String shop = r.f("shop_id"), time = r.f("timestamp");
        if (shop == null || !shopIds(r.user).contains(shop)) return err("Shop not found");
        if (time == null || r.f("orders") == null) return err("Empty transaction");
        String user = r.f("user_id") != null ? r.f("user_id") : str(r.user, "id");
        for (JsonObject t : list("transactions"))
            if (time.equals(str(t, "order_time")) && user.equals(str(t, "user_id")) && shop.equals(str(t, "shop_id")))
                return ok(str(t, "id"));
        JsonArray orders = json(r.f("orders")).getAsJsonArray();
        JsonObject detail = r.f("detail") != null ? json(r.f("detail")).getAsJsonObject() : new JsonObject();
        double total = 0;
        if (detail.has("payment"))
            for (JsonElement p : detail.getAsJsonArray("payment")) total += dbl(p.getAsJsonObject(), "payment");
        JsonObject t = new JsonObject();
        t.addProperty("id", nextId());
        t.addProperty("order_time", time);
        t.addProperty("update_time", now());
        t.addProperty("user_id", user);
        t.addProperty("shop_id", shop);
        t.addProperty("shop_name", str(find("shops", "id", shop), "name"));
        t.addProperty("costumer_id", r.f("costumer_id"));
        t.addProperty("ccount", r.f("ccount") != null ? Integer.parseInt(r.f("ccount")) : 0);
        t.addProperty("payment_no", str(detail, "payment_no"));
        t.addProperty("t_detail", gson.toJson(detail));
        t.add("orders", orders);
        t.addProperty("status", 1);
        t.addProperty("total_price", (int) total);
        db.getAsJsonArray("transactions").add(t);
        for (JsonElement e : orders) {
            JsonObject line = e.getAsJsonObject();
            JsonObject m = find("menus", "id", str(line, "id"));
            if (m != null && shop.equals(str(m, "shop_id"))) addStock(m, -dbl(line, "qty"));
        }
        JsonObject member = find("members", "id", r.f("costumer_id"));
        if (member != null) {
            member.addProperty("buy_count", num(member, "buy_count") + 1);
            member.addProperty("buy_total", dbl(member, "buy_total") + total);
        }
        return ok(str(t, "id"));
    }

    // A transaction goes out as the app's PaymentItem: t_detail as a string, tDetail parsed.
    JsonArray transactionsOut(List<JsonObject> l) {
        l.sort(Comparator.comparing((JsonObject t) -> str(t, "order_time")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject t : l) a.add(transactionOut(t));
        return a;
    }

    JsonObject transactionOut(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.add("tDetail", json(str(t, "t_detail")));
        return o;
    }

    JsonObject transaction(Req r) {
        JsonObject t = find("transactions", "id", r.f("id"));
        return t != null && shopIds(r.user).contains(str(t, "shop_id")) ? t : null;
    }

    // data = {"id":[order_time.user_id.shop_id, ...], "status":[...]}: the known ones come back.
    Object sync(Req r) {
        JsonObject data = json(r.f("data")).getAsJsonObject();
        Set<String> ids = new HashSet<>();
        if (data.has("id"))
            for (JsonElement e : data.getAsJsonArray("id")) ids.add(e.getAsString());
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject t : inShops("transactions", r))
            if (ids.contains(str(t, "order_time") + "." + str(t, "user_id") + "." + str(t, "shop_id"))) l.add(t);
        return transactionsOut(l);
    }

    Object verify(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject t : inShops("transactions", r))
            if (str(t, "shop_id").equals(r.f("shop_id")) && r.f("date") != null && str(t, "order_time").startsWith(r.f("date")))
                a.add(str(t, "order_time"));
        return a;
    }

    Object deleteTransaction(Req r) {
        JsonObject t = transaction(r);
        if (t == null) return err("Transaction not found");
        t.addProperty("status", 0);
        t.addProperty("update_time", now());
        return ok(str(t, "id"));
    }

    Object editTransaction(Req r) {
        JsonObject t = transaction(r);
        if (t == null) return err("Transaction not found");
        if (r.f("detail") != null) {
            // A refund sends only its own lines: they are added to the detail kept, with its remark and info.
            JsonObject kept = json(str(t, "t_detail")).getAsJsonObject(), sent = json(r.f("detail")).getAsJsonObject();
            for (String k : new String[]{"canceled", "payment"}) {
                JsonArray l = kept.has(k) ? kept.getAsJsonArray(k) : new JsonArray();
                if (sent.has(k)) l.addAll(sent.getAsJsonArray(k));
                kept.add(k, l);
            }
            if (str(sent, "remark") != null && !str(sent, "remark").isEmpty()) kept.add("remark", sent.get("remark"));
            JsonObject info = kept.has("info") && kept.get("info").isJsonObject() ? kept.getAsJsonObject("info") : new JsonObject();
            if (sent.has("info") && sent.get("info").isJsonObject())
                for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject("info").entrySet()) info.add(e.getKey(), e.getValue());
            kept.add("info", info);
            t.addProperty("t_detail", gson.toJson(kept));
        }
        t.addProperty("update_time", now());
        return transactionOut(t);
    }

    Object refundStock(Req r) {
        JsonObject t = transaction(r);
        if (t == null) return err("Transaction not found");
        JsonArray changes = new JsonArray();
        for (JsonElement e : json(r.f("menu")).getAsJsonArray()) {
            JsonObject line = e.getAsJsonObject();
            JsonObject m = find("menus", "id", str(line, "id"));
            if (m != null && str(t, "shop_id").equals(str(m, "shop_id"))) changes.add(addStock(m, dbl(line, "qty")));
        }
        stockLog(r, str(t, "shop_id"), "refund", "Refund " + str(t, "payment_no"), changes);
        return ok(str(t, "id"));
    }

    // from / to are dates (yyyy-MM-dd); a shop_id or user_id field narrows the list.
    List<JsonObject> byDate(List<JsonObject> l, String field, Req r) {
        String from = r.f("from") != null ? r.f("from") : "", to = r.f("to") != null ? r.f("to") : "9999";
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject o : l) {
            String day = str(o, field) == null ? "" : str(o, field).substring(0, Math.min(10, str(o, field).length()));
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0
                    && (r.f("shop_id") == null || r.f("shop_id").equals(str(o, "shop_id")))
                    && (r.f("user_id") == null || r.f("user_id").equals(str(o, "user_id"))))
                res.add(o);
        }
        return res;
    }

    // ---- cash flow ----

    Object spending(Req r) {
        Set<JsonObject> touched = new HashSet<>();
        if (r.f("add") != null)
            for (JsonElement e : json(r.f("add")).getAsJsonArray()) {
                JsonObject a = e.getAsJsonObject();
                if (!shopIds(r.user).contains(str(a, "shop_id"))) return err("Shop not found");
                JsonObject c = new JsonObject();
                c.addProperty("id", nextId());
                for (String k : Arrays.asList("shop_id", "amount", "type", "description")) c.addProperty(k, str(a, k));
                c.addProperty("timestamp", str(a, "timestamp") != null ? str(a, "timestamp") : now());
                c.addProperty("user_id", str(r.user, "id"));
                c.addProperty("name", str(r.user, "name"));
                c.addProperty("status", 1);
                db.getAsJsonArray("cashflows").add(c);
                touched.add(c);
            }
        if (r.f("edit") != null)
            for (JsonElement e : json(r.f("edit")).getAsJsonArray()) {
                JsonObject c = find("cashflows", "id", str(e.getAsJsonObject(), "id"));
                if (c == null || !shopIds(r.user).contains(str(c, "shop_id"))) continue;
                c.addProperty("status", num(e.getAsJsonObject(), "status"));
                touched.add(c);
            }
        return since(inShops("cashflows", r), r.f("timestamp"), touched);
    }

    // Items newer than the timestamp, and those touched by this call, newest first.
    JsonArray since(List<JsonObject> l, String ts, Set<JsonObject> touched) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject o : l)
            if (ts == null || str(o, "timestamp").compareTo(ts) > 0 || touched.contains(o)) res.add(o);
        res.sort(Comparator.comparing((JsonObject o) -> str(o, "timestamp")).reversed());
        return out(res);
    }

    // ---- members, loyalty, uploads, vouchers ----

    Object editMember(Req r) {
        JsonObject c = r.f("id") != null ? find("members", "id", r.f("id")) : null;
        if (r.f("id") != null && (c == null || !str(r.account, "id").equals(str(c, "account_id"))))
            return err("Member not found");
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", nextId());
            c.addProperty("account_id", str(r.account, "id"));
            c.addProperty("timestamp", now());
            c.addProperty("balance", 0);
            c.addProperty("buy_total", 0);
            c.addProperty("buy_count", 0);
            c.addProperty("status", 1);
            db.getAsJsonArray("members").add(c);
        }
        for (String k : r.fields.keySet()) {
            if (Arrays.asList("id", "account_id", "image", "balance", "buy_total", "buy_count").contains(k)) continue;
            if (k.equals("status")) c.addProperty(k, r.f(k) == null ? 1 : Integer.parseInt(r.f(k)));
            else c.addProperty(k, r.f(k));
        }
        if (r.files.containsKey("avatar")) c.addProperty("avatar", (String) upload(r, "avatar"));
        return ok(str(c, "id"));
    }

    Object purchase(Req r) {
        JsonObject c = find("members", "id", r.f("id"));
        if (c == null || !str(r.account, "id").equals(str(c, "account_id"))) return err("Member not found");
        double value = r.f("value") != null ? Double.parseDouble(r.f("value")) : 0;
        if (value <= 0 || dbl(c, "balance") < value) return err("Insufficient balance");
        c.addProperty("balance", dbl(c, "balance") - value);
        JsonObject log = new JsonObject();
        log.addProperty("id", nextId());
        log.addProperty("costumer_id", str(c, "id"));
        log.addProperty("value", value);
        log.addProperty("user_id", str(r.user, "id"));
        log.addProperty("timestamp", now());
        db.getAsJsonArray("purchases").add(log);
        JsonObject p = new JsonObject();
        p.addProperty("id", "5");
        p.addProperty("name", "Loyalty");
        p.addProperty("payment", value);
        p.addProperty("paid", value);
        p.addProperty("ref", str(log, "id"));
        return p;
    }

    // The answer is the stored file's name as plain text; GET /uploads/<name> serves it.
    Object upload(Req r, String field) {
        if (!r.files.containsKey(field)) return err("No file");
        String name = nextId() + "_" + r.filenames.get(field).replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(name, r.files.get(field));
        return name;
    }

    Object checkVoucher(Req r) {
        JsonObject v = null;
        for (String shop : shopIds(r.user)) {
            JsonObject s = find("shops", "id", shop);
            if (s != null && s.has("voucher_data"))
                for (JsonElement e : s.getAsJsonArray("voucher_data"))
                    if (str(e.getAsJsonObject(), "id").equals(r.f("id"))) v = e.getAsJsonObject();
        }
        if (v == null || num(v, "status") <= 0) return err("Voucher not found");
        JsonObject code = null;
        if (num(v, "type") == 2 || r.f("code") != null) {
            for (JsonObject c : list("voucher_codes"))
                if (str(v, "id").equals(str(c, "voucher_id")) && str(c, "code").equals(r.f("code")) && !c.has("log_id"))
                    code = c;
            if (code == null) return err("Invalid voucher code");
        }
        if (v.has("max") && num(v, "max") > -1) {
            int used = 0;
            for (JsonObject l : list("voucher_logs"))
                if (str(v, "id").equals(str(l, "voucher_id")) && num(l, "status") == 1) used++;
            if (used >= num(v, "max")) return err("Voucher used up");
        }
        JsonObject log = new JsonObject();
        log.addProperty("id", nextId());
        log.addProperty("account_id", str(r.account, "id"));
        log.addProperty("voucher_id", str(v, "id"));
        log.addProperty("code", r.f("code"));
        log.addProperty("user_id", str(r.user, "id"));
        log.addProperty("timestamp", now());
        log.addProperty("status", 1);
        db.getAsJsonArray("voucher_logs").add(log);
        if (code != null) code.addProperty("log_id", str(log, "id"));
        return ok(str(log, "id"));
    }

    Object delVoucher(Req r) {
        JsonObject log = find("voucher_logs", "id", r.f("id"));
        if (log == null || !str(r.account, "id").equals(str(log, "account_id"))) return err("Voucher not found");
        log.addProperty("status", 0);
        for (JsonObject c : list("voucher_codes"))
            if (str(log, "id").equals(str(c, "log_id"))) c.remove("log_id");
        return ok(str(log, "id"));
    }

    // ---- kitchen orders ----

    // add = [OrderItem] (kept by item_id), shop = [shop ids]; the answer {data, ts} holds every
    // order of those shops, because the app replaces its list with it.
    Object orders(Req r) {
        if (r.f("add") != null)
            for (JsonElement e : json(r.f("add")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (!shopIds(r.user).contains(str(o, "shop_id"))) continue;
                JsonObject old = find("orders", "item_id", str(o, "item_id"));
                if (old != null) {
                    o.addProperty("id", str(old, "id"));
                    db.getAsJsonArray("orders").remove(old);
                } else if (str(o, "id") == null)
                    o.addProperty("id", nextId());
                o.addProperty("update_time", now());
                db.getAsJsonArray("orders").add(o);
            }
        Set<String> shops = new HashSet<>(shopIds(r.user));
        if (r.f("shop") != null) {
            Set<String> asked = new HashSet<>();
            for (JsonElement e : json(r.f("shop")).getAsJsonArray()) asked.add(e.getAsString());
            shops.retainAll(asked);
        }
        JsonArray data = new JsonArray();
        for (JsonObject o : list("orders"))
            if (shops.contains(str(o, "shop_id"))) data.add(o);
        JsonObject res = new JsonObject();
        res.add("data", data);
        res.addProperty("ts", now());
        return res;
    }

    // ---- helpers ----

    List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    JsonObject find(String key, String field, String value) {
        if (value == null) return null;
        for (JsonObject o : list(key))
            if (value.equalsIgnoreCase(str(o, field))) return o;
        return null;
    }

    List<JsonObject> ofAccount(String key, Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : list(key))
            if (str(r.account, "id").equals(str(o, "account_id"))) l.add(o);
        return l;
    }

    List<JsonObject> inShops(String key, Req r) {
        Set<String> shops = shopIds(r.user);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : list(key))
            if (shops.contains(str(o, "shop_id"))) l.add(o);
        return l;
    }

    static JsonArray out(List<JsonObject> l, String... drop) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(out(o, drop));
        return a;
    }

    static JsonObject out(JsonObject o, String... drop) {
        JsonObject c = o.deepCopy();
        for (String k : drop) c.remove(k);
        return c;
    }

    static JsonElement json(String s) {
        return JsonParser.parseString(s == null ? "null" : s);
    }

    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    static Number number(String v) {
        double d = Double.parseDouble(v);
        return d == Math.rint(d) ? (Number) (long) d : (Number) d;
    }

    static int num(JsonObject o, String k) {
        return (int) dbl(o, k);
    }

    static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k));
        } catch (Exception e) {
            return 0;
        }
    }

    static JsonObject ok(String id) {
        JsonObject s = new JsonObject();
        s.addProperty("retcode", 0);
        s.addProperty("msg", "OK");
        if (id != null) s.addProperty("id", id);
        return s;
    }

    static JsonObject err(String msg) {
        JsonObject s = new JsonObject();
        s.addProperty("retcode", 1);
        s.addProperty("success", "false");
        s.addProperty("msg", msg);
        return s;
    }

    String nextId() {
        return "" + (++seq);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
