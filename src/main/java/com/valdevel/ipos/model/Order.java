/*
 * Runs the point-of-sale cart for one outlet screen: a catalog of items per shop, the lines being
 * ordered, discounts, charges, payments and the final transaction. updateData loads the item list
 * into shop_data (sellable items by shop name) and t (other items by category). getmenu turns
 * shop_data into paged category grids, and taps or barcode scans go through addOrder into the
 * shared order list. Totals are built in layers: getSubSum, then getSumDiscount, then getCList for
 * charges and rounding, then getSum. clickbuy copies the cart into a second Order for the payment
 * screen, where getpayment_type, addPayment and payOrder(View, PaymentType) build multi_payment.
 * payOrder(View) records, prints and syncs the sale, then the cart is reset by clickclear.
 */
package com.valdevel.ipos.model;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.bi.MainApplication;
import com.bi.Request;
import com.bi.Util;
import com.bi.model.FormModel;
import com.bi.model.FormModelM;
import com.bi.model.FormModelT;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.SimpleModel;
import com.bi.model.WrapperModel;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.bi.util.SimpleReceiver;
import com.bi.view.swipedismiss.SwipeDismissTouchListener;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.CategoryModels;
import com.valdevel.ipos.FilterAdapter;
import com.valdevel.ipos.R;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.printer.GenericPrinter;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its timeline is the list of category pages in menu. As a View.OnKeyListener it also collects
 * characters typed by a hardware barcode scanner.
 */
public class Order extends Models<Models> implements View.OnKeyListener {

	private static final long serialVersionUID = 2479600941889100135L;
	
	/**
	 * Shop name used as the key into shop_data. updateData fills it, when empty, from the string
	 * stored under the current profile email, which setSelected writes.
	 */
	public String selected_shop;
	public transient boolean lockedShop;
	
	/**
	 * Items whose isMenu() holds, grouped by shop_name. ListMap.add appends to the list for a key,
	 * so one shop maps to all of its items in sorted order.
	 */
	public ListMap<String, Menu> shop_data = new ListMap<>();
	/**
	 * Items that are not sellable menus, grouped by category. edit_topping reads a category page's
	 * title as the key here, so these lists act as the topping choices for that category.
	 */
	public ListMap<String, Menu> t = new ListMap<>();
	
	/**
	 * Grid layout mode, 0, 1 or 2, cycled by toggle and read by the page models in getmenu.
	 * Tablets start in mode 2.
	 */
	public int list_type = Ut.isTablet(App.baseContext) ? 2 : 0;
	
	/**
	 * Holds the four quick cash amounts used by func. Long-press editing stores the whole object
	 * through Ut.setInstance, so edited amounts outlive the screen.
	 */
	public static class FUNC {
		/**
		 * The defaults depend on whether Ut.type("en") holds.
		 */
		public double[] func = Ut.type("en") ? new double[] {1, 5, 10, 100} : new double[] {10000, 20000, 50000, 100000};
		/**
		 * Not read by the shown code; func uses the outer Order.paid to track the last
		 * quick-amount target.
		 */
		public transient PaymentType paid;
	}
	
	/**
	 * Stock levels from API.STOK. addStock increases each entry's used count, so remaining stock
	 * is always stok - used and never a mutated stok.
	 */
	public transient API.MENUS current_stock = new API.MENUS();
	/**
	 * Category pages built by getmenu and returned by getTimeline. getmenu clears and refills this
	 * same list rather than replacing it.
	 */
	public transient ListConnector<Models> menu = new ListConnector<>();
	/**
	 * Live cart lines. Most totals read this list, and HOLD.set replaces it with a new
	 * ListConnector.
	 */
	public transient ListConnector<Menu> order = new ListConnector<>();
	/**
	 * -1 until the first shop pick, then 0; later shop picks and toggle set it to 1.
	 */
	public transient int is_changed = -1;
	
	/**
	 * Stops updateData(Context) from starting a second sync while one is running.
	 */
	public transient boolean updating = false;
	
	/**
	 * Cancelled quantities stored as Discount entries. getSubSum subtracts their value, and
	 * getOrder and getCleanOrder subtract their qty from matching lines.
	 */
	public transient List<Discount> canceled = new ArrayList<>();
	/**
	 * Discounts the cashier added. getDiscountList lists them before discountauto, and
	 * getclear_discount or the discount-total row can wipe them.
	 */
	public transient List<Discount> discountmanual = new ArrayList<>();
	/**
	 * Discounts that are cleared with the cart and summed with the manual ones in getDiscountFor.
	 */
	public transient List<Discount> discountauto = new ArrayList<>();
	/**
	 * extra_charges below is a set of charge Discounts. getCList treats type 1 as charges on the
	 * taxable base and type 2 as charges on that base plus type 1, and adds or removes the shared
	 * rounding entry.
	 */
	@SuppressWarnings("unchecked")
	public transient HashSet<Discount> extra_charges = new HashSet<>();
	/**
	 * True until a pay_first order has sent its items once, which lets payOrder(View) run the send
	 * step exactly once before paying.
	 */
	public transient boolean is_direct = true;
	/**
	 * One shared rounding charge (id -2, type 2). getCList removes it before each computation and
	 * re-adds it with a fresh value only when rounding changes the total.
	 */
	public transient Discount rounding = new Discount("Rounding", 0, 2).setId(-2);
	
	/**
	 * Dialog model for the topping list; edit_topping replaces it, and topping edits call its
	 * updateView to refresh the open dialog.
	 */
	public transient G g = new G(R.layout.charges_item, R.id.f_name, R.id.f_content);
	/**
	 * Payments for the current sale. The last entry is the payment being entered; setPayment and
	 * addPayment replace that slot, and the entries before it are committed.
	 */
	public transient List<PaymentType> multi_payment = new ArrayList<>();
	public transient List<Menu> stock = new ArrayList<>();
	/**
	 * ca, cc, dc, o and lo are created lazily in getpayment_type and kept, so a payment type keeps
	 * its entered state when the pager is rebuilt.
	 */
	public transient PaymentType ca;
	public transient PaymentType cc;
	public transient PaymentType dc;
	public transient PaymentType o;
	public transient PaymentType lo;
	/**
	 * Voucher payment with id "4". Paying while paid is below payment goes to clickplus instead of
	 * finishing, and addVoucher sets its name, ids and paid amount before committing it through
	 * addPayment.
	 */
	public transient PaymentType voucher = new PaymentType("Voucher", 2) {
		@Override
		public void pay(View v) {
			if (paid < payment) {
				clickplus(v);
			} else {
				super.pay(v);
			}
		}
	}.setId("4");
	/**
	 * Discount choices offered by getedit_promo. Before the chooser opens, entries that are
	 * already in discountmanual with a type other than 0 are removed.
	 */
	public transient List<Discount> li = new ArrayList<>();
	/**
	 * Index of the selected payment page. getpayment_type resets it to 0 when it exceeds the
	 * number of types.
	 */
	public transient int pt_selected;
	/**
	 * The cash payment last filled by a quick-amount button. A tap on the same payment adds to it;
	 * getsum and clickclear reset it so the next tap sets the amount.
	 */
	public transient PaymentType paid;
	/**
	 * Not transient, so it is serialized with the order; clickinfo stores the cover count here
	 * under its localized label.
	 */
	public LinkedHashMap<String, String> extra_info = new LinkedHashMap<>();
	public transient Discount item_tax = new Discount("Rounding", 0, 2).setId(-3);
	/**
	 * Selected member. Its id goes into the transaction, its balance decides whether Loyalty is
	 * offered, and payOrder clears it after recording.
	 */
	public transient Costumer costumer;
	/**
	 * Tag texts picked in the chip cloud by tags(), attached to the PaymentItem by payOrder.
	 */
	public transient HashSet<String> tags = new HashSet<>();
	/**
	 * The last non-null list passed to updateData, after it has been sorted in place.
	 */
	public transient List<Menu> obj;
	
	/**
	 * Snapshot of a cart for hold and release. The constructor copies each list into a new list or
	 * set, so clearing the parent's lists afterwards leaves the snapshot intact, while the Menu
	 * and Discount objects stay shared. set() assigns the snapshot's own lists back to the parent,
	 * wrapping only order in a new ListConnector.
	 */
	public static class HOLD implements Serializable {
		public List<Menu> order = new ArrayList<>();
		public List<Discount> canceled = new ArrayList<>();
		public List<Discount> discount = new ArrayList<>();
		public HashSet<Discount> charges = new HashSet<>();
		public Costumer costumer;
		public HOLD(Order parent) {
			order = new ArrayList<>(parent.order);
			canceled = new ArrayList<>(parent.canceled);
			discount = new ArrayList<>(parent.discountmanual);
			charges = new HashSet<>(parent.extra_charges);
			costumer = parent.costumer;
		}
		public void set(Order parent) {
			parent.order = new ListConnector<>(order);
			parent.canceled = canceled;
			parent.discountmanual = discount;
			parent.extra_charges = charges;
			parent.costumer = costumer;
		}
	}

	/**
	 * Starts with no category pages; getmenu fills menu later.
	 */
	public Order() {
		super(new Models[0]);
	}
	
	/**
	 * Keeps one off-screen page on each side whatever the list size.
	 */
	@Override
	protected void setPagerLimit(ViewPager viewPager, List list) {
		viewPager.setOffscreenPageLimit(1);
	}
	
	@Override
	public ListConnector<Models> getTimeline() {
		return menu;
	}
	
	/**
	 * Opens the shop picker. Picking the shop that is already selected returns at once. Any other
	 * pick stores the new name and, inside a load task, drops the category drill-down, the grid
	 * index and the pending transaction number, refreshes the dependent views and discards any
	 * held cart. The open order is cleared as well unless the profile has multi_outlet.
	 */
	public Object getselection(View v) {
		return App.main.getShop(v, new Util.Duet<Integer, Models<Profile>>() {
			@Override
			public void get(Integer i, Models<Profile> model) {
				if(model.title.equals(selected_shop)) {
					return;
				}
				
				selected_shop = model.title;

				Log.w("SELECT:3:", ""+selected_shop);
				Ut.loadTask(Model.getActivity(), new Runnable() {
					public void run() {
						// First pick moves -1 to 0; every later pick sets 1.
						is_changed = is_changed == -1 ? 0 : 1;
						cat_grid_selected = null;
						index = null;
						orderPayment = null;
						updateView(R.id.cat_grid);
						updateView(R.id.menu);
						updateView(R.id.search);
						updateView(R.id.o_id);
						updateView(R.id.no_transaksi);
						Ut.deleteInstance(HOLD.class);
						if (!Profile.getCurrent().multi_outlet) {
							clickclear(null);
						}
					}
				}, 2);
			}
		});
	}
	
	/**
	 * Builds the menu pages for selected_shop and returns null when that shop has no items. Rows
	 * with id "-1" are skipped. Items sharing a category and a non-empty vGroup are gathered under
	 * "category_id.vGroup", and a group of two or more becomes one combined Menu, so variants take
	 * a single tile. Each category is then cut into pages of PAGE_SIZE tiles, and only the first
	 * page of a category carries its title.
	 */
	public Object getmenu(View v) {
		ListMap<String, Menu> shopMenus = new ListMap<>();
		List<Menu> menu_list_ = shop_data.get(selected_shop);
		if(isEmpty(menu_list_)) {
			return null;
		}
		
		ListMap<String, Menu> vGroupMenus = new ListMap<>();
		for (Menu a : menu_list_) {
            if ("-1".equals(a.id)) {
				continue;
			}
            
            String vGroup = a.getVGroup();
            
            // An item with a vGroup is added to its category only after this loop, so within a
            // category grouped tiles follow the plain ones.
            if (!isEmpty(vGroup)) {
            	vGroupMenus.add(a.category_id + "." + vGroup, a);
            } else {
            	shopMenus.add(a.category_id, a);
            }
		}
		
		for (List<Menu> menus : vGroupMenus.values()) {
			if(menus.size() > 1) {
				Menu grouped = new Menu(menus);
				shopMenus.add(menus.get(0).category_id, grouped);
			} else {
				Menu single = menus.get(0);
				shopMenus.add(single.category_id, single);
			}
			
		}
		Log.e("LOG:", ""+shopMenus);
		
		List l = new ArrayList<>();
		l.clear();
        for(Map.Entry<String, List<Menu>> category: shopMenus.entrySet()) {
        	String cat = category.getValue().get(0).category;
        	List<Menu> menu_list = new ArrayList<>(category.getValue());
        	// Integer division on pixels. On a 1080 px wide screen where 500 dp is 1000 px, 1080 /
        	// 1000 = 1, times 2 is 2, so the floor of 4 applies. At 3200 px wide the result is 3 *
        	// 2 = 6.
        	final int PAGE_SIZE = Math.max(4, Ut.screenWidth(v.getContext()) / Util.dpTOPx(v.getContext(), 500) * 2);
            // Pages step by PAGE_SIZE; subList clips the last page. For example, 10 items with
            // PAGE_SIZE 4 give pages of 4, 4 and 2.
            for(int i = 0; i < category.getValue().size(); i+= PAGE_SIZE) {
				l.add(new Models<Menu>(cat, R.layout.gridview, menu_list.subList(i, Math.min(menu_list.size(), i + PAGE_SIZE))) {
					
					@Override
					public void setField(View v, int id, Object value) {
						// Mode 0 uses PAGE_SIZE / 2 columns, so a page fills two rows. Modes 1 and
						// 2 put the whole page in one row. The tag tells the grid which item
						// layout to inflate.
						if(id == R.id.list && v instanceof GridView) {
							if(list_type == 0) {
								v.setTag(R.layout.item_menus2);
								((GridView) v).setNumColumns(PAGE_SIZE / 2);
							} else if(list_type == 1) {
								v.setTag(R.layout.item_menus);
								((GridView) v).setNumColumns(PAGE_SIZE);
							} else if(list_type == 2) {
								v.setTag(R.layout.item_menus3);
								((GridView) v).setNumColumns(PAGE_SIZE);
							}
						}
						super.setField(v, id, value);
						
					}
					
				}.setParent(this));
				
				// Later pages of the same category get an empty title. clicklabel and
				// overrideChild use that to list only one label per category.
				cat = "";
            }
        }
        
        // The same ListConnector is refilled, so anything already holding the timeline sees the
        // new pages.
        menu.clear();
        menu.addAll(l);
		return l;
	}
	
	/**
	 * Lets the current printer run its checks before the base class resumes the screen.
	 */
	@Override
	public void onResume(View v) {
		IPOS.getCurrentPrinter().checkPrint(v, null);
		super.onResume(v);
	}

	/**
	 * Requests the full item list and feeds it to updateData(List). A null reply leaves the
	 * current catalog untouched.
	 */
	public Order updateData() {
		return updateData(API.GET_MENUS.request());
	}
	
	/**
	 * Rebuilds shop_data and t from obj. Any exception is logged and the method still returns
	 * this, so a failure can leave the maps partly filled.
	 */
	public Order updateData(List<Menu> obj) {
		if(obj == null) {
			return this;
		}
		this.obj = obj;
		
		try {
			shop_data.clear();
			t.clear();
			// Sorts the caller's list in place, which gives each shop and category list the Menu
			// natural order.
			Collections.sort(obj);
			for (Menu a : obj) {
	            
		        if (a.isMenu()) {
		        	shop_data.add(a.shop_name, a);
		        } else {
		        	t.add(a.category, a);
		        }
			}
			Log.w("SELECT:0:", ""+selected_shop);
			// The first load falls back to the shop string saved by setSelected for this profile.
			if(isEmpty(selected_shop)) {
				selected_shop = Util.getString(Profile.getCurrent().email);
			}
			Log.w("SELECT:0:2:", ""+selected_shop);
			// Ut.setInstance receives this Order, then the views are refreshed from the new maps.
			Ut.setInstance(this);
			flickerFix();
			updateView();
		} catch (Exception e) {
			Log.e("ERROR:", Log.getStackTraceString(e));
		}
		return this;
	}
	
	/**
	 * Ignores context and runs App.main.updateSync in a load task. Calls made while a sync is
	 * running return this without starting another.
	 */
	@Override
	public Model updateData(Context context) {
		if(updating) {
			return this;
		}
		updating = true;
		Ut.loadTask(null, new Runnable() {
			public void run() {
				App.main.updateSync(null);
				updating = false;
			}
		}, 2);
		return this;
	}
	
	/**
	 * Grand total: items after discounts, plus every charge row from getCList, including rounding.
	 */
	public double getSum() {
		double sum = getSumDiscount();
		
		return sum + getCharges(sum);
	}

	/**
	 * Adds the amount column (items[2]) of each charge row, so the total always matches what
	 * getcharges displays.
	 */
	private double getCharges(double sum) {
		double charges = 0;
		List<G> chargesList = getCList(sum);
		for (G a : chargesList) {
			charges += (double) a.items[2];
		}
		return charges;
	}
	
	/**
	 * Builds the charge rows in three passes over extra_charges sorted in reverse natural order.
	 * Type 1 charges are valued on sum minus getNonTaxSum(), type 2 charges on that base plus the
	 * type 1 total, and then rounding is applied. For example, base 100,000 with a type 1 charge
	 * worth 5,000 gives 105,000; a type 2 charge worth 10,500 on that gives 115,500.
	 */
	public List<G> getCList(double sum) {
		// Drops last call's rounding first, so it neither feeds into the sums below nor gets a
		// second row.
		extra_charges.remove(rounding);
		List<G> l = new ArrayList<>();
		List<Discount> reverseOrder = new ArrayList<>(extra_charges);
		Collections.sort(reverseOrder, Collections.reverseOrder());
		
		double sum2 = sum - getNonTaxSum();
		double pr = 0;
		for (Discount a : reverseOrder) {
			if(a.type == 1) {
				pr += a.getValue(sum2);
				G c = a.getModel(sum2);
				if (c != null) l.add(c);
			}
		}
		sum2 += pr;
		// base of the percentage-type charges, used for the rounding percentage
		double taxBase = sum2;
		pr = 0;
		for (Discount a : reverseOrder) {
			if(a.type == 2) {
				pr += a.getValue(sum2);
				G c = a.getModel(sum2);
				if (c != null) l.add(c);
			}
		}
		sum2 += pr;
		
		UCls settings = Profile.getSettingByName(getSelectedShop());
		
		// With round 1,000 and sum2 115,400: 115.4 rounds up to 116 with round_up, giving +600,
		// and Math.round gives 115, giving -100. The adjustment makes sum2, the taxable base plus
		// charges, a multiple of round. Lines in getNonTaxSum stay outside sum2.
		if(settings.round > 0) {
			double sum3 = sum2 / settings.round;
			
			if(settings.round_up) {
				sum3 = Math.ceil(sum3);
			} else {
				sum3 = Math.round(sum3);
			}
			
			double sum4 = sum3 * settings.round - sum2;
			
			// Rounding is re-added only when it changes the amount; a zero adjustment leaves it
			// out of extra_charges and out of the rows.
			if(sum4 != 0) {
				rounding.value = sum4;
				// Stored as a fraction of the base after type 1 charges; 600 on 105,000 gives
				// about 0.0057.
				rounding.percentage = sum4 / taxBase;
				extra_charges.add(rounding);
				
				l.add(Discount.ITEM.i("Rounding", Ut.asCurrency(sum4, ""), sum4));
			}
		}
		return l;
	}
	
	/**
	 * Subtotal minus the automatic and manual discounts, each valued on that same subtotal.
	 */
	public double getSumDiscount() {
		double sum = getSubSum();
		
		double promo = getDiscountFor(sum);
		
		return sum - promo;
	}

	/**
	 * Sums price * qty over every line, bonus lines included. Each cancellation is then valued
	 * against the running sum, which already reflects earlier cancellations, so the order of
	 * canceled matters for percentage-style entries.
	 */
	public double getSubSum() {
		double sum = 0;
		for (int i = 0; i < order.size(); i++) {
			sum += order.get(i).getPrice() * order.get(i).qty;
		}
		
		for(Discount discount: canceled) {
			sum -= discount.getValue(sum);
		}
		
		return sum;
	}
	
	/**
	 * Adds each discount's getValue(sum), manual entries first, then automatic.
	 */
	public double getDiscountFor(double sum) {
		double promo = 0;
		for(Discount discount: getDiscountList()) {
			promo += discount.getValue(sum);
		}
		return promo;
	}
	
	/**
	 * Pushes the cart to the customer display, refreshes the subtotal and resets the quick-cash
	 * target, then returns the formatted grand total.
	 */
	public String getsum(View v) {
		IPOS.getCurrentPrinter().displayTransaction(v, this);
		updateView(R.id.subsum);
		paid = null;
		return ""+Util.asCurrency(getSum(), "");
	}
	
	/**
	 * Adds the per-line discounts back so the subtotal shows prices before item discounts.
	 */
	public String getsubsum(View v) {
		return ""+Util.asCurrency(getSubSum() + getItemDiscount(), "");
	}
	
	/**
	 * Unlike getSubSum, skips bonus lines and adds each line's topping price once, not multiplied
	 * by qty. On phones the text also carries order.size(), the number of lines rather than units.
	 */
	public String getsum2(View v) {
		IPOS.getCurrentPrinter().displayTransaction(v, this);
		double sum = 0;
		for (Menu a : order) {
			if(a.is_bonus) {
				continue;
			}
			sum += a.getPrice() * a.qty + a.getTPrice();
		}
		return Ut.isTablet(v.getContext()) ? "" + Util.asCurrency(sum) : Ut.s(R.string.total_jumlah, Util.asCurrency(sum), ""+order.size());
	}
	
	/**
	 * Binds one row of any list on this screen. For a Menu row it wires blocking, the add-to-order
	 * tap, swipe-to-remove, the image preview and the category header. For a category page shown
	 * in the label or menu list it wires jumping to that page and the topping editor button. The
	 * base class binding always runs last.
	 */
	@Override
	protected boolean overrideChild(final View view, final int position, final Model object, int id, final List<?extends Model> list) {
		if (object instanceof Menu) {
			final Menu menu = (Menu) object;

			View select = view.findViewById(R.id.select);
			if(select != null) {
				Ut.setBack(select);
				View select_parent;
				(select_parent = (select.getParent() == null ? select : (View) select.getParent())).setBackgroundColor(menu.blocked ? 0xFF777777 : 0xFFFFFFFF);
				// A touch listener that returns true consumes every event, so a blocked tile never
				// gets a click. Passing null for unblocked items clears a listener left on a
				// reused view.
				select.setOnTouchListener(menu.blocked ? new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				} : null);
			}
            if(select != null && !menu.blocked) {
            	select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Ut.spring(view);
						addOrder(view, ((Menu) object));
					}
				});
            }
			
			if("fnb".contains("ret")) {
				View item = view.findViewById(android.R.id.text1);
            	if(item != null) {
            		Ut.setBack(item);
            	}
			}
            
			View item = view.findViewById(R.id.item);
            if(item != null) {
            	// The swipe listener is kept as a tag on the row view and receives the Menu as its
            	// token, so onDismiss removes exactly that line and refreshes the totals.
            	item.setTag(R.id.delete, new SwipeDismissTouchListener(item, object) {
						@Override
						public void onDismiss(View view, Object token) {
							order.remove(token);
    						updateView(R.id.order, R.id.sum, R.id.sum2);
						}
				});
            	// A weak reference, so the Menu can reach its row view without keeping it alive
            	// after the list lets it go.
            	menu.dismiss = new WeakReference<View>(item);
            	menu.updateView(R.id.del);
            }
            
            View item2 = view.findViewById(R.id.item2);
            if (item2 != null) {
            	item2.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					updateView(R.id.gambar2, menu.getgambar(view));
    				}
    			});
            }
            
            try {
            	// Shows the category header only on the first row of a run; a row whose
            	// predecessor has the same category gets false, which hides it. Casting errors,
            	// for example when the previous row is not a Menu, are swallowed.
            	String prevYear = position > 0 ? ((Menu) list.get(position - 1)).category : null;
            	if(prevYear != null && prevYear.equals(((Menu) object).category)) {
            		object.setField(view, R.id.group, false);
            	} else {
            		object.setField(view, R.id.group, ((Menu) object).category);
            	}
            } catch (Exception e) { }
        } else if(object instanceof Models && Arrays.asList(R.id.label, R.id.menu).contains(id)) {
        	View label = view.findViewById(android.R.id.text1);
        	if(label != null) {
        		Ut.setBack(label);
        		label.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					Ut.spring(view);
    					Order.this.updateView(R.id.menu, new Util.ReturnInterface<View>() {
    						@Override
    						public void get(View obj) {
    							// Looks the page up again at click time, so it still finds the
    							// right position after getmenu has rebuilt the pages.
    							int position = Order.this.menu.indexOf(object);
    							if(position >= 0) {
    								Log.v("ORDER:2:S:", Order.this.getTitle() + ":"+position + ":"+obj);
    								if(obj instanceof ListView) {
    									((ListView) obj).setSelection(position);
    								}
    							}
    						}
    					});
    					if (popup != null) popup.dismiss();
    				}
    			});
        	}
        	setField(view, R.id.item, isEmpty(""+object) ? "" : true);
        	// Passes an empty string, which hides the topping editor, when the type is not "fnb"
        	// and the profile has edit_menu, or when the page has no title. Otherwise it passes
        	// the click handler.
        	setField(view, R.id.edit_topping, ((!Ut.type("fnb") && Profile.has("edit_menu")) || isEmpty(""+object)) ? "" : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit_topping(v, (Models<Menu>) object);
				}
			});
        }
            
		return super.overrideChild(view, position, object, id, list);
	}
	
	/**
	 * Collects distinct non-null categories across all shops, in first-seen order. It reads the
	 * Order held by Ut.get(Order.class), which need not be this object.
	 */
	public Collection<String> getCategories() {
		LinkedHashSet<String> categories = new LinkedHashSet<>();
		for(List<Menu> list: Ut.get(Order.class).shop_data.values()) {
			for(Menu menu: list) {
				if(menu.category != null) {
					categories.add(menu.category);
				}
			}
		}
		return categories;
	}
	
	/**
	 * Keeps only isMenu() items of selected_shop. getno_transaksi takes the shop_id of the first
	 * result.
	 */
	public List<Menu> getShopMenu() {
		List<Menu> menus = new ArrayList<>();
		for (Menu menu: shop_data.get(selected_shop)) {
			if(menu.isMenu()) {
				menus.add(menu);
			}
        }
		return menus;
	}

	/**
	 * Refreshes the cart panel. Discounts are re-applied through DiscountSync before any total is
	 * shown, so the refreshed views see the current promotions. Item and quantity counts are
	 * written only when the view contains a payment_type child, or for the "fnb_en" type. It also
	 * sets up the "BARCODE" receiver that feeds scan().
	 */
	public Object getorder(View v) {
		Ut.get(DiscountSync.class).apply(this);
		
		updateView(R.id.include_tax, getitem_tax(v));
		
		updateView(R.id.subsum, R.id.sum, R.id.charges, R.id.promo, R.id.clear_discount, R.id.payment_type);
		if(Ut.has(v, R.id.payment_type)) {
			
			updateView(R.id.oqty, Ut.s(R.string.total_item)+ "" + order.size());
			
			int qty = 0;
			for(Menu menu: order) {
				qty+=menu.qty;
			}
			updateView(R.id.iqty, Ut.s(R.string.total_qty) +  "" + qty);
		}
		
		if(Ut.type("fnb_en")) {
			int qty = 0;
			for(Menu menu: order) {
				qty+=menu.qty;
			}
			updateView(R.id.o_id, Ut.s(R.string.total_qty) + "" + qty);
		}
		
		v.requestFocus();
		// The first call creates the receiver; later calls register the existing one again with
		// the current view's context.
		if(s == null) {
			Log.w("BARCODE:REG:1:", "1");
			s = new SimpleReceiver<String>(v.getContext(), "BARCODE") {
				@Override
				public void onReceive(String body) {
					if(!Model.isEmpty(body)) {
						Log.w("BARCODE:1:", body);
						Menu menu = getMenuFromBarcode(body);
						if(menu != null) {
							scan(Model.getView(), menu);
						}
					}
				}
			};
		} else {
			Log.w("BARCODE:REG:2:", "1");
			s.register(v.getContext());
		}
		
		return order;
	}
	
	/**
	 * Adds a scanned item. A null menu is ignored. When the screen has a scanned panel, the normal
	 * path adds the item and shows a copy as the last scan. The "gelael" type instead adds the
	 * previously shown item and keeps the new one pending, so each scan commits the one before it.
	 */
	public void scan(View v, Menu menu) {
		if(menu == null) {
			return;
		}
		Log.w("SCAN:", ""+Ut.type("ret"));
		closeDialog(v);
        if(Ut.has(v, R.id.scanned)) {
            if(!Ut.type("gelael")) {
                addOrder(v, menu);
                old = menu.copy();
                old.setParent(Order.this);
                updateView(R.id.scanned);
            } else {
                if(old != null) {
                    addOrder(v, old);
                }
                old = menu.copy();
                old.setParent(Order.this);
                Log.w("SCAN:1:", ""+old);
                updateView(R.id.scanned);
            }
        } else {
            addOrder(v, menu);
        }
	}
	
	/**
	 * Item shown in the scanned panel; under "gelael" it is the scan not yet added.
	 */
	public transient Menu old;
	/**
	 * Receiver for "BARCODE" messages, created once by getorder.
	 */
	public transient SimpleReceiver<String> s;
	/**
	 * Root category list from getcat_grid, used by cat_back and getcategories to detect the top
	 * level.
	 */
	public transient Object index;
	
	/**
	 * Returns a one-row list: the last scanned item, or a placeholder title. For the "smart" type
	 * it also shows that item's stock: from current_stock when present, or else by asking API.STOK
	 * for the id and showing the reply only if its first entry has the same id. Any error yields
	 * null.
	 */
	public Object getscanned(View v) {
		try {
			Log.w("SCAN:2:", ""+old);
			if(old != null && Ut.type("smart")) {
				final int index = current_stock.indexOf(old);
				if(index >= 0) {
					final Menu menu_stock = current_stock.get(index);
					if(Profile.getCurrent().is_display_enabled > 0) {
						// Remaining stock is floored at zero; stok 10 with used 12 shows 0. With
						// display stock enabled, it shows display/total.
						updateView(R.id.cur_stock, Ut.s(R.string.stok2)+ (int) Math.max(menu_stock.stok_dsp - menu_stock.used, 0) + "/" + (int) Math.max(menu_stock.stok - menu_stock.used, 0));
					} else {
						updateView(R.id.cur_stock, Ut.s(R.string.stok2)+ (int) Math.max(menu_stock.stok - menu_stock.used, 0));
					}
				} else {
					API.STOK.set("id", old.id).requestAsync(null, new Util.ReturnInterface<API.MENUS>() {
						@Override
						public void get(API.MENUS obj) {
							try {
								if(!Model.isEmpty(obj) && old.id.equals(obj.get(0).id)) {
									if(Profile.getCurrent().is_display_enabled > 0) {
										updateView(R.id.cur_stock, Ut.s(R.string.stok2)+ (int) obj.get(0).stok_dsp + "/" + (int) obj.get(0).stok);
									} else {
										updateView(R.id.cur_stock, Ut.s(R.string.stok2)+ (int) obj.get(0).stok);
									}
								}
							} catch (Exception e) {}
						}
					});
				}
			}
			return Arrays.asList(old != null ? new WrapperModel<Menu>(old, R.layout.item_menus_scanned, "") : new SimpleModel(Ut.s(R.string.scanned_item), R.layout.text_large));
		} catch (Throwable t) {}
		return null;
	}
	
	/**
	 * Returns copies of the lines with cancellations applied. Each cancellation subtracts its
	 * whole qty from the first line with the same id and shop_id; getCleanOrder instead spreads it
	 * over several lines.
	 */
	public ListConnector<Menu> getOrder() {
		ListConnector<Menu> order_n = new ListConnector<>();
		for(Menu menu: order) {
			order_n.add(menu.copy());
	    }
		
		for(Discount discount: canceled) {
			Menu menu = getMenuById(order_n, discount.id, discount.shop_id);
			if(menu != null) {
				menu.qty -= discount.qty;
			}
		}
		return order_n;
	}
	
	/**
	 * Passes the first line's shop_name and selected_shop to Ut.notNull. An empty order makes
	 * get(0) throw, which falls back to selected_shop, so a non-empty cart decides the shop for
	 * totals and settings.
	 */
	public String getSelectedShop() {
		try {
			return Ut.notNull(order.get(0).shop_name, selected_shop);
		} catch (Exception e) {}
		return selected_shop;
	}
	
	/**
	 * Static form that reads the Order held by Ut.get, with the string stored under the profile
	 * email as the second choice.
	 */
	public static String getSelected() {
		return Ut.notNull(Ut.get(Order.class).selected_shop, Ut.getString(Profile.getCurrent().email));
	}
	
	/**
	 * Also saves the name under the profile email, which updateData reads back when selected_shop
	 * is empty.
	 */
	public void setSelected(String selected_shop) {
		this.selected_shop = selected_shop;
		Util.setString(Profile.getCurrent().email, selected_shop);
	}
	
	/**
	 * Characters collected from the hardware scanner since the first key of the current burst.
	 */
	public transient String barcode;
	
	/**
	 * Treats fast key input as one barcode. Only key-down events with a letter or digit count. The
	 * first one starts the buffer and schedules a lookup 1,000 ms later; later ones just append.
	 * So "8991234" typed within a second becomes one lookup, and the buffer is reset afterwards.
	 * Every key returns true, which marks it as handled.
	 */
	@Override
	public boolean onKey(final View v, int keyCode, KeyEvent event) {
		try {
			final char c = (char) event.getUnicodeChar();
			if(event.getAction() != KeyEvent.ACTION_DOWN || !Character.isLetterOrDigit(c)) {
				return true;
			}
			
			if(barcode == null) {
				barcode = "" + c;
				
				int delay = 1000;
				Ut.mainThread.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.w("BARCODE:", barcode);
						
						Menu menu = getMenuFromBarcode(barcode);
						if(menu != null) {
							addOrder(v, menu);
						}
						barcode = null;
					}
				}, delay);
			} else {
				barcode += c;
			}
			return true;
		} catch (Exception e) {
			Log.w("BARCODE:", Log.getStackTraceString(e));
		}
		return true;
	}
	
	/**
	 * Returns a new list holding manual discounts first, then automatic ones, so changes to it do
	 * not touch either source list.
	 */
	public List<Discount> getDiscountList() {
		ListConnector<Discount> discounts = new ListConnector<>(discountmanual);
		discounts.addAll(discountauto);
		return discounts;
	}
	
	/**
	 * Fetches stock synchronously. An empty reply keeps the old levels. Otherwise it stores them
	 * and schedules notifStock on the main thread.
	 */
	public void updateStock() {
		API.MENUS obj = API.STOK.request();
		if(isEmpty(obj)) {
			return;
		}
		
		current_stock = obj;
		Ut.setInstance(this);
		Ut.mainThread.post(new Runnable() {
			public void run() {
				notifStock();
			}
		});
	}

	/**
	 * Replaces all stock notifications. It cancels every id posted last time, then posts one for
	 * each item at or under its minimum. With stok 20, used 15 and min_stok 5, remaining 5 <= 5
	 * triggers a notice showing 5. Display stock is checked the same way with stok_dsp and
	 * min_stok_dsp, each only when its notify flag is above 0. The new ids are stored for the next
	 * call.
	 */
	public void notifStock() {
		API.INTS notifications = Ut.get(API.INTS.class);
		Log.w("STOK:", "NOTIF");
		NotificationManager mNotificationManager = (NotificationManager) MainApplication.baseContext.getSystemService(Context.NOTIFICATION_SERVICE);
		for(Integer id: notifications) {
			try {
				mNotificationManager.cancel(id);
			} catch (Exception e) {}
		}
		notifications.clear();
		
		for(Menu menu_stock: current_stock) {
			if(menu_stock.dsp_notif > 0 || menu_stock.stok_notif > 0) {
				Log.w("STOK:", Ut.parser().toJson(menu_stock));
			}
			if(menu_stock.dsp_notif > 0) {
				if(menu_stock.stok_dsp - menu_stock.used <= menu_stock.min_stok_dsp) {
					Log.w("STOK:", "NOTIF:" + menu_stock.getTitle());
					notifications.add(Ut.createNotif(App.baseContext, Ut.s(R.string.notifikasi_stok_display), Ut.s(R.string.notifikasi_stok_display_txt, menu_stock.getTitle()+"", Math.max(menu_stock.stok_dsp - menu_stock.used, 0)+"", menu_stock.unit+"", menu_stock.min_stok_dsp+"", menu_stock.unit+""), 4));
				}
			}
			if(menu_stock.stok_notif > 0) {
				if(menu_stock.stok - menu_stock.used <= menu_stock.min_stok) {
					Log.w("STOK:", "NOTIF:" + menu_stock.getTitle());
					notifications.add(Ut.createNotif(App.baseContext, Ut.s(R.string.notifikasi_stok), Ut.s(R.string.notifikasi_stok_txt, menu_stock.getTitle()+"", Math.max(menu_stock.stok - menu_stock.used, 0)+"", menu_stock.unit+"", menu_stock.min_stok+"", menu_stock.unit+""), 4));
				}
			}
		}
		Ut.setInstance(notifications);
	}

	/**
	 * Adds each sold quantity to the matching stock entry's used count, then refreshes
	 * notifications. Items not in current_stock are skipped, and nothing happens when no stock has
	 * been loaded.
	 */
	public void addStock(List<Menu> order) {
		if(!isEmpty(current_stock)) {
    		for(Menu a: order) {
    			int index = current_stock.indexOf(a);
    			if(index >= 0) {
    				current_stock.get(index).used += a.qty;
    			}
    		}
    		
    		Ut.setInstance(this);
    		Ut.mainThread.post(new Runnable() {
				public void run() {
					notifStock();
				}
			});
    	}
	}

	/**
	 * Value of lines marked no_tax == 1, after cancellations and minus their own item discounts.
	 * getCList and getTaxSum subtract it from the base their charges use.
	 */
	public double getNonTaxSum() {
		List<Discount> discounts = getDiscountList();
		double nontax = 0;
		ListConnector<Menu> orders = getOrder();
		for(Menu menu: orders) {
			if(menu.no_tax == 1) {
				nontax += menu.getPrice() * menu.qty - getDSum(menu, discounts);
			}
		}
		return nontax;
	}

	/**
	 * Sums percentage * price * qty for each discount whose menu_id holds the line's uuid. A 10%
	 * discount on 2 x 15,000 gives 3,000.
	 */
	public static double getDSum(Menu a, List<Discount> discounts) {
		double dis = 0;
		for (Discount d : discounts) {
			if (d.menu_id.contains(a.uuid())) {
				dis += d.getPercentage() * a.getPrice() * a.qty;
			}
		}
		return dis;
	}
	
	/**
	 * Returns copies of non-bonus lines with cancellations spread over matching lines in order,
	 * dropping lines that reach zero. Lines of qty 2 and 3 with 4 cancelled: the first goes to 0
	 * and leaves 2 to cancel, and the second becomes 1. setUUID runs on the live lines, so every
	 * cart line has a uuid before it is copied.
	 */
	public List<Menu> getCleanOrder() {
		List<Menu> copy = new ArrayList<>();
		for(Menu menu: order) {
			if(menu.is_bonus) continue;
			menu.setUUID();
            copy.add(menu.copy());
        }
		
		for(Discount m: canceled) {
			int qty = m.qty;
			List<Menu> menus = getMenusById(copy, m.id, m.shop_id);
			for (Menu a : menus) {
				if (qty <= 0) {
					break;
				}
				if (a.qty > qty) {
					a.qty -= qty;
				} else {
					qty -= a.qty;
					a.qty = 0;
				}
			}
		}
		
		List<Menu> copy2 = new ArrayList<>();
		for (Menu a : copy) {
			if(a.qty <= 0) {
				continue;
			}
			copy2.add( a.copy());
		}
		return copy2;
	}
	
	/**
	 * Value of per-line discounts rebuilt from the discounted prices. getsubsum adds it back to
	 * show the pre-discount subtotal, and getpromo adds it to the discount total.
	 */
	public double getItemDiscount() {
		double itemDis = 0;
		for (Menu b : order) {
			// Rebuilds each line's discount from its already-discounted price. Example: price 80
			// with discount 0.2 gives 80 * 0.2 / 0.8 = 20 per unit, so the pre-discount price was
			// 100. A discount of 1 leaves no price to rebuild from, so the whole pre-discount
			// sub_price is the discount.
			if (b.discount >= 1) { itemDis += b.sub_price * b.qty; continue; }
			itemDis += (b.getPrice() * b.discount / (1 - b.discount)) * b.qty;
		}
		return itemDis;
	}
	
	/**
	 * Counts units after cancellations, without bonus lines, and returns the count as text.
	 */
	public String getqty() {
		int qty = 0;
		for(Menu a: getCleanOrder()) {
			qty += a.qty;
		}
		return ""+qty;
	}

	/**
	 * Discount per unit of one line. A value above 1 from getValue(1) counts as a fixed amount,
	 * and a value at or below 1 as a fraction of the unit price: 0.1 on 20,000 gives 2,000, while
	 * 5,000 stays 5,000. The result is not multiplied by qty. Manual entries use getUncachedValue.
	 */
	public double getDiscountFor(Menu a) {
		double price = 0;
		Log.w("DIS:F2", discountauto+":"+discountmanual);
		for (Discount d : discountauto) {
			if (!isEmpty(d.menu_id) && d.menu_id.contains(a.uuid())) {
				double t = d.getValue(1);
				price += t > 1 ? t : a.getPrice() * t;
				Log.w("DIS:F1", ((t > 1) ? t : t * a.getPrice()) + ":" + a + ":" + d);
			}
		}
		for (Discount d : discountmanual) {
			if (!isEmpty(d.menu_id) && d.menu_id.contains(a.uuid())) {
				double t = d.getUncachedValue(1);
				price += t > 1 ? t : a.getPrice() * t;
			}
			Log.w("DIS:F2", a.price + ":" + price + ":" + a + ":" + d);
		}
		return price;
	}
	
	/**
	 * Opens the topping form and saves it through API.EDIT_MENU. Title and topping category are
	 * both required. The saved title becomes "tcat|title", for example "Sauce|Cheese". shop_id
	 * comes from the first item of the current shop, and id is sent only for an existing topping.
	 * A price that does not parse is sent as 0. r runs only on success and receives the sent map.
	 */
	public void tedit(final View view, final Topping t, final Util.Duet<Request.Status, Map<String, Object>> r) {
		Util.createDialog(view.getContext(), t, R.layout.edit_topping, new Util.ReturnInterface<HashMap<String, Object>>() {
			@Override
			public void get(final HashMap<String, Object> map) {
				if(Model.isEmpty(map.get("title"))) {
					Ut.toast(Ut.s(R.string.ntbk));
					return;
				}
				
				if(Model.isEmpty(map.get("tcat"))) {
					Ut.toast(Ut.s(R.string.ktbk));
					return;
				}
				
				map.put("title", map.get("tcat") + "|" + map.get("title"));
				map.put("category", t.category);
				map.put("is_instant", 1);
				map.put("shop_id", shop_data.get(getSelectedShop()).get(0).shop_id);
				if(!Model.isEmpty(t.id)) {
					map.put("id", t.id);
				}
				
				double price = 0;
				try {
					price = Double.valueOf(""+map.get("price"));
				} catch (Exception e) {
				}
				
				map.put("price", price);
				
				API.EDIT_MENU.set(map).requestAsync(Model.getActivity(), new Util.ReturnInterface<Request.Status>() {
					@Override
					public void get(Request.Status status) {
						if(Request.Status.success(status, true) && r != null) {
							r.get(status, map);
						}
					}
				}, 2);
			}
		});
	}
	
	/**
	 * Category popup opened by clicklabel; tapping a label closes it.
	 */
	public transient PopupWindow popup;
	/**
	 * Topping rows shown in the dialog built by edit_topping; Topping edits remove and add rows
	 * here.
	 */
	public transient ListConnector<Model> l;
	
	/**
	 * Opens the topping list for a category page. It keeps the page title's toppings from t that
	 * belong to the current shop, wraps each as a Topping, sorts them and gives every row the
	 * category names from CategoryModels. The add button opens tedit for a new Topping, and on
	 * success adds it to both l and t before refreshing the dialog.
	 */
	public void edit_topping(View view, final Models<Menu> v) {
		final String key = "" + v.getTitle();
		List<Menu> list = t.get(key);
		if(list == null) {
			list = new ArrayList<Menu>();
		}
		
		l = new ListConnector<>();
		for(Menu menu: list) {
			if(getSelectedShop().equals(menu.shop_name)) {
				this.l.add(new Topping(menu, key));
			}
		}
		
		Collections.sort(l);
		
		final G model = new G(R.layout.topping_list, R.id.list, R.id.add);
		final CategoryModels tcat = new CategoryModels<>(l, R.layout.topping_grid);
		List list2 = tcat.getList();
		for(Model m: l) {
			if(m instanceof Topping) {
				((Topping) m).settcat(list2);
			}
		}
		this.g = model.i(tcat, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Topping topping = new Topping(tcat.getList());
				topping.category = key;
				tedit(Model.getView(), topping, new Util.Duet<Request.Status, Map<String,Object>>() {
					@Override
					public void get(Request.Status status, Map<String, Object> map) {
						Menu menu = new Menu();
						menu.add(map);
						menu.id = status.id;
						menu.shop_name = getSelectedShop();
						menu.sub_price = menu.getPrice();
						l.add(new Topping(menu, key));
						t.add(key, menu);
						
						if(g != null) {
							g.updateView();
						}
					}
				});
			}
		});
		
		Ut.createDialog(view.getContext(), this.g, R.layout.topping_list, "");
	}
	
	/**
	 * Adds one unit of an item, in this order. Blocked items only show a message. An item with
	 * variants opens a chooser and re-enters with the chosen variant. An open-price item asks for
	 * a price and re-enters with a copy whose open_price is false, so that copy passes this check.
	 * Only then is the cart updated.
	 */
	protected void addOrder(View view, final Menu object) {
		Log.e("ORDER:CLICK:", ""+order);
		if (object.blocked) {
			Ut.toast(view.getContext(), Ut.s(R.string.item_blocked));
			return;
		}
		if(!isEmpty(object.variant)) {
			Ut.chooseDialog2(view.getContext(), Ut.s(R.string.choose_variant), R.layout.item_menus4, new Util.ReturnInterface<Menu>() {
				@Override
				public void get(Menu obj) {
					addOrder(Model.getView(), obj);
				}
			}, object.variant);
			return;
		}
		if(object.open_price) {
			Ut.showNumInput(view, Ut.s(R.string.change_price), object.getPrice(), new Util.ReturnInterface<Double>() {
				@Override
				public void get(Double value) {
					Menu menu = object.copy();
					menu.price = value;
					menu.open_price = false;
					addOrder(Model.getView(), menu);
				}
			});
			return;
		}
		try {
			int i = order.indexOf(object);
			// A line is reused only if it equals the item and has exactly the same price. An
			// open-price item sold at 12,500 and then at 13,000 therefore takes two lines.
			if (i >= 0 && order.get(i).price == object.price) {
				order.get(i).qty++;
			} else {
				// New lines are copies with their own uuid, so quantity and discount changes never
				// touch the catalog entry. "fnb" puts the newest line on top.
				Menu copy = object.copy();
				if(Ut.type("gelael")) {
					copy.need_auth = true;
				}
				copy.setParent(Order.this);
				copy.setUUID();
				if(Ut.type("fnb")) {
					order.add(0, copy);
				} else {
					order.add(copy);
				}
			}
			updateView(R.id.order, R.id.stock, R.id.sum, R.id.sum2);
		} catch (Exception e) {
			Log.e("ORDER:", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * For the order-edit and payment layouts, on API 11 and above, puts in a custom action bar and
	 * binds it through getData with id -1. Other layouts use the base bar.
	 */
	@Override
	public void setActionBar(ActionBar bar, int res) {
		if(res == R.layout.order_edit) {
			if(Build.VERSION.SDK_INT >= 11) {
				bar.setCustomView(R.layout.action_bar_cust2);
				bar.setDisplayShowCustomEnabled(true);
				bar.setDisplayShowHomeEnabled(false);
				bar.setHomeButtonEnabled(false);
				getData(bar.getCustomView(), -1);
			}
		} else if(res == R.layout.payment) {
			if(Build.VERSION.SDK_INT >= 11) {
				bar.setCustomView(R.layout.action_bar_payment);
	            bar.setDisplayShowCustomEnabled(true);
	            bar.setDisplayShowHomeEnabled(false);
	            bar.setHomeButtonEnabled(false);
	            getData(bar.getCustomView(), -1);
			}
		} else {
			super.setActionBar(bar, res);
		}
	}
	
	/**
	 * Image of the first cart line, or an empty string when the cart is empty.
	 */
	public Object getgambar2(View v) {
    	return isEmpty(order) ? "" : order.get(0).getgambar(v);
    }

	@Override
	public int getLayout() {
		// Ut.sel picks between the two order layouts by the configured layout index.
		return (Integer) Ut.sel(Profile.getConf().layout, new Integer[]{R.layout.order, R.layout.order2});
	}

	/**
	 * Position 0 of the order-type spinner fills the number field with the next queue number and
	 * locks it. Any other position clears the field for a typed table number.
	 */
	public void jenis_pesan(View view) {
		if(view instanceof Spinner) {
			((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
					if(position == 0) {//ANTRIAN
						updateView(R.id.no_meja_title, Ut.s(R.string.no_antrian));
						updateView(R.id.no_meja, new Util.ReturnInterface<EditText>() {
							@Override
							public void get(EditText obj) {
								if(obj != null) {
									obj.setText(Ut.get(OrderSync.class).getQueueNumber());
									obj.setEnabled(false);
								}
							}
						});
					} else {
						updateView(R.id.no_meja_title, Ut.s(R.string.no_meja));
						updateView(R.id.no_meja, new Util.ReturnInterface<EditText>() {
							@Override
							public void get(EditText obj) {
								if(obj != null) {
									obj.setText("");
									obj.setEnabled(true);
								}
							}
						});
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
    }
	
	/**
	 * Same form with no prefilled values.
	 */
	public static void custId(final View view, final Util.Duet<String, HashMap<String, String>> onReturn) {
		custId(view, null, onReturn);
	}
	
	/**
	 * Shows a pager with one form per enabled order type: dine-in, take away, delivery and others,
	 * switched by order_enabled[0..3]. Others also needs at least one entry in order_types. On
	 * submit it checks required fields, builds the answers map and hands onReturn a key whose
	 * prefix marks the type (M/, B/, D/ or O/) followed by Ut.uniqueId(9).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void custId(final View view, HashMap<String, String> datas, final Util.Duet<String, HashMap<String, String>> onReturn) {
		flickerFix();
		final Models m = new Models<>("", R.layout.static_pager, new Models[0]);
		final boolean[] order_enabled = Profile.getCurrent().order_enabled;
		if(order_enabled[0])m.timeline.add(new Models(Ut.s(R.string.dine_in), R.layout.scrollview, Arrays.asList(new FormModel[]{FormModelT.get(Ut.s(R.string.no_meja), 145).setId("table_no").setEssential(true), FormModelT.get(Ut.s(R.string.nama_pelanggan), 1).setId("cust_name"), FormModelT.get(Ut.s(R.string.cover), 3).setId("cover")})));
		if(order_enabled[1])m.timeline.add(new Models(Ut.s(R.string.take_away), R.layout.scrollview, Arrays.asList(new FormModel[]{FormModelT.get(Ut.s(R.string.no_antrian), 3).setId("queue_no").setSelected(Ut.get(OrderSync.class).getQueueNumber() + "").setEditable(false), FormModelT.get(Ut.s(R.string.nama_pelanggan), 1).setId("cust_name")})));
		if(order_enabled[2])m.timeline.add(new Models(Ut.s(R.string.delivery), R.layout.scrollview, Arrays.asList(new FormModel[]{FormModelT.get(Ut.s(R.string.nama_pelanggan), 1).setId("cust_name").setEssential(true), FormModelT.get(Ut.s(R.string.no_telp), 3).setId("phone"), FormModelT.get(Ut.s(R.string.alamat), 1).setId("address")})));
		
		List otherList = new ArrayList<>();
		try {
			G i = new G(R.layout.small_text, android.R.id.text1);
			for(Map.Entry s: Profile.getCurrent().order_types.entrySet()) {
				otherList.add(i.i(s.getValue(), s.getKey()));
			}
		} catch (Exception e) {}
		if(!otherList.isEmpty() && order_enabled[3])m.timeline.add(new Models(Ut.s(R.string.others), R.layout.scrollview, Arrays.asList(new FormModel[]{FormModel.get(Ut.s(R.string.jenis_order), otherList).setId("order_data"), FormModelT.get(Ut.s(R.string.nama_pelanggan), 1).setId("cust_name").setEssential(true)})));
		
		// Prefills only empty fields of the page at index "type". Parse errors and a missing page
		// are ignored.
		if(!isEmpty(datas)) {
			try {
				int type = Integer.valueOf(datas.get("type"));
				Models page = (Models) m.getTimeline().get(type);
				for (FormModel o : (ListConnector<FormModel>) page.getTimeline()) {
					if(isEmpty(o.getSelected())) {
						o.setSelected(datas.get(o.id));
					}
	            }
			} catch (Exception e) {}
		}
		
		Dialog dialog = Ut.createDialog(view.getContext(), m, m.getLayout(), new Util.ReturnInterface<HashMap<String, Object>>() {
			@Override
			public void get(HashMap<String, Object> hmap) {
				int page = (int) hmap.get("pager");
				Models model = (Models) m.getTimeline().get(page);
				
				LinkedHashMap<String, String> map = new LinkedHashMap<>();
					for (FormModel o : (ListConnector<FormModel>) model.getTimeline()) {
						if (isEmpty(o.getSelected()) && o.essential) {
							Ut.toast(view.getContext(), o.getTitle() + Ut.s(R.string.tbk));
							return;
						}
						Object s = o.getSelected();
						// A G choice from the "others" list stores items[0] under the field id and
						// items[1] under "type2".
						if (s instanceof G) {
							map.put(o.id, ""+((G)s).items[0]);
							map.put("type2", ""+((G)s).items[1]);
						} else {
							if(!Model.isEmpty(s)) {
				            	map.put(o.id, "" + s);
							}
						}
					}
				
				List<String> titles = Arrays.asList(Ut.s(R.string.dine_in), 
						Ut.s(R.string.take_away), 
						Ut.s(R.string.delivery), 
						Ut.s(R.string.others));
				
				// type is the page title's position in this fixed list, not the pager index, so it
				// stays correct when earlier types are disabled and their pages are missing.
				int type = titles.indexOf(""+model.getTitle());
				String key = "";
				// A "type" value already in the map is kept.
				if(!map.containsKey("type")) {
					map.put("type", "" + type);
				}
				if(type == 0) {
					key = "M/" + Ut.uniqueId(9);
				} else if(type == 1) {
					// Take-away also advances the counter keyed "Q" plus today's date by one.
					Ut.getCount("Q"+Ut.YYMMDD.format(new Date()), 1);
					key = "B/" + Ut.uniqueId(9);
				} else if(type == 2) {
					key = "D/" + Ut.uniqueId(9);
				} else if(type == 3) {
					key = "O/" + Ut.uniqueId(9);
				}
				
				// A title outside the list gives type -1, an empty key and no callback.
				if(!Model.isEmpty(key) && onReturn != null) {
        			onReturn.get(key, map);
        		}
			}
		});
		
		// Width is 500 dp or 60% of the screen, whichever is larger, capped at the screen width
		// minus 20 dp. At 1280 px wide with 500 dp = 1000 px: max(1000, 768) = 1000, and min(1000,
		// 1240) = 1000.
		final int MIN_WIDTH = Math.min(Math.max(Util.dpTOPx(view.getContext(), 500), (int) (Ut.screenWidth(view.getContext()) * 0.6)), Ut.screenWidth(view.getContext()) - Util.dpTOPx(view.getContext(), 20));
		dialog.getWindow().setLayout(MIN_WIDTH, Math.max(Util.dpTOPx(view.getContext(), 500), (int) (Ut.screenHeight(view.getContext()) * 0.6)));
		// Clearing these flags lets the dialog take focus and show the soft keyboard for the form
		// fields.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Sends the cart as an unpaid order. The daily counter for this shop is bumped before the form
	 * opens, which moves the number geto_id shows. After the form, the items go to OrderSync, a
	 * kitchen ticket prints and the cart is cleared. An empty cart does nothing.
	 */
	public void clickpesan(final View v) {
		if(isEmpty(order)) {
			return;
		}
		Ut.seq("ORDER:" + Ut.DATE2.format(new Date()) + ":" + getSelectedShop(), 1);
		updateView(R.id.o_id);
		custId(v, new Util.Duet<String, HashMap<String,String>>() {
			@Override
			public void get(String s, HashMap<String, String> obj) {
				List<OrderItem> res = toOrder(s, obj);
				Log.w("ORDER:N", Ut.parser().toJson(res));
				Ut.get(OrderSync.class).put(res);
				IPOS.getCurrentPrinter().printPesanan(getCurrentView(), null, res);
				Ut.toast(v.getContext(), Ut.s(R.string.add_order));
				clickclear(v);
			}
		});
	}

	/**
	 * Turns the cart into one OrderItem per unit; a line with qty 3 gives three items with
	 * consecutive index numbers. Non-menu lines that follow a menu line are merged by identity and
	 * shared among that line's units by processTopping. That runs before each new menu line and
	 * once at the end. Non-menu lines before the first menu line are dropped, since sync is still
	 * empty.
	 */
	public List<OrderItem> toOrder(String key, HashMap<String, String> data) {
		List<OrderItem> res = new ListConnector<>();
		ArrayList<OrderItem> sync = new ArrayList<>();
		List<Menu> non_item = new ArrayList<>();
		int boncount = 0;
		for (Menu s : order) {
			if(s.qty > 0) {
				if(s.isMenu()) {
					processTopping(sync, non_item);
					for (int i = 0; i < s.qty; i++) {
						OrderItem oi = new OrderItem(s, key, s.is_bonus ? 1 : 0, boncount++);
		                oi.noteObj.data = new LinkedHashMap<>(data);
		                Log.w("NOTE:"+i, oi.noteObj + ":" + oi.noteObj.topping);
		                res.add(oi);
		                sync.add(oi);
		                // The line keeps the id of its last generated item.
		                s.order_id = oi.getId();
			        }
				} else {
					if(!isEmpty(sync)) {
						int index = non_item.indexOf(s);
						if(index >= 0) {
							non_item.get(index).qty += s.qty;
						} else {
							non_item.add(s.copy());
						}
					}
				}
			}
		}
		processTopping(sync, non_item);
		return res;
	}
	
	/**
	 * Shares the collected toppings among one menu line's units. A topping of qty 7 over 3 units
	 * gives 2 to each and 1 more to the last; qty 2 over 3 units gives all 2 to the last. items is
	 * cleared even when there is nothing to share, so the next menu line starts fresh.
	 */
	public void processTopping(ArrayList<OrderItem> items, List<Menu> non_item) {
		if(!items.isEmpty() && !non_item.isEmpty()) {
			for(OrderItem oi: items) {
				oi.noteObj.topping.clear();
			}
			for (Menu a : non_item) {
				int avg = a.qty / items.size();
				int rem = a.qty % items.size();
				if(avg > 0) {
					for(OrderItem oi: items) {
						Menu.NOTE note = oi.getNoteObj();
						// Each unit gets its own copy with its own qty, so units never share a
						// topping object.
						a = a.copy();
						a.qty = avg;
						note.topping.add(a);
		                oi.noteObj = note;
					}
				}
				if(rem > 0) {
					OrderItem oi2 = items.get(items.size()-1);
					Menu.NOTE note = oi2.getNoteObj();
					a = a.copy();
					a.qty = rem;
					note.topping.add(a);
	                oi2.noteObj = note;
				}
			}
			non_item.clear();
		}
		items.clear();
	}
	
	/**
	 * Calls onDelete on every payment before the screen finishes.
	 */
	@Override
	public boolean onFinish(Context context, int type) {
		for(PaymentType payment: multi_payment) {
			payment.onDelete();
		}
		return super.onFinish(context, type);
	}

	/**
	 * Opens payment for a copy of this cart. Each positive line is copied, and its toppings are
	 * lifted out as separate lines after it. The copy starts with no manual discounts or payments,
	 * the mandatory charges, a new PaymentItem and a completion hook that bumps the daily counter
	 * and clears this cart. With is_instant it pays the full sum in cash at once; otherwise it
	 * opens the payment screen.
	 */
	public void clickbuy(View v) {
		if(!order.isEmpty()) {
			Ut.bench("BUYN:3");
			
			final Order o = (Order) copy();
			List<Menu> mo = new ArrayList<>();
			
			for (Menu s : order) {
		        if (s.qty <= 0) continue;
		        
		        Menu menu = s.copy();
		        mo.add(menu);
                mo.addAll(menu.getTopping());
                menu.noteObj.topping.clear();
		    }
			// The first copied line receives the note data of the first cart line.
			mo.get(0).noteObj.data = new LinkedHashMap<>(order.get(0).getData());
			
			o.order = new ListConnector<>();
			o.discountmanual = new ListConnector<>();
			o.extra_charges = new HashSet<>();
			o.multi_payment = new ArrayList<>();
			o.order.addAll(mo);
			o.orderPayment = new PaymentItem(true);
			o.extra_charges.addAll(Ut.get(DiscountSync.class).getMandatory(false));
			if (o.onOrderComplete == null) {
				o.onOrderComplete = new Runnable() {
					@Override
					public void run() {
						Ut.seq("ORDER:" + Ut.DATE2.format(new Date()) + ":" + getSelectedShop(), 1);
						clickclear(null);
						updateView();
						o.onOrderComplete = null;
					}
				};
			}
			// Automatic discounts are applied to the copy only after its lines and charges are in
			// place.
			Ut.get(DiscountSync.class).apply(o);
			if(Profile.getConf().is_instant) {
				o.payOrder(v, new PaymentType(Ut.s(R.string.cash), 0).setId("0").setPayment(o.getSum()));
			} else {
				o.showAsActivity(v.getContext(), R.layout.payment, Ut.s(R.string.pembayaran));
			}
			Ut.bench("BUYN:3");
		}
	}
	
	/**
	 * After the base binding, writes the profile currency into every view tagged "currency".
	 */
	@Override
	public boolean getData(View v, int id) {
		boolean res = super.getData(v, id);
		for(View view: Ut.getViewsByTag(v, "currency")) {
			setField(view, 0, Profile.getCurrent().currency);
		}
		return res;
	}
	
	@Override
	public boolean getViewsData(View v, int submit_id) {
		return super.getViewsData(v, submit_id);
	}
	
	public void payment_form(View v) {
		super.form(v, new String[]{"ccount"});
	}
	
	/**
	 * Handles the stock-update form. For each row of getlist(), the change is "tambah" when given,
	 * or else the counted "sisa" minus the current remainder; counted 8 against 10 sends -2. Zero
	 * changes and bad numbers are skipped. The lists are matched to getlist() by position. The
	 * changes go as a JSON array of menu_id, shop_id and count with type 1; on success the stock
	 * log restarts, data syncs and the form is cleared.
	 */
	@Override
	protected void send(final View target, View sender, HashMap<String, Object> map) {
		if(target.getId() == R.id.form_update) {
			// A missing value becomes the text "null".
			final String note = ""+map.get("keterangan");
			Log.v("STOK:1:", ""+map);
			map.put("keterangan", note);
			List<String> sisa = (List<String>) map.get("sisa");
			List<String> tambah = (List<String>) map.get("tambah");
			List<Menu> getlist = getlist();
			
			if(isEmpty(getlist)) {
				return;
			}
			List items = new ArrayList<>();
			for(int i = 0; i < getlist.size(); i++) {
				try {
					int tambah2;
					if(tambah != null) {
						tambah2 = Integer.valueOf(tambah.get(i));
					} else {
						tambah2 = Integer.valueOf(sisa.get(i)) - getlist.get(i).getsisa();
					}
					
					if(tambah2 == 0) {
						continue;
					}
					Menu menu = getlist.get(i);
					items.add(Ut.map(new String[]{"menu_id", "shop_id", "count"}).value(new Serializable[]{menu.id, menu.shop_id, Integer.valueOf(tambah2)}));
				} catch (Exception e) {}
			}
			if(isEmpty(items)) {
				return;
			}
			map.put("tambah", Ut.parser().toJson(items));
			map.remove("sisa");
			
			map.put("type", 1);
			
			API.UPDATE_STOCK.set(map).requestAsync(target.getContext(), new Util.ReturnInterface<Request.Status>() {
				@Override
				public void get(Request.Status status) {
					if(Request.Status.success(status)) {
						Util.toast(target.getContext(), Ut.s(R.string.psb));
						Ut.get(StokLog.class).startUpdateThread();
						Ut.get(Order.class).updateData(target.getContext());
						Model.clearForm(target);
					} else {
						Util.toast(target.getContext(), status != null ? status.msg : Request.ERROR_CON);
					}
				}
			}, 2);
		}
	}
	
	/**
	 * Puts pm in the last slot of multi_payment, replacing the one being entered, and shows it in
	 * the payment box.
	 */
	public Order setPayment(PaymentType pm) {
		pm.setParent(this);
		updateView(R.id.payment_box, pm);
		
		if(!multi_payment.isEmpty()) {
			multi_payment.remove(multi_payment.size()-1);
		}
		multi_payment.add(pm);
		updateView(R.id.payment_list);
		return this;
	}
	
	/**
	 * Amount still due, ignoring the payment being entered. With a sum of 150,000, a committed
	 * 100,000 and 30,000 being typed, it gives 50,000. The running total is cast to int at each
	 * step, which drops fractions.
	 */
	public double getRest() {
		int paid = 0;
		for(PaymentType p: multi_payment) {
			paid = (int) (paid + p.getPaid());
		}
		int paidBefore = !isEmpty(multi_payment) ? (int) (paid - multi_payment.get(multi_payment.size()-1).getPaid()) : paid;
		return Math.max(getSum() - paidBefore, 0);
	}
	
	/**
	 * Commits a copy of pm, with payment capped at the amount tendered, into the last slot. It
	 * then sets every pager type's payment to what is still due and adds the first type as the new
	 * slot being entered. A voucher of 50,000 on a 150,000 sale leaves 100,000 on every type.
	 */
	public Order addPayment(PaymentType pm) {
		pm = (PaymentType) pm.copy();
		if(pm.paid < pm.payment) {
			pm.payment = pm.paid;
		}
		
		pm.setParent(this);
		if(!multi_payment.isEmpty()) {
			multi_payment.remove(multi_payment.size()-1);
		}
		multi_payment.add(pm);
        
		int paid = 0;
        for(PaymentType p: multi_payment) {
        	paid = (int) (paid + p.getPaid());
        }
		
        double restAmmount = Math.max(getSum() - paid, 0);
		ListConnector<PaymentType> paymentList = ListConnector.getTimeline(PaymentType.class, "payment");
		for(PaymentType ptype: paymentList) {
			ptype.setPayment(restAmmount);
			ptype.updateView(R.id.payment);
		}
		pt_selected = 0;
		if(!isEmpty(paymentList)) {
			multi_payment.add(paymentList.get(pt_selected));
		}
		updateView(R.id.payment_type);
		updateView(R.id.payment_list);
		updateView(R.id.sum);
		return this;
	}
	
	/**
	 * One row per payment. The last one, still being entered, shows a blank and cannot be removed;
	 * earlier ones show ✕, which calls onDelete and removes it. Change is shown as paid minus sum,
	 * floored at 0.
	 */
	public Object getpayment_list(View v) {
		List<Model> list = ListConnector.getTimeline(Model.class, "payment_list");
		list.clear();
		G model = new G(R.layout.charges_item, R.id.f_name, R.id.f_content, R.id.clear2);
		if(!isEmpty(multi_payment)) {
			final PaymentType p1 = multi_payment.get(multi_payment.size()-1);
			int paid = 0;
			for(final PaymentType p: multi_payment) {
				paid = (int) (paid + p.getPaid());
				list.add(model.i(p.getTitle(), Ut.asCurrency(p.getPaid(), ""), new Util.ReturnInterface<View>() {
					@Override
					public void get(View v) {
						setField(v, 0, p == p1 ? " " : "✕");
						if(p != p1) {
							v.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									p.onDelete();
									multi_payment.remove(p);
									updateView(R.id.payment_type);
									updateView(R.id.payment_list);
								}
							});
						}
					}
				}));
			}
			updateView(R.id.payment_rest, Ut.asCurrency(Math.max(0.0, paid - getSum()), ""));
		}
		return list;
	}
	
	public transient PaymentItem orderPayment;
	/**
	 * Creates the pending transaction on first use, for the current user and the shop of the first
	 * sellable item, and returns its number.
	 */
	public Object getno_transaksi(View v) {
		if(orderPayment == null) {
			orderPayment = new PaymentItem(Profile.getCurrent().id, getShopMenu().get(0).shop_id);
			orderPayment.generatePNO(false);
		}
		List<Discount> mandatory = Ut.get(DiscountSync.class).getMandatory(false);
		// Removing and then re-adding swaps in the current mandatory charge objects, since a
		// HashSet addAll keeps an existing equal element.
		extra_charges.removeAll(mandatory);
		extra_charges.addAll(mandatory);
		return orderPayment.getorder_id();
	}
	
	/**
	 * Completes the sale. It needs a pending transaction and at least one payment.
	 */
	public void payOrder(final View v) {
		try {
			if(orderPayment == null || isEmpty(multi_payment)) {
				return;
			}
			Log.w("PAYF:", Profile.getConf().pay_first+ ":"+is_direct);
			// When payment comes first, the items are first sent as paid orders and a ticket
			// prints. is_direct then turns false and payOrder runs again on the main thread, which
			// skips this step.
			if(Profile.getConf().pay_first && is_direct) {
				custId(v, new Util.Duet<String, HashMap<String,String>>() {
					@Override
					public void get(String s, HashMap<String, String> obj) {
						List<OrderItem> res = toOrder(s, obj);
						for(OrderItem oi: res) {
			    			oi.is_paid = 1;
			    		}
						IPOS.getCurrentPrinter().printPesanan(getCurrentView(), null, res);
						Util.get(OrderSync.class).put(res);
						is_direct = false;
						order.get(0).noteObj = res.get(0).noteObj.cpy();
						Ut.mainThread.post(new Runnable() {
							public void run() {
								payOrder(Model.getView());
							}
						});
						
					}
				});
				return;
			}
			
			if(orderPayment == null && !"fnb".contains("ret")) {
				return;
			}
			
			// Lines with positive qty are copied into the sale and their notes cleared in the
			// cart. Their quantities count as used stock.
			List<Menu> sold = new ArrayList<>();
			for (Menu s : order) {
		        if (s.qty > 0) {
		        	sold.add(s.copy());
		        	s.noteObj = null;
		        }
		    }
			addStock(sold);
			final PaymentItem orderitem = orderPayment;
			// The transaction is taken and the field cleared, so a repeated call returns at the
			// guard above.
			orderPayment = null;
			
			List<PaymentType> multi_payment = new ArrayList<>();
			for(PaymentType paymentType: this.multi_payment) {
				PaymentType pt = new PaymentType(paymentType);
				// The recorded payments are copies with payment capped at the amount paid; the
				// live list is unchanged.
				if(pt.paid < pt.payment) {
					pt.payment = pt.paid;
				}
				multi_payment.add(pt);
			}
			orderitem.set("", (List<PaymentType>) multi_payment, (List<Menu>) sold, (List<Discount>) canceled, (List<Discount>) getDiscountList(), new ArrayList<>(extra_charges));
			orderitem.setTags(tags);
			if(costumer != null) orderitem.costumer_id = costumer.id;
			costumer = null;
			try {
				Profile.getCurrent();
				App.transaction(orderitem);
			} catch (Throwable e) {
			}
			
			try {
				IPOS.getCurrentPrinter().openDrawer(v);
			} catch (Exception e) {}
			
			try {
				IPOS.getCurrentPrinter().printReceipt(v, null, orderitem);
			} catch (Exception e) {}
			
			// Runs the hook set by clickbuy once, which clears the original cart.
			if(onOrderComplete != null) {
				onOrderComplete.run();
				onOrderComplete = null;
			}
			
			// Orders settled by this payment are closed in OrderSync and their ids are linked to
			// the transaction.
			if (!isEmpty(order_items)) {
				Ut.get(OrderSync.class).finishOrder(order_items);
				orderitem.order_ids = new ArrayList<>();
				for (OrderItem a : order_items) {
					orderitem.order_ids.add(a.item_id);
				}
				order_items = null;
			}
    		Util.get(PaymentSync.class).put(orderitem);
			
			// The dialog shows the change. Choice 3 reprints with first_print false. Choice 2
			// renders the receipt as an image and emails it. Any choice of zero or more then
			// clears the cart, and finishes the screen when it has no search view.
			Ut.showConfirmationDialog(v.getContext(), Ut.s(R.string.kembali) +" : " + orderitem.getpayment_rest(), new Util.ReturnInterface<Integer>() {
				@Override
				public void get(Integer which) {
					if(which < 0) {
						return;
					} 
					if(which == 3) {
						orderitem.first_print = false;
						IPOS.getCurrentPrinter().printReceipt(App.main.getCurrentView(), null, orderitem);
					} else if(which == 2) {
						// A printer whose printThread writes the receipt text as a PNG in the
						// app's pictures folder, overwriting the last one, and attaches it to an
						// email.
						new GenericPrinter("", 40) {
							@Override
							public void printPesanan(View view, Util.ReturnInterface<Boolean> cb, List<OrderItem> res) {}
							
							@Override
							public void overridePayment(View v, List<PaymentType> payments) {}
							
							@Override
							public void printThread(View v, String data, Util.ReturnInterface<Boolean> cb) {
								try {
									File file = new File(v.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "receipt.png");
									Ut.savePhoto(Ut.createBitmap(logo, data, 12 * length), file);
									String shop = Profile.getCurrent().c_name;
									String body = "Dear Customer,\n\nThanks for shopping at "
		                                    + shop
		                                    + ".\nFor your reference, attached you could find copy of your receipt.\n\n\nRegards\n\n" + shop;
									Util.sendEmail(v.getContext(), "", "Hello From " + Profile.getCurrent().c_name, body, file);
								} catch (Exception e) {
									Log.w("ERR:E", Log.getStackTraceString(e));
								}
							}
						}.printReceipt(Model.getView(), null, orderitem);
					}

					Ut.mainThread.postDelayed(new Runnable() {
						public void run() {}
					}, 500);
					
					if(!Ut.has(Model.getView(), R.id.search)) {
						clickfinish(Model.getView());
					}
					clickclear(Model.getView());
				}
			}, Ut.s(R.string.selesai), Ut.s(R.string.ksve), Ut.s(R.string.pus)).setCancelable(false);
			Ut.toast(v.getContext(), Ut.s(R.string.ps));
		} catch (Exception e) {
			Log.w("PRINT:", Log.getStackTraceString(e));
			Ut.toast(Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Orders being paid off by the current payment; payOrder closes them and then clears the
	 * field.
	 */
	public transient List<OrderItem> order_items;
	
	/**
	 * Makes one paid OrderItem per unit of the payment's lines, all under the current queue
	 * number, without sharing toppings.
	 */
	@SuppressWarnings("unchecked")
	public List<OrderItem> toOrder(PaymentItem payment) {
		List<OrderItem> res = new ListConnector<>();
		String key = ""+Ut.get(OrderSync.class).getQueueNumber();
		int boncount = 0;
		for (Menu s : payment.orders) {
			if(s.qty > 0) {
				for (int i = 0; i < s.qty; i++) {
					OrderItem oi = new OrderItem(s, key, 0, boncount++);
					oi.is_paid = 1;
		            res.add(oi);
				}
			}
		}
		return res;
	}
	
	public void form_order(View v) {
		form(v);
	}
	
	public void form_update(View v) {
		form(v, new String[]{"keterangan"});
	}
	
	@Override
	public CharSequence getTitle() {
		return Ut.s(R.string.dft_mn);
	}
	
	/**
	 * Lists the current shop's items grouped by category, skipping id "-1". It sorts the shop list
	 * in place and refills the shared stock list, whose order send() matches the form rows to.
	 */
	public List<Menu> getlist() {
		stock.clear();
		ListMap<String, Menu> map = new ListMap<>();
		Collections.sort(shop_data.get(getSelectedShop()));
		for (Menu menu : shop_data.get(getSelectedShop())) {
            if("-1".equals(menu.id)) {
            	continue;
            }
            map.add(menu.category, menu);
		}
        
        for (List<Menu> menus: map.values()) {
            stock.addAll(menus);
        }
        return stock;
	}
	
	/**
	 * The drawable id doubles as the menu item id; onOptionsItemSelected checks the same value to
	 * open the order list.
	 */
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater, Context context, int id) {
		if(id == R.layout.order && Profile.has("order_queue") && !"fnb".contains("ret")) {
			MenuItemCompat.setShowAsAction(menu.add(android.view.Menu.CATEGORY_SYSTEM, R.drawable.ic_daftar_menu, android.view.Menu.NONE, "  "+Ut.s(R.string.order_list)).setIcon(R.drawable.ic_daftar_menu), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		super.onCreateOptionsMenu(menu, inflater, context, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item, View v) {
		if (item.getItemId() == R.drawable.ic_daftar_menu) {
			Ut.get(OrderSync.class).showAsActivity(v.getContext(), R.layout.order_list, Ut.s(R.string.daftar_pesanan));
		}
		return false;
	}
	
	/**
	 * Builds the payment pages. Cash needs payment_enabled[0]. Card, Free Of Charge and Other each
	 * need their flag and the multi_payment permission. Loyalty appears only when the member's
	 * balance is above the total. Every type's payment is set to what is still due, and the
	 * pager's list is refilled in place.
	 */
	public Object getpayment_type(final View v) {
		final double sum = getSum();
		final List<PaymentType> paymentTypes = new ArrayList<>();
		String shop_name = getSelectedShop();
		UCls settings = Profile.getSettingByName(isEmpty(order) ? shop_name : order.get(0).shop_name);
		// A missing or short list falls back to cash, credit card and debit card on, the other two
		// off.
		if(isEmpty(settings.payment_enabled) || settings.payment_enabled.size() < 5) {
			settings.payment_enabled = Arrays.asList(true, true, true, false, false);
		}
		
		paymentTypes.clear();
		
		if(settings.payment_enabled.get(0)) {
			if(ca == null) {
				ca = new PaymentType(Ut.s(R.string.cash), 0).useLimit(false).setId("0").setPayment(sum).setPaid(0).setselected(true);
			}
			paymentTypes.add(ca);
		}
		
		if(Profile.has("multi_payment")) {
			if(cc == null) {
				cc = new PaymentType("Credit Card", 3).setId("1");
			}
			
			if(dc == null) {
				dc = new PaymentType("Debit Card", 3).setId("2");
			}
			
			if(settings.payment_enabled.get(1)) paymentTypes.add(cc.setTypes(settings.cc_types));
			if(settings.payment_enabled.get(2)) paymentTypes.add(dc.setTypes(settings.dc_types));
			// Switching to Free Of Charge asks for an admin PIN; the second Runnable turns the
			// pager back to its first page.
			if(settings.payment_enabled.get(3)) paymentTypes.add(new PaymentType("Free Of Charge", 0) {
				@Override
				public void changeType(final View v) {
	                Ut.checkPinAdmin(v, (Runnable) null, new Runnable() {
	                    public void run() {
	                        if(v instanceof ViewPager) {
	                        	((ViewPager)v).setCurrentItem(0);
	                        }
	                    }
	                });
				}
			}.setId("3"));
			
			if(o == null) {
				o = new PaymentType("Other", 0).useLimit(false).setId("6");
			}
			
			if(settings.payment_enabled.get(4)) paymentTypes.add(o.setTypes(settings.other_types));
			
			if(costumer != null && costumer.balance > getSum()) {
				if(lo == null) {
					// Loyalty payment sends the amount and member id to API.LOYALTY; a non-null
					// reply is merged in and the sale is paid on the view's thread.
					lo = new PaymentType("Loyalty", 0).setId("5").setOnPay(new Util.Duet<View, PaymentType>() {
						@Override
						public void get(final View v, final PaymentType obj) {
							if(costumer == null) {
								return;
							}
							API.LOYALTY.set("value", obj.getPaid()).set("id", costumer.id).requestAsync(v.getContext(), new Util.ReturnInterface<PaymentType>() {
								@Override
								public void get(PaymentType obj2) {
									if(obj2 != null) {
										obj.merge(obj2);
										v.post(new Runnable() {
											@Override
											public void run() {
												payOrder(v, obj);
											}
										});
									}
								}
							}, 2);
						}
					});
				}
				paymentTypes.add(lo);
			}
		}
		
		boolean hasPager = v instanceof ViewPager;
		if(hasPager) {
			// Resets the index to 0 when it is past the current list, then selects that page and
			// makes it the payment being entered.
			pt_selected = paymentTypes.size() > pt_selected ? pt_selected : 0;
			((ViewPager)v).setCurrentItem(pt_selected);
			setPayment(paymentTypes.get(pt_selected));
		}
		// The tag marks the pager, so the page listener is attached only once even though this
		// runs on every refresh.
		if(hasPager && v.getTag(R.id.payment_type) == null) {
			v.setTag(R.id.payment_type, 0);
			
			((ViewPager)v).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if(pt_selected != position) {
						pt_selected = position;
						// The pager's current types: a member scan can add Loyalty after the
						// listener was attached.
						List<PaymentType> types = ListConnector.getTimeline(PaymentType.class, "payment");
						setPayment(types.get(position));
						types.get(position).changeType(v);
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
		}
		
		IPOS.getCurrentPrinter().overridePayment(v, paymentTypes);
		
		int paid = 0;
		// Every payment except the last counts as already paid.
		for(int i = 0; i < multi_payment.size()-1; i++) {
			paid = (int) (paid + multi_payment.get(i).getPaid());
		}
		Log.w("BUY2:", paid+":"+multi_payment);
		double restAmmount = Math.max(getSum() - paid, 0);
		
		for(int i = 0; i < paymentTypes.size(); i++) {
			paymentTypes.get(i).setPayment(restAmmount).setParent(this);
		}
		updateView(R.id.payment_sum, Ut.asCurrency(sum, ""));
		updateView(R.id.sum, Ut.asCurrency(sum, ""));
		updateView(R.id.payment_rest, Ut.asCurrency(0, ""));
		updateView(R.id.payment_list);
		
		ListConnector<PaymentType> connectors = ListConnector.getTimeline(PaymentType.class, "payment");
		connectors.clear();
		connectors.addAll(paymentTypes);
		return connectors;
	}
	
	/**
	 * Adds the chosen payment, then checks the total tendered against the sum: short payments are
	 * refused with a message. When the last payment is cash and max_donation is above 0, the part
	 * of the overpayment below max_donation is offered as a donation. With max_donation 1,000 and
	 * 2,500 over, 2,500 - 2 * 1,000 = 500 is offered. Accepting adds it as a type 2 charge with id
	 * -1 before paying; choice 3 pays without it.
	 */
	public void payOrder(final View v, final PaymentType type) {
		if(order.isEmpty()){
			Ut.toast(v.getContext(), Ut.s(R.string.trs_ks));
			return;
		}
		setPayment(type);
		double total = 0;
		for(PaymentType payment: multi_payment) {
			total += payment.paid;
		}
		
		// Amounts are rounded to 2 decimals when the profile uses commas, otherwise to whole
		// units.
		final int roundto = Profile.getCurrent().use_comma ? 2 : 0;
		
		final double donation = total - getSum();
		if(donation >= 0) {
			boolean cash_payment = Ut.s(R.string.cash).equalsIgnoreCase(multi_payment.get(multi_payment.size()-1).name);
			final UCls settings = Profile.getSetting(order.get(0).shop_id);
			final double donation2 = Ut.round(donation - Math.floor(donation/settings.max_donation) * settings.max_donation, roundto);
			if(settings.max_donation > 0 && donation2 > 0 && cash_payment) {
				Ut.showConfirmationDialog(v.getContext(), Ut.s(R.string.aaib), new Util.ReturnInterface<Integer>() {
					@Override
					public void get(Integer integer) {
						if(integer == 1) {
							Ut.showNumInput(Model.getView(), Ut.s(R.string.mjd), donation2, new Util.ReturnInterface<Double>() {
								@Override
								public void get(Double donation) {
									extra_charges.add(new Discount(Ut.s(R.string.donasi), donation, 2).setId(-1));
									payOrder(Model.getView());
								}
							});
						}
						
						if(integer == 3) {
							payOrder(Model.getView());
						}
					}
				}, Ut.s(R.string.yes), "", Ut.s(R.string.no1));
			} else {
				payOrder(v);
			}
		} else {
			Ut.toast(v.getContext(), Ut.s(R.string.ptm));
		}
	}
	
	/**
	 * Each tap steps list_type 0 to 1 to 2 and back to 0, rebuilds the menu pages and swaps the
	 * icon.
	 */
	public void toggle(final View v) {
		setField(v, R.id.toggle, Ut.sel(list_type, new Integer[]{R.drawable.ic_grid, R.drawable.ic_list2, R.drawable.ic_list}));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				list_type++;
				list_type %= 3;
				is_changed = 1;
				
				updateView(R.id.menu);
				
				setField(v, R.id.toggle, Ut.sel(list_type, new Integer[]{R.drawable.ic_grid, R.drawable.ic_list2, R.drawable.ic_list}));
			}
		});
	}
	
	/**
	 * First cart line with this id, whatever its shop.
	 */
	public Menu getOrderById(String id) {
		for (Menu menu : order) {
            if (menu.id.equals(id)) {
            	return menu;
            }
        }
		return null;
	}
	
	/**
	 * Looks in sellable items first, then in the other items, and returns a copy of the first one
	 * matching both id and shop.
	 */
	public Menu getMenuById(String id, String shop_id) {
		for(List<Menu> menus: shop_data.values()) {
			for(Menu a: menus) {
	            if (a.id.equals(id) && a.shop_id.equals(shop_id)) {
	            	return a.copy();
	            }
	        }
		}
		
		for(List<Menu> menus: t.values()) {
			for(Menu a: menus) {
	            if (a.id.equals(id) && a.shop_id.equals(shop_id)) {
	            	return a.copy();
	            }
	        }
		}
		return null;
	}
	
	/**
	 * Same search by id alone.
	 */
	public Menu getMenuById(String id) {
		for(List<Menu> menus: shop_data.values()) {
			for(Menu a: menus) {
	            if (a.id.equals(id)) {
	            	return a.copy();
	            }
	        }
		}
		
		for(List<Menu> menus: t.values()) {
			for(Menu a: menus) {
	            if (a.id.equals(id)) {
	            	return a.copy();
	            }
	        }
		}
		return null;
	}
	
	/**
	 * Returns the list element itself, not a copy; getOrder relies on that to change qty in place.
	 */
	public static Menu getMenuById(List<Menu> list, String id, String shop_id) {
		for (Menu a : list) {
            if (id.equals(a.id) && shop_id.equals(a.shop_id)) {
            	return a;
            }
        }
		return null;
	}
	
	/**
	 * All matches in list order, used to spread cancellations.
	 */
	public static List<Menu> getMenusById(List<Menu> list, String id, String shop_id) {
		List<Menu> list2 = new ArrayList<>();
		for (Menu a : list) {
            if (id.equals(a.id) && shop_id.equals(a.shop_id)) {
            	list2.add(a);
            }
        }
		return list2;
	}
	
	/**
	 * Returns a camera scanner fragment only when use_app_barcode is on. Each result beeps and
	 * adds the matching item or shows a not-found message; scanning restarts 1,000 ms later.
	 */
	public Object getbarcode(final View v) {
		if(!Profile.getConf().use_app_barcode) {
			return "";
		}
		final BarcodeFragment fragment = new BarcodeFragment();
    	fragment.setScanResultHandler(new IScanResultHandler() {
			@Override
			public void scanResult(ScanResult result) {
				Ut.beep(v.getContext());
		        Menu menu = getMenuFromBarcode(result.getRawResult().getText());
				if(menu != null) {
					addOrder(v, menu);
				} else {
					Ut.toast(Ut.s(R.string.ktv));
				}
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						fragment.restart();
					}
				}, 1000);
			}
		});
    	return fragment;
	}

	/**
	 * "smart" shows the member name on the view; other types show or hide it by the membership
	 * setting.
	 */
	public void member(View v) {
		if(Ut.type("smart")) {
			setField(v, 0, costumer == null ? "Member : -" : "Member : " + costumer.name);
		} else {
			v.setVisibility(Profile.getConf().membership ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Opens the member list. The dialog is kept through Ut.setRef so the pick callback can close
	 * it. "smart" returns at once.
	 */
	public void clickmember(final View v) {
		if(Ut.type("smart")) {
			return;
		}
		try {
			Log.w("RES:M:1:", "TEST");
			final CostumerList list = Ut.get(CostumerList.class).reloadItem();
			Dialog dialog = Ut.createDialog(v.getContext(), list, R.layout.member_listview, "");
			dialog.getWindow().setLayout((int)(Ut.screenWidth(v.getContext()) * 0.9), (int)(Ut.screenHeight(v.getContext()) * 0.9));
			Ut.setRef(R.layout.member_listview, dialog);
			list.setOnClick(new Util.ReturnInterface<Costumer>() {
				@Override
				public void get(Costumer costumer) {
					Dialog d = (Dialog) Ut.getRef(R.layout.member_listview);
					Order.this.costumer = costumer;
					if(d != null) d.dismiss();
					updateView(R.id.member);
					updateView(R.id.costumer);
				}
			});
			Log.w("RES:M:2:", ""+list.getTimeline());
		} catch (Exception e) {
			Log.w("RES:M:", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Like clickmember, but also rebuilds the payment pages, since Loyalty depends on the member's
	 * balance.
	 */
	public void clickselect_member(final View v) {
		try {
			Log.w("RES:M:1:", "TEST");
			final CostumerList list = Ut.get(CostumerList.class).reloadItem();
			final Dialog d = Ut.createDialog(v.getContext(), list, R.layout.member_listview, "");
			d.getWindow().setLayout((int)(Ut.screenWidth(v.getContext()) * 0.9), (int)(Ut.screenHeight(v.getContext()) * 0.5));
			list.setOnClick(new Util.ReturnInterface<Costumer>() {
				@Override
				public void get(Costumer costumer) {
					Order.this.costumer = costumer;
					d.dismiss();
					updateView(R.id.member);
					updateView(R.id.costumer);
					updateView(R.id.payment_type);
				}
			});
			Log.w("RES:M:2:", ""+list.getTimeline());
		} catch (Exception e) {
			Log.w("RES:M:", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Button text, or an empty string unless the profile may order and the type is "fnb".
	 */
	public Object getpesan(View v) {
		if(Profile.has("can_order") && Ut.type("fnb")) {
			return Ut.s(R.string.pesan).toUpperCase(Locale.US);
		}
		return "";
	}
	
	/**
	 * Button text, or an empty string without the can_pay role.
	 */
	public Object getbuy(View v) {
		if(Profile.role("can_pay")) {
			return Ut.s(R.string.charge).toUpperCase(Locale.US);
		}
		return "";
	}
	
	/**
	 * Resets every part of the cart. Payments get onDelete before the list is emptied, and the
	 * pending transaction, scanned item and quick-cash target are dropped.
	 */
	public void clickclear(View v) {
		Ut.trace("CLEAR:N");
		order.clear();
		for(PaymentType payment: multi_payment) {
			payment.onDelete();
		}
		multi_payment.clear();
		discountmanual.clear();
		discountauto.clear();
		extra_charges.clear();
		canceled.clear();
    	costumer = null;
    	tags.clear();
		orderPayment = null;
		old = null;
		paid = null;
		pt_selected = 0;
    	if("fnb".contains("ret")) {
    		updateView(R.id.order, R.id.sum, R.id.promo, R.id.member, R.id.no_transaksi, R.id.scanned);
    	} else {
    		updateView(R.id.order, R.id.sum, R.id.promo, R.id.sum2, R.id.member);
    	}
	}

	/**
	 * An AutoCompleteTextView gets a filter over the shop's items. Its listeners are set once,
	 * guarded by the search tag: a tap clears the text, and picking a suggestion looks the item up
	 * by the shown text, scans it and clears the field. A plain TextView opens the search dialog
	 * instead.
	 */
	public void search(final View v) {
		Log.w("BARCODE:", "START");
		try {
			List<Menu> list = getShopMenu();
			if(v instanceof AutoCompleteTextView) {
				final FilterAdapter adapter = new FilterAdapter<>(v.getContext(), R.layout.item_menu_search, list);
				((AutoCompleteTextView) v).setAdapter(adapter);
				if (isEmpty(v.getTag(R.id.search))) {
	                v.setTag(R.id.search, true);
	                v.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View view) {
	                        ((AutoCompleteTextView) view).setText("");
	                    }
	                });
	                ((AutoCompleteTextView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapterview, View itemView, int position, long id) {
	                    	Ut.closeKeyboard(v);
	                        try {
	                        	FilterAdapter a = (FilterAdapter) adapterview.getAdapter();
	                        	Menu menu = (Menu) a.maps.get("" + ((AutoCompleteTextView)v).getText());
	                        	scan(v, menu);
	                            ((AutoCompleteTextView) v).setText("");
	                        } catch (Throwable t) {}
	                    }
	                });
	            }
			} else if(v instanceof TextView) {
				setUpSearch(v, list);
			}
		} catch (Exception e) {
			Log.w("BARCODE:", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * The search layout is inflated and bound once per call and reused by every tap. It is
	 * detached from its old parent before each new dialog, because a View can have only one
	 * parent.
	 */
	public void setUpSearch(final View v, final List<Menu> list) {
		Ut.setBack(v);
		final View view = LayoutInflater.from(new ContextThemeWrapper(v.getContext(), R.style.Theme_AppCompat_Light_Dialog)).inflate(R.layout.search, null);
		getData(view, -1);
		if (v.getTag(R.id.search) == null) {
            v.setTag(R.id.search, true);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View vi) {
                	Ut.spring(vi);
                	ViewGroup parent =  ((ViewGroup)view.getParent());
                	if(parent != null) {
                		parent.removeView(view);
                	}
                    Dialog dialog = Ut.createDialog(vi.getContext(), view, "", null, null);
                    setCurrentDialog(dialog);
                }
            });
        }
	}
	
	/**
	 * Exact match on barcode within the current shop, returning the first hit. The catalog entry
	 * itself is returned; addOrder copies it before changing anything.
	 */
	@SuppressWarnings("unchecked")
	public Menu getMenuFromBarcode(String body) {
		try {
			String shop_name = getSelectedShop();
			for (Menu menu : shop_data.get(shop_name)) {
				if (body.equals(menu.barcode)) {
					return menu;
				}
			}
		} catch (Exception e) {
			Log.w("SCAN:", Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Pops up the category pages that have a title, which are the first page of each category.
	 */
	public void clicklabel(View v) {
		final ListConnector<Models> list = new ListConnector<>();
		for(Models model: menu) {
			if(isEmpty(""+model)) {
				continue;
			}
			list.add(model);
		}
		popup = new Models<>(list).setListId(R.id.label).setParent(this).showAsPopUp(v, R.layout.cat_grid);
	}
	
	/**
	 * Current level of the category grid; index holds the top level.
	 */
	public transient Object cat_grid_selected;
	
	/**
	 * Rebuilds the top-level category list on every call, but sets the selection only when none
	 * exists, so a drilled-in category survives a refresh.
	 */
	public Object getcat_grid(View v) {
		List list = new ArrayList<>();
		ListMap<String, Menu> map = new ListMap<>();
		for (Menu menu : shop_data.get(getSelectedShop())) {
			if("-1".equals(menu.id)) {
            	continue;
            }
            map.add(menu.category, menu);
		}
        
        for(Map.Entry<String, List<Menu>> category: map.entrySet()) {
        	list.add(new Models<Menu>(category.getKey(), R.layout.cat_grid_item, category.getValue()).setParent(this));
        }
        index = list;
        if(cat_grid_selected == null) {
        	cat_grid_selected = list;
        }
		return cat_grid_selected;
	}
	
	/**
	 * Blank at the top level, otherwise the selected category's text.
	 */
	public Object getcategories(View v) {
		return index.equals(cat_grid_selected) ? "" : ""+cat_grid_selected;
	}
	
	/**
	 * Sets the back button to return the grid to the top level and blank the breadcrumb.
	 */
	public void cat_back(View v) {
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(cat_grid_selected != index) {
					cat_grid_selected = index;
					updateView(R.id.cat_grid, cat_grid_selected);
					updateView(R.id.categories, "");
				}
			}
		});
	}
	
	/**
	 * Runs and drops any completion hook before closing this screen.
	 */
	public void clickadd_menu(View v) {
		if(onOrderComplete != null) {
			onOrderComplete.run();
		}
		onOrderComplete = null;
		clickfinish(v);
	}
	
	public transient Runnable onOrderComplete;
	
	/**
	 * Shows the next daily number, the stored count plus 1, padded to four digits: a count of 6
	 * shows "No : 0007". Blank for "en".
	 */
	public String geto_id(View v) {
		if(Ut.type("en")) {
			return "";
		}
		return "No : " + String.format("%04d", Ut.seq("ORDER:" + Ut.DATE2.format(new Date()) + ":" + getSelectedShop(), 0) + 1);
	}
	
	/**
	 * A TextView gets only the discount total on the subtotal, or "-". Other views get one row per
	 * discount, followed by a total row that also includes item discounts. The total row can clear
	 * manual discounts only when some exist.
	 */
	public Object getpromo(View v) {
		if(v instanceof TextView) {
			return getDiscountFor(getSubSum()) > 0 ? Ut.asCurrency(getDiscountFor(getSubSum()), "-") : "-";
		}
		List<Model> l = new ArrayList<>();
		G dis = new G(R.layout.charges_item, R.id.f_name, R.id.f_content, R.id.clear2);
		double promo2 = 0;
		double subtotal = getSubSum();
		
		for(Discount d: discountauto) {
			double discounted = d.getValue(subtotal);
			promo2 += discounted;
			l.add(dis.i(d.getTitle(), Ut.asCurrency(-discounted, ""), false));
		}
		
		for(Discount d: discountmanual) {
			double discounted = d.getValue(subtotal);
			promo2 += discounted;
			l.add(dis.i(d.getTitle(), Ut.asCurrency(-discounted, ""), false));
		}
		promo2 += getItemDiscount();
		l.add(dis.i(Ut.s(R.string.discount_total), promo2 > 0 ? Ut.asCurrency(-promo2, "") : "-", isEmpty(discountmanual) ? false : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discountmanual.clear();
    			updateView(R.id.order);
    			
    			updateView(R.id.promo);
			}
		}));
		return l;
	}
	
	/**
	 * Tapping clears manual discounts and resets every payment page to what is still due. It
	 * returns ✕ when manual discounts exist, otherwise a blank.
	 */
	public String getclear_discount(View v) {
		
		Ut.setBack(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Ut.spring(view);
				discountmanual.clear();
				
				double restAmount = getRest();
				ListConnector<PaymentType> paymentList = ListConnector.getTimeline(PaymentType.class, "payment");
				for(PaymentType ptype: paymentList) {
					ptype.setPayment(restAmount).updateView();
				}
				updateView(R.id.promo, R.id.charges, R.id.sum, R.id.payment_sum, R.id.payment_list, R.id.clear_discount);
			}
		});
		
		return isEmpty(discountmanual) ? " " : "✕";
	}
	
	/**
	 * Prints the current cart as an unpaid receipt.
	 */
	public void clickprint(View v) {
		IPOS.getCurrentPrinter().printReceipt(v, null, toPayment());
	}
	
	/**
	 * Applies automatic discounts and adds mandatory charges, then packs the live lines with no
	 * payments.
	 */
	@SuppressWarnings("unchecked")
	public PaymentItem toPayment() {
		Ut.get(DiscountSync.class).apply(this);
		extra_charges.addAll(Ut.get(DiscountSync.class).getMandatory(false));
		return new PaymentItem(true).set("", new ArrayList<PaymentType>(), (List<Menu>) order, (List<Discount>) canceled, (List<Discount>) getDiscountList(), new ArrayList<>(extra_charges));
	}
	
	/**
	 * Sets up the discount button. A picked discount is copied and applies to the chosen units of
	 * matching lines, or of all lines when it has no menu_id. normalizeOrder splits lines so that
	 * only the chosen units get it. Any bonus items it carries are added, and every payment page
	 * is reset to what is still due.
	 */
	public boolean getedit_promo(View v) {
		Ut.setBack(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Ut.spring(v);
				for(Discount d: discountmanual) {
					if(d.type != 0) {
						li.remove(d);
					}
				}
				if(isEmpty(li)) {
					Ut.toast(v.getContext(), Ut.s(R.string.no_discount));
					return;
				}

				if(isEmpty(li)) {
					Ut.toast(v.getContext(), Ut.s(R.string.no_discount));
					return;
				}
				
				Ut.chooseDialog1(v.getContext(), Ut.s(R.string.pd), new Util.ReturnInterface<Discount>() {
					@Override
					public void get(Discount d) {
						final Discount d1 = (Discount) d.copy();
						
						List list = new ArrayList<>();
						for(Menu m: getCleanOrder()) {
							m.setUUID();
							if(isEmpty(d1.menu_id) || m.is(d1.menu_id)) {
								list.add(new PaymentItem.RefundMenu(m));
							}
						}
						
						final FormModelM<Menu> f = new FormModelM<Menu>(Ut.s(R.string.du), list, null) {
							@Override
							public int getResFromTag(View v) {
		    					int res = super.getResFromTag(v);
		    					if(res == R.layout.select_text) {
		    						return R.layout.select_text_menu;
		    					}
		    					return res;
		    				}
							
							@Override
							public Object getlist(View v) {
								return lst2;
							}
						};
						
						f.setSelected(list);

						Ut.createDialog(v.getContext(), f, R.layout.multi_select, "", new Util.ReturnInterface<View>() {
							@SuppressWarnings("unchecked")
							@Override
							public void get(View obj) {
								if(isEmpty(f.selected)) {
									return;
								}
								// Splitting runs before getFor, so the discount is tied to the new
								// uuids of the split-off lines.
								boolean updateOrder = normalizeOrder((List<Menu>)(List<?>)f.selected);
								discountmanual.addAll(d1.getFor((List<Menu>)(List<?>)f.selected, Order.this));
								if(!isEmpty(d1.menu)) {
									order.addAll(d1.menu);
									updateOrder = true;
								}
								if(updateOrder) {
									updateView(R.id.order, order);
								}
								double restAmount = getRest();
								ListConnector<PaymentType> paymentList = ListConnector.getTimeline(PaymentType.class, "payment");
								for(PaymentType ptype: paymentList) {
									ptype.setPayment(restAmount).updateView();
								}
								updateView(R.id.promo, R.id.charges, R.id.sum, R.id.payment_sum, R.id.payment_list, R.id.clear_discount);
							}
						});
					}
				}, li);
			}
		});
		
		return true;
	}
	
	/**
	 * For each chosen line, finds the cart line with the same uuid. When fewer units were chosen
	 * than it holds, the cart line keeps the rest and the chosen part becomes a new line with a
	 * fresh uuid. Every chosen line's price is divided by its qty. With 5 in the cart, 2 chosen
	 * and a price of 40,000, the cart keeps 3 and a new line of 2 at 20,000 is added.
	 */
	public boolean normalizeOrder(List<Menu> menus) {
		List<Menu> newOrder = new ArrayList<>();
		for(Menu m1: menus) {
			for(Menu m2: order) {
				Log.w("NORMALIZE:1", m1.uuid() + ":" + m2.uuid());
				if(m1.uuid().equals(m2.uuid())) {
					if(m2.qty > m1.qty) {
						m2.qty -= m1.qty;
						newOrder.add(m1);
					}
					break;
				}
			}
			m1.price = m1.price / (double) m1.qty;
		}
		Log.w("NORMALIZE:2", ""+newOrder);
		for(Menu m: newOrder) {
			m.setParent(Order.this);
			m.uuid = null;
			m.setUUID();
			order.add(m);
		}
		return !newOrder.isEmpty();
	}
	
	/**
	 * For "en" the button opens the free-form charge and discount form. Otherwise it offers the
	 * mandatory charge list, preselected with the current charges, and the selection replaces all
	 * extra charges.
	 */
	public Object getedit_charges(View v) {
		if(Ut.type("en")) {
			Ut.setBack(v);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Ut.spring(v);
					additional(v);
				}
			});
			return "-/+";
		}
		final List<Discount> discountList = Ut.get(DiscountSync.class).getMandatory(true);
		Ut.setBack(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Ut.spring(view);
				if(isEmpty(discountList)) {
					Ut.toast(view.getContext(), Ut.s(R.string.no_charge));
					return;
				}
				
				FormModelM<Discount> f = new FormModelM<Discount>(Ut.s(R.string.extra_charge), discountList, new Util.Duet<FormModel<Discount>, List<Discount>>() {
					@Override
					public void get(FormModel<Discount> obj, List<Discount> res) {
						extra_charges.clear();
						extra_charges.addAll(res);
						
						double restAmount = getRest();
						ListConnector<PaymentType> paymentList = ListConnector.getTimeline(PaymentType.class, "payment");
						for(PaymentType ptype: paymentList) {
							ptype.setPayment(restAmount).updateView();
						}
						updateView(R.id.charges, R.id.sum, R.id.payment_sum, R.id.payment_list);
					}
				});
				
				f.selected.addAll(extra_charges);
				f.clickselect(view);
			}
		});
		
		return true;
	}
	
	/**
	 * Reads the extra form. The first option of extra_arrays adds a type 2 charge; any other
	 * option adds a fixed discount spread over the lines by its share of the subtotal. 10,000 on
	 * 200,000 gives 0.05. A note is required, the amount must parse, and a discount above the
	 * subtotal is refused.
	 */
	public void additional(final View v) {
		Ut.createDialog(v.getContext(), this, R.layout.extra_form, new Util.ReturnInterface<HashMap<String, Object>>() {
			@Override
			public void get(HashMap<String, Object> obj) {
				if(Model.isEmpty(obj.get("description"))) {
					Ut.toast(v.getContext(), Ut.s(R.string.catatan) + " " + Ut.s(R.string.empty));
					return;
				}
				double amount = 0;
				try {
					amount = Double.valueOf("" + obj.get("amount"));
				} catch (Exception e) {
					Ut.toast(v.getContext(), Ut.s(R.string.invalid_sum) + " " + Ut.s(R.string.jumlah));
					return;
				}
				
				int index = Ut.a(R.array.extra_arrays).indexOf(obj.get("type"));
				if(index == 0) {
					extra_charges.add(new Discount(""+obj.get("type"), amount, 2).note(""+obj.get("description")));
				} else {
					Discount discount = new Discount(""+obj.get("type"), amount, 0).note(""+obj.get("description"));
					ListConnector<Menu> menus = getOrder();
					double subTotal = Order.sum(menus);
					if(amount > subTotal) {
						Ut.toast(v.getContext(), Ut.s(R.string.invalid_sum));
						return;
					}
					
					double amountPercent = amount / subTotal;
					discountmanual.addAll(discount.getFor(menus, amount, amountPercent));
				}

				updateView(R.id.promo, R.id.charges, R.id.sum, R.id.payment_list, R.id.clear_discount);
				Ut.toast(v.getContext(), obj.get("type") + " " + Ut.s(R.string.added));
			}
		});
	}
	
	/**
	 * Adds getTotal() of each line.
	 */
	public static double sum(ListConnector<Menu> list) {
		double sum = 0;
		for (Menu menu: list) {
            sum += menu.getTotal();
        }
		return sum;
	}
	
	/**
	 * Suggests the overpayment modulo max_donation as a donation; paid 100,000 on 97,500 with max
	 * 5,000 gives 2,500. The entered amount becomes a type 2 charge with id -1.
	 */
	public void clickdonate(View v) {
		int total = 0;
		for(PaymentType payment: multi_payment) {
			total = (int) (total + payment.paid);
			Ut.s(R.string.cash).equalsIgnoreCase(payment.name);
		}
		
		Double donation = total - getSum();
		UCls settings = Profile.getSetting(order.get(0).shop_id);
		final Double donation2 = donation > 0 && settings.max_donation > 0 ? (donation % settings.max_donation) : 0.0;
		Ut.showNumInput(v, Ut.s(R.string.mjd), donation2, new Util.ReturnInterface<Double>() {
			@Override
			public void get(Double donation) {
				extra_charges.add(new Discount(Ut.s(R.string.donasi), donation, 2).setId(-1));
				updateView(R.id.charges);
			}
		});
	}
	
	/**
	 * Stores the entered cover count only when the dialog returns code -1.
	 */
	public void clickinfo(final View v) {
		try {
			Ut.showEditDialog(getActivity(v), Ut.s(R.string.cover), 2, new Util.Duet<String, Integer>() {
				@Override
				public void get(String res, Integer code) {
					if(code == -1) {
						extra_info.put(Ut.s(R.string.cover), res);
					}
				}
			});
		} catch (Exception e) {
			Log.e("INFO:", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * One row per cancellation with its amount shown as negative.
	 */
	public List<Model> getcanceled(View v) {
		List<Model> list = new ArrayList<>();
		new G(R.layout.medium_text, android.R.id.text1);
		for(Discount discount: canceled) {
			G gi = discount.getModel(0);
			G dis = Discount.ITEM.i(gi.items[0], Ut.asCurrency(-(Double)gi.items[2], ""));
			if(dis != null) list.add(dis);
		}
		return list;
	}
	
	/**
	 * Same rows and amounts that getCharges adds up, computed on the discounted sum.
	 */
	public List<Model> getcharges(View v) {
		List<Model> list = new ArrayList<>();
		for(G model: getCList(getSumDiscount())) {
			G dis = Discount.ITEM.i(model.items[0], Ut.asCurrency((Double)model.items[2], ""));
			if(dis != null) list.add(dis);
		}
		Log.w("CHARGES:", ""+list);
		return list;
	}
	
	/**
	 * Topping totals across all lines.
	 */
	public double getTPrice() {
		double sum = 0;
		for (Menu a : order) {
            sum += a.getTPrice();
        }
		return sum;
	}

	/**
	 * Watches a member field, adding the watcher once. Text holding <name@host> is cut to
	 * name@host by taking the match and dropping its first and last characters. The field is
	 * cleared, which fires the watcher again with empty text that is ignored, and the member is
	 * fetched by that text. A reply with a name becomes the member.
	 */
	public void scan_cust(final View v) {
		boolean bool = v instanceof EditText;
		Log.w("SCAN:0:", bool + ":" + isEmpty(v.getTag(R.id.search)));
		if(bool && (isEmpty(v.getTag(R.id.search)))) {
			v.setTag(R.id.search, true);
			((EditText) v).addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					if(!Model.isEmpty(text)) {
						try {
							Log.w("SCAN:1:", text);
							Matcher m = Pattern.compile("\\<(.*)\\@(.*)\\>").matcher(text);
							if(m.find()) {
								String email = m.group(0);
								email = email.substring(1, email.length()-1);
								((EditText) v).setText("");
								Log.w("SCAN:2:", email);
								API.GETCUST.set("email", email).requestAsync(v.getContext(), new Util.ReturnInterface<Costumer>() {
									@Override
									public void get(Costumer obj) {
										if(obj != null && !Model.isEmpty(obj.name)) {
											costumer = obj;
											updateView(R.id.costumer);
											updateView(R.id.payment_type);
										}
									}
								}, 2);
							}
						} catch (Exception e) {}
					}
				}
			});
		}
	}
	
	/**
	 * The button reads HOLD while nothing is held and RELEASE while a cart is held.
	 */
	public void hold(View v) {
		if(Ut.getInstance(HOLD.class) == null) {
			v.setBackgroundResource(R.color.theme_color2);
			setField(v, 0, "HOLD");
		} else {
			v.setBackgroundResource(R.color.green);
			setField(v, 0, "RELEASE");
		}
	}
	
	/**
	 * Hold stores the cart and clears it; an empty cart cannot be held. Release restores the held
	 * cart, and when the current cart is not empty it becomes the new held cart, so the two swap.
	 */
	public void clickhold(View v) {
		HOLD temp = Ut.getInstance(HOLD.class);
		if(temp == null) {
			if(order.isEmpty()) return;
			Ut.setInstance(new HOLD(Order.this));
			clickclear(v);
		} else {
			if(!isEmpty(order)) Ut.setInstance(new HOLD(Order.this)); else Ut.deleteInstance(HOLD.class);
			temp.set(Order.this);
			updateView(R.id.order, R.id.sum, R.id.member, R.id.no_transaksi, R.id.scanned);
		}
		hold(v);
	}
	
	public void func_1(final View v) {
		func(v, 0);
	}
	
	public void func_2(final View v) {
		func(v, 1);
	}
	
	public void func_3(final View v) {
		func(v, 2);
	}
	
	public void func_4(final View v) {
		func(v, 3);
	}
	
	/**
	 * Quick cash buttons show the amount at this index. A tap applies only when the payment being
	 * entered is cash: the first tap sets the amount and later taps add to it, so 50,000 then
	 * 20,000 gives 70,000. A long press edits the amount and saves it.
	 */
	public void func(final View v, final int index) {
		final FUNC o = Ut.get(FUNC.class);
		setField(v, 0, Ut.asCurrency(o.func[index], ""));
		Ut.setBack(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Ut.spring(view);
				if(order.isEmpty()) {
					Ut.toast(view.getContext(), Ut.s(R.string.tat));
					return;
				}
				try {
					final PaymentType pt = multi_payment.get(multi_payment.size()-1);
					if(Ut.s(R.string.cash).equalsIgnoreCase(pt.name)) {
						if(paid != pt) {
							pt.setPaid(o.func[index]);
							paid = pt;
						} else {
							pt.addPaid(o.func[index]);
						}
					}
				} catch (Exception e) {
				}
			}
		});
        v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				Ut.showNumInput(v, Ut.s(R.string.mj), o.func[index], new Util.ReturnInterface<Double>() {
					@Override
					public void get(Double obj) {
						if(obj != null) {
							o.func[index] = obj;
							Ut.setInstance(o);
							setField(v, 0, Ut.asCurrency(o.func[index], ""));
						}
					}
				});
				return false;
			}
		});
	}
	
	/**
	 * Lists valid vouchers from the shop settings. Vouchers without a code are listed directly. If
	 * any have a code, a "-1" entry prompts for it and matches it locally. Type 2 vouchers ask for
	 * a code checked by API.CHECKVOUCHER. Any voucher with max above -1 is checked by
	 * API.CHECKVOUCHER first, without a code when none was entered.
	 */
	public void clickadd_voucher(final View v) {
		UCls settings = Profile.getSettingByName(getSelectedShop());
		final List<UCls> vouchers = new ArrayList<>();
		final HashMap<String, UCls> codeVouchers = new HashMap<>();
		for(UCls voucher: settings.voucher_data) {
			if(voucher.isValid()) {
				if(isEmpty(voucher.code)) {
					vouchers.add(voucher);
				} else {
					codeVouchers.put(voucher.code, voucher);
				}
			}
		}
		if(!codeVouchers.isEmpty()) {
			vouchers.add(new UCls("-1", Ut.s(R.string.mkv)));
		}
		if(isEmpty(vouchers)) {
			Ut.toast(v.getContext(), Ut.s(R.string.tav));
			return;
		}
		Ut.chooseDialog1(v.getContext(), Ut.s(R.string.pilih_nominal), new Util.ReturnInterface<UCls>() {
			@Override
			public void get(final UCls a) {
				if("-1".equals(a.getId())) {
					Ut.showEditDialog(v.getContext(), Ut.s(R.string.mkv), "", new Util.ReturnInterface<String>() {
						@Override
						public void get(final String code) {
							if(isEmpty(code)) {
								return;
							}
							if(codeVouchers.get(code) != null) {
								final UCls voucher2 = codeVouchers.get(code);
								if(voucher2.max > -1) {
									API.CHECKVOUCHER.set("id", voucher2.getId()).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
										@Override
										public void get(Request.Status status) {
											if(Request.Status.success(status)) {
												// The log id is set only for the addVoucher call,
												// which hands this.voucher to addPayment, and
												// cleared afterwards so a later voucher does not
												// carry it.
												voucher.voucher_log_id = status.id;
												addVoucher(voucher2);
												voucher.voucher_log_id = null;
											}
										}
									}, 2);
								} else {
									addVoucher(voucher2);
								}
							} else {
								Ut.toast(Ut.s(R.string.kvtt));
							}
						}
					});
				} else {
					if(a.type == 2) {
						Ut.showEditDialog(v.getContext(), Ut.s(R.string.mkv), "", new Util.ReturnInterface<String>() {
							@Override
							public void get(final String code) {
								if(isEmpty(code)) {
									return;
								}
								API.CHECKVOUCHER.set("id", a.getId()).set("code", code).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
									@Override
									public void get(Request.Status status) {
										if(Request.Status.success(status)) {
											voucher.voucher_log_id = status.id;
											voucher.voucher_code = code;
											addVoucher(a);
											voucher.voucher_log_id = null;
											voucher.voucher_code = null;
										}
									}
								}, 2);
							}
						});
					} else {
						Log.w("VOUCHER", "ADD:" + a.max);
						if(a.max > -1) {
							API.CHECKVOUCHER.set("id", a.getId()).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
								@Override
								public void get(Request.Status status) {
									if(Request.Status.success(status)) {
										voucher.voucher_log_id = status.id;
										addVoucher(a);
										voucher.voucher_log_id = null;
									}
								}
							}, 2);
						} else {
							addVoucher(a);
						}
					}
				}
			}
		}, vouchers);
	}
	
	/**
	 * When the voucher gives no change, its value is capped at what is still due: 100,000 against
	 * 60,000 due pays 60,000. It is then committed through addPayment.
	 */
	private void addVoucher(UCls voucher) {
		try {
			Log.w("VOUCHER", "ADD");
			double nominal = voucher.nominal;
			if(voucher.get().use_change == 0) {
				nominal = Math.min(nominal, getRest());
			}
			this.voucher.name = voucher.title;
			this.voucher.voucher_id = voucher.id;
			this.voucher.voucher_qty = 1;
			this.voucher.setPaid(nominal);
			addPayment(this.voucher);
			Ut.toast(Ut.s(R.string.vd));
		} catch (Exception e) {
			Log.w("VOUCHER", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Taxable base and its tax rows, written out by toString as one line.
	 */
	public static class TaxSum {
		public double tax_sum;
		public List<G> tax = new ArrayList<>();
		
		@Override
		public String toString() {
			String sl = Ut.s(R.string.bkp)+" : " + Ut.s(R.string.dpp) + "= " + Ut.asCurrency(tax_sum, "");
			for(G taxItem: tax) {
				sl += " " + taxItem.items[0] + "= " + Ut.asCurrency((Double) taxItem.items[2], "");
			}
			return sl + "\n";
		}
	}
	
	/**
	 * Uses the base of getCList, after type 1 charges, and lists only type 2 rows, leaving out
	 * rounding and type 1 rows.
	 */
	public TaxSum getTaxSum() {
		double sum = getSumDiscount();
		
		List<Discount> reverseOrder = new ArrayList<>(extra_charges);
		Collections.sort(reverseOrder, Collections.reverseOrder());
		
		double sum2 = sum - getNonTaxSum();
		double pr = 0;
		
		for (Discount a : reverseOrder) {
			if(a.type == 1) {
				pr += a.getValue(sum2);
			}
		}
		
		sum2 += pr;
		
		TaxSum taxSum = new TaxSum();
		taxSum.tax_sum = sum2;
		for (Discount a : reverseOrder) {
			if(a.type == 2 && a != rounding) {
				a.getValue(sum2);
				G c = a.getModel(sum2);
				if (c != null) {
					taxSum.tax.add(c);
				}
			}
		}
		return taxSum;
	}
	
	/**
	 * Prices are tax-inclusive. Each taxed line's net is gross / (1 + tax), so 110,000 at 0.1
	 * gives 100,000 net and 10,000 tax. Lines with no_tax above 0 are added up separately as
	 * non-taxable. Returns the summary in upper case, or an empty string for an empty cart or a
	 * profile with tax_type 0.
	 */
	public Object getitem_tax(View v) {
		if (isEmpty(order) || Profile.getCurrent().tax_type == 0) {
			return "";
		}
		if(Profile.getCurrent().tax_type == 0) {
			return "";
		}
		List<Model> list = new ArrayList<>();
		G i = new G(R.layout.text2, android.R.id.text1);
		
		double sum = 0, pajak_sum = 0, sum3 = 0;
		for (Menu a : order) {
			if(a.no_tax > 0) {
				sum3 += a.getPrice() * a.qty;
				continue;
			}
			double sum2 = a.getPrice() * a.qty;
			sum += sum2 / (1 + a.tax);
			pajak_sum += sum2 - sum2 / (1 + a.tax);
		}
		
		String taxname = Profile.getCurrent().tax_name;
		String d = Ut.s(R.string.bkp)+"     : " + Ut.s(R.string.dpp) + "= " + Ut.asCurrency(sum, "") + " " + taxname + "= " + Ut.asCurrency(pajak_sum, "") + "\nNON "+Ut.s(R.string.bkp)+" : " + Ut.s(R.string.dpp) + "= " + Ut.asCurrency(sum3, "");
		list.add(i.i(d));
		
		return d.toUpperCase(Locale.US);
	}
	
	/**
	 * Shows the saved tags as chips, ending with a "+" chip. A long press on a tag deletes it from
	 * the saved list and the selection; "+" asks for a new one. Selecting a chip adds its text to
	 * tags, and the position check keeps the "+" chip out.
	 */
	public void tags(View v) {
		if(v instanceof ChipCloud) {
			final API.STRINGS savedTags = Ut.get(API.STRINGS.class, "TAG");
			ChipCloud cloud = (ChipCloud) v;
			cloud.removeAllViews();
			for(int i = 0; i < savedTags.size(); i++) {
				cloud.addChip(savedTags.get(i));
				final int index = i;
				cloud.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						Ut.confirmDialog(view.getContext(), Ut.s(R.string.delete_tag) + " " + (String) savedTags.get(index) + "?", new Runnable() {
							@Override
							public void run() {
								tags.remove(savedTags.get(index));
								savedTags.remove(index);
								Ut.setInstance(savedTags, "TAG");
								updateView(R.id.tags);
							}
						});
						return true;
					}
				});
			}
			cloud.addChip("+");
			cloud.getChildAt(cloud.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Ut.showEditDialog(Model.getActivity(), Ut.s(R.string.tag_baru), "", new Util.ReturnInterface<String>() {
						@Override
						public void get(String tag) {
							savedTags.add(tag);
							Ut.setInstance(savedTags, "TAG");
							updateView(R.id.tags);
						}
					});
				}
			});
			cloud.setChipListener(new ChipListener() {
				@Override
				public void chipSelected(int position) {
					if(position < savedTags.size()) {
						tags.add(savedTags.get(position));
					}
				}

				@Override
				public void chipDeselected(int position) {
					if(position < savedTags.size()) {
						tags.remove(savedTags.get(position));
					}
				}
			});
		}
	}
	
	/**
	 * Row in the topping dialog. m is the source Menu in t, which edits and deletes remove, and
	 * key is the category list it belongs to.
	 */
	public class Topping extends Menu {
		
		public transient Menu m;
		public transient String key;
		public transient ArrayList<String> tcat;
		
		/**
		 * Copies the source item's fields into this row and keeps the source for later removal.
		 */
		public Topping(Menu m, String key) {
			merge(m);
			this.m = m;
			this.key = key;
		}
		
		public Topping(String key) {
			this.m = this;
			this.key = key;
		}
		
		/**
		 * Blank topping for the add form, carrying the category names for its picker.
		 */
		public Topping(Collection list) {
			tcat = new ArrayList<>();
			for(Object o: list) {
				tcat.add(""+o);
			}
		}
		
		public Topping settcat(List<String> list) {
			tcat = new ArrayList<>();
			for(Object o: list) {
				tcat.add(""+o);
			}
			return this;
		}
		
		/**
		 * Shows the category choices on focus and returns the category part of the title, or null
		 * when there is no title yet.
		 */
		public Object gettcat(View v) {
			if(v instanceof AutoCompleteTextView) {
				v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus && !Model.isEmpty(tcat)) {
							((AutoCompleteTextView) v).showDropDown();
						}
					}
				});
				setField(v, 0, tcat);
			}
			return isEmpty(title) ? null : getCategory();
		}
        
        /**
         * A tap edits the topping: on success the old entry leaves l and t and the saved one is
         * added. A long press deletes it on the server and then locally.
         */
        public void item(View rootView) {
        	Ut.setBack(rootView);
        	rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Ut.spring(v);
					Order.this.tedit(v, Topping.this, new Util.Duet<Request.Status, Map<String,Object>>() {
						@Override
						public void get(Request.Status status, Map<String, Object> map) {
							Order.this.l.remove(m);
							Order.this.t.delete(key, m);
							Menu menu = new Menu();
							menu.add(map);
							menu.id = status.id;
							menu.shop_name = Order.this.getSelectedShop();
							menu.sub_price = menu.getPrice();
							Order.this.l.add(new Topping(menu, key));
							Order.this.t.add(key, menu);
							
							if(Order.this.g != null) {
								Order.this.g.updateView();
							}
						}
					});
				}
			});
        	rootView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(final View view)
                {
                	Ut.confirmDialog(view.getContext(), Ut.s(R.string.hps, Topping.this.gettitle(null)), new Runnable() {
    					@Override
    					public void run() {
    						API.DELETE_MENU.set("id", Topping.this.id).requestAsync(Model.getActivity(), new Util.ReturnInterface<Request.Status>() {
								@Override
								public void get(Request.Status a) {
									if(Request.Status.success(a, true)) {
										Order.this.l.remove(m);
										Order.this.t.delete(key, m);
										if(Order.this.g != null) {
											Order.this.g.updateView();
										}
									}
								}
							}, 2);
    					}
                    });
                    return false;
                }
            });
        }
        
        /**
         * Adds the price on a second line when it is above zero.
         */
        @Override
        public CharSequence getTitle()
        {
        	return super.getTitle() + (getPrice() > 0 ? "\n" + Ut.asCurrency(getPrice()) : "");
        }
        
        @Override
        public String getprice(View v)
        {
        	return price > 0 ? super.getprice(v) : "";
        }
		
        /**
         * Deletes on the server and, only after success, removes the topping from l and t.
         */
        @Override
		public void clickdelete(final View v) {
			Ut.confirmDialog(v.getContext(), Ut.s(R.string.hps, Topping.this.gettitle(null)), new Runnable() {
				@Override
				public void run() {
					API.DELETE_MENU.set("id", Topping.this.id).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
						@Override
						public void get(Request.Status a) {
							if(Request.Status.success(a, true)) {
								Order.this.l.remove(m);
								Order.this.t.delete(key, m);
								if(Order.this.g != null) {
									Order.this.g.updateView();
								}
							}
						}
					}, 2);
				}
			});
		}
    	
    	@Override
    	public int getLayout()
    	{
    		return R.layout.topping_item;
    	}
	}
	
	public Object gett_qr(View v) {
		return "";
	}
	
	public Object gettitle(View v) {
		return null;
	}
	
}
