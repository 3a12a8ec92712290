/*
 * Expandable list adapter over a list of models: each list element is a group, and its children
 * come from that element's getChild list. Views come from a fixed layout when one was given,
 * otherwise from the model's layout, or a plain one-line item for children that are not models.
 * They are then filled through getData or the text1 view. A ListConnector list gets the adapter
 * registered with it, and listeners passed to setListener are attached to each bound view.
 */
package com.bi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.valdevel.ipos.R;

import java.util.List;

public class ModelExpandableAdapter<B extends Model> extends BaseExpandableListAdapter {

	private List<B> data;
	/**
	 * -1 means no fixed layout; any positive id overrides the layout each item would choose.
	 */
	private int childLayout=-1, groupLayout=-1;
	private ExpandableListView.OnChildClickListener childListener;
	private ExpandableListView.OnGroupClickListener groupListener;

	public ModelExpandableAdapter(Context activity, List<B> data) {
		this.data = data;
		 // Hands itself to a ListConnector list so that the list holds a reference back to this
		 // adapter.
		 if (data instanceof ListConnector) ((ListConnector)data).setAdapter(this);
	}

	public ModelExpandableAdapter(Context activity, List<B> data, int group, int child) {
		this.data = data;
		groupLayout = group;
		childLayout = child;
		 if (data instanceof ListConnector) ((ListConnector)data).setAdapter(this);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getChild().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the hash codes of the child and group objects and are reported as stable, so
		// they hold only while those hash codes stay the same; items with equal hash codes share
		// an id.
		return getChild(groupPosition, childPosition).hashCode();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getChild().size();
	}

	@Override
	public B getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return data.size();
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
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
		Object child = getChild(groupPosition, childPosition);
		Integer lay;
		if (childLayout>0) {
			lay = childLayout;
		} else if (Model.class.isInstance(child)) {
			// A model child chooses its layout with its group passed in, unlike groups, which use
			// the no-argument getLayout.
			lay = ((Model)child).getLayout(getGroup(groupPosition));
		} else {
			lay = android.R.layout.simple_list_item_1;
		}
		View view = convertView;
		// convertView is reused only when its R.id.content tag equals the chosen layout id;
		// otherwise a new view is inflated.
		if (view==null || !(Integer.valueOf(lay).equals(view.getTag(R.id.content)))) {
			LayoutInflater linf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = linf.inflate(lay, parent, false);
		}
		// Model items bind themselves through getData using the child position; other items show
		// their toString in text1 when the layout has that view.
		if (Model.class.isInstance(child)) {
			((Model)child).getData(view,childPosition);
		} else {
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			if (tv!=null) tv.setText(child.toString());
		}
		if (childListener!=null) {
			// The click handler goes on an R.id.item view when the layout has one, and on the root
			// otherwise; the positions and id are captured when the view is bound.
			View v = view.findViewById(R.id.item);
			if (v==null) v = view;
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					childListener.onChildClick((ExpandableListView)parent,v,groupPosition,childPosition,getChildId(groupPosition, childPosition));
				}
			});
		} else {
			// Clears the root's listener so a recycled view does not keep a handler from an
			// earlier binding.
			view.setOnClickListener(null);
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		B group = getGroup(groupPosition);
		Integer lay;
		if (groupLayout>0) {
			lay = groupLayout;
		} else if (Model.class.isInstance(group)) {
			lay = group.getLayout();
		} else {
			lay = android.R.layout.simple_list_item_1;
		}
		View view = convertView;
		if (view==null || !(Integer.valueOf(lay).equals(view.getTag(R.id.content)))) {
			LayoutInflater linf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = linf.inflate(lay, parent, false);
		}
		// Group binding mirrors child binding, but passes the group position to getData.
		if (Model.class.isInstance(group)) {
			((Model)group).getData(view,groupPosition);
		} else {
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			if (tv!=null) tv.setText(group.toString());
		}
		if (groupListener!=null) {
			View v = view.findViewById(R.id.item);
			if (v==null) v = view;
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					groupListener.onGroupClick((ExpandableListView)parent,v,groupPosition,getGroupId(groupPosition));
				}
			});
		} else {
			view.setOnClickListener(null);
		}
		return view;
	}
	
	/**
	 * The overload is chosen by listener type, and each listener takes effect on views bound after
	 * the call.
	 */
	public void setListener(ExpandableListView.OnChildClickListener childClickListener) {
		childListener = childClickListener;
	}

	
	public void setListener(ExpandableListView.OnGroupClickListener groupClickListener) {
		groupListener = groupClickListener;
	}
}
