/*
 * Opens one calendar day, chosen by the millisecond timestamp in the SEL_DATE extra, and lets the
 * user set a single flow, mood or sexual-contact value for that day. onCreate reads the date,
 * loads or builds the day's DBCalendar row in loadEvent, then wires the views in setupView and
 * initView. Every option click toggles one field, saves the whole row, clears
 * LocalUtils.LAST_SYNC_NS and closes with result MODIFIED. The bottom menu buttons and the back
 * button close without saving, and each returns its own result code to the caller.
 */
package ro.ixmetec.android.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBCalendar;
import ro.ixmetec.android.primitives.BaseActivity;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

public class AddCalendarEventActivity extends BaseActivity {
    /**
     * Result code returned after a click has written the day's row to the database, so the caller
     * knows its calendar data changed.
     */
    public static final int MODIFIED = 99;
    public static final int REQUEST_CODE = 8001;
    private TextView tvAllBack;
    private Button btCalendarEventFlow1;
    private Button btCalendarEventFlow2;
    private Button btCalendarEventFlow3;
    private Button btCalendarEventMood1;
    private Button btCalendarEventMood2;
    private Button btCalendarEventMood3;
    private Button btCalendarEventSex1;
    private Button btCalendarEventSex2;

    private TextView tvCalendarEventMood;
    private TextView tvCalendarEventFlow;
    private TextView tvCalendarEventSex;

    /**
     * Row for the working day owned by this screen; loadEvent fills it and the three click
     * listeners change and save it. It stays null if loading threw.
     */
    private DBCalendar mCalendarDay;
    /**
     * Day being edited, rebuilt from the SEL_DATE extra. It is used both as the database key and
     * as the heading text.
     */
    private Date mWorkingDate;
    /**
     * Tells a resume that directly follows creation apart from a later return to the screen.
     * onCreate sets it, and onResume and onPause clear it.
     */
    private boolean mBackFromSleep = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts at -1 so that a missing extra or a failed lookup falls into the negative check
        // below.
        long ms = -1L;
        try {
            ms = getIntent().getExtras().getLong("SEL_DATE", -1L);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (ms < 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // A value of -1 would give an instant just before the epoch.
        mWorkingDate = new Date(ms);

        // Marks the calendar entry as the selected one in the shared menu before the layout and
        // views are set up.
        SELECTED_MENU_ID = BT_CALENDAR;
        setContentView(R.layout.fragment_add_calendar_event);

        showProgress();
        // The row must be loaded before setupView, because initView formats mWorkingDate and the
        // listeners act on mCalendarDay.
        loadEvent();

        setupView();
        // Setting the flag last lets the first onResume, which comes right after onCreate, go
        // through and clear it.
        mBackFromSleep = true;
        hideProgress();
    }

    @Override
    protected void setupView() {
        super.setupView();
        // Each menu button saves nothing; it only closes the screen with a distinct result code so
        // the caller can move to that section.
        btHomeSumar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BT_GO_HOME);
                finish();
            }
        });
        btHomeJurnal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BT_GO_JURNAL);
                finish();
            }
        });
        btHomeCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BT_GO_CALENDAR);
                finish();
            }
        });
        btHomeSfaturi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BT_GO_SFATURI);
                finish();
            }
        });
        btHomeSetari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(BT_GO_SETARI);
                finish();
            }
        });
        llMainMenu.setVisibility(View.VISIBLE);
        initView();
        setSelected(BT_CALENDAR);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sequence example: onCreate sets the flag true, and the first onResume clears it. When
        // the app is left, onPause keeps it false, so the next onResume logs the background event
        // and closes with SHOW_SECURITY_VIEW.
        if (!mBackFromSleep) {
            trackScreen("", "app_out_backg");
            setResult(SHOW_SECURITY_VIEW);
            finish();
        } else
            mBackFromSleep = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing here makes any resume after a pause count as a return from the background.
        mBackFromSleep = false;
    }

    private void initView() {
        tvAllBack = (TextView) findViewById(R.id.tvAllBack);
        final ImageButton btAllBack = (ImageButton) findViewById(R.id.btAllBack);

        tvCalendarEventMood = (TextView) findViewById(R.id.tvCalendarEventMood);
        btCalendarEventMood1 = (Button) findViewById(R.id.btCalendarEventMood1);
        btCalendarEventMood2 = (Button) findViewById(R.id.btCalendarEventMood2);
        btCalendarEventMood3 = (Button) findViewById(R.id.btCalendarEventMood3);

        tvCalendarEventFlow = (TextView) findViewById(R.id.tvCalendarEventFlow);
        btCalendarEventFlow1 = (Button) findViewById(R.id.btCalendarEventFlow1);
        btCalendarEventFlow2 = (Button) findViewById(R.id.btCalendarEventFlow2);
        btCalendarEventFlow3 = (Button) findViewById(R.id.btCalendarEventFlow3);

        tvCalendarEventSex = (TextView) findViewById(R.id.tvCalendarEventSex);
        btCalendarEventSex1 = (Button) findViewById(R.id.btCalendarEventSex1);
        btCalendarEventSex2 = (Button) findViewById(R.id.btCalendarEventSex2);

        CommonUtils.applyFontOnView(this, tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarEventMood, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventMood1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventMood2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventMood3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarEventFlow, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventFlow1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventFlow2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventFlow3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, tvCalendarEventSex, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventSex1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(this, btCalendarEventSex2, "ChampagneLimousinesBold.ttf");

        tvAllBack.setTextSize(24F);
        // The heading shows the edited date in the short format supplied by CommonUtils.
        tvAllBack.setText(CommonUtils.formatDTShortRo(mWorkingDate));
        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Each group shares one listener, and the value a button stands for comes from its view
        // tag, not from the button field.
        btCalendarEventFlow1.setOnClickListener(mFlowClick);
        btCalendarEventFlow2.setOnClickListener(mFlowClick);
        btCalendarEventFlow3.setOnClickListener(mFlowClick);

        btCalendarEventMood1.setOnClickListener(mMoodClick);
        btCalendarEventMood2.setOnClickListener(mMoodClick);
        btCalendarEventMood3.setOnClickListener(mMoodClick);

        btCalendarEventSex1.setOnClickListener(mSexClick);
        btCalendarEventSex2.setOnClickListener(mSexClick);
    }

    private void loadEvent() {
        try {
            QueryBuilder<DBCalendar, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().queryBuilder();
            // Finds the row whose in_dts equals the working date and whose user_id is
            // LocalUtils.USER_ID; queryForFirst returns null when no row matches.
            qb.where().eq("in_dts", mWorkingDate).and().eq("user_id", LocalUtils.USER_ID);
            mCalendarDay = DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().queryForFirst(qb.prepare());
            // When no row exists, a new one is built with the date and the loaded user;
            // createOrUpdate inserts it on the first click.
            if (mCalendarDay == null) {
                mCalendarDay = new DBCalendar();
                mCalendarDay.in_dts = mWorkingDate;
                mCalendarDay.duser = LocalUtils.LOADED_USER;
            }
            // The row is marked unsynced and out_dts is cleared before any click. As a result,
            // every save made from this screen writes these values too.
            mCalendarDay.is_sync = 0;
            mCalendarDay.out_dts = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener mFlowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgress();
            // The view tag must be a String holding an integer, such as "2"; any other tag throws
            // here.
            int value = Integer.valueOf(((String) view.getTag()));
            Log.d(TAG, "Day: " + mCalendarDay.in_dts.toString());
            // Toggle: when the stored flow is 2, a tap on the "2" button sets it to 0, and a tap
            // on "3" sets it to 3.
            mCalendarDay.menstrual_flow = mCalendarDay.menstrual_flow == value ? 0 : value;
            // Saves the whole row, inserting it or updating it by its id.
            DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().createOrUpdate(mCalendarDay);
            // Resets the shared sync marker, which is read outside this class.
            LocalUtils.LAST_SYNC_NS = 0;
            setResult(MODIFIED);
            finish();
        }
    };

    private View.OnClickListener mSexClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgress();
            int value = Integer.valueOf(((String) view.getTag()));
            Log.d(TAG, "Day: " + mCalendarDay.in_dts.toString());
            // Same toggle rule as flow: tapping the value already stored clears it to 0.
            mCalendarDay.sexual_contact = mCalendarDay.sexual_contact == value ? 0 : value;
            DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().createOrUpdate(mCalendarDay);
            LocalUtils.LAST_SYNC_NS = 0;
            setResult(MODIFIED);
            finish();

        }
    };

    private View.OnClickListener mMoodClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProgress();
            int value = Integer.valueOf(((String) view.getTag()));
            Log.d(TAG, "Day: " + mCalendarDay.in_dts.toString());
            // Same toggle rule for mood: a repeat tap clears it to 0, and any other tag value
            // replaces it.
            mCalendarDay.mood = mCalendarDay.mood == value ? 0 : value;
            DatabaseHelper.getHelper(IxmeTec.getInstance()).getCalendarDB().createOrUpdate(mCalendarDay);
            LocalUtils.LAST_SYNC_NS = 0;
            setResult(MODIFIED);
            finish();
        }
    };
}
