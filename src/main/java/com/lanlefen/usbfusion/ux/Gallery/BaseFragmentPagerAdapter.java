package com.lanlefen.usbfusion.ux.Gallery;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.lanlefen.usbfusion.utils.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments that can shrink while it is shown. Each page is keyed by
 * its fragment rather than its position, so removing one page does not hand its neighbour's
 * fragment to the wrong position, and a page whose fragment left the list is removed from the
 * fragment manager when the pager drops it.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

    protected List<BaseFragment> mFragmentList;
    private final FragmentManager mFragmentManager;
    private final List<Fragment> mDropped = new ArrayList<>();

    public BaseFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        mFragmentManager = fm;
        mFragmentList = fragments;
    }

    /**
     * Null when position is outside the list.
     */
    @NonNull
    @Override
    public Fragment getItem(int position) {
        return position >= 0 && position < getCount() ? mFragmentList.get(position) : null;
    }

    @Override
    public int getCount() {
        return mFragmentList == null ? 0 : mFragmentList.size();
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(mFragmentList.get(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = mFragmentList == null ? -1 : mFragmentList.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    public void removeFragment(int index) {
        if (index >= 0 && index < getCount()) {
            mFragmentList.remove(index);
            notifyDataSetChanged();
        }
    }

    public void removeAll() {
        if (mFragmentList != null) {
            mFragmentList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        if (getItemPosition(object) == POSITION_NONE) {
            mDropped.add((Fragment) object);
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        if (!mDropped.isEmpty()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            for (Fragment fragment : mDropped) {
                transaction.remove(fragment);
            }
            mDropped.clear();
            transaction.commitNowAllowingStateLoss();
        }
    }
}
