/*
 * Defines the app's server endpoints as shared static Request objects. Each one pairs a path name
 * with the type its response is parsed into, and small collection subclasses at the end serve as
 * those response types. Endpoints that call printError(false) turn off Request's error printing;
 * the rest keep its default. Three endpoints override Request: LOGIN runs a sync chain while
 * parsing a successful login, SYNC_ORDER2 picks its own base URL, and GETUSER regroups a flat
 * profile list into per-shop groups.
 */
package com.valdevel.ipos;

import com.bi.Request;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.valdevel.ipos.model.CFCStockItem;
import com.valdevel.ipos.model.CashFlow;
import com.valdevel.ipos.model.Costumer;
import com.valdevel.ipos.model.Discount;
import com.valdevel.ipos.model.DiscountSync;
import com.valdevel.ipos.model.ExtraField;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentOffline;
import com.valdevel.ipos.model.PaymentType;
import com.valdevel.ipos.model.Profile;
import com.valdevel.ipos.model.StockItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class API {
    public static final int RPP = 10;
    public static final String VERSION = "53";
    public static final String STRUK = "";

    /**
     * Chosen once when the class loads: one host when Ut.type("en") is true and the other
     * otherwise, and it stays fixed for the life of the process.
     */
    public static final String BASE_URL = Ut.type("en") ? "sgdev.company.example" : "my.company.example";
    public static final String BASE_IMAGE_URL = "https://s3-ap-northeast-1.amazonaws.com/app-data/uploads/";

    public static final Request<STRINGS> CHECK = new Request<>("check", STRINGS.class).printError(false);
    public static final Request<Request.Status> PESAN = new Request<>("buy2", Request.Status.class).printError(false);
    public static final Request<Request.Status> ERROR = new Request<>("error", Request.Status.class).printError(false);
    /**
     * Parsing a login response also drives the post-login sync, so the login request only finishes
     * after all of it. Once the profile parses non-null, the code fetches the shop settings, loads
     * each non-empty logo synchronously through ImageLoader, uploads pending discounts, refreshes
     * menus and stock, fetches members and syncs earlier offline payments. The settings and member
     * keys come from Profile.getCurrent(), not from the parsed p.
     */
    public static final Request<Profile> LOGIN = new Request<Profile>("login", Profile.class) {
        @Override
        public Profile toObj(InputStream inputStream) throws Exception {
            Profile p = super.toObj(inputStream);
            if (p != null) {
                ListConnector<UCls> setting = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id, true);
                // Missing settings make the whole login yield null, even though the profile itself
                // parsed.
                if (setting == null) return null;
                for (UCls s : setting) {
                    if (!Model.isEmpty(s.logo))
                        ImageLoader.getInstance().loadImageSync(s.logo);
                }
                // A failed discount upload also yields null, and the menu, stock and member steps
                // below do not run.
                if (!Ut.get(DiscountSync.class).startUpload())
                    return null;
                // GET_MENUS.request() is a second network call made inline here; its result goes
                // to updateData before updateStock is called.
                Ut.get(Order.class)
                        .updateData(GET_MENUS.request())
                        .updateStock();
                // The returned list is not used here; the call is keyed by the current profile's
                // c_name.
                ListConnector.getTimeline(API.GET_MEMBER, "GET_MEMBER:" + Profile.getCurrent().c_name, true);
                PaymentOffline.syncPrev();
            }
            return p;
        }
    };
    /**
     * GET_MENUS and STOK share the MENUS response type but call different paths.
     */
    public static final Request<MENUS> GET_MENUS = new Request<>("menu2", MENUS.class).printError(false);
    public static final Request<MENUS> STOK = new Request<>("getstock", MENUS.class).printError(false);
    public static final Request<Request.Status> HAPUS = new Request<>("delete", Request.Status.class);
    public static final Request<PaymentItem> EDIT_TRANSAKSI = new Request<>("edit_trans", PaymentItem.class);
    public static final Request<COSTUMERS> GET_MEMBER = new Request<>("costumer", COSTUMERS.class).printError(false);
    public static final Request<Request.Status> EDIT_MEMBER = new Request<>("costumer_edit", Request.Status.class);
    public static final Request<Request.Status> REGISTER = new Request<>("register", Request.Status.class);
    public static final Request<Request.Status> RESET_PASS = new Request<>("reset", Request.Status.class);
    public static final Request<ORDERS> SYNC_ORDER = new Request<>("order", ORDERS.class).printError(false);
    /**
     * Same "order" path as SYNC_ORDER, but sent to a fixed base URL (or to the stored base_url
     * when one is set) and parsed into the ORDERSYNC wrapper (orders plus ts).
     */
    public static final Request<ORDERSYNC> SYNC_ORDER2 = new Request<ORDERSYNC>("order", ORDERSYNC.class) {
        @Override
        public String getBaseUrl() {
            String baseUrl = Ut.getInstance(String.class, "base_url");
            return Model.isEmpty(baseUrl) ? "https://203.0.113.10/" : "http://" + baseUrl + "/";
        }
    }.printError(false);
    public static final Request<CASHFLOWS> SYNC_CASHFLOW = new Request<>("spending", CASHFLOWS.class).printError(false);
    public static final Request<PAYMENT> SYNC_PAYMENT = new Request<>("transaction", PAYMENT.class).printError(false);
    public static final Request<STOCK> SYNC_STOCK = new Request<>("stock", STOCK.class).printError(false);
    public static final Request<PAYMENT> REKAP = new Request<>("rekap", PAYMENT.class);
    public static final Request<PAYMENT> CUST_REKAP = new Request<>("c_transaction", PAYMENT.class);
    public static final Request<CASHFLOWS> REKAP2 = new Request<>("rekap2", CASHFLOWS.class);
    public static final Request<Request.Status> EDIT_MENU = new Request<>("edit_menu", Request.Status.class);
    public static final Request<Request.Status> DELETE_MENU = new Request<>("del_menu", Request.Status.class);
    public static final Request<Request.Status> UPDATE_STOCK = new Request<>("edit_stok", Request.Status.class);
    public static final Request<String> UPLOAD = new Request<>("cache", String.class);
    public static final Request<Request.Status> LOGOUT = new Request<>("logout", Request.Status.class);
    public static final Request<EXTRA> PAYMENT_TYPE = new Request<>("payment", EXTRA.class).printError(false);
    public static final Request<STRINGS> CATEGORY = new Request<>("user", STRINGS.class).printError(false);
    public static final Request<Request.Status> ADD_USER = new Request<>("add_user", Request.Status.class);
    public static final Request<Request.Status> EDIT_USER = new Request<>("edit_user", Request.Status.class);
    public static final Request<Request.Status> MIN_VER = new Request<>("min_ver", Request.Status.class).printError(false);
    public static final Request<Request.Status> REMOVE_USER = new Request<>("remove_user", Request.Status.class);
    public static final Request<DISCOUNTS> DISCOUNT = new Request<>("discount2", DISCOUNTS.class).printError(false);
    public static final Request<UCLS> SETTING = new Request<>("shops", UCLS.class).printError(false);
    public static final Request<UCLS> GROUP = new Request<>("getgroup", UCLS.class).printError(false);
    public static final Request<Request.Status> SETSETTING = new Request<>("setting", Request.Status.class);
    public static final Request<SHOPS> GETUSER = new Request<SHOPS>("get_user", SHOPS.class) {
        @Override
        public SHOPS toObj(InputStream inputStream) throws Exception {
            // The body is parsed as a flat PROFILES list first and then regrouped under the key
            // shop_name + ":" + s_id.
            PROFILES lp = toObj(inputStream, PROFILES.class);
            SHOPS shops = new SHOPS();
            ListMap<String, Profile> men = new ListMap<>();
            for (Profile p : lp) {
                // A row with id "-1" puts an empty list for its key, so its shop still gets a
                // group with no users. Rows after it append to that list, and rows before it are
                // replaced.
                if ("-1".equals(p.id)) men.put(p.shop_name + ":" + p.s_id, new ArrayList<Profile>());
                else men.add(p.shop_name + ":" + p.s_id, p);
            }
            for (Map.Entry<String, List<Profile>> e : men.entrySet()) {
                // The key "Main:7" yields the title "Main" and the id "7". With an empty s_id, the
                // key "Main:" splits into one element and the length check skips it.
                String[] _id = e.getKey().split(":");
                if (_id.length > 1) {
                    // Each group becomes a Models titled by the shop name, using
                    // R.layout.small_text and carrying s_id as its id.
                    shops.add(new Models<>(_id[0], R.layout.small_text, e.getValue()).setId(_id[1]));
                }
            }
            return shops;
        }
    }.printError(false);
    public static final Request<Costumer> GETCUST = new Request<>("clogin", Costumer.class);
    public static final Request<PaymentType> LOYALTY = new Request<>("purchase", PaymentType.class);
    public static final Request<Request.Status> REFUND = new Request<>("stok_refund", Request.Status.class);
    public static final Request<Request.Status> CHECKVOUCHER = new Request<>("checkvoucher", Request.Status.class);
    public static final Request<Request.Status> DELVOUCHER = new Request<>("delvoucher", Request.Status.class);
    public static final Request<STRINGS> VERIFY = new Request<>("tverify", STRINGS.class).printError(false);
    public static final Request<Request.Status> PUT = new Request<>("put", Request.Status.class).printError(false);
    public static final Request<CFC_REF> VENDOR = new Request<>("vendor", CFC_REF.class).printError(false);
    public static final Request<CFC_REF> INVENTORY = new Request<>("inventory", CFC_REF.class).printError(false);
    public static final Request<CFC_REF> SHOPS = new Request<>("cfcshops", CFC_REF.class).printError(false);
    public static final Request<Request.Status> CFC_ADD_STOCK = new Request<>("addcfcinv", Request.Status.class).printError(false);
    public static final Request<CFC_STOCK> CFC_SYNC_STOCK = new Request<>("cfcinv", CFC_STOCK.class).printError(false);
    public static final Request<PAYMENT> SYNC = new Request<>("sync", PAYMENT.class).printError(false);
    public static final Request<UCLS> UNIT = new Request<>("unit", UCLS.class).printError(false);


    /**
     * These empty subclasses give each generic list its own class literal, which the Request
     * constructors take as the response type; a parameterized type such as ArrayList<Menu> has
     * none.
     */
    public static class CFC_REF extends ArrayList<CFCStockItem.REF> {
    }

    /**
     * Response wrapper for SYNC_ORDER2: the order list under data, plus the ts string sent with
     * it.
     */
    public static class ORDERSYNC {
        public ORDERS data;
        public String ts;
    }

    public static class STRINGS extends ArrayList<String> {
    }

    public static class INTS extends ArrayList<Integer> {
    }

    public static class MENUS extends ArrayList<Menu> {
    }


    public static class ORDERS extends ArrayList<OrderItem> {
    }

    public static class CASHFLOWS extends ArrayList<CashFlow> {
    }

    public static class COSTUMERS extends ArrayList<Costumer> {
    }


    public static class STOCK extends ArrayList<StockItem> {
    }

    public static class CFC_STOCK extends ArrayList<CFCStockItem> {
    }

    public static class PAYMENT extends ArrayList<PaymentItem> {
    }

    public static class PAYMENTTYPE extends ArrayList<PaymentType> {
    }

    public static class EXTRA extends ArrayList<ExtraField> {
    }

    public static class SHOPS extends ArrayList<Models<Profile>> {
    }

    public static class PROFILES extends ArrayList<Profile> {
    }

    public static class DISCOUNTS extends ArrayList<Discount> {
    }

    public static class UCLS extends ArrayList<UCls> {
    }

    /**
     * TOPPING maps string keys to lists of Menu items, and MAP is a plain string-keyed map of
     * objects.
     */
    public static class TOPPING extends ListMap<String, Menu> {
    }

    public static class MAP extends HashMap<String, Object> {
    }


}
