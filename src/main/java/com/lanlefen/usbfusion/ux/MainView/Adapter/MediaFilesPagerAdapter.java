/*
 * Supplies a ViewPager with the fragments the caller built, in list order, so page i shows
 * fragments.get(i). The list is kept by reference, not copied, so changing it changes the pages.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanlefen.usbfusion.ux.MainView.Popup.MediaFileSubFragment;

import java.util.List;

/**
 * Pages of the media file popup, one MediaFileSubFragment per media type.
 */
public class MediaFilesPagerAdapter extends FragmentPagerAdapter {
    private final List<MediaFileSubFragment> mFragments;

    public MediaFilesPagerAdapter(@NonNull FragmentManager fm, int behavior, List<MediaFileSubFragment> fragments) {
        super(fm, behavior);
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of failing.
        return mFragments == null ? 0 : mFragments.size();
    }
}
