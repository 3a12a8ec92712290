/*
 * Holds cash entries, syncs them with the server and presents them filtered by shop and user.
 * getData packs new entries with addJson and changed ones with editJson into one SYNC_CASHFLOW
 * request, together with the last timestamp. clickadd asks for a shop, opens the form, maps the
 * chosen label to a type constant and adds the entry after an admin pin check; remove marks an
 * entry with status -1 rather than deleting it. getlist applies the current_shop and user filters,
 * sorts by shop and sets shop headers, and the totals and getDetail are built on it, so they
 * follow the same filters. onSave writes the whole object to a Paper book under a key built from
 * the current date.
 */
package com.valdevel.ipos.model;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.bi.util.NumberTextWatcher;
import com.bi.util.SummaryMap;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashSync extends SyncModel<CashFlow> {
    /**
     * Shop filter for getlist, set by the shop spinner or by set(); null shows every shop.
     */
    public transient UCls current_shop;
    /**
     * User name filter compared with CashFlow.name; empty shows every user.
     */
    public transient String user;

    public CashSync() {
        super(Ut.s(R.string.kas_masuk_keluar), R.layout.cashflow_list);
    }

    /**
     * Variant with its own title and layout, seeded with the given entries as finished ones so
     * getlist and the totals can work on them.
     */
    public CashSync(List<CashFlow> items) {
        super(Ut.s(R.string.non_sale), R.layout.cashflow_list2);
        this.finished.addAll(items);
    }

    protected String getTime(CashFlow t) {
        return t.timestamp;
    }


    /**
     * Both lists are always built, but an empty one is sent as null rather than as "[]", and a
     * missing timestamp is sent as null too.
     */
    protected List<CashFlow> getData(ArrayList<CashFlow> added, ArrayList<CashFlow> updated) {
        ArrayList<Object> a = new ArrayList<>(), e = new ArrayList<>();
        for (CashFlow i : added) {
            a.add(i.addJson());
        }
        for (CashFlow i : updated) {
            e.add(i.editJson());
        }
        return (List<CashFlow>) API.SYNC_CASHFLOW.set("add", !isEmpty(a) ? Ut.parser().toJson(a) : null).set("edit", !isEmpty(e) ? Ut.parser().toJson(e) : null).set("timestamp", !isEmpty(timestamp) ? timestamp : null).request();
    }

    public Object getshop_id(View v) {
        return ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
    }

    /**
     * The shop choices come from the same SETTING key as getshop_id, and CashSync.this is passed
     * as the form's model.
     */
    public void clickadd(final View v) {
        Ut.chooseDialog1(v.getContext(), "", new Util.ReturnInterface<UCls>() {
            @Override
            public void get(final UCls selected) {
                Ut.createDialog(v.getContext(), CashSync.this, R.layout.cashflow_form, new Util.ReturnInterface<HashMap<String, Object>>() {
                    @Override
                    public void get(HashMap<String, Object> data) {
                        // An empty amount only shows a toast, and nothing is added.
                        if (!isEmpty(data.get("amount"))) {
                            final CashFlow i = new CashFlow();
                            i.add(data);

                            // Map the chosen label to the stored type constant
                            int position = Ut.a(R.array.jenis_cashflow_arrays).indexOf(i.type);
                            // Labels other than the first two, including unknown ones at position
                            // -1, keep the text typed into the form.
                            if (position == 0) {
                                i.type = Ut.s(R.string.pngl);
                            } else if (position == 1) {
                                i.type = Ut.s(R.string.pndp);
                            }

                            // The entry belongs to the shop picked in the first dialog, not to the
                            // spinner's current_shop.
                            i.shop_id = selected.id;
                            // addItem runs only inside the Runnable, that is, only if
                            // checkPinAdmin runs it.
                            Ut.checkPinAdmin(v, i.shop_id, new Runnable() {
                                public void run() {
                                    addItem(i);
                                }
                            });
                        } else { Ut.toast(Ut.s(R.string.nominal) + " " + Ut.s(R.string.tbk)); }
                    }
                });
            }
        }, ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id));
    }

    @Override
    public void updateView() {
        flickerFix();
        super.updateView();
    }

    @Override
    public void updateView(Integer... id) {
        flickerFix();
        super.updateView(id);
    }

    /**
     * Shop spinner source; picking a position stores that shop in current_shop and refreshes only
     * the R.id.list view.
     */
    public Object getshop(View v) {
        final ListConnector<UCls> shop = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                    current_shop = (UCls) shop.get(position);
                    updateView(R.id.list);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        return shop;
    }

    public void amount(View v) {
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            e.addTextChangedListener(new NumberTextWatcher(e));
        }
    }

    /**
     * Sets both filters at once; current_shop is matched by exact name, so an unknown or null
     * shop_name leaves it null and every shop is shown.
     */
    public void set(String shop_name, String user) {
        this.user = user;
        final ListConnector<UCls> shop = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
        current_shop = null;
        for (UCls i : shop) {
            if (i.name.equals(shop_name)) {
                current_shop = i;
                break;
            }
        }
        updateView();
    }

    public ArrayList<CashFlow> getlist() {
        ArrayList<CashFlow> r = new ArrayList<>();
        ArrayList<CashFlow> pend;
        // pending is copied under the object's lock before filtering, while finished is iterated
        // directly.
        synchronized (this) { pend = new ArrayList<>(pending); }
        for (CashFlow i : pend) {
            // Keeps entries that are not deleted, that match current_shop when one is set, and
            // that match user when one is set.
            if (i.status != -1 && (isEmpty(current_shop) || current_shop.id.equals(i.shop_id)) && (isEmpty(user) || user.equals(i.name))) {
                r.add(i);
            }
        }
        for (CashFlow i : finished) {
            if (i.status != -1 && (isEmpty(current_shop) || current_shop.id.equals(i.shop_id)) && (isEmpty(user) || user.equals(i.name))) {
                r.add(i);
            }
        }
        // Sorting by shop_id, then by Model's compareTo, puts each shop's entries next to each
        // other for the header pass below.
        Collections.sort(r, new Comparator<CashFlow>() {
            @Override
            public int compare(CashFlow lhs, CashFlow rhs) {
                int c = lhs.shop_id.compareTo(rhs.shop_id);
                if (c == 0) {
                    return lhs.compareTo(rhs);
                } else {
                    return c;
                }
            }
        });
        // The first entry of each shop group carries the shop name as its header
        for (int i = 0; i < r.size(); i++) {
            // Example: sorted shop ids A, A, B give the header A's name, then "", then B's name. A
            // group whose shop_id is not in the shop list gets no override at all.
            if (i == 0 || !r.get(i - 1).shop_id.equals(r.get(i).shop_id)) {
                ListConnector<UCls> shops = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
                for (UCls shop : shops) {
                    if (shop.id.equals(r.get(i).shop_id)) {
                        r.get(i).setOverride(R.id.head, shop.name);
                        break;
                    }
                }
            } else {
                r.get(i).setOverride(R.id.head, "");
            }
        }
        Log.w("CASH:", ":" + r + ":" + pending + ":" + finished + ":" + updated);

        return r;
    }

    /**
     * Soft delete after a strict admin pin check and a confirmation: status becomes -1 and the
     * entry goes to update, so editJson can later send the new status, while getlist stops showing
     * it.
     */
    protected void remove(final View v, final CashFlow object) {
        Ut.checkPinAdminStrict(v, object.shop_id, new Runnable() {
            public void run() {
                Util.showConfirmationDialog(v.getContext(), Ut.s(R.string.hps, object.gettype()), Ut.s(R.string.yes), Ut.s(R.string.no1), new Util.ReturnInterface<Boolean>() {
                    @Override
                    public void get(Boolean arg) {
                        if (arg) {
                            object.status = -1;
                            Ut.get(CashSync.class).update(object);
                            updateView();
                        }
                    }
                });
            }
        });
    }

    /**
     * Without the delete_payment feature the delete button is made INVISIBLE, so it keeps its
     * space in the row.
     */
    protected boolean overrideChild(View v, int pos, Model obj, int type, List<? extends Model> list) {
        boolean b = super.overrideChild(v, pos, obj, type, list);
        View del = v.findViewById(R.id.delete);
        if (del != null)
            del.setVisibility(Profile.getCurrent().hasFeature("delete_payment") ? View.VISIBLE : View.INVISIBLE);
        return b;
    }

    /**
     * Example: a pndp entry of 50000 and a pngl entry of 20000 give 50000 - 20000 = 30000.
     */
    public int getTotal() {
        return getCashIn() - getCashOut();
    }

    public int getCashIn() {
        int r = 0;
        for (CashFlow i : getlist()) {
            // Any type other than the pngl string or the literal "Pengeluaran", compared in any
            // case, counts as cash in; status > -1 also skips other negative statuses.
            if (!Ut.s(R.string.pngl).equals(i.type) && !"Pengeluaran".equalsIgnoreCase(i.type) && i.status > -1) {
                r += i.getAmount();
            }
        }
        return r;
    }

    public int getCashOut() {
        int r = 0;
        for (CashFlow i : getlist()) {
            if ((Ut.s(R.string.pngl).equals(i.type) || "Pengeluaran".equalsIgnoreCase(i.type)) && i.status > -1) {
                r += i.getAmount();
            }
        }
        return r;
    }

    /**
     * Drops finished entries whose timestamp is not today or cannot be parsed; pending entries are
     * kept. It returns this so calls can be chained.
     */
    public CashSync clearOld() {
        List<CashFlow> del = new ArrayList<CashFlow>();
        for (CashFlow i : finished) {
            if (!i.isToday()) {
                del.add(i);
            }
        }
        finished.removeAll(del);
        return this;
    }

    /**
     * Amounts are first collected per type, then folded into groups. A type with exactly one
     * space, "X Y", adds to group X, positive when Y equals the masuk string and negative
     * otherwise. Every other type adds to the cash1 group, negative when it starts with pngl. The
     * cash1 group becomes the knp row, formatted as currency, and its value is returned, or 0 when
     * there is no such group.
     */
    public double getDetail(G g, ArrayList<Model> items) {
        SummaryMap<String, Integer> r = new SummaryMap();
        for (CashFlow i : getlist()) {
            r.put(i.type, i.getAmount());
        }
        SummaryMap<String, Integer> rs = new SummaryMap();
        for (Map.Entry<String, Integer> entry : r.entrySet()) {
            String[] t = entry.getKey().split(" ");
            if (t.length == 2) {
                rs.add(t[0], Ut.s(R.string.masuk).equals(t[1]) ? entry.getValue() : -entry.getValue());
            } else {
                rs.add(Ut.s(R.string.cash1), entry.getKey().startsWith(Ut.s(R.string.pngl)) ? -entry.getValue() : entry.getValue());
            }
        }
        Log.w("CASH:", "" + rs);
        double r2 = 0;
        for (Map.Entry<String, Integer> entry : rs.entrySet()) {
            if (entry.getKey().startsWith(Ut.s(R.string.cash1))) {
                r2 = entry.getValue();
                items.add(g.i(Ut.s(R.string.knp), Ut.asCurrency(entry.getValue()), ": " + App.getC()));
            } else {
                items.add(g.i("" + entry.getKey(), entry.getValue(), ":        "));
            }
        }
        return r2;
    }

    /**
     * The object is written under a key taken from the current date via Ut.DATE2, so a later save
     * with the same key overwrites it. Failures are logged and passed to App.logException, not
     * rethrown.
     */
    @Override
    public void onSave() {
        try {
            Paper.book("CashSync").write(Ut.DATE2.format(new Date()), this);
            Log.w("ERR:", "CASHSYNC");
        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
            App.logException(e);
        }

    }
}
