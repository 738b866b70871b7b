/*
 * Supplies month fragments to a pager from a list of page descriptors. Each MonthViewFragment is
 * built from the year and month carried by a MonthViewPageDescriptor.
 */
package ro.ixmetec.android.adapters;

import android.app.FragmentManager;

import com.commonsware.cwac.pager.ArrayPagerAdapter;
import com.commonsware.cwac.pager.PageDescriptor;

import java.util.List;

import ro.ixmetec.android.ui.MonthViewFragment;

public class CalendarPageAdapter extends ArrayPagerAdapter<MonthViewFragment> {

    public CalendarPageAdapter(FragmentManager fragmentManager, List<PageDescriptor> descriptors) {
        super(fragmentManager, descriptors);
    }

    public CalendarPageAdapter(FragmentManager fragmentManager,
                               List<PageDescriptor> descriptors,
                               ArrayPagerAdapter.RetentionStrategy retentionStrategy) {
        super(fragmentManager, descriptors, retentionStrategy);
    }

    @Override
    protected MonthViewFragment createFragment(PageDescriptor desc) {
        // Any other descriptor type yields null, so only MonthViewPageDescriptor entries should be
        // passed in.
        return desc instanceof MonthViewPageDescriptor ?
            MonthViewFragment.newInstance(((MonthViewPageDescriptor)desc).getYear(), ((MonthViewPageDescriptor)desc).getMonth()) : null;
    }

}
