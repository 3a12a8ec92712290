/*
 * Drives a navigation screen with a side menu and a body area. Each menu button is mapped to the
 * model shown in the body, and a click closes the drawer and swaps the body model. The body and
 * the menu frame are built as fragments through getbody and getmenu_frame, while getMenu refills
 * the list with the current menu keys and wraps this model in the menu layout. Opening or closing
 * walks from a view up to the nearest R.id.body container and toggles that container's parent if
 * it is a DrawerLayout or SlidingPaneLayout. setActionBar installs a custom action bar view, which
 * changeModel later refreshes through updateActionMenu.
 */
package com.bi.model;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

import com.bi.MainApplication;
import com.bi.Util;
import com.bi.fragment.ModelFragment;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class SideMenuModel extends Models<ButtonModel> {
	private static final long serialVersionUID = -5816177821485851604L;
	public Models<ButtonModel> menus;
	/**
	 * The insertion order of this map decides the order of the buttons, since getMenu copies its
	 * keys into the timeline. Being transient, it is left out of Java serialization.
	 */
	public transient LinkedHashMap<ButtonModel, Model> menu = new LinkedHashMap<>();
	public transient Model beranda;

	public transient Model currentModel;

	public transient Util.ReturnInterface<ButtonModel> menuClick = new Util.ReturnInterface<ButtonModel>() {

		@Override
		public void get(ButtonModel view) {
			// Closes the menu first and then looks up the clicked button. A button that is not in
			// the map yields null, which changeModel ignores.
			SideMenuModel.toggleMenu(getCurrentView(), false);
			Model m = menu.get(view);
			changeModel(m);
		}
	};
	public transient ActionBar ab;
	public SideMenuModel() {
		super(Ut.s(R.string.menu), R.layout.listview, new ButtonModel[0]);
	}
	public static final String MENU = "TMENU";
	public static final String BASE_IMAGE_URL = "assets://example_%s.jpg";
	
	public boolean openAnnouncement = false;
	
	
	public void changeModel(Model m) {
		// Ignores null and the model already showing, so clicking the current entry again does not
		// rebuild the body.
		if (m == null || m == currentModel)
			return;
		currentModel = m;
		updateView(R.id.body);
		if (ab != null && ab.getCustomView() != null) {
			// The action bar refresh is posted to the custom view, so it runs later on the UI
			// thread rather than inside this call.
			ab.getCustomView().post(new Runnable() {
				
				@Override
				public void run() {
					updateActionMenu(ab.getCustomView());
				}
			});
			
		}
	}
	
	
	public String getapp_name(View v) {
		String version = "";
		try {
			version = v.getContext().getPackageManager()
				.getPackageInfo(v.getContext().getPackageName(), 0).versionName;
		} catch (Exception ex) {}
		// If the version cannot be read, the text ends with "Versi " and nothing after it.
		return v.getResources().getString(R.string.app_name) + "\nVersi "
				+ version;
	}
	public void updateActionMenu(View view) {
	}
	public ButtonModel getMenu(String title) {
		// Matches on the button's toString, so titles need to be unique. The first match in map
		// order wins, and null is returned when none match.
		for (ButtonModel menuItem : menu.keySet()) {
			if (menuItem.toString().equals(title))
				return menuItem;
		}
		return null;
	}
	
	@Override
	public CharSequence getTitle() {
		Log.v(MENU+":T:", ""+currentModel);
		return Util.font(currentModel!=null?currentModel.getTitle():MainApplication.getName(), Util.defaultFont);
	}
	
	public void clickmtoggle(View v) {
		Log.w("ERR:TOGGLE", ":" + v);
		toggleMenu(v);
	}

	public static void toggleMenu(View v) {
		try {
			// Starts the search at the view's parent, whereas the two-argument overload starts at
			// the view itself, cast to ViewParent. Any failure, such as having no body ancestor,
			// is logged rather than thrown.
			ViewParent p = (ViewParent) Ut.findNearest(v.getParent(), R.id.body);
			p = p.getParent();

			if (p instanceof DrawerLayout) {
				DrawerLayout dlayout = (DrawerLayout) p;
				if (dlayout.isDrawerOpen(Gravity.START))
					dlayout.closeDrawer(Gravity.START);
				else
					dlayout.openDrawer(Gravity.START);
			} else if (p instanceof SlidingPaneLayout) {
				SlidingPaneLayout slayout = (SlidingPaneLayout) p;
				if (slayout.isOpen())
					slayout.closePane();
				else
					slayout.openPane();
			}
		} catch (Exception ex) {
			Log.e(MENU+":", Log.getStackTraceString(ex));
		}
	}
	public static void toggleMenu(View v, boolean open) {
		try {
			ViewParent p = (ViewParent) Ut.findNearest((ViewParent) v, R.id.body);
			p = p.getParent();
			if (p instanceof DrawerLayout) {
				DrawerLayout dlayout = (DrawerLayout) p;
				if (!open)
					dlayout.closeDrawer(Gravity.START);
				else
					dlayout.openDrawer(Gravity.START);
			} else if (p instanceof SlidingPaneLayout) {
				SlidingPaneLayout slayout = (SlidingPaneLayout) p;
				if (!open)
					slayout.closePane();
				else
					slayout.openPane();
			}
		} catch (Exception ex) {
			Log.e(MENU+":", Log.getStackTraceString(ex));
		}
	}
	
	
	@Override
	public Model getMenu() {
		// Rebuilds the list on every call, so it always reflects the current contents of the map.
		getTimeline().clear();
		getTimeline().addAll(menu.keySet());
		return new WrapperModel<Model>(this, R.layout.menu_list, getTitle());
	}
	
	public Object getmenu_frame(View v) {
		Log.w("ITEM:menu_frame", ""+v);
		return ModelFragment.init(v.getContext(), getMenu());
	}
	public Object getbody(View v) {
		Log.w("ITEM:body", ""+v);
		return ModelFragment.init(v.getContext(), currentModel);
	}
	@Override
	public void setActionBar(ActionBar ab, int id) {
		this.ab = ab;
		ab.setCustomView(R.layout.action_bar_cust);
		ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        getData(ab.getCustomView(), -1);
        
        updateActionMenu(ab.getCustomView());
	}
	
	public List<ButtonModel> getMenus() {
		List<ButtonModel> l = new ArrayList<ButtonModel>(menus.getTimeline());
		// Drops the first entry of the menus timeline. This throws if that timeline is empty.
		l.remove(0);
		return l;
	}
	@Override
	public int getLayout() {
		return R.layout.sliding_home;
	}
	@Override
	public boolean onFinish(Context context, int numberOfElement) {
		return false;
	}
	
}
