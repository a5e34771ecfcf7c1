/*
 * Hosts two tabbed pages in a ViewPager tied to the tab layout: scenarios at position 0 and timed
 * programs at position 1. Selecting position 1 makes the programming page ask every device for its
 * program list. setTabPosition lets callers switch pages once the view exists.
 */
package ir.obrimex.radkituniversal.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.obrimex.radkituniversal.R;
import ir.obrimex.radkituniversal.adapters.ViewPagerAdapter;
import ir.obrimex.radkituniversal.utils.FontAwareTabLayout;

public class SchedulingFragment extends Fragment {

    private FontAwareTabLayout mTabLayout;
    private ScenarioFragment scenarioFragment;
    private ProgrammingFragment programmingFragment;

    public SchedulingFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduling, container, false);

        mTabLayout = view.findViewById(R.id.scheduling_tab);
        ViewPager viewPager = view.findViewById(R.id.scheduling_view_pager);

        // Both pages are created anew each time the view is built. The tab listener below uses the
        // programmingFragment field.
        scenarioFragment = new ScenarioFragment();
        programmingFragment = new ProgrammingFragment();

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPagerAdapter.addFragment(scenarioFragment, "سناریو");
        // The order of adding sets the tab positions. ProgrammingFragment's own check expects its
        // page at position 1.
        viewPagerAdapter.addFragment(programmingFragment, "زمان بندی");

        viewPager.setAdapter(viewPagerAdapter);
        mTabLayout.setupWithViewPager(viewPager);

        mTabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Fires only when the tab is switched to, not when it is reselected.
                if (tab.getPosition() == 1)
                    programmingFragment.requestProgramsList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return view;
    }

    public void setTabPosition(final int position) {
        // Does nothing before onCreateView has set mTabLayout. Positions outside the tab count are
        // ignored.
        if (mTabLayout == null)
            return;
        if (position > -1 && position < mTabLayout.getTabCount()) {
            // Selection runs 300 ms later on the calling thread's looper. The tab is looked up
            // again at that point, and a null tab is skipped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TabLayout.Tab tab = mTabLayout.getTabAt(position);
                    if (tab != null)
                        tab.select();
                }
            }, 300);

        }
    }
}
