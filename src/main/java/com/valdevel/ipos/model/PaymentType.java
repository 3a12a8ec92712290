/*
 * Models one payment method in a checkout. It holds the amount due (`payment`) and the amount
 * tendered (`paid`), and exposes view-taking getters and click handlers for a payment row. The
 * on-screen calculator, a numeric text field, or `setPaid`/`addPaid` change `paid`, then refresh
 * this row and the parent `Order`'s payment views. Before a payment is handed on, `pay(view,
 * action)` collects a card reference and approval code as `ref_type` requires. The finished
 * payment goes either to a one-shot `onPay` callback or to the parent `Order`'s `payOrder`.
 * Voucher amounts can be turned into selectable types.
 */
package com.valdevel.ipos.model;

import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bi.Util;
import com.bi.model.GM;
import com.bi.model.Model;
import com.bi.util.NumberTextWatcher;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fields marked transient hold UI state and are left out of serialization; the amounts, id, name,
 * ref and voucher fields are the persisted data.
 */
public class PaymentType extends Model {
    public transient boolean is_selected = true;
    /**
     * Raw text typed on the calculator, kept apart from `paid` so partial input such as a trailing
     * decimal point survives between key presses.
     */
    public transient String pay = "";
    /**
     * When true, a calculator digit press caps `paid` at `payment`.
     */
    public transient boolean use_limit = true;

    /**
     * Amount due; it can be null, which `setVoucher` and `getPayment` both check.
     */
    public Double payment = 0.;
    public double paid = 0;
    public String id, name;

    public PaymentType() {
    }

    public PaymentType(PaymentType payment) {
        merge(payment);
    }

    public PaymentType(String name, int ref_type) {
        this.name = name;
        this.ref_type = ref_type;
    }

    public PaymentType useLimit(boolean use_limit) {
        this.use_limit = use_limit;
        return this;
    }

    /**
     * Resets both due and tendered amounts to `nominal` and clears typed text and reference, so an
     * earlier card number does not carry over; no view is refreshed here.
     */
    public PaymentType setPayment(double nominal) {
        payment = nominal;
        paid = nominal;
        pay = "";
        ref = "";
        return this;
    }

    /**
     * Accumulates into `paid` and mirrors it into `pay` as a plain double string, e.g. 5 then
     * `addPaid(2.5)` gives "7.5".
     */
    public PaymentType addPaid(double v) {
        paid += v;
        pay = paid + "";
        ref = "";
        updateView();
        if (parent != null) parent.updateView(R.id.payment_list);
        return this;
    }

    /**
     * A zero or negative amount clears `pay` so the next calculator digit starts from empty text.
     */
    public PaymentType setPaid(double v) {
        paid = v;
        if (paid > 0) pay = paid + "";
        else pay = "";
        ref = "";
        updateView();
        if (parent != null) parent.updateView(R.id.payment_list);
        return this;
    }

    public transient boolean flag;

    /**
     * Keeps `is_selected` in step with a checkable view and returns the current selection.
     */
    public boolean getselection(View view) {
        if (view instanceof CompoundButton)
            ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    is_selected = isChecked;
                    updateView();
                }
            });
        return is_selected;
    }

    /**
     * `flag` makes the listeners attach only once per instance; gaining focus empties the field,
     * and each non-empty edit parses into `paid` and refreshes the parent's sum and remaining
     * amount.
     */
    public String getpayment(View view) {
        if (view instanceof EditText && !flag) {
            flag = true;
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) ((EditText) view).setText("");
                }
            });

            final EditText text = (EditText) view;
            text.addTextChangedListener(new NumberTextWatcher(text) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    if (!isEmpty(s)) {
                        paid = n.doubleValue();
                        Log.w("PAY:", getPaid() + ":" + parent);
                        if (parent != null) {
                            parent.updateView(R.id.payment_sum);
                            parent.updateView(R.id.payment_rest);
                        }
                    }
                }
            });

        }

        return asCurrency(paid);
    }

    private String asCurrency(Double value) {
        return Ut.asCurrency(value, "");
    }

    /**
     * CEILING rounding always rounds up, e.g. 1.231 with "#.##" gives "1.24" and 2.1 with "#"
     * gives "3".
     */
    private String asCurrency(Double value, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        df.setRoundingMode(RoundingMode.CEILING);
        return df.format(value);
    }

    public PaymentType setselected(boolean b) {
        is_selected = b;
        return this;
    }


    @Override
    public CharSequence getTitle() {
        return name;
    }

    public String getname() {
        return Ut.join(" ", name, type);
    }

    public Order getParent() {
        return ((Order) parent);
    }

    /**
     * Builds twelve keys: digits 1 to 9, then a decimal point when `use_comma` is set or else a
     * backspace, then 0, then "00" on a tablet in "ret" mode or else a pay key; each key also
     * carries a code from `r`.
     */
    public Object getcalculator(View view) {
        flickerFix();
        GM demension = new GM(Ut.type("ret") && Ut.isTablet(view.getContext()) ? R.layout.calc_button_end : R.layout.calc_button, R.id.f1, R.id.f2, R.id.item) {
            public void clickitem(View view) {
                // `items[0]` is the key icon and `items[1]` its label; a point only extends `pay`,
                // so the display shows the unchanged `paid` followed by ".".
                if (".".equals(items[1])) {
                    pay = pay + items[1];
                    PaymentType.this.updateView(R.id.payment, asCurrency(paid) + ".");
                } else {
                    // A digit key, ignored once `pay` exceeds 12 characters. With `payment` 50 and
                    // `pay` "5", pressing 7 gives 57, which is capped to 50 and clears `pay` so
                    // the next digit starts fresh. Otherwise text without a point is reformatted
                    // from `paid`, so "07" becomes "7".
                    if (items[0] == null) {
                        if (pay.length() > 12) return;
                        pay = pay + items[1];
                        if (!isEmpty(pay)) {
                            paid = Double.valueOf(pay);
                        } else paid = 0;

                        if (use_limit && paid > payment) {
                            paid = payment;
                            pay = "";
                        } else if (!pay.contains(".")) pay = asCurrency(paid, Profile.getCurrent().use_comma ? "#" : "#.##");
                        PaymentType.this.updateView(R.id.payment, asCurrency(paid));
                        PaymentType.this.parent.updateView(R.id.payment_list);
                    } else if (((int) items[0]) == R.drawable.ic_backspace) {
                        if (pay.length() > 0) pay = pay.substring(0, pay.length() - 1);
                        if (!isEmpty(pay)) {
                            paid = Double.valueOf(pay);
                        } else paid = 0;

                        pay = asCurrency(paid, Profile.getCurrent().use_comma ? "#" : "#.##");
                        PaymentType.this.updateView(R.id.payment, asCurrency(paid));
                        PaymentType.this.parent.updateView(R.id.payment_list);
                    }
                }
            }


        };

        // The pay key first collects any required card data, then pays with this row's view.
        GM end = new GM(R.layout.calc_button_end, R.id.f1, R.id.f2, R.id.item) {
            public void clickitem(View view) {
                pay(view, new Runnable() {
                    @Override
                    public void run() {
                        pay(getView());
                    }
                });
            }
        };

        // In "fnb" mode the hardware key listener `r` is attached to the view that `Ut.notNull`
        // picks from the focused view and the given view.
        if (Ut.type("fnb"))
            ((View) Ut.notNull(getActivity(view).getCurrentFocus(), view)).setOnKeyListener(r);

        return Arrays.asList(demension.i(null, "1", r.i(49)),
                demension.i(null, "2", r.i(50)),
                demension.i(null, "3", r.i(51)),
                demension.i(null, "4", r.i(52)),
                demension.i(null, "5", r.i(53)),
                demension.i(null, "6", r.i(54)),
                demension.i(null, "7", r.i(55)),
                demension.i(null, "8", r.i(56)),
                demension.i(null, "9", r.i(57)),
                demension.i(Profile.getCurrent().use_comma ? new Object[]{null, ".", r.i(46)} : new Object[]{R.drawable.ic_backspace, null, r.i(67)}),
                demension.i(null, "0", r.i(48)),
                Ut.type("ret") && Ut.isTablet(view.getContext()) ? demension.i(null, "00") : end.i(R.drawable.ic_pay, "  " + Ut.s(R.string.bayar), r.i(66)));
    }

    public void clickdelete(View view) {
        setPaid(0);
    }

    public void clickbayar(View view) {
        pay(view, new Runnable() {
            @Override
            public void run() {
                pay(getView());
            }
        });

    }

    /**
     * `onPay` is used once and then cleared, so later payments fall back to the parent `Order`.
     */
    public void pay(View view) {
        if (onPay != null) {
            onPay.get(view, this);
            onPay = null;
        } else if (getParent() != null) {
            getParent().payOrder(view, this);
        }
    }

    public transient Util.Duet<View, PaymentType> onPay;

    public PaymentType setOnPay(Util.Duet<View, PaymentType> onPay) {
        this.onPay = onPay;
        return this;
    }

    /**
     * The add-payment button appears only with the "multi_payment" profile setting and when no
     * `onPay` callback is pending.
     */
    public void plus(View view) {
        view.setVisibility(Profile.has("multi_payment") && onPay == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects the required card data, then adds this payment to the parent order as an extra
     * payment.
     */
    public void clickplus(View view) {

        pay(view, new Runnable() {
            @Override
            public void run() {
                Log.w("VOUCHER:", payment + "");
                if (getParent() != null) getParent().addPayment(PaymentType.this);
            }
        });

    }

    // hardware key handling for the calculator buttons
    public transient Keypad.OnClick r = new Keypad.OnClick();

    public transient List<String> types;

    public PaymentType setTypes(List<String> types) {
        Log.w("TYPES", types + "");
        this.types = types;
        return this;
    }

    public void clicktype(View view) {
        changeType(view);
    }

    public transient HashMap<String, Double> voucher;

    /**
     * Replaces `types` with voucher amounts not above `payment`, keyed by their currency text;
     * with `payment` 50 and amounts [20, 100] only 20 is kept, and a null `payment` keeps none.
     */
    public PaymentType setVoucher(List<Double> list) {

        voucher = new HashMap<String, Double>();
        types = new ArrayList<>();

        for (Double d : list) {
            if (payment != null && d <= payment) {
                voucher.put(asCurrency(d), d);
                types.add(asCurrency(d));

            }
        }
        return this;
    }

    /**
     * The first type is set at once while the chooser is open; picking one stores its text and its
     * list index as a string in `type_id`, then asks for a reference. With no types it goes
     * straight to `getRef`.
     */
    public void changeType(View v) {
        types = getTypes();
        if (!isEmpty(types)) {
            Ut.chooseDialog1(v.getContext(), Ut.s(R.string.pilih_tipe), new Util.ReturnInterface<String>() {
                @Override
                public void get(String t) {
                    type = t;
                    type_id = types.indexOf(t) + "";
                    updateView(R.id.type);
                    getRef(v);
                }
            }, types);
            type = types.get(0);
            updateView(R.id.type);
        } else getRef(v);

    }

    public String gettype(View view) {
        return type == null ? " " : type;
    }

    /**
     * Only `ref_type` 2 prompts here, and the input arrives through the callback, so the value
     * returned is the `ref` held before this prompt.
     */
    public String getRef(View view) {
        if (ref_type != 3) {
            if (ref_type == 2) {

                Ut.showSeqInput(view, Ut.s(R.string.mnv), "", new Util.ReturnInterface<String>() {
                    @Override
                    public void get(String _ref) {
                        if (!Model.isEmpty(_ref)) {
                            ref = _ref;
                        }
                    }
                });
            }
        }

        return ref;
    }

    // ref_type 1 asks for the card number, 3 for the card number and an approval code
    public void pay(View view, Runnable action) {
        if (ref_type == 1) {
            Ut.showCardInput(view, Ut.s(R.string.mnk), "", new Util.ReturnInterface<String>() {
                @Override
                public void get(String _ref) {
                    if (!Model.isEmpty(_ref)) {
                        ref = _ref;
                        Log.w("PAY:", pay + ":" + getPaid());
                        action.run();
                    }
                }
            });
        } else if (ref_type == 3) {
            Ut.showCardInput(view, Ut.s(R.string.mnk), "", new Util.ReturnInterface<String>() {
                @Override
                public void get(String _ref) {
                    if (!Model.isEmpty(_ref)) {
                        ref = _ref;
                        Ut.showEditDialog(Model.getActivity(), Ut.s(R.string.mna), 3, new Util.ReturnInterface<String>() {
                            @Override
                            public void get(String no) {
                                if (no != null) {
                                    no_apprv = no;
                                    action.run();
                                }
                            }
                        });
                    }
                }
            });
        } else action.run();
    }

    /**
     * Selects which reference prompts `getRef` and `pay` show: 1 and 3 in `pay`, 2 in `getRef`.
     */
    public transient int ref_type;
    public String ref;
    public String no_apprv;

    public PaymentType setId(String id) {
        this.id = id;
        return this;
    }

    public Double getPaid() {
        return paid;
    }

    public List<String> getTypes() {
        return types;
    }

    /**
     * Cash is recognised by id "0" or by a name equal to the localized cash string.
     */
    public boolean isCash() {
        return "0".equals(id) || Ut.s(R.string.cash).equals(name);
    }

    public String type;
    public String uid;
    public String voucher_code;
    public String voucher_id;
    public String voucher_log_id;
    public String type_id;
    public String ecrdata;

    /**
     * Releases the linked voucher log on the server asynchronously, but only when a log id was
     * recorded.
     */
    public void onDelete() {
        if (voucher_log_id != null) {
            API.DELVOUCHER.set("id", voucher_log_id).requestAsync();
        }
    }

    /**
     * Falls back to `paid` when no positive amount due is set.
     */
    public Double getPayment() {
        return payment != null && payment > 0 ? payment : paid;
    }

    public Integer voucher_qty;

    /**
     * Combines id with the display name, so the same id with different types yields distinct ids,
     * e.g. "2:Card Visa".
     */
    @Override
    public String getId() {
        return id + ":" + getname();
    }

    public PaymentType setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public int getLayout() {
        return R.layout.payment_type;
    }
}
