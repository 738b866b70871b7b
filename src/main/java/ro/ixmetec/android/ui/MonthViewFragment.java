/*
 * Shows one month of a calendar as a header (previous and next month labels around a month-year
 * title) over a TextureView that a CalendarRendering thread paints as a grid of cells. onCreate
 * reads the year and month and calls init, which takes cycle values from the loaded user, replaces
 * them with this month's journal entry when one exists, and computes the month's date bounds. When
 * the surface becomes available, the renderer is built from those values, the month's events are
 * loaded and attached to cells, and then the renderer starts. Single taps are hit-tested against
 * the renderer's cells and reported to the host activity as a midnight timestamp. The host
 * activity must implement the listener interface.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.adapters.MonthViewPageDescriptor;
import ro.ixmetec.android.dbmodels.DBCalendar;
import ro.ixmetec.android.dbmodels.DBJurnal;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;
import ro.ixmetec.android.widget.CalendarRendering;
import ro.ixmetec.android.widget.Cell;
import ro.ixmetec.android.widget.GrayCell;
import ro.ixmetec.android.widget.WDCell;

public class MonthViewFragment extends Fragment implements TextureView.SurfaceTextureListener{
    private final String TAG = getClass().getSimpleName();

    private LinearLayout mHeader;
    private ScrollView mRootView;

    /**
     * Created only in onSurfaceTextureAvailable, so it is null until the surface exists; tap
     * handling, updateCells and updateCellsWithEvents check for that first.
     */
    public CalendarRendering mThread;
    /**
     * Zero-based like Calendar.MONTH (0 is January) and used directly as an index into
     * MonthViewPageDescriptor.MONTH_NAMES.
     */
    private int mMonth;
    private int mYear;

    private TextureView mTextureView;

    private TextView btPrev;
    private TextView btNext;
    private Animation mFadeIn;
    private OnMonthViewFragmentListener mListener;

    /**
     * Cells per grid row; getItemPositionByDate divides by it to turn a day offset into row and
     * column.
     */
    private final int MAX_COLS = 7;

    /**
     * These three start from LocalUtils.LOADED_USER and are replaced by the journal entry for this
     * month if one exists; the renderer receives whatever they hold when the surface appears.
     */
    private Date mMenstrualLastDate;
    private int mMenstrualDuration;
    private int mMenstrualPeriod;
    /**
     * Midnight of the month's first day; mC2 is the same moment one month later, and together they
     * bound the event query.
     */
    private Date mC1;
    private Date mC2;
    private List<DBCalendar> mEvents;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * True only when a journal row was found for this month; passed unchanged to the renderer.
     */
    private boolean mIsForced = false;

    /**
     * Implemented by the hosting activity, which onAttach enforces.
     */
    public interface OnMonthViewFragmentListener {
        public void onCellTouch(long date);
        public void onCalendarViewPrev();
        public void onCalendarViewNext();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static MonthViewFragment newInstance(int year, int month) {
        MonthViewFragment fragment = new MonthViewFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("YEAR", year);
        args.putInt("MONTH", month);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Calendar cal = Calendar.getInstance();
        // Missing arguments or a missing key fall back to the current month or year.
        if (getArguments() != null) {
            mMonth = getArguments().getInt("MONTH", cal.get(Calendar.MONTH));
            mYear = getArguments().getInt("YEAR", cal.get(Calendar.YEAR));
        }else{
            mMonth = cal.get(Calendar.MONTH);
            mYear = cal.get(Calendar.YEAR);
        }
        // Must run after mMonth and mYear are set, since the journal lookup and the date bounds
        // depend on them.
        init();
    }

    private void init() {
        mMenstrualLastDate = LocalUtils.LOADED_USER.menstruation_last_date;
        mMenstrualDuration = LocalUtils.LOADED_USER.menstruation_duration;
        mMenstrualPeriod = LocalUtils.LOADED_USER.menstruation_period;

        mIsForced = false;

        // Looked up by month, year and current user id; when found, all three cycle values come
        // from the journal instead of the user.
        DBJurnal jurnal = DatabaseHelper.getHelper(IxmeTec.getInstance()).getJurnal(mMonth, mYear, LocalUtils.USER_ID);
        if(jurnal != null) {
            mMenstrualLastDate = jurnal.menstruation_date;
            mMenstrualDuration = jurnal.menstruation_duration;
            mMenstrualPeriod = jurnal.menstruation_period;
            mIsForced = true;
        }

        // Every time field is zeroed so mC1 is exactly midnight of day 1.
        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.DAY_OF_MONTH, 1);
        c1.set(Calendar.MONTH, mMonth);
        c1.set(Calendar.YEAR, mYear);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);

        mC1 = c1.getTime();
        // Adding one month rolls the year, so a December start gives the following year's 1
        // January as mC2.
        c1.add(Calendar.MONTH, 1);
        mC2 = c1.getTime();

        mFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    }

    /**
     * Builds the whole hierarchy in code: a ScrollView holding a vertical layout of the header row
     * and the texture view.
     */
    public View initView() {
        mRootView = new ScrollView(getActivity());

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);

        mHeader = new LinearLayout(getActivity());
        mHeader.setOrientation(LinearLayout.HORIZONTAL);
        // Weights 2, 3 and 2 split the row so the title gets three sevenths of the width.
        mHeader.setWeightSum(7);


        // Wraps January back to December; only the month name is shown, so the year change is not
        // visible on the label.
        int prevM = mMonth - 1;
        if (prevM < 0) prevM = 11;
        btPrev = new TextView(getActivity());
        btPrev.setText(MonthViewPageDescriptor.MONTH_NAMES[prevM]);
        btPrev.setGravity(Gravity.CENTER);
        btPrev.setPadding(7, 7, 7, 7);
        btPrev.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        btPrev.setTextColor(getResources().getColor(R.color.main_active_color));
        btPrev.setVisibility(View.VISIBLE);
        btPrev.setOnClickListener(mPrevClick);
        btPrev.setClickable(true);
        CommonUtils.applyFontOnView(getActivity(), btPrev, "ChampagneLimousinesBold.ttf");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        mHeader.addView(btPrev, params);


        TextView tv = new TextView(getActivity());
        tv.setText(MonthViewPageDescriptor.MONTH_NAMES[mMonth] + " " + mYear);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setMarqueeRepeatLimit(-1);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setHorizontalFadingEdgeEnabled(true);
        tv.setPadding(7, 7, 7, 7);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        tv.setTextColor(getResources().getColor(R.color.main_active_color));
        CommonUtils.applyFontOnView(getActivity(), tv, "ChampagneLimousinesBold.ttf");
        tv.setSelected(true);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
        mHeader.addView(tv, params1);

        // prevM is reused for the next month, wrapping December (11) to January (0).
        prevM = mMonth + 1;
        if (prevM == 12) prevM = 0;
        btNext = new TextView(getActivity());
        btNext.setText(MonthViewPageDescriptor.MONTH_NAMES[prevM]);
        btNext.setGravity(Gravity.CENTER);
        btNext.setPadding(7, 7, 7, 7);
        btNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        btNext.setTextColor(getResources().getColor(R.color.main_active_color));
        btNext.setVisibility(View.VISIBLE);
        btNext.setClickable(true);
        btNext.setOnClickListener(mNextClick);
        CommonUtils.applyFontOnView(getActivity(), btNext, "ChampagneLimousinesBold.ttf");
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        mHeader.addView(btNext, params2);

        content.addView(mHeader, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTextureView = new TextureView(getActivity());
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOpaque(false);
        mTextureView.setVisibility(View.GONE);
        // Height is seven cell heights, measured from the cell_height dimension.
        content.addView(mTextureView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.cell_height) * 7, 17));

        Log.d(TAG, "Rebuided view for " + mYear + "-" + mMonth);
        mTextureView.setVisibility(View.VISIBLE);

        mRootView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // onSingleTapConfirmed fires only after the detector has ruled out a double tap.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (null != mThread) {
                    // We check each cell with a "hitTest".
                    for (Cell[] week : mThread.mCells) {
                        for (Cell day : week) {
                            Log.d(TAG, "X: " + e.getX() + ", Y: " + e.getY());
                            // If the clicked co-ordinates are in a cell, we
                            // call on our callback and exit the method.
                            if (day.hitTest((int) e.getX() - getDX(), (int) e.getY() - getDY())) {
                                onCellTouch(day);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);

            }
        });

        return mRootView;
    }

    /**
     * Both header labels only forward to the host; after onDetach clears mListener, clicks do
     * nothing.
     */
    private View.OnClickListener mPrevClick = new View.OnClickListener(){
        public void onClick(View v) {
            if(mListener != null)
                mListener.onCalendarViewPrev();
        }
    };
    private View.OnClickListener mNextClick = new View.OnClickListener(){
        public void onClick(View v) {
            if(mListener != null)
                mListener.onCalendarViewNext();
        }
    };

    /**
     * GrayCell and WDCell taps are dropped; any other cell yields midnight of that day in the
     * shown month, in milliseconds.
     */
    public void onCellTouch(Cell cell){
        if((cell instanceof GrayCell) || (cell instanceof WDCell))
            return;

        if(mListener != null){
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, mYear);
            cal.set(Calendar.MONTH, mMonth);
            cal.set(Calendar.DAY_OF_MONTH, cell.getDayOfMonth());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            mListener.onCellTouch(cal.getTimeInMillis());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView();
    }

    public void animateButtons(){
        btPrev.setVisibility(View.VISIBLE);
        btNext.setVisibility(View.VISIBLE);
        // The same mFadeIn animation instance is started on both labels.
        btPrev.startAnimation(mFadeIn);
        btNext.startAnimation(mFadeIn);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The renderer receives the current cycle values and forced flag once here; later changes
        // to the fields do not reach it.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mThread = new CalendarRendering(getActivity(), mTextureView, width, height, mYear, mMonth, mMenstrualLastDate, mMenstrualDuration, mMenstrualPeriod, mIsForced);

        // Events are attached to the cells before start() so the first frame already includes
        // them.
        loadDataFromDb();
        mThread.start();
        Log.d(TAG, "Renderer for " + mYear + "-" + mMonth + " is started with (" + mSurfaceWidth + "x" + mSurfaceHeight + ")");
    }

    /**
     * Replaces mEvents with this user's calendar rows whose in_dts falls between mC1 and mC2, then
     * attaches them to cells.
     */
    private void loadDataFromDb() {
        mEvents = new ArrayList<DBCalendar>();
        try {
            QueryBuilder<DBCalendar, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().queryBuilder();
            // between is inclusive, so a row stamped exactly at mC2 is returned as well;
            // getItemPositionByDate then rejects it because its month differs.
            qb.where().eq("user_id", LocalUtils.USER_ID).and().between("in_dts", mC1, mC2);

            mEvents = DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().query(qb.prepare());

        } catch (SQLException e) {
            // On failure mEvents stays the empty list created above, so no cells are updated.
            e.printStackTrace();
        }
        if(mEvents != null && mEvents.size() > 0) {
            updateCellsWithEvents();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView to release the SurfaceTexture itself once this
        // callback ends.
        if(mThread != null) mThread.stopRendering();
        Log.d(TAG, "Surface for " + mYear + "-" + mMonth + " is destroyed");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public int getDX() {
        return 0;
    }

    public int getDY() {
        // Vertical offset of the texture inside the visible ScrollView: header height minus how
        // far the content is scrolled.
        return mHeader.getHeight() - mRootView.getScrollY();
    }

    public int getMonth(){
        return mMonth;
    }

    public int getYear(){ return mYear;}

    public TextureView getSurface(){
        return mTextureView;
    }

    /**
     * Clears the bottom drawables before reloading, because updateCellsWithEvents only adds them
     * and repeated calls would otherwise stack duplicates.
     */
    public void updateCells() {
        Log.d(TAG, "Renderer for " + mYear + "-" + mMonth + " is " + (null != mThread?(mThread.isRunning() ? "running" : "stopped") : "null"));
        if(null != mThread) {
            mThread.removeAllBottoms();
        }

        loadDataFromDb();
        if(null != mThread) {
            mThread.draw();
        }
    }

    public void updateCellsWithEvents() {
        // The cells only exist once the renderer has been created
        if(mThread != null && mEvents != null && mEvents.size() > 0){
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, mYear);
            cal.set(Calendar.MONTH, mMonth);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // Each event's timestamp is loaded into cal and mapped to a grid position; rows
            // without in_dts are skipped.
            for (DBCalendar c : mEvents) {
                if(c.in_dts != null) {
                    cal.setTime(c.in_dts);
                    int[] pos = getItemPositionByDate(cal);
                    // Events outside the shown month come back as -1 and are ignored.
                    if (pos[0] >= 0 && pos[1] >= 0) {
                        int row = pos[0];
                        int col = pos[1];

                        Log.d(TAG, "Update cell for " + mYear + "-" + mMonth + ": grid(" + row + "," + col + "), date:" + c.in_dts.toString());

                        // skip the week-day header row
                        row++;

                        if(mThread.mCells[row][col] != null) {
                            // A value of 0 adds nothing; positive values index the resource
                            // arrays, so one day can get up to three drawables, added in the order
                            // flow, contact, mood.
                            if (c.menstrual_flow > 0) {
                                mThread.mCells[row][col].addDrwBottom(DBCalendar.FLOW_RESOURCES[c.menstrual_flow]);
                            }
                            if (c.sexual_contact > 0) {
                                mThread.mCells[row][col].addDrwBottom(DBCalendar.SEX_RESOURCES[c.sexual_contact]);
                            }
                            if (c.mood > 0) {
                                mThread.mCells[row][col].addDrwBottom(DBCalendar.MOOD_RESOURCES[c.mood]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a date in the shown month to a zero-based grid row and column, or -1 for both
     * otherwise; it calls mThread.getHelper() and needs a non-null renderer.
     */
    public int[] getItemPositionByDate(Calendar calendar) {

        int[] positions;
        if (calendar.get(Calendar.YEAR) == mYear && calendar.get(Calendar.MONTH) == mMonth) {

            int first_pos = mThread.getHelper().getFirstDayOfMonth() - 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Example: getFirstDayOfMonth() returning 3 gives first_pos 2; day 10 then gives res
            // 11, which is row 1, column 4.
            int res = (day + first_pos) - 1;
            int row = res / MAX_COLS;
            int col = res % MAX_COLS;

            positions = new int[]{row, col};
        } else {
            positions = new int[]{-1, -1};
        }

        return positions;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names it.
            mListener = (OnMonthViewFragmentListener) activity;
            Log.d(TAG, "Fragment " + mYear + "-" + mMonth + " attached to activity");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMonthViewFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "Fragment " + mYear + "-" + mMonth + " detached from activity");
        // Cleared so header clicks and cell taps arriving after detach are not sent to a stale
        // activity.
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Fragment " + mYear + "-" + mMonth + " is paused");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Fragment " + mYear + "-" + mMonth + " is resumed");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "Fragment " + mYear + "-" + mMonth + " is stopped");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Fragment " + mYear + "-" + mMonth + " is started");
    }
}
