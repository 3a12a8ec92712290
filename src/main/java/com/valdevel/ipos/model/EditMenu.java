/*
 * Holds one shop's menu items for editing, groups them by category into pages, and sends add, tap,
 * search and barcode matches to a per-item editor. getmenu rebuilds the per-category page list
 * that getAllCategory, overrideChild and the page listener all read, so those see no categories
 * until it has run. The page listener records the selected category so that a newly added item
 * starts in it. When an edited item reports back through onChildUpdate, menu_list is updated, the
 * item is moved into the shared Order's list for this shop, and the editor is cleared or closed.
 */
package com.valdevel.ipos.model;

import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;

import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.SimpleModel;
import com.bi.util.ListMap;
import com.valdevel.ipos.FilterAdapter;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditMenu extends Model {

    /**
     * Transient, so the current category pick is left out when the model is serialized; both
     * values start from the first menu item and then follow the selected page.
     */
    public transient String selected_category_id, selected_category;
    public String shop_name, shop_id;
    /**
     * All of the shop's items, including any with id "-1"; getmenu leaves those out of the
     * category pages, but search and barcode lookup still see them.
     */
    public List<Menu> menu_list = new ArrayList<>();

    /**
     * shop_id is taken from the first given item only; a null or empty list leaves menu_list empty
     * and shop_id and both selected fields null.
     */
    public EditMenu(String shop_name, List<Menu> menu) {
        this.shop_name = shop_name;
        if ( !isEmpty(menu) ) {
            menu_list.addAll(menu);
            shop_id = menu.get(0).shop_id;
            selected_category = !isEmpty(menu_list) ? menu_list.get(0).category : null;
            selected_category_id = !isEmpty(menu_list) ? menu_list.get(0).category_id : null;
        }
    }

    @Override
    public CharSequence getTitle() {
        return Ut.s(R.string.tambah_ubah_menu);
    }

    @Override
    public int getLayout() {
        return R.layout.edit_shop;
    }

    /**
     * Per-category pages built by getmenu; each page's title is its category name, and indicator
     * reads a page by its position in this list.
     */
    public List<Models<Menu>> menu = new ArrayList<>();
    /**
     * Rebuilds the pages in place. It groups menu_list by category through ListMap, skips items
     * whose id is "-1", then clears and refills menu, so anything holding this list sees the new
     * pages. Example: items A (cat X), B (cat Y) and C (cat X) give pages X[A, C] and Y[B], in
     * ListMap's key order.
     */
    public List<Models<Menu>> getmenu(View view){
        ListMap<String, Menu> categories = new ListMap<>();
        for ( Menu menu : menu_list )
            if ( ! "-1".equals(menu.id) )
                categories.add(menu.category, menu);
        menu.clear();
        for ( final Map.Entry<String, List<Menu>> entry : categories.entrySet() )
            menu.add(new Models<Menu>(entry.getKey(), R.layout.gridview, entry.getValue()){
                @Override
                public void setField(View item, int num, Object object) {
                    // Only the grid inside a page is changed: it gets a tag and two columns before
                    // the default field binding runs.
                    if ( num == R.id.list && item instanceof GridView ) {
                        item.setTag("?2131492990");
                        ((GridView)item).setNumColumns(2);
                    }
                    super.setField(item, num, object);
                }
            }.setParent(this));
        return menu;
    }

    @Override
    public int getActionLayout(int action) {
        return R.layout.action_bar_editmenu;
    }

    @Override
    protected boolean overrideChild(final View v, final int num, final Model object, int id, List<? extends Model> children) {
        object.setParent(this);
        if ( object instanceof Menu ) {
            ((Menu)object).setCategory(getAllCategory());
            View view = v.findViewById(R.id.select);
            if ( view != null ) {
                Ut.setBack(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit(v, (Menu)object);
                    }
                });
            }
        }
        return super.overrideChild(v, num, object, id, children);
    }

    /**
     * Names come from the page titles, so the list is empty until getmenu has run and shows the
     * pages as last built, not later changes to menu_list.
     */
    public List<String> getAllCategory(){
        List<String> categories = new ArrayList<>();

        for ( Models<Menu> models : menu )
            categories.add("" + models.getTitle());

        return categories;
    }

    public void indicator(View view){
        if ( view instanceof PageIndicator ) {
            ((PageIndicator)view).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int position) {
                    // position indexes menu, so the pager's pages must come from this same list.
                    Models<Menu> models = menu.get(position);
                    // If reading the first item fails, for example on an empty page,
                    // selected_category may already have changed while selected_category_id keeps
                    // its old value.
                    try {
                        selected_category = "" + models;
                        selected_category_id = "" + ((Menu) models.getTimeline().get(0)).category_id;
                    } catch (Exception e) {}
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }

    public void clickadd(View view) {

        // The new item joins menu_list only when it first reports an update, so an item that never
        // does is not added; contains keeps later updates from adding it twice.
        final Menu menu = new Menu() {
            @Override
            public void childUpdate(int action) {
                if ( ! EditMenu.this.menu_list.contains(this) )
                    EditMenu.this.menu_list.add(this);
                super.childUpdate(action);
            }
        };
        menu.setParent(this);

        menu.setCategory(getAllCategory());

        menu.shop_id = shop_id;

        // The category is filled in only when both name and id are set; otherwise the new item
        // keeps Menu's own category fields.
        if ( ! isEmpty(selected_category) && ! isEmpty(selected_category_id) ) {
            menu.category = selected_category;
            menu.category_id = selected_category_id;
        }

        edit(view, menu);
    }

    public void edit(View view, Menu menu) {
        // On tablets the editor replaces the content of the edit_menu pane; on phones it opens as
        // its own screen.
        if ( Ut.isTablet(view.getContext()) )
            updateView(R.id.edit_menu, menu.getFragment(view.getContext(), R.layout.edit_menu, ""));
        else menu.show(view.getContext(), R.layout.edit_menu, "");
    }

    /**
     * Action -1 removes the item from menu_list and from the shop's order list without adding it
     * back; any action of 0 or more puts it back at the end of the order list.
     */
    @Override
    public void onChildUpdate(Model child, int action) {
        if ( child instanceof Menu ) {
            if ( action == -1 )
                menu_list.remove(child);

            updateView(R.id.menu);

            // The shared Order keeps item lists per shop keyed by shop_name; a missing or empty
            // list is replaced with a new one.
            Order order = Ut.get(Order.class);
            List<Menu> order_list = order.shop_data.get(shop_name);
            if ( isEmpty(order_list) ) order_list = new ArrayList<>();

            // Removing before adding keeps an edited item from being listed twice, matched by
            // Menu's equals.
            order_list.remove(child);

            // From here on the item's parent is the order, not this editor.
            child.setParent(order);

            if ( action >= 0 ) order_list.add((Menu) child);

            order.shop_data.put(shop_name, order_list);

            order.updateView(R.id.menu, R.id.search, R.id.no_transaksi);

            // Afterwards the tablet pane is emptied, or on a phone the item's own screen is closed
            // through clickfinish.
            if ( Ut.isTablet(getActivity()) )
                updateView(R.id.edit_menu, new SimpleModel("", R.layout.empty).getFragment(getActivity()));
            else
                child.clickfinish(getView());
        }
    }

    /**
     * The suggestion adapter over menu_list and the pick handler are replaced on every call. The
     * clear-on-click and the barcode watcher are added only once per view, marked by the search
     * tag.
     */
    public void search(View v) {
        Log.w("BARCODE:", "START");
        try {
            if ( v instanceof AutoCompleteTextView ) {
                final FilterAdapter f = new FilterAdapter<Menu>(v.getContext(), R.layout.item_menu_search, menu_list);
                ((AutoCompleteTextView)v).setAdapter(f);
                final View finalV = v;
                ((AutoCompleteTextView)v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The picked item is looked up by the field's full text in the adapter's
                        // maps.
                        final Menu item = (Menu) f.maps.get("" + ((AutoCompleteTextView) finalV).getText());
                        edit(finalV, item);
                        ((AutoCompleteTextView)finalV).setText("");
                        Ut.closeKeyboard(finalV);
                    }
                });

                if ( isEmpty(v.getTag(R.id.search)) ) {
                    v.setTag(R.id.search, true);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((AutoCompleteTextView)view).setText("");
                        }
                    });

                    Log.w("BARCODE:1:", "START");

                    final View finalV2 = v;
                    ((AutoCompleteTextView)v).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String barcode = s.toString();

                            // Every text change is tried as a barcode; only an exact match with an
                            // item's barcode opens it.
                            if ( isEmpty(barcode) ) return ;
                            Log.w("BARCODE:", barcode);
                            Menu menu = getMenuFromBarcode(barcode);
                            if ( menu == null ) return ;
                            Log.w("BARCODE:", "" + menu);
                            edit(finalV2, menu);
                            // The field is cleared 100 ms later; that clear calls afterTextChanged
                            // again with empty text, which returns at the empty check.
                            finalV2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((AutoCompleteTextView)finalV2).setText("");
                                }
                            }, 100);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w("BARCODE:", Log.getStackTraceString(e));
        }
    }

    /**
     * Linear scan that returns the first item whose barcode equals the text exactly; no match, or
     * an exception during the scan, returns null.
     */
    public Menu getMenuFromBarcode(String barcode) {
        try {
            for (Menu menu : menu_list)
                if ( barcode.equals(menu.barcode) )
                    return menu;
        } catch (Exception e) {}
        return null;
    }

}
