/*
 * Adapts a map of group keys to child lists for an ExpandableListView, showing each key as a group
 * row and the entries of its list as child rows. Every position lookup goes through getGroup,
 * which copies the key set into a list, so group order follows the map's iteration order. Model
 * rows choose their layout and fill their own views, while other objects show their toString in
 * one text line. Listeners passed to setListener are attached to each row as it is bound.
 */
package com.bi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class SimpleExpandableAdapter<A, B> extends BaseExpandableListAdapter {
    private Map<A, List<B>> data;
    private ExpandableListView.OnChildClickListener childListener;
    private ExpandableListView.OnGroupClickListener groupListener;
    // A layout value of zero or below lets the row decide: Model rows supply their own layout, and
    // others use simple_list_item_1; childLayout starts at -1, so children take that path by
    // default.
    private int groupLayout = R.layout.catagory_item, childLayout = -1;

    public SimpleExpandableAdapter(Context context, Map<A, List<B>> data) {
        this.data = data;
    }

    public SimpleExpandableAdapter(Context context, Map<A, List<B>> data, int groupLayout, int childLayout) {
        this.data = data;
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;
    }

    @Override
    public B getChild(int groupPosition, int childPosition) {
        return data.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are hash codes widened to long, so equal children report the same id.
        return getChild(groupPosition, childPosition).hashCode();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(getGroup(groupPosition)).size();
    }

    @Override
    public A getGroup(int groupPosition) {
        // The key set is copied on each call, so every lookup costs a pass over all keys; with
        // keys a, b, c in iteration order, position 1 yields b.
        List<A> keys = new ArrayList<A>(data.keySet());
        Log.v("TAG:Group:1:", groupPosition + ":" + keys);
        return keys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        Log.v("TAG:Group:2:", data.keySet().size() + ":" + data.keySet());
        return data.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, final ViewGroup parent) {
        B child = getChild(groupPosition, childPosition);
        int childLayout;
        // An explicit layout wins; otherwise a Model child picks its layout from its group key, so
        // one model type can vary by group.
        if (this.childLayout > 0)
            childLayout = this.childLayout;
        else if (child instanceof Model)
            childLayout = ((Model) child).getLayout(getGroup(groupPosition));
        else
            childLayout = android.R.layout.simple_list_item_1;

        // A recycled view is reused only when its R.id.content tag equals the chosen layout id, so
        // a row never binds into a view of another layout; otherwise a new view is inflated
        // without being attached to the parent.
        if (view == null || !Integer.valueOf(childLayout).equals(view.getTag(R.id.content))) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(childLayout, parent, false);
        }

        if (child instanceof Model) {
            ((Model) child).getData(view, childPosition);
        } else {
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            if (text != null) text.setText(child.toString());
        }
        // Clearing the listener when none is set keeps a recycled view from firing a handler left
        // by an earlier binding; the cast assumes the parent is an ExpandableListView.
        if (childListener != null)
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    childListener.onChildClick((ExpandableListView) parent, v, groupPosition, childPosition, getChildId(groupPosition, childPosition));
                }
            });
        else
            view.setOnClickListener(null);

        return view;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, final ViewGroup parent) {
        A group = getGroup(groupPosition);
        int groupLayout;
        // groupLayout starts at a fixed layout, so the Model branch is reached only when the
        // four-argument constructor passes zero or below.
        if (this.groupLayout > 0)
            groupLayout = this.groupLayout;
        else if (group instanceof Model)
            groupLayout = ((Model) group).getLayout();
        else
            groupLayout = android.R.layout.simple_list_item_1;

        if (view == null || !Integer.valueOf(groupLayout).equals(view.getTag(R.id.content))) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(groupLayout, parent, false);
            // Newly inflated group rows are stretched to the full screen width; reused views keep
            // the width they were given earlier.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = Util.screenWidth(parent.getContext());
            view.setLayoutParams(params);
        }

        if (group instanceof Model) {
            ((Model) group).getData(view, groupPosition);
        } else {
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            if (text != null) text.setText(group.toString());
        }
        if (groupListener != null)
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupListener.onGroupClick((ExpandableListView) parent, v, groupPosition, getGroupId(groupPosition));
                }
            });
        else
            view.setOnClickListener(null);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setListener(ExpandableListView.OnChildClickListener childListener) {
        this.childListener = childListener;
    }

    public void setListener(ExpandableListView.OnGroupClickListener groupListener) {
        this.groupListener = groupListener;
    }
}
