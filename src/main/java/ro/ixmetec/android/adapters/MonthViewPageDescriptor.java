/*
 * Describes one calendar page by year and zero-based month, giving the pager a fragment tag and a
 * display title. It can be written to a Parcel and rebuilt from one, so the pager can restore its
 * pages.
 */
package ro.ixmetec.android.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import com.commonsware.cwac.pager.PageDescriptor;

import java.util.Locale;

/**
 * A page descriptor used for calendar pages
 */
public class MonthViewPageDescriptor implements PageDescriptor {

    /**
     * Index 0 is January. Month values index this array directly, so they must lie between 0 and
     * 11.
     */
    public final static String[] MONTH_NAMES = new String[]{"ianuarie", "februarie", "martie", "aprilie", "mai", "iunie",
            "iulie", "august", "septembrie", "octombrie", "noiembrie", "decembrie"};

    int mMonth;
    int mYear;
    String mTag;
    String mTitle;

    public MonthViewPageDescriptor(int year, int month) {
        mMonth = month;
        mYear = year;
        // Year 2015 and month 2 give MonthViewFragment201502, so each year-month pair in range
        // gets a distinct tag.
        mTag = String.format(Locale.US, "MonthViewFragment%04d%02d", mYear, mMonth);
        // Year 2015 and month 2 give the title "martie 2015".
        mTitle = MONTH_NAMES[month] + " " + mYear;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    @Override
    public String getFragmentTag() {
        return mTag;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        return (0);
    }

    /**
     * Reads tag, title, year and month, the same order writeToParcel writes them.
     */
    private MonthViewPageDescriptor(Parcel in) {
        mTag = in.readString();
        mTitle = in.readString();
        mYear = in.readInt();
        mMonth = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly, because Parcel values are
        // read back by position.
        dest.writeString(mTag);
        dest.writeString(mTitle);
        dest.writeInt(mYear);
        dest.writeInt(mMonth);
    }

    public static final Parcelable.Creator<MonthViewPageDescriptor> CREATOR =
            new Parcelable.Creator<MonthViewPageDescriptor>() {
                @Override
                public MonthViewPageDescriptor createFromParcel(Parcel in) {
                    return (new MonthViewPageDescriptor(in));
                }

                @Override
                public MonthViewPageDescriptor[] newArray(int size) {
                    return (new MonthViewPageDescriptor[size]);
                }
            };
}
