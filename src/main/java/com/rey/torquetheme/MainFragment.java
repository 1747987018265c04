/*
 * Shows two swipeable pages, a list page and a properties page, in a ViewPager with a title
 * indicator above it. The pager's adapter records every page fragment it instantiates by position
 * in mPages. getListFragment and getPropertiesFragment read those records back, and getItem calls
 * them to create a page when none is recorded. The page-change callbacks are registered but do
 * nothing.
 */
package com.rey.torquetheme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rey.torquetheme602.R;
import com.viewpagerindicator.TitlePageIndicator;

public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener {

    public static final String TAG = MainFragment.class.getSimpleName();
    private TitlePageIndicator mTitleIndicator;
    private FragmentManager mFragmentManager;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * Must match the cases in getItem and getPageTitle; any other position gets a null page and a
     * null title.
     */
    private static final int NUM_PAGES = 2;

    public static final MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // The child manager is used because the pages are nested in this fragment.
        mFragmentManager = getChildFragmentManager();

        mPager = (ViewPager)v.findViewById(R.id.main_pager);
        // A new adapter is made with each view, so mPages starts empty; pages the child manager
        // restores refill it as they are instantiated.
        mPagerAdapter = new PagerAdapter(mFragmentManager);
        mPager.setAdapter(mPagerAdapter);

        mTitleIndicator = (TitlePageIndicator)v.findViewById(R.id.main_titles);
        mTitleIndicator.setViewPager(mPager);
        // The listener goes on the indicator, which takes over the pager's page-change events and
        // passes them on.
        mTitleIndicator.setOnPageChangeListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs the view to exist, since mPager is only set in onCreateView.
     */
    public void moveToPage(int index, boolean smoothScroll) {
        mPager.setCurrentItem(index, smoothScroll);
    }

    /**
     * Reuses the page the pager already shows at this position, otherwise creates a new one. The
     * adapter adds pages without a tag, so they are looked up by position.
     */
    public ListFragment getListFragment() {
        // Also needs the view to exist, since mPagerAdapter is set there. Before page 0 is
        // instantiated this returns a new fragment that the pager does not hold yet.
        ListFragment fragment = (ListFragment) mPagerAdapter.mPages.get(0);
        if (fragment == null) {
            fragment = ListFragment.newInstance();
        }
        return fragment;
    }

    public PropertiesFragment getPropertiesFragment() {
        // Same lookup as for the list page, using position 1.
        PropertiesFragment fragment = (PropertiesFragment) mPagerAdapter.mPages.get(1);
        if (fragment == null) {
            fragment = PropertiesFragment.newInstance();
        }
        return fragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps position to page fragment; nothing in this adapter removes an entry once it is put.
         */
        private SparseArray<Fragment> mPages = new SparseArray<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages made by getItem and pages restored from saved state both pass here.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            mPages.put(position, f);
            return f;
        }

        @Override
        public Fragment getItem(int position) {
            // Only reached when the manager has no fragment for the position, so the getters
            // usually create a new page here.
            Fragment f = null;
            switch (position) {
                case 0:
                    f = getListFragment();
                    break;
                case 1:
                    f = getPropertiesFragment();
                    break;
            }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    // Titles are the string resources in upper case.
                    title = getString(R.string.lb_theme).toUpperCase();
                    break;
                case 1:
                    title = getString(R.string.lb_properties).toUpperCase();
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
