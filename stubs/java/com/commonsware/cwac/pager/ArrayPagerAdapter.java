// Stand-in for ArrayPagerAdapter of CommonsWare's cwac-pager library, which the build does not fetch
// from a registry. A plain pager of native (android.app) fragments with one page per PageDescriptor,
// holding only the members the app uses. It does not save or restore its descriptors.
package com.commonsware.cwac.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class ArrayPagerAdapter<T extends Fragment> extends PagerAdapter {

    /**
     * Decides what happens to a page's fragment when the pager lets it go (detach) and when it
     * needs it again (attach). Both run inside the adapter's current transaction.
     */
    public interface RetentionStrategy {
        void attach(Fragment fragment, FragmentTransaction currTransaction);

        void detach(Fragment fragment, FragmentTransaction currTransaction);
    }

    private final FragmentManager mFragmentManager;
    private final List<PageDescriptor> mEntries;
    private final RetentionStrategy mRetentionStrategy;
    private FragmentTransaction mCurTransaction = null;
    private T mCurrentFragment = null;

    /**
     * Without a retention strategy, fragments are detached and attached again.
     */
    public ArrayPagerAdapter(FragmentManager fragmentManager, List<PageDescriptor> descriptors) {
        this(fragmentManager, descriptors, null);
    }

    public ArrayPagerAdapter(FragmentManager fragmentManager, List<PageDescriptor> descriptors,
                             RetentionStrategy retentionStrategy) {
        mFragmentManager = fragmentManager;
        mEntries = descriptors;
        mRetentionStrategy = retentionStrategy;
    }

    /**
     * Builds the fragment of a page the first time it is shown.
     */
    protected abstract T createFragment(PageDescriptor desc);

    @Override
    public int getCount() {
        return mEntries.size();
    }

    /**
     * The fragment already made for this position, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public T getExistingFragment(int position) {
        return (T) mFragmentManager.findFragmentByTag(mEntries.get(position).getFragmentTag());
    }

    /**
     * The fragment of the page the pager last made primary, or null before that.
     */
    public T getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        PageDescriptor desc = mEntries.get(position);
        T fragment = getExistingFragment(position);

        if (fragment == null) {
            fragment = createFragment(desc);
            mCurTransaction.add(container.getId(), fragment, desc.getFragmentTag());
        } else if (mRetentionStrategy != null) {
            mRetentionStrategy.attach(fragment, mCurTransaction);
        } else {
            mCurTransaction.attach(fragment);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        if (mRetentionStrategy != null) {
            mRetentionStrategy.detach((Fragment) object, mCurTransaction);
        } else {
            mCurTransaction.detach((Fragment) object);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentFragment = (T) object;
    }

    /**
     * Commits the pending adds, attaches and detaches and runs them at once, so that the fragments
     * can be found by tag right after.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
