/*
 * Hosts a swipeable pager of remote tab fragments supplied by TabAdapter and keeps the host
 * activity's tab highlight in step with the page shown. Two flags, edit mode and dark theme, are
 * pushed into each tab the adapter holds. Entering edit mode saves the current theme to
 * Tecla.persistence and forces light; leaving it restores the saved theme. onAttach and
 * onCreateView both reapply edit mode, and onCreateView applies the theme first.
 */
package com.cyrolor.e.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.TabAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.DeactivatableViewPager;

public class RemoteFragment extends Fragment {

    private static final String TAG = RemoteFragment.class.getSimpleName();
    private TabAdapter mTabAdapter;
    private DeactivatableViewPager mTabPager;
    private MainActivity activity;
    private boolean isEditMode = false;
    private boolean is_dark = true;
    private View root;
    /**
     * Set in onCreateView, so getInstance returns null until the first view is built.
     */
    private RemoteFragment sInstance;

    public RemoteFragment getInstance() {
        return sInstance;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A retained instance keeps its fields across activity recreation, so isEditMode survives
        // a rotation and is reapplied below.
        setRetainInstance(true);

        sInstance = this;

        root = inflater.inflate(R.layout.fragment_remote, container, false);


        activity = (MainActivity) getActivity();
        mTabAdapter = new TabAdapter(getActivity(), getChildFragmentManager());
        mTabPager = (DeactivatableViewPager) root.findViewById(R.id.content_pager);
        mTabPager.setAdapter(mTabAdapter);
        mTabPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to a page moves the activity's tab highlight; selectTab covers the
                // opposite direction.
                activity.highlightTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });

        // Order matters: the user's theme is set first, so if edit mode is still on, setEditMode
        // then switches to light.
        setDark(Tecla.persistence.getDarkState());
        setEditMode(isEditMode);

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void selectTab(int which) {
        activity.highlightTab(which);
        mTabPager.setCurrentItem(which);
    }

    public void setEditMode(boolean mode) {
        // Applying edit mode again (a new view, a re-attach) must not save the forced light.
        boolean entering = mode && !isEditMode;
        isEditMode = mode;
        // A first onAttach calls this before onCreateView has built the adapter, so only the flag
        // is stored then.
        if ( isAdded() && mTabAdapter != null ) {
            if ( mode ) {
                // Example: dark is on and edit mode starts, so true is saved and light is shown; a
                // repeat call with mode true has entering false, so the saved true is not
                // overwritten by the forced false.
                if ( entering ) Tecla.persistence.setDarkState(isDark());
                setDark(false);
            } else {
                setDark(Tecla.persistence.getDarkState());
            }
            // Each tab gets the new editable flag and then redraws.
            for ( int i = 0; i < mTabAdapter.getCount(); i++ ) {
                RemoteTabFragment tab = (RemoteTabFragment) mTabAdapter.getItem(i);
                tab.setIsEditable(mode);
                tab.refresh();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setEditMode(isEditMode);
    }

    public boolean isEditMode() { return this.isEditMode; }

    public void setDark(boolean dark) {
        is_dark = dark;

        // root is null before the first onCreateView, so only the flag and the tabs are updated
        // then.
        if ( root != null ) {
            if ( dark ) {
                root.setBackgroundColor(getResources().getColor(R.color.primaryText));
            } else {
                root.setBackgroundColor(getResources().getColor(R.color.colorDividerLight));
            }
        }

        // Needs mTabAdapter, which exists only after onCreateView; setEditMode checks for it
        // before calling here.
        for(int i = 0; i < mTabAdapter.getCount(); i++) {
            ((RemoteTabFragment) mTabAdapter.getItem(i)).setIsDark(dark);
        }
    }

    public boolean isDark() {
        return is_dark;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public Fragment getRemoteTabFragment() {
        // Returns the adapter's fragment for the page currently shown.
        return mTabAdapter.getItem(mTabPager.getCurrentItem());
    }

    public void refreshAll() {
        // Before onCreateView there is no adapter, so the call does nothing.
        if ( mTabAdapter != null ) {
            for (int i = 0; i < mTabAdapter.getCount(); i++) {
                ((RemoteTabFragment) mTabAdapter.getItem(i)).refresh();
            }
        }
    }

    public void setSwipeOnViewpager( boolean enable) {
        mTabPager.setClickable( enable );
        mTabPager.setEnabled( enable );
        // Enabling asks the adapter to set up its fragments again; disabling passes the visible
        // page index to removeFragments.
        if ( enable ) {
            mTabAdapter.setFragments();
        } else {
            mTabAdapter.removeFragments( mTabPager.getCurrentItem() );
        }
    }

}
