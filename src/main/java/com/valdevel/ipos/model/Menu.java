/*
 * Models one menu item, used both as a catalog entry edited through a form and as an order line
 * inside an Order parent. The get…(View) and click…(View) methods receive a bound view and supply
 * its value or handler. The title can hold pipe-separated parts: gettitle, getPre, getCategory and
 * getPriority split it in different ways. Toppings, a free-text note and assignees live in
 * noteObj. getTopping scales topping quantities by the line quantity, and getTotal adds them to
 * the unit total. The static lastUpdate and task fields are shared by every instance to debounce
 * refreshes of the parent's order and sum views.
 */
package com.valdevel.ipos.model;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.bi.Request;
import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.OverrideModel;
import com.bi.model.SimpleModel;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.bi.util.NumberTextWatcher;
import com.bi.util.Sp;
import com.bi.view.swipedismiss.SwipeDismissTouchListener;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lt.neworld.spanner.Spanner;

/**
 * Gson leaves the transient fields out of serialization by default. Cloneable lets copy() start
 * from Object.clone before it gives the copy its own note.
 */
public class Menu extends Model implements Cloneable {

    /**
     * isMenu treats any title starting with this prefix as a topping rather than a main item, and
     * getTitle indents such titles with "   * ".
     */
    public static final String TOPPING = "TOPPING|";

    public boolean is_bonus;
    public String barcode;

    public String id;
    public String shop_id;
    public String shop_name;
    public String category_id;
    public int used;
    public String uuid;
    public String menu_id;
    public int no_tax = 0;

    public File gambar;
    /**
     * When true, the delete button in del asks for an admin PIN through Ut.checkPinAdmin before
     * the row is dismissed.
     */
    public transient boolean need_auth;

    /**
     * Holds the row view whose R.id.delete tag may carry a SwipeDismissTouchListener. Being a
     * WeakReference, it does not keep the view alive, so it can read null after the row is
     * recycled.
     */
    public transient WeakReference<View> dismiss;

    /**
     * Gson fills this from either a "name" or a "title" JSON key.
     */
    @SerializedName(value = "name", alternate = {"title"})
    public String title;

    public String mgroup;
    public String cust_id;
    public String order_id;
    public int is_instant;
    /**
     * Set by the list constructor. When non-empty, getprice shows the variant count instead of a
     * price.
     */
    public List<Menu> variant;
    public String image;
    public transient int status;

    public boolean blocked;
    public boolean open_price;
    public double dsp_notif;
    public double min_stok;
    public double stok;
    public double min_stok_dsp;
    public double stok_dsp;
    public double stok_notif;
    public double sub_price;
    public double price;
    public double discount;
    public double tax;

    /**
     * Upper bound enforced by the plus button only.
     */
    public int max_value = Integer.MAX_VALUE;
    public int qty = 1;
    public String category;
    public String unit;

    /**
     * Starts non-null, but it can be replaced by the note dialog callback or by copy.
     */
    public NOTE noteObj = new NOTE();

    public Menu() {

    }

    /**
     * Builds a group row from variants: fields come from the first variant, the title becomes that
     * variant's group name, and price is zeroed. An empty list fails at get(0).
     */
    public Menu(List<Menu> v) {
        Menu m = v.get(0);
        merge(m);
        title = m.getVGroup();
        price = 0;
        variant = v;
    }

    /**
     * Starts from another Menu by passing it to the inherited merge.
     */
    public Menu(Menu order_menu) {
        merge(order_menu);
    }

    /**
     * Turns this item into a free bonus line with price 0. is_bonus then disables the quantity
     * controls in qty, hides delete in del, and makes gettotal2 show "-".
     */
    public Menu set(String id, String title, int number) {
        this.id = id;
        this.menu_id = id;
        this.title = title;
        this.qty = number;
        price = 0;
        is_bonus = true;
        return this;
    }

    // tax portion contained in a tax-inclusive price
    public double tax() {
        // With price 110 and tax 0.1: 110 * (1 - 1/1.1) = 10.
        return price * (1 - 1 / (tax + 1));
    }

    public String uuid() {
        return Ut.notNull(uuid, id, menu_id);
    }

    /**
     * True if any non-null entry equals id, uuid or menu_id. Null entries are skipped, and an
     * empty list gives false.
     */
    public boolean is(List<String> l) {
        for (String s : l) {
            boolean is = s != null && (s.equals(id) || s.equals(uuid) || s.equals(menu_id));
            if (is) return true;
        }
        return false;
    }

    public void setUUID() {
        // Assigns only once. Because copy clones uuid, a copied topping keeps its source's uuid
        // and receives a fresh "id|unique" value only when none was set.
        if (uuid == null) uuid = Ut.notNull(id, menu_id) + "|" + Ut.uniqueId();
    }

    public List<String> getGroup() {
        // Gathers the distinct mgroup values of shop menus that share this item's category_id. The
        // HashSet removes duplicates but gives no stable order. Any exception, such as a null
        // category_id, is swallowed and yields whatever was collected so far.
        HashSet<String> groups = new HashSet<>();
        try {
            for (Menu m : Ut.get(Order.class).getShopMenu())
                if (!isEmpty(m.mgroup) && category_id.equals(m.category_id))
                    groups.add(m.mgroup);
        } catch (Exception e) {
        }
        return new ArrayList<>(groups);
    }

    public String getVGroup() {
        // Derives the group once and caches it in mgroup by dropping the last word of the title.
        // "Ice Tea Large" becomes "Ice Tea", while "Coffee" has no space (index -1) and stays
        // "Coffee".
        if (isEmpty(mgroup)) {
            String t = "" + getTitle();
            int i = t.lastIndexOf(" ");
            mgroup = i > 0 ? t.substring(0, i) : t;
        }
        return mgroup;
    }

    /**
     * Filled either by setCategory or through setTimeline in getcategory.
     */
    public transient ListConnector<String> category_list = new ListConnector<>();

    public List<String> getAssignedTo() {
        // Refreshes the field from noteObj when present. Otherwise the previously stored value is
        // returned unchanged.
        if (noteObj != null) {
            try {
                assignedTo = noteObj.assignedTo;
            } catch (Exception e) {
            }
        }
        return assignedTo;
    }

    public List<String> assignedTo;

    /**
     * Shows "-" whenever the unit price is zero, even if toppings would add to the total.
     */
    public String gettotal() {
        return getPrice() != 0 ? Util.asCurrency(getTotal()) : "-";
    }

    public CharSequence gettotalDisc() {
        // price is already discounted (send stores price * (1 - discount)), so price * discount /
        // (1 - discount) recovers the discount per unit. With an original 100 and discount 0.2,
        // price is 80 and 80 * 0.2 / 0.8 = 20. The first line then shows 100 * qty, and a smaller
        // second line shows -20 * qty. Toppings are not included in this branch.
        if (discount > 0)
            return new Spanner().append(Ut.asCurrency(getPrice() * discount / (1.0 - discount) * qty + getPrice() * qty))
                    .append(discount > 0 ? "\nDisc. " + Ut.asCurrency(getPrice() * discount / (1.0 - discount) * qty * -1) : "", Sp.scaleSize(.8f));
        else return getPrice() != 0 ? Util.asCurrency(getTotal()) : "-";
    }

    /**
     * Bonus lines and zero-priced lines both show "-".
     */
    public String gettotal2() {
        return getPrice() != 0 && !is_bonus ? Util.asCurrency(getTotal(), "") : "-";
    }

    public double getTotal() {
        // getTPrice already multiplies topping quantities by qty. With price 20, qty 2 and one
        // topping of qty 1 at 5, the topping copy gets qty 2, giving 40 + 10 = 50.
        return getPrice() * qty + getTPrice();
    }

    public String getname(View v) {
        return "" + getTitle();
    }

    public int getsisa() {
        // Remaining stock is clamped at zero and truncated: stok 5.7 with used 2 gives 3.
        return (int) ((stok - used > 0) ? stok - used : 0);
    }


    public String getsisa_stok() {
        return "";
    }

    public void minus(View v) {
        // INVISIBLE rather than GONE keeps the button's space in the row layout.
        v.setVisibility(qty != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public int getquantity(View v) {
        return qty;
    }


    /**
     * Debounces parent refreshes. Each call moves lastUpdate forward, but a runnable is scheduled
     * only when none is pending. The runnable rechecks every second and refreshes order, sum and
     * sum2 only after a full second without further calls, then clears task. Because both fields
     * are static, calls from other items extend the same wait, and the refresh goes to the parent
     * of the item that scheduled it. Nothing is scheduled when parent is null.
     */
    public void updateParent(final View v) {

        lastUpdate = System.currentTimeMillis();
        if (task == null && parent != null)
            v.postDelayed(task = new Runnable() {
                public void run() {
                    if (System.currentTimeMillis() - lastUpdate > 1000) {
                        parent.updateView(R.id.order, R.id.sum, R.id.sum2);
                        task = null;
                    } else v.postDelayed(this, 1000);
                }
            }, 1000);
    }

    /**
     * Binds the quantity view. Bonus lines drop the click handler and pass false to updateView for
     * plus, minus and add_note. Inside an Order, tapping the number opens a numeric input. The
     * plus and minus siblings are then wired, and binding stops silently if either is missing. Any
     * exception, such as v not being a TextView, is swallowed.
     */
    public void qty(final View v) {
        try {
            if (is_bonus) {
                v.setOnClickListener(null);
                updateView(R.id.plus, false);
                updateView(R.id.minus, false);
                updateView(R.id.add_note, false);
                return;
            }
            TextView tv = (TextView) v;
            if (parent instanceof Order)
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new Runnable() {
                            public void run() {
                                Ut.showNumInput(v, Ut.s(R.string.jumlah) + " " + Menu.this.gettitle(null), qty, new Util.ReturnInterface<Double>() {
                                    @Override
                                    public void get(Double value) {
                                        // intValue truncates the entered value, so 2.7 becomes 2.
                                        qty = value.intValue();
                                        updateView();
                                        updateParent(v);
                                    }
                                });
                            }
                        }.run();
                    }
                });

            View me = (View) tv.getParent();

            View plus = me.findViewById(R.id.plus);
            View minus = me.findViewById(R.id.minus);

            if (plus == null || minus == null) return;

            plus.setVisibility(View.VISIBLE);
            plus.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            // At max_value the count stays put, but the views are still refreshed.
                            if (qty < max_value) qty++;
                            updateView();
                            updateParent(view);
                        }
                    });

            minus.setVisibility(View.VISIBLE);
            minus.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            // qty never goes below zero. Pressing minus at 1 (or at 0) reaches the
                            // dismiss check below and swipes the row away when a
                            // SwipeDismissTouchListener is tagged on it.
                            if (qty > 0) {
                                qty--;
                                updateView();
                                updateParent(view);
                            }
                            if (qty == 0 && dismiss != null && dismiss.get() != null) {
                                try {
                                    if (dismiss.get().getTag(R.id.delete) instanceof SwipeDismissTouchListener)
                                        ((SwipeDismissTouchListener) dismiss.get().getTag(R.id.delete)).performDismiss();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    public void del(final View v) {
        // The button is hidden for bonus lines and for rows without a live dismiss view.
        if (dismiss == null || dismiss.get() == null || is_bonus)
            v.setVisibility(View.INVISIBLE);
        else {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    Runnable send = new Runnable() {
                        public void run() {
                            // The weak reference is checked again at click time because the view
                            // may have been collected after binding.
                            if (dismiss.get() != null && dismiss.get().getTag(R.id.delete) instanceof SwipeDismissTouchListener)
                                ((SwipeDismissTouchListener) dismiss.get().getTag(R.id.delete)).performDismiss();
                        }
                    };
                    if (need_auth) Ut.checkPinAdmin(v2, send);
                    else send.run();
                }
            });
        }
    }

    public void open_price(final View v) {
        // The view is hidden after a 100 ms delay unless Ut.type("ret") holds. Otherwise it is
        // left as bound.
        if (!Ut.type("ret"))
            v.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  v.setVisibility(View.GONE);
                              }
                          },
                    100);
    }

    /**
     * Shared by all Menu instances rather than kept per item; only updateParent reads and writes
     * them.
     */
    public static long lastUpdate;
    public static Runnable task;

    public Object getqty(View v) {
        return qty + "";
    }

    public boolean isMenu() {
        // A null title still counts as a menu item as long as is_instant is 0.
        return (title == null || !title.startsWith(TOPPING)) && is_instant == 0;
    }

    public String toString() {
        // Main items join title, id, barcode and shop_id with spaces. Toppings and instant items
        // give only the title.
        return isMenu()
                ? Ut.join(" ", gettitle(null), id, barcode, shop_id)
                : gettitle(null) + "";
    }

    public CharSequence getTitle() {
        // A null title gives "", and toppings get the "   * " indent.
        return title == null ? "" : (isMenu() ? "" : "   * ") + gettitle(null);
    }

    public String gettitle(View v) {
        // The split limit of 3 yields at most three parts, so any pipes beyond the second stay
        // inside the final part.
        return title != null ? Ut.last(title.split("\\|", 3)) : title;
    }

    public String gettitle2(View v) {
        return getTitle() + "";
    }

    public String getPre() {
        // Returns everything before the last "|": "1|Drinks|Tea" gives "1|Drinks". A title with no
        // pipe gives index -1, clamped to 0, which returns "".
        int i = title == null ? 0 : Math.max(0, title.lastIndexOf("|"));
        return !isEmpty(title) ? title.substring(0, i) : "";
    }

    public String getId() {
        // NOTE does not override toString, so Object's default is used and differs per NOTE
        // instance. A copied line, whose note comes from cpy, therefore gets a different id than
        // its source.
        return id + ":" + noteObj + ":" + shop_id;
    }

    public String menu_id() {
        return Ut.notNull(id, menu_id);
    }

    @Override
    public Menu copy() {
        Menu i;
        try {
            i = (Menu) clone();
            if (noteObj != null)
                i.noteObj = noteObj.cpy();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return this;
        }
        return i;
    }

    /**
     * Returns the note's own data map rather than a copy, so edits through the result change the
     * note. A null noteObj falls back to a new empty map.
     */
    public HashMap<String, String> getData() {
        HashMap<String, String> data = new HashMap<>();
        try {
            data = noteObj.data;
        } catch (Exception e) {
        }
        return data;
    }

    public void clickopen_galery(View v) {
        // The photo picker is sized to the nearest R.id.gambar view's current width and height.
        View gambar = Ut.findNearest(v.getParent(), R.id.gambar);
        openGallery(gambar, gambar.getWidth(), gambar.getHeight());
    }

    public void clickopen_camera(View v) {
        View gambar = Ut.findNearest(v.getParent(), R.id.gambar);
        takePicture(gambar, gambar.getWidth(), gambar.getHeight());
    }

    /**
     * Submits the edit form. Invalid discount or tax input stops with a message before any request
     * is sent. Values are normalised and sent with EDIT_MENU, plus id and shop_id when known. On
     * success it reloads the menu list and only then updates local fields, so a failed reload
     * leaves this object unchanged.
     */
    protected void send(final View vi, View view, final HashMap<String, Object> data) {

        try {
            // A missing discount_value becomes the string "null", which fails to parse and lands
            // in the catch. Percent input becomes a fraction, so 15 is stored as 0.15. Values of
            // 100 or more are rejected.
            double n = Double.valueOf(data.get("discount_value") + "");
            if (n >= 100) {
                Ut.toast(vi.getContext(), Ut.s(R.string.discount) + " " + Ut.s(R.string.cmt1));
                return;
            } else data.put("discount", n / 100);
            data.remove("discount_value");
        } catch (Exception e) {
            Ut.toast(vi.getContext(), Ut.s(R.string.discount) + " " + Ut.s(R.string.dhba));
            return;
        }
        // Tax is optional, but when present it follows the same rules as the discount.
        if (!isEmpty(data.get("tax_value")))
            try {
                double n = Double.valueOf(data.get("tax_value") + "");
                if (n >= 100) {
                    Ut.toast(vi.getContext(), Ut.s(R.string.pajak) + " " + Ut.s(R.string.cmt1));
                    return;
                } else data.put("tax", n / 100);
                data.remove("tax_value");
            } catch (Exception e) {
                Ut.toast(vi.getContext(), Ut.s(R.string.pajak) + " " + Ut.s(R.string.dhba));
                return;
            }
        // Keeps the pipe prefix of the current title and replaces only its last segment.
        // "2|Drinks|Tea" with a new title "Green Tea" becomes "2|Drinks|Green Tea". A title
        // without pipes sends the form value as typed.
        if (!isEmpty(title)) {
            String[] ts = title.split("\\|");
            if (ts.length > 1) {
                ts[ts.length - 1] = data.get("title") + "";
                data.put("title", Ut.join("|", ts));
            }
        }

        Ut.closeKeyboard(vi);
        try {
            // An unparseable price is left in the map as it was entered.
            data.put("price", Double.valueOf(data.get("price") + ""));
        } catch (Exception e) {
        }
        if (isEmpty(data.get("barcode")))
            data.put("barcode", "");

        // EDIT_MENU is a shared static request, so all fields are set on it immediately before
        // requestAsync.
        API.EDIT_MENU.set(data);
        if (!isEmpty(id)) API.EDIT_MENU.set("id", id);
        if (!isEmpty(shop_id)) API.EDIT_MENU.set("shop_id", shop_id);
        API.EDIT_MENU.requestAsync(vi.getContext(), new Util.ReturnInterface<Request.Status>() {
            public void get(final Request.Status value) {
                if (Request.Status.success(value, true)) {
                    final API.MENUS همه = API.GET_MENUS.request();
                    // If the reload returns null, id and every other field keep their old values.
                    if (همه == null) {
                        Ut.toast(vi.getContext(), Ut.s(R.string.con_err));
                        return;
                    }
                    id = value.id;

                    // A changed category name gets a freshly generated local category_id.
                    if (!data.get("category").equals(category))
                        category_id = Util.uniqueId();

                    add(data);

                    // sub_price keeps the undiscounted price and price becomes the discounted one:
                    // 100 with discount 0.2 becomes 80. gettotalDisc and getprice depend on this
                    // split.
                    sub_price = price;
                    price = price * (1 - discount);
                    childUpdate(1);
                    Ut.get(Order.class).updateData(همه);
                    Ut.toast(vi.getContext(), Ut.s(R.string.update_sukses));
                }
            }
        }, 2);
    }

    /**
     * Deletes by id only after the user confirms. childUpdate(-1) runs only when the server
     * reports success.
     */
    public void clickdelete(View v) {
        final View view = v;
        Util.showConfirmationDialog(v.getContext(),
                Ut.s(R.string.del_item_conf),
                Ut.s(R.string.yes),
                Ut.s(R.string.no1),
                new Util.ReturnInterface<Boolean>() {
                    public void get(Boolean value) {
                        if (value)
                            API.DELETE_MENU.set("id", id)
                                    .requestAsync(view.getContext(), new Util.ReturnInterface<Request.Status>() {
                                        public void get(Request.Status value) {
                                            if (Request.Status.success(value, true)) {
                                                Ut.toast(Ut.s(R.string.del_success));
                                                childUpdate(-1);
                                            }
                                        }
                                    }, 2);
                    }
                });
    }

    public String getprice(View v) {
        // An EditText gets sub_price truncated to a whole number, so 12500.75 shows as 12500. A
        // zero sub_price returns null. Other views show the variant count, the formatted price, or
        // "-" when the price is zero.
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            et.addTextChangedListener(new NumberTextWatcher(et));
            return sub_price > 0 ? ((int) sub_price) + "" : null;
        } else
            return !isEmpty(variant) ? variant.size() + " Variant"
                    : getPrice() != 0 ? Util.asCurrency(getPrice()) : "-";
    }

    public String getprice2(View v) {
        return getPrice() != 0 ? Util.asCurrency(getPrice(), "") : "-";
    }

    public double getPrice() {
        return price;
    }

    public double getSubPrice() {
        // Strips tax from a tax-inclusive price: 110 with tax 0.1 gives 100.
        return price / (1 + tax);
    }

    public Object getdiscount(View v) {
        // The discount fraction becomes a negative whole percent with truncation: 0.15 shows
        // "-15%", and 0.125 shows "-12%".
        return discount > 0 ? ((int) (-discount * 100)) + "%" : "";
    }

    public Object getdiscount_value(View v) {
        // Shows the discount as a percent, which send divides by 100 again.
        return discount * 100;
    }

    public Object gettax_value(View v) {
        // When tax_type is 0, this hides the field's parent and the sibling just before it. The
        // tax percent is returned either way, and layout exceptions are swallowed.
        if (Profile.getCurrent().tax_type == 0) try {
            ViewGroup ep = (ViewGroup) v.getParent();
            ep.setVisibility(View.GONE);
            ViewGroup epp = (ViewGroup) ep.getParent();
            for (int i = 0; i < epp.getChildCount(); i++)
                if (epp.getChildAt(i) == ep) {
                    epp.getChildAt(i - 1).setVisibility(View.GONE);
                    break;
                }
        } catch (Exception e) {
        }
        return tax * 100;
    }

    public Object getsub_price(View v) {
        return sub_price > 0 ? Util.asCurrency(sub_price) : "";
    }

    public String getsingle_price(View v) {
        // The price is divided by qty: 30 with qty 3 gives 10. A zero qty gives "-".
        return qty > 0 && getPrice() / qty > 0 ? Util.asCurrency(getPrice() / qty) : "-";
    }

    public Object getdelete(View v) {
        // Only saved items, those with a non-empty id, show the delete control.
        return !isEmpty(id) ? true : "";
    }

    public Object getgambar(View v) {
        // A locally picked file takes precedence over the remote image_url + image path.
        return gambar != null ? gambar : Profile.getCurrent().image_url + image;
    }
    public Object getuse_inv(View v) {
        // Inventory fields appear only for new items (no id) when inventory is enabled.
        return Profile.getCurrent().is_inventory_enabled == 1 && isEmpty(id) ? true : "";
    }
    public Object getunit(View v) {
        // The unit list is a timeline keyed by the current profile id. The dropdown opens on focus
        // only when the list has entries.
        final ListConnector<com.valdevel.ipos.UCls> units = ListConnector.getTimeline(API.UNIT, "UNIT:" + Profile.getCurrent().id);
        if (v instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) v).setText(unit);
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean f) {
                    if (f && !isEmpty(units))
                        ((AutoCompleteTextView) v).showDropDown();
                }
            });
        }
        return units;
    }

    public Object getmgroup(final View v) {
        // The groups are computed once at bind time, so the dropdown does not see menus loaded
        // later.
        final List<String> groups = getGroup();
        if (v instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) v).setText(mgroup);
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean f) {
                    if (f && !isEmpty(groups))
                        ((AutoCompleteTextView) v).showDropDown();
                }
            });
        }
        return groups;
    }

    public Object getaction_name() {
        // Only a null id counts as a new item, so an empty string id shows the edit label.
        return Ut.s(id == null ? R.string.tambah_menu : R.string.edit_menu);
    }

    public Object getcategory(View v) {

        // Without the add_category permission, category is overwritten with the default and the
        // field is disabled.
        if (!Profile.has("add_category")) {
            category = Ut.s(R.string.dft_mn);
            v.setEnabled(false);
            return category;
        } else {
            if (v instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) v).setText(category);
                return category_list.setTimeline(API.CATEGORY, "CATEGORY");
            } else
                return category;
        }
    }

    public void setCategory(List<String> c) {
        // Replaces the contents while keeping the same ListConnector instance that getcategory
        // hands out.
        category_list.clear();
        category_list.addAll(c);
    }


    public void clickcancel(View v) {
        // Clears the Order's old item and refreshes its scanned view.
        if (parent instanceof Order) {
            ((Order) parent).old = null;
            ((Order) parent).updateView(R.id.scanned);
        }
    }

    public void clickprint(View v) {
        IPOS.getCurrentPrinter().printLabel(v, this);
    }

    public void clickadd(View v) {
        // After adding this item to the order, clickcancel clears the scanned item.
        if (parent instanceof Order) {
            ((Order) parent).addOrder(v, this);
            clickcancel(v);
        }
    }

    @Override
    public int getHeader(View v) {
        return R.id.header;
    }

    public boolean gethas_barcode(View v) {
        return true;
    }

    public Object getadd_note(View v) {
        // Only in the "fnb" mode does this show the control, and it also makes the sibling text1
        // view open the note dialog.
        if (Ut.type("fnb"))
            setField((View) v.getParent(), android.R.id.text1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickadd_note(view);
                }
            });
        return Ut.type("fnb") ? true : "";
    }


    /**
     * Builds the topping and note dialog on a background thread, then posts dialog creation to the
     * view's thread. Candidate toppings come from this item's category and shop. Toppings already
     * in the note are preloaded as selected copies. Confirming replaces noteObj with a new NOTE
     * built from the selection, note text and assignees, then refreshes this row and the parent
     * totals.
     */
    public void clickadd_note(final View v) {
        Log.w("TNG:", "START");
        new Thread() {
            @Override
            public void run() {
                // Order.t is indexed by this item's category, and a missing entry becomes an empty
                // list.
                List<Menu> categoryStringListMap = Ut.get(Order.class).t.get(category);
                if (categoryStringListMap == null) categoryStringListMap = new ArrayList<Menu>();
                // The sort uses compareTo, which orders by raw title including any prefix.
                Collections.sort(categoryStringListMap);
                ListMap<String, Object> categoryListMap = new ListMap<String, Object>();
                final List<OverrideModel<Menu>> sel = new ArrayList<OverrideModel<Menu>>();
                NOTE note = getNote();
                try {
                    // A null note raises inside the try and leaves the preselection empty.
                    // Wrappers hold copies, so changing their qty does not touch the stored note.
                    for (final Menu m : note.topping)
                        sel.add(new OverrideModel<Menu>(m.copy()) {
                            public String gettitle(View v) {
                                return model.qty + " x " + model.gettitle(v);
                            }

                            public void clickdelete(View v) {
                                sel.remove(this);
                                setField(Ut.findNearest(v.getParent(), R.id.selected_sub), 0, sel);
                            }

                            public String getprice(View v) {
                                // Free toppings show no price.
                                return m.price > 0 ? m.getprice(null) : "";
                            }
                        });
                } catch (Exception e) {
                }
                G g = new G(R.layout.topping_item, new int[]{R.id.item, R.id.title, R.id.price});
                for (final Menu topping : categoryStringListMap) {
                    // Only toppings from this item's own shop are offered.
                    if (shop_id.equals(topping.shop_id))
                        try {
                            categoryListMap.add(
                                    topping.getCategory(),
                                    g.i(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        Ut.spring(v);
                                                        int ix;
                                                        // A repeated tap raises the qty of the selected copy
                                                        // when sel.indexOf finds the topping. Otherwise a
                                                        // fresh copy is added.
                                                        if ((ix = sel.indexOf(topping)) > -1) {
                                                            sel.get(ix).model.qty++;
                                                        } else
                                                            sel.add(
                                                                    new OverrideModel<Menu>(topping.copy()) {
                                                                        // x remembers the qty last rendered, so the delete
                                                                        // view is sprung once per qty change rather than on
                                                                        // every bind.
                                                                        int x = 0;

                                                                        public String gettitle(View v) {
                                                                            if (x != model.qty) {
                                                                                x = model.qty;
                                                                                updateView(R.id.delete, new Util.ReturnInterface<View>() {
                                                                                    @Override
                                                                                    public void get(View value) {
                                                                                        Ut.spring(value);
                                                                                    }
                                                                                });
                                                                            }
                                                                            return model.qty + " x " + model.gettitle(v);
                                                                        }

                                                                        public void clickdelete(View v) {
                                                                            sel.remove(this);
                                                                            setField(Ut.findNearest(v.getParent(), R.id.selected_sub), 0, sel);
                                                                        }

                                                                    });
                                                        setField(Ut.findNearest(v.getParent(), R.id.selected_sub), 0, sel);
                                                    }
                                                }, topping.gettitle(null),
                                            topping.price > 0 ? topping.getprice(null) : ""));
                        } catch (Exception e) {
                        }
                }

                final List<Models> mod = new ArrayList<Models>();
                //derived model for overriding
                int lines = 0;
                for (Map.Entry<String, List<Object>> entryl : categoryListMap.entrySet()) {
                    mod.add((Models) new Models(entryl.getKey(), R.layout.topping_select, entryl.getValue()).setOverride(R.id.topping_title, entryl.getKey()));
                    // Counts rows of six tiles per category: 7 toppings give 2 rows and 4 give 1.
                    lines += Math.ceil(entryl.getValue().size() / 6.0);
                }
                // More than three rows on a tablet switches to the two-line layout.
                final boolean twoline = lines > 3 && Ut.isTablet(v);

                Log.w("WIDTH", twoline + ":" + lines);

                // With no topping categories the dialog shows only a blank model. Either way, the
                // assign override fills the chips from the current assignees.
                final Model dialogModel = (isEmpty(mod) ? new SimpleModel("")
                        : new Models<Models>(mod).setOverride(R.id.selected_sub, new Models<OverrideModel<Menu>>(sel) {

                    @Override
                    protected int getEmptyLayout(View v) {
                        return 0;
                    }
                }).setOverride(R.id.head, true))
                        .setOverride(R.id.assign, new Util.ReturnInterface<View>() {
                            @Override
                            public void get(View value) {
                                assignTo(value, getAssignedTo());
                            }
                        });
                final Util.ReturnInterface<HashMap<String, Object>> callback = new Util.ReturnInterface<HashMap<String, Object>>() {
                    @Override
                    public void get(HashMap<String, Object> value) {
                        List<Menu> ml = new ArrayList<>();
                        // Only the selected copies are stored, so catalog toppings keep their own
                        // qty.
                        for (OverrideModel<Menu> m : sel) {
                            ml.add(m.model);
                        }
                        Log.w("TOPPING:", "" + ml + ":" + value.get("note"));
                        NOTE note = new NOTE(ml, value.get("note") + "", (List<String>) value.get("assign"));
                        noteObj = note;
                        updateView(R.id.note, note.getNote());
                        updateView();
                        if (parent != null) {
                            parent.updateView(R.id.order);
                            parent.updateView(R.id.sum);
                            parent.updateView(R.id.sum2);
                        }
                    }
                };

                v.post(
                        new Runnable() {
                            public void run() {
                                // On tablets the dialog takes 90% of the screen width in two-line
                                // mode and 60% otherwise.
                                Dialog d = Ut.createDialog(v.getContext(), dialogModel, twoline?R.layout.topping_select2:R.layout.topping_select, callback);
                                if (Ut.isTablet(v))
                                    d.getWindow().setLayout((int) (Ut.screenWidth(v.getContext()) * (twoline ? .9 : .6)),
                                            WindowManager.LayoutParams.WRAP_CONTENT);
                            }
                        });
            }
        }.start();
    }

    /**
     * Renders the shared "ASSIGN" option list as chips and preselects the assigned ones. A long
     * press deletes an option after confirmation, and the "+" chip adds a new one. Both save the
     * list with Ut.setInstance and rebuild the chips through a recursive call. The selection is a
     * fresh list stored in the view's R.id.item tag so it can be read back from the view.
     */
    public void assignTo(final View v, List<String> assigned) {
        if (v instanceof ChipCloud) {
            final API.STRINGS options = Ut.get(API.STRINGS.class, "ASSIGN");
            final ChipCloud chips = (ChipCloud) v;
            chips.removeAllViews();
            final List<String> sel = new ArrayList<String>();
            if (assigned != null) sel.addAll(assigned);
            v.setTag(R.id.item, sel);
            for (int i = 0; i < options.size(); i++) {
                chips.addChip(options.get(i));
                if (sel.contains(options.get(i))) chips.setSelectedChip(i);
                final int pos = i;
                chips.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Ut.confirmDialog(
                                view.getContext(),
                                Ut.s(R.string.delete_tag) + " " + (options.get(pos)) + "?",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The name is taken from options before
                                        // options.remove(pos) shifts the list, so the right entry
                                        // leaves sel.
                                        sel.remove(options.get(pos));
                                        options.remove(pos);
                                        Ut.setInstance(options, "ASSIGN");
                                        assignTo(v, sel);
                                    }
                                });
                        return true;
                    }
                });
            }
            chips.addChip("+");
            chips.getChildAt(chips.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ut.showEditDialog(getActivity(), Ut.s(R.string.tag_baru), "", new Util.ReturnInterface<String>() {
                        @Override
                        public void get(String value) {
                            // The new tag is added selected, so the rebuild marks it as chosen.
                            options.add(value);
                            sel.add(value);
                            Ut.setInstance(options, "ASSIGN");
                            assignTo(v, sel);
                        }
                    });
                }
            });
            chips.setChipListener(new ChipListener() {
                @Override
                public void chipSelected(int index) {
                    // The "+" chip sits at index options.size(), and this guard keeps it out of
                    // the selection.
                    if (index < options.size()) sel.add(options.get(index));
                }

                @Override
                public void chipDeselected(int index) {
                    if (index < options.size()) sel.remove(options.get(index));
                }
            });
        }
    }

    public NOTE getNote() {
        return noteObj;
    }

    public String getnote(View v) {
        // The text turns blue at every bind. The result is "" when there is neither note text nor
        // toppings, and the raw NOTE string follows the note prefix if formatting fails.
        if (v instanceof TextView) ((TextView) v).setTextColor(Color.BLUE);
        if (isEmpty(noteObj.note) && isEmpty(noteObj.topping)) {
            return "";
        }
        try {
            return noteObj.getNote();
        } catch (Exception e) {
            return Ut.s(R.string.note2) + noteObj;
        }
    }

    @Override
    protected boolean validate(View v, HashMap<String, Object> data, List<String> invalid_fields) {
        return validateNotEmpty2(data);
    }

    public int getLayout() {
        return R.layout.item_menus;
    }

    @Override
    public String getCategory() {
        return Ut.last(1, title.split("\\|", 3));
    }

    @Override
    public String getTag() {
        return "Order";
    }

    public float getPriority() {
        // Reads the first pipe segment as a number, so "2.5|Drinks|Tea" gives 2.5. If that fails
        // it tries id, and if both fail it returns Float.MAX_VALUE.
        try {
            return Float.valueOf(title.split("\\|", 2)[0]);
        } catch (Exception e) {
            try {
                return Float.valueOf(id);
            } catch (Exception e1) {
                return Float.MAX_VALUE;
            }
        }
    }

    @Override
    public int compareTo(Model another) {
        if (another instanceof Menu) {
            Menu m = (Menu) another;
            return (title + "").compareTo(m.title + "");
        }
        return super.compareTo(another);
    }

    /**
     * Each topping is copied, its qty multiplied by the line qty (2 per item on 3 items gives 6),
     * given this line's order_id and a uuid if it has none. A null note gives an empty list.
     */
    public List<Menu> getTopping() {
        ArrayList<Menu> l = new ArrayList<>();
        try {
            for (Menu m : noteObj.topping) {
                Log.w("TOP", m + ":" + m.qty + ":" + qty);
                Menu newM = m.copy();
                newM.qty *= qty;
                newM.order_id = order_id;
                newM.setUUID();
                l.add(newM);
            }
        } catch (Exception e) {
        }
        return l;
    }

    public double getTPrice() {
        // Uses the already scaled quantities, so this is the topping cost for the whole line.
        double t = 0;
        for (Menu m : getTopping())
            t += m.qty * m.getPrice();
        return t;
    }

    /**
     * Holds a line's toppings, free-text note, assignees and an extra string map. Cloneable backs
     * cpy.
     */
    public static class NOTE implements Cloneable {
        public List<Menu> topping = new ArrayList<Menu>();
        public String note;
        public int ix;
        public List<String> assignedTo;
        public LinkedHashMap<String, String> data = new LinkedHashMap<>();

        public NOTE() {
            topping = topping;
            note = note;
        }

        /**
         * Keeps the passed lists as given rather than copying them.
         */
        public NOTE(List<Menu> m, String n, List<String> assignedTo) {
            topping = m;
            note = n;
            this.assignedTo = assignedTo;
        }

        /**
         * Builds "qty x title" parts for the toppings and puts them in parentheses after the
         * prefixed note text. Any assignees go on a line above. When everything is empty it
         * returns a single space rather than "".
         */
        public String getNote() {
            List<String> note = new ArrayList<String>();
            for (Menu m : topping)
                note.add(m.qty + " x " + m.gettitle(null));
            String _note = Ut.join(note, ", ");
            _note = Ut.join(" ", (isEmpty(this.note) ? "" : Ut.s(R.string.note2) + this.note), (isEmpty(_note) ? "" : "(" + _note + ")"));
            _note = Ut.join("\n", (isEmpty(assignedTo) ? "" : Ut.s(R.string.dikerjakan_oleh) + " " + Ut.join(assignedTo, ", ")), _note);
            return _note.isEmpty() ? " " : _note;
        }

        /**
         * The clone gets new topping, data and assignee containers, but the topping Menu objects
         * are still shared. If cloning fails, the same instance is returned.
         */
        public NOTE cpy() {
            try {
                NOTE i = (NOTE) clone();
                i.topping = new ArrayList<>(topping);
                i.data = new LinkedHashMap<>(data);
                if (assignedTo != null)
                    i.assignedTo = new ArrayList<>(assignedTo);
                return i;
            } catch (CloneNotSupportedException e) {
            }
            return this;
        }
    }
}
