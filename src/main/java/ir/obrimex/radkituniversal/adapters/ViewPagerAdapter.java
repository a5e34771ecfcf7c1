package ir.obrimex.radkituniversal.adapters;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments with a title each (the home's rooms, the scheduling
 * tabs). getItemPosition returns POSITION_NONE, so after removeAll and addFragment a
 * notifyDataSetChanged really replaces the pages.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    @SuppressWarnings("deprecation")
    public ViewPagerAdapter(FragmentManager fragmentManager) {
        // The one-argument form keeps every page resumed, so each page's receivers stay
        // registered while its host is shown.
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    public void removeAll() {
        mFragments.clear();
        mTitles.clear();
    }

    public void setPageTitle(int position, String title) {
        if (position >= 0 && position < mTitles.size())
            mTitles.set(position, title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    /**
     * Keeps no page state: the host fragment is added again as the same instance with a new child
     * FragmentManager, and rebuilds its pages from the data, so a saved state would name pages
     * that no longer exist.
     */
    @Nullable
    @Override
    public Parcelable saveState() {
        return null;
    }
}
