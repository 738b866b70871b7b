// Stand-in for PageDescriptor of CommonsWare's cwac-pager library, which the build does not fetch
// from a registry. Only the members the app uses.
package com.commonsware.cwac.pager;

import android.os.Parcelable;

/**
 * Describes one page of an ArrayPagerAdapter. The fragment tag must be unique among the pages.
 */
public interface PageDescriptor extends Parcelable {

    String getFragmentTag();

    String getTitle();
}
