/*
 * Feeds a ViewPager with views built by calling each fragment's onCreateView directly, without any
 * fragment transaction, so the fragments are never attached to a FragmentManager. Each view is
 * created once per position and cached in the SparseArray. destroyItem only detaches it from the
 * container, and instantiateItem adds the cached view back later. onResume forwards to every
 * fragment so the host can drive their resume by hand.
 */
package com.bi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleViewPagerAdapter extends PagerAdapter {
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final SparseArray<View> views = new SparseArray<View>();

    public SimpleViewPagerAdapter(final Collection<Fragment> collection) {
        for (final Fragment fragment : collection) {
            fragments.add(fragment);
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        if (views.get(position) == null) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = fragments.get(position).onCreateView(inflater, container, null);
            views.put(position, v);
            container.addView(v);
            return views.get(position);
        }
        container.addView(views.get(position));
        return views.get(position);
    }

    public CharSequence getPageTitle(final int position) {
        return fragments.get(position).toString();
    }

    public void onResume() {
        for (Fragment fragment : fragments)
            fragment.onResume();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key returned by instantiateItem is the view itself, so identity is the match.
        return view == o;
    }
}
