/*
 * Supplies fragments to a ViewPager by adding each one into the pager container through the
 * FragmentManager, with page positions shifted by one against the list. getItem and
 * getItemPosition are inverse mappings: page 0 shows the last fragment and page n shows fragment
 * n-1. instantiateItem defers a remove-then-add transaction to the main thread. destroyItem leaves
 * fragments in place, so the next instantiation of a fragment takes it out before adding it again.
 */
package com.bi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bi.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleFragmentPagerAdapter extends PagerAdapter {
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentManager fm;

    public SimpleFragmentPagerAdapter(final FragmentManager fm, final Collection<Fragment> collection) {
        this.fm = fm;
        for (final Fragment fragment : collection) {
            this.fragments.add(fragment);
        }
    }

    public Fragment getItem(int position) {
        // With three fragments, position 0 becomes 3 and yields index 2, and position 1 yields
        // index 0; the list needs at least one fragment, or the modulo divides by zero.
        if (position == 0)
            position = fragments.size();
        return fragments.get((position - 1) % fragments.size());
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        System.out.println("Fragment:Attach:" + position);
        final Fragment f = getItem(position);
        Util.mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Removing first lets a fragment that is already added be placed into this
                // container again; executing pending transactions after each commit makes the
                // remove finish before the add runs.
                fm.beginTransaction().remove(f).commit();
                fm.executePendingTransactions();
                fm.beginTransaction().add(container.getId(), f).commit();
                fm.executePendingTransactions();
            }
        });
        return f;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        if (object instanceof Fragment) {
            final Fragment fragment = (Fragment) object;
            return fragment.getView() == view;
        }
        return false;
    }

    @Override
    public int getItemPosition(final Object object) {
        if (object instanceof Fragment) {
            // This is pretty expensive...
            for (int i = 0; i < fragments.size(); i++) {
                final Fragment frag = fragments.get(i);
                if (frag == object) {
                    // Index 2 of three maps back to page 0, matching getItem; the -1 below is
                    // PagerAdapter.POSITION_UNCHANGED.
                    return (i + 1) % fragments.size();
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public CharSequence getPageTitle(final int position) {
        return getItem(position).toString();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
