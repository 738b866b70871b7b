/*
 * Shows a month calendar as a ViewPager with one page per month over a fixed span of years around
 * the current year, and hands a result code back to its caller saying which menu section to open
 * next or whether to show the security view. onCreate records today's month, restores the selected
 * month from saved state and builds the adapter; setupView then wires the menu buttons and
 * initViews binds the pager and jumps to the selected month. Month fragments call back through the
 * listener methods to page forward or back, or to open the event editor for a tapped day. The
 * editor's result, handled in onActivityResult, can schedule a redraw of the visible month.
 * mBackFromSleep is set by onCreate and onActivityResult and consumed by onResume, so any other
 * resume ends the activity with SHOW_SECURITY_VIEW.
 */
package ro.ixmetec.android.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.commonsware.cwac.pager.ArrayPagerAdapter;
import com.commonsware.cwac.pager.PageDescriptor;

import java.util.ArrayList;
import java.util.Calendar;

import ro.ixmetec.android.R;
import ro.ixmetec.android.adapters.CalendarPageAdapter;
import ro.ixmetec.android.adapters.MonthViewPageDescriptor;
import ro.ixmetec.android.primitives.BaseActivity;

public class CalendarActivity extends BaseActivity implements MonthViewFragment.OnMonthViewFragmentListener {

    public final static int REQUEST_CODE = 8001;
    /**
     * Retention strategy for pages the adapter lets go of: it removes the fragment in the
     * transaction instead of detaching it, so the fragment is not kept in the fragment manager and
     * is built again when the user pages back.
     */
    public final static ArrayPagerAdapter.RetentionStrategy REMOVE = new ArrayPagerAdapter.RetentionStrategy() {
        @Override
        public void attach(Fragment fragment, FragmentTransaction currTransaction) {
            currTransaction.attach(fragment);
        }

        @Override
        public void detach(Fragment fragment, FragmentTransaction currTransaction) {
            currTransaction.remove(fragment);
        }
    };

    private ArrayPagerAdapter<MonthViewFragment> mAdapter;

    private ViewPager vpCalendar;
    private LinearLayout llCalendarHelp;
    private TextView tvCalendarTitle, tvCalendarPerioadaMenstruala, tvCalendarPerioadaMaxFertila, tvCalendarPerioadaFertila, tvCalendarPerioadaDisclaimer;

    /**
     * mMinYear is the first year with pages and mMaxYear is one past the last. For current year Y,
     * pages run from January of Y-10 to December of Y+10, which is 21 years and mCount = 252
     * pages.
     */
    private int mMaxYear, mMinYear, mCount;
    /**
     * Today's month (0-based, as Calendar.MONTH gives it) and year. The calendar menu button and
     * the default result path page back to this month.
     */
    private int mLastMonth, mLastYear;
    /**
     * Month currently shown. It is updated on every page selection and saved across re-creation
     * under LAST_MONTH and LAST_YEAR.
     */
    private int mSelMonth, mSelYear;

    /**
     * True only between onCreate or onActivityResult and the onResume right after them. A resume
     * that finds it false is treated as the app returning from the background.
     */
    private boolean mBackFromSleep = false;
    private boolean mIsFirstStart = true;
    /**
     * Set when the event editor is opened. A later onResume that is not the first one posts a
     * refresh while it is still set.
     */
    private boolean mNeedsRefresh = false;

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so leaving by the back key reports RESULT_CANCELED rather than a menu
        // code.
        setResult(RESULT_CANCELED);

        Calendar cal = Calendar.getInstance();
        mLastMonth = cal.get(Calendar.MONTH);
        mLastYear = cal.get(Calendar.YEAR);

        if (savedInstanceState != null) {
            mSelMonth = savedInstanceState.getInt("LAST_MONTH", mLastMonth);
            mSelYear = savedInstanceState.getInt("LAST_YEAR", mLastYear);
        } else {
            mSelMonth = mLastMonth;
            mSelYear = mLastYear;
        }

        mMinYear = cal.get(Calendar.YEAR) - 10;
        mMaxYear = cal.get(Calendar.YEAR) + 11;

        mAdapter = buildAdapter();

        SELECTED_MENU_ID = BT_CALENDAR;
        setContentView(R.layout.fragment_calendar);

        setupView();

        setSelected(BT_CALENDAR);

        // Marks the onResume that follows creation as expected, so it does not finish the
        // activity.
        mBackFromSleep = true;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LAST_MONTH", mSelMonth);
        outState.putInt("LAST_YEAR", mSelYear);
    }


    private ArrayPagerAdapter<MonthViewFragment> buildAdapter() {
        ArrayList<PageDescriptor> pages = new ArrayList<>();

        // Reset before counting so mCount equals the size of the page list.
        mCount = 0;

        // one page per month, from mMinYear up to (but excluding) mMaxYear
        for (int i = mMinYear; i < mMaxYear; i++) {
            for (int j = 0; j < 12; j++) {
                pages.add(new MonthViewPageDescriptor(i, j));
                mCount++;
            }
        }

        // The descriptor list order (year, then month 0..11) is what getPositionByDate relies on
        // to turn a date into a page index.
        return (new CalendarPageAdapter(getFragmentManager(), pages, REMOVE));
    }

    @Override
    protected void setupView() {
        super.setupView();

        btHomeSumar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller reads the result code to know which section to open.
                // overridePendingTransition(0, 0) turns off the closing animation.
                setResult(BT_GO_HOME);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        btHomeJurnal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(BT_GO_JURNAL);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        btHomeCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar button does not leave the screen. It animates the pager back to
                // today's month.
                vpCalendar.setCurrentItem(getPositionByDate(mLastYear, mLastMonth), true);
            }
        });

        btHomeSfaturi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(BT_GO_SFATURI);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        btHomeSetari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(BT_GO_SETARI);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        llMainMenu.setVisibility(View.VISIBLE);

        // initViews sets mAdapter on the pager, so buildAdapter must already have run in onCreate.
        initViews();

    }

    private void initViews() {

        vpCalendar = (ViewPager) findViewById(R.id.vpCalendar);
        llCalendarHelp = (LinearLayout) findViewById(R.id.llCalendarHelp);
        tvCalendarTitle = (TextView) findViewById(R.id.tvHeaderT);
        tvCalendarPerioadaMenstruala = (TextView) findViewById(R.id.tvCalendarPerioadaMenstruala);
        tvCalendarPerioadaMaxFertila = (TextView) findViewById(R.id.tvCalendarPerioadaMaxFertila);
        tvCalendarPerioadaFertila = (TextView) findViewById(R.id.tvCalendarPerioadaFertila);
        tvCalendarPerioadaDisclaimer = (TextView) findViewById(R.id.tvCalendarPerioadaDisclaimer);

        CommonUtils.applyFontOnView(this, tvCalendarTitle, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarPerioadaMenstruala, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarPerioadaMaxFertila, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarPerioadaFertila, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarPerioadaDisclaimer, "ChampagneLimousinesBold.ttf");

        tvCalendarTitle.setText(getResources().getString(R.string.txt_calendar_title));

        vpCalendar.setAdapter(mAdapter);
        // Asks parent views not to intercept touches, so horizontal swipes reach the pager.
        vpCalendar.requestDisallowInterceptTouchEvent(true);
        vpCalendar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getExistingFragment can return null if the page's fragment has not been built
                // yet. The selection is then left unchanged.
                MonthViewFragment fragment = mAdapter.getExistingFragment(position);
                if (fragment != null) {
                    mSelMonth = fragment.getMonth();
                    mSelYear = fragment.getYear();
                    Log.d(TAG, "Animate " + mSelYear + "-" + mSelMonth);
                    animateButtons();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens on the restored or current month. For example, March of Y-1 gives (Y-1 - (Y-10)) *
        // 12 + 2 = 110.
        vpCalendar.setCurrentItem(getPositionByDate(mSelYear, mSelMonth), true);

        // Delayed by 300 ms so that the selected page's fragment exists before its buttons are
        // animated.
        animateButtonsDelay();

    }

    public void goNext() {
        int pos = vpCalendar.getCurrentItem();
        // Stays on the last page instead of moving past the adapter's end. goPrev does the same at
        // page 0.
        if (pos < vpCalendar.getAdapter().getCount() - 1) {
            pos += 1;
            vpCalendar.setCurrentItem(pos, true);
        }
    }

    public void goPrev() {
        int pos = vpCalendar.getCurrentItem();
        if (pos > 0) {
            pos -= 1;
            vpCalendar.setCurrentItem(pos, true);
        }
    }

    private void animateButtons() {
        if (mAdapter != null) {
            MonthViewFragment fragment = mAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.animateButtons();
            }

        }
    }

    private void animateButtonsDelay() {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateButtons();
            }
        }, 300);

    }

    /**
     * Waits 300 ms, then redraws the current month and clears mNeedsRefresh so that a later resume
     * does not refresh again.
     */
    private void postRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDataSet();
                mNeedsRefresh = false;
            }
        }, 300);

    }

    /**
     * Maps a year and a 0-based month to a page index by the same order buildAdapter used. A year
     * outside mMinYear..mMaxYear falls back to page 0. For the current year Y this gives 10 * 12 +
     * month, so May (4) is page 124.
     */
    public int getPositionByDate(int year, int month) {

        if (year >= mMinYear && year <= mMaxYear) {
            return ((year - mMinYear) * 12 + month);
        }
        return 0;
    }

    /**
     * Redraws only the visible month's cells. It hides the progress indicator even when there is
     * no adapter or fragment, which ends the spinner shown by the MODIFIED branch.
     */
    public void refreshDataSet() {

        if (mAdapter != null) {
            MonthViewFragment fragment = mAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.updateCells();
            }
        }


        hideProgress();


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pause");
        // Cleared here so that the next onResume, unless onActivityResult runs first, counts as a
        // return from the background.
        mBackFromSleep = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resume");
        // resumed without passing through onCreate/onActivityResult: the app came back from background
        if (!mBackFromSleep) {
            trackScreen("", "app_out_backg");
            setResult(SHOW_SECURITY_VIEW);
            finish();
            overridePendingTransition(0, 0);
        } else {
            mBackFromSleep = false;
        }

        // The first resume after creation never refreshes. Later resumes refresh only if the
        // editor was opened and its result did not already post a refresh.
        if (mIsFirstStart) {
            mIsFirstStart = false;
        } else {
            if (mNeedsRefresh) {
                postRefresh();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Start");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "Restart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Stop");
        // Cancels the requests that were tagged with this screen's TAG when the screen stops being
        // visible.
        cancelPendingRequests(TAG);
    }

    @Override
    public void onCalendarViewNext() {
        goNext();
    }

    @Override
    public void onCellTouch(long timeMS) {

        // Set before launching, so a return with any result other than MODIFIED still gets a
        // refresh from onResume.
        mNeedsRefresh = true;

        Intent intent = new Intent(this, AddCalendarEventActivity.class);
        // The tapped day is passed as epoch milliseconds under SEL_DATE.
        intent.putExtra("SEL_DATE", timeMS);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCalendarViewPrev() {
        goPrev();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult runs before onResume, so setting the flag here keeps the return from
        // the editor from being taken as a return from the background.
        mBackFromSleep = true;

        if (requestCode == REQUEST_CODE) {

            switch (resultCode) {

                case AddCalendarEventActivity.MODIFIED:
                    // Shows progress that refreshDataSet hides. mNeedsRefresh is cleared so
                    // onResume does not post a second refresh.
                    showProgress();

                    mNeedsRefresh = false;
                    postRefresh();

                    break;

                case BT_GO_HOME:
                    // Reuses the menu click handlers so the editor's navigation request is passed
                    // on to this activity's caller with the same result code.
                    btHomeSumar.performClick();
                    break;

                case BT_GO_JURNAL:
                    btHomeJurnal.performClick();
                    break;

                case BT_GO_SFATURI:
                    btHomeSfaturi.performClick();
                    break;

                case BT_GO_SETARI:
                    btHomeSetari.performClick();
                    break;

                case SHOW_SECURITY_VIEW:
                    // Passes the security request on up to the caller.
                    setResult(SHOW_SECURITY_VIEW);
                    finish();
                    overridePendingTransition(0, 0);
                    break;

                default:
                    // Any other result, including RESULT_CANCELED, pages back to today's month.
                    btHomeCalendar.performClick();
                    break;

            }
        }
    }


}
