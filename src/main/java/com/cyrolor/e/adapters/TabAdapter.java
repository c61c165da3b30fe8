/*
 * Supplies a view pager with up to three RemoteTabFragment pages, built once for tab indexes 0, 1
 * and 2. removeFragments narrows the shown list to one page, and setFragments restores all three
 * in order. Both notify the pager, which then calls getItemPosition to drop pages that are no
 * longer in the list. Page ids and titles come from each fragment's fixed tab index, not from its
 * current position.
 */
package com.cyrolor.e.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyrolor.e.fragments.RemoteTabFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabAdapter extends FragmentPagerAdapter {
    private Context mContext = null;
    private List<RemoteTabFragment> fragmentList;
    private RemoteTabFragment mTabFragment0;
    private RemoteTabFragment mTabFragment1;
    private RemoteTabFragment mTabFragment2;


    public TabAdapter(Context context, FragmentManager mgr) {
        super(mgr);
        mContext = context;
        initFragments();
    }

    private void initFragments(){
        fragmentList = new ArrayList<>();
        // The three fields are still null when the constructor calls this, so each check passes
        // and the list ends up as tabs 0, 1 and 2.
        if (mTabFragment0 == null){
            mTabFragment0 = RemoteTabFragment.newInstance(0);
            fragmentList.add(mTabFragment0);
        }

        if (mTabFragment1 == null){
            mTabFragment1 = RemoteTabFragment.newInstance(1);
            fragmentList.add(mTabFragment1);
        }

        if (mTabFragment2 == null){
            mTabFragment2 = RemoteTabFragment.newInstance(2);
            fragmentList.add(mTabFragment2);
        }

    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    /**
     * The page's own tab index, so a page keeps its fragment tag and title after removeFragments
     * moves it to position 0.
     */
    @Override
    public long getItemId(int position) {
        return Arrays.asList(mTabFragment0, mTabFragment1, mTabFragment2).indexOf(fragmentList.get(position));
    }

    /**
     * After removeFragments(2), the list holds only tab 2's fragment, so position 0 gets id 2 and
     * tab 2's title.
     */
    @Override
    public String getPageTitle(int position) {
        return RemoteTabFragment.getTitle(mContext, (int) getItemId(position));
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE for a fragment absent from fragmentList makes the pager remove
        // its page; every other fragment reports its new index.
        int index = fragmentList.indexOf (object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    public void removeFragments(int idPager){
        // Keeps only the fragment whose tab index equals idPager. Any other value leaves the list
        // as it is but still notifies the pager.
        switch (idPager){
            case 0:
                fragmentList.remove(mTabFragment1);
                fragmentList.remove(mTabFragment2);
                break;
            case 1:
                fragmentList.remove(mTabFragment0);
                fragmentList.remove(mTabFragment2);
                break;

            case 2:
                fragmentList.remove(mTabFragment0);
                fragmentList.remove(mTabFragment1);
                break;

        }
        notifyDataSetChanged();
    }

    public void setFragments(){
        // Rebuilds the list from the same three instances, so the pages come back with their
        // earlier fragments and ids 0, 1 and 2.
        fragmentList = new ArrayList<>();
        fragmentList.add(mTabFragment0);
        fragmentList.add(mTabFragment1);
        fragmentList.add(mTabFragment2);
        notifyDataSetChanged();
    }
}
