/*
 * Models a menu or toolbar button: it holds a title, an icon resource and a click listener, and
 * getData binds them into the item view. It colours the icon and title from colour resources found
 * in the views' tags and greys both when disabled. getLayout picks the row layout by whether a
 * title is set, and getId keys the button by the title-based Model id, or by the icon number when
 * there is no title.
 */
package com.bi.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.Util;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

public class ButtonModel extends Model {
    private static final long serialVersionUID = 8463467236246240416L;

    public String title;
    /**
     * This is the default until a constructor overrides it; the no-argument constructor sets 0,
     * which makes getData hide the icon.
     */
    public int icon = android.R.drawable.sym_def_app_icon;
    public int layout = -1;
    public transient View.OnClickListener listener;
    private transient boolean enabled = true;

    public ButtonModel(int icon) {
        this.icon = icon;
    }

    public ButtonModel(String title) {
        this.title = title;
    }

    public ButtonModel(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public ButtonModel(String title, int icon, View.OnClickListener onClick) {
        this.title = title;
        this.icon = icon;
        this.listener = onClick;
    }

    public ButtonModel(String title, int icon, final Util.ReturnInterface<ButtonModel> onClick) {
        this.title = title;
        this.icon = icon;
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick.get(ButtonModel.this);
            }
        };
    }

    /**
     * Placeholder button with an empty title, no icon, and disabled.
     */
    public ButtonModel() {
        this.title = "";
        this.icon = 0;
        enabled = false;
    }

    /**
     * Refreshes only on a real change, so repeated calls with the same value don't redraw.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            updateView();
        }
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public boolean getData(final View view, int i) {
        if (listener != null) {
            Ut.setBack(view);
            // The wrapper first calls SideMenuModel.toggleMenu with false, then reads listener at
            // click time, so clearing listener later stops the click action.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SideMenuModel.toggleMenu(getCurrentView(), false);
                    if (listener != null) listener.onClick(view);
                }
            });
        }

        View t1 = view.findViewById(android.R.id.icon);
        // With no android.R.id.icon child, the root view itself is tried as the image and, further
        // down, as the text.
        View t2 = t1 == null ? view : t1;
        if (t2 instanceof ImageView) {
            if (icon > 0) {
                t2.setVisibility(View.VISIBLE);
                if (listener != null) {
                    final int res = getResFromTag(t2);
                    // A zero tag colour falls back to the plain resource; otherwise
                    // Util.setSelector builds a drawable with the tag colour, or gray when
                    // disabled, sized 40 by 40.
                    if (res != 0) {
                        Drawable drawable = Util.setSelector(icon, enabled ? t2.getResources().getColor(res) : Color.GRAY);
                        drawable.setBounds(0, 0, 40, 40);
                        ((ImageView) t2).setImageDrawable(drawable);
                    } else ((ImageView) t2).setImageResource(icon);
                } else ((ImageView) t2).setImageResource(icon);
            } else {
                // A zero or negative icon id hides the image and clears it.
                t2.setVisibility(View.GONE);
                ((ImageView) t2).setImageResource(android.R.color.transparent);
            }
        }

        View view2 = view.findViewById(R.id.title);
        // With no R.id.title child, the title goes to the same view chosen for the icon, if that
        // view is a TextView.
        View t3 = view2 != null ? view2 : t2;
        if (t3 instanceof TextView) {
            ((TextView) t3).setText(title);
            int res = getResFromTag(t3);
            if (res != 0) {
                Util.setColor((TextView) t3,
                        enabled ? t3.getResources().getColor(res) : Color.GRAY);
            }
        }
        view.setEnabled(enabled);
        return false;
    }

    @Override
    public int getLayout() {
        // Example: layout 0 with title "" gives item_menu; layout 0 with title null gives the icon
        // layout.
        return layout > 0 ? layout : title != null ? R.layout.item_menu : R.layout.icon;
    }

    @Override
    public String getId() {
        return "" + (title != null ? super.getId() : icon);
    }
}
