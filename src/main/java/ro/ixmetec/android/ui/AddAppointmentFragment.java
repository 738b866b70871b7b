/*
 * Shows a form for creating a new appointment or editing a stored one, chosen by the id given to
 * newInstance: a negative id starts an empty record, and any other id loads that record through
 * the hosting MainActivity's database helper. onViewCreated binds the views and fills the form. It
 * keeps the picked year, month, day, hour and minute in fields as the inline date and time pickers
 * change, and it wires the save button. On save, the name, date and time are checked in that
 * order, the picked parts are combined into one Date, and the updated record goes to the host
 * activity through the listener interface. That interface also handles back navigation and hiding
 * the loading indicator; it is bound in onAttach and cleared in onDetach, so every callback checks
 * it for null.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ro.ixmetec.android.MainActivity;
import ro.ixmetec.android.R;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * The host activity must implement the nested listener interface, and in edit mode it must also be
 * a MainActivity.
 */
public class AddAppointmentFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the appointment id and onCreate reads it back.
     */
    private static final String APPOINTMENT_ID = "APPOINTMENT_ID";
    // Activity
    private OnAddAppointmentFragmentInteractionListener mListener;
    // UI
    private TextView tvAllBack;
    private ImageButton btAllBack;
    private EditText etAppointmentName;
    private TextView tvAppointmentDate;
    private TextView tvAppointmentTime;
    private EditText etAppointmentClinic;
    private TextView tvAppointmentInfo;
    private Button btAppointmentSave;
    private DatePicker dpkAppointment;
    private TimePicker tpkAppointment;
    private RelativeLayout containerAppointmentMain;

    // VARS
    private Date mAppointmentDate = null;
    /**
     * The record being created or edited; in edit mode it is the object returned by the query,
     * changed in place on save.
     */
    private DBAppointment mAppointment;
    /**
     * Picked date parts, -1 only until onViewCreated copies them from the calendar; the month is
     * zero-based as in Calendar, so March is 2.
     */
    private int mYear = -1, mMonth = -1, mDay = -1;
    private int mHour = -1, mMinute = -1;
    private int mAppointmentId;
    /**
     * True once a date is chosen, or from the start when editing; new appointments start false so
     * the preloaded current date does not count as a choice.
     */
    private boolean mDateSet = false;
    private boolean mHourSet = false;

    public AddAppointmentFragment() {
    }

    /**
     * A negative id opens an empty form for a new appointment; any other value is looked up as a
     * stored record.
     */
    public static AddAppointmentFragment newInstance(int appointment_id) {
        AddAppointmentFragment fragment = new AddAppointmentFragment();
        Bundle args = new Bundle();
        args.putInt(APPOINTMENT_ID, appointment_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the id stays 0, which takes the edit path in onViewCreated.
        if (getArguments() != null) {
            mAppointmentId = getArguments().getInt(APPOINTMENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_appointment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        etAppointmentName = (EditText) view.findViewById(R.id.etAppointmentName);
        tvAppointmentDate = (TextView) view.findViewById(R.id.tvAppointmentDate);
        tvAppointmentTime = (TextView) view.findViewById(R.id.tvAppointmentTime);
        etAppointmentClinic = (EditText) view.findViewById(R.id.etAppointmentClinic);
        tvAppointmentInfo = (TextView) view.findViewById(R.id.tvAppointmentInfo);
        btAppointmentSave = (Button) view.findViewById(R.id.btAppointmentSave);
        dpkAppointment = (DatePicker) view.findViewById(R.id.dpkAppointment);
        tpkAppointment = (TimePicker) view.findViewById(R.id.tpkAppointment);
        containerAppointmentMain = (RelativeLayout) view.findViewById(R.id.containerAppointmentMain);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etAppointmentName, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvAppointmentDate, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvAppointmentTime, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etAppointmentClinic, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvAppointmentInfo, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btAppointmentSave, "ChampagneLimousinesBold.ttf");

        tvAllBack.setTextSize(24);

        // Starts at the current moment; the edit path replaces it with the stored date, and either
        // way it seeds the picker fields below.
        Calendar cal = Calendar.getInstance();

        // activity data
        if (mAppointmentId < 0) {
            tvAllBack.setText("Aminteşte-mi de programare");
            btAppointmentSave.setText("Salvează programare");
            mAppointment = new DBAppointment();

            // The pickers will show the current date and time, but both flags stay false so save
            // insists the user picks each one.
            mHourSet = false;
            mDateSet = false;
        } else {
            // Loads the stored record by id through the host, cast to MainActivity.
            mAppointment = ((MainActivity) getActivity()).getDBHelper().getAppointmentDB()
                    .queryForId(mAppointmentId);
            // When no record has that id, an alert is shown and the host is asked to go back; the
            // early return skips attaching every listener and hiding the loading indicator.
            if (mAppointment == null) {
                LocalUtils.showAlertDialog(getActivity(), "Programare invalidă!");
                if (mListener != null) mListener.onFragmentBackPressed();
                return;
            }

            btAppointmentSave.setText("Salvează modificările");
            cal.setTime(mAppointment.in_dts);
            tvAllBack.setText(mAppointment.name);

            mHourSet = true;
            mDateSet = true;

            // UI
            etAppointmentName.setText(mAppointment.name);
            etAppointmentClinic.setText(mAppointment.comments);
            // Day-month-year with a one-based month: day 5 with Calendar month index 2 shows as
            // 05-03 followed by the four-digit year.
            tvAppointmentDate.setText(String.format(Locale.US, "%02d-%02d-%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
            tvAppointmentTime.setText(String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        }

        // Save reads these fields, and the picker listeners overwrite them.
        mYear = cal.get(Calendar.YEAR);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mMonth = cal.get(Calendar.MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        tvAllBack.setSelected(true);

        // listeners
        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onFragmentBackPressed();
            }
        });

        containerAppointmentMain.setOnClickListener(mOnClickToHideListener);
        etAppointmentName.setOnFocusChangeListener(mOnFocusChangeListener);
        etAppointmentClinic.setOnFocusChangeListener(mOnFocusChangeListener);

        tvAppointmentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one picker is shown at a time, and the keyboard is closed so it does not
                // cover the picker.
                hideTPK();
                // hide keyboard
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                dpkAppointment.setVisibility(View.VISIBLE);
            }
        });

        tvAppointmentTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDPK();
                // hide keyboard
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                tpkAppointment.setVisibility(View.VISIBLE);
            }
        });

        // Only new appointments are limited to dates from now on. When editing, the stored date
        // may lie in the past and must remain selectable. The limit is set before the listener is
        // attached: setting it fires the listener, as if a date had been picked.
        if (mAppointmentId < 0)
            dpkAppointment.setMinDate((Calendar.getInstance().getTimeInMillis() - 1000));

        // Keeps the fields and the label in step with the picker; choosing a date clears any error
        // background left by a failed save and marks the date as set.
        dpkAppointment.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tvAppointmentDate.setText(String.format(Locale.US, "%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year));

                mYear = year;
                mDay = dayOfMonth;
                mMonth = monthOfYear;

                LocalUtils.setViewBkg(tvAppointmentDate, getResources().getDrawable(R.drawable.bg_inputs));
                mDateSet = true;
            }
        });

        // Hour and minute are set before the listener is attached, so these preloaded values do
        // not set mHourSet.
        tpkAppointment.setIs24HourView(true);
        tpkAppointment.setCurrentHour(mHour);
        tpkAppointment.setCurrentMinute(mMinute);
        tpkAppointment.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;

                // Zero-padded 24-hour text: hour 9 and minute 5 show as 09:05.
                tvAppointmentTime.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                LocalUtils.setViewBkg(tvAppointmentTime, getResources().getDrawable(R.drawable.bg_inputs));

                mHourSet = true;
            }
        });

        btAppointmentSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses both pickers, then validates name, date and time in that order; only
                // the first missing one gets an alert and an error background.
                hideDPK();
                hideTPK();

                if (TextUtils.isEmpty(etAppointmentName.getText().toString())) {
                    LocalUtils.showAlertDialog(getActivity(), "Trebuie să completezi numele!");
                    LocalUtils.setViewBkg(etAppointmentName, getResources().getDrawable(R.drawable.bg_inputs_error));
                    etAppointmentName.requestFocus();
                } else {
                    // The name's error background is cleared here, while the date and time error
                    // backgrounds are cleared by their picker listeners.
                    LocalUtils.setViewBkg(etAppointmentName, getResources().getDrawable(R.drawable.bg_inputs));

                    if (!mDateSet) {
                        LocalUtils.showAlertDialog(getActivity(), "Data programării este obligatorie!");
                        LocalUtils.setViewBkg(tvAppointmentDate, getResources().getDrawable(R.drawable.bg_inputs_error));
                    } else {
                        if (!mHourSet) {
                            LocalUtils.showAlertDialog(getActivity(), "Ora programării este obligatorie!");
                            LocalUtils.setViewBkg(tvAppointmentTime, getResources().getDrawable(R.drawable.bg_inputs_error));
                        } else {
                            // construct appointment date
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.DAY_OF_MONTH, mDay);
                            cal.set(Calendar.MONTH, mMonth);
                            cal.set(Calendar.YEAR, mYear);
                            cal.set(Calendar.HOUR_OF_DAY, mHour);
                            cal.set(Calendar.MINUTE, mMinute);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);

                            mAppointmentDate = cal.getTime();

                            // The record is only filled and handed over when a host is attached;
                            // it is assigned to the loaded user, is_sync is reset to 0 and out_dts
                            // is cleared on every save, for new and edited records alike.
                            if (mListener != null) {
                                mAppointment.duser = LocalUtils.LOADED_USER;
                                mAppointment.is_sync = 0; // not sync
                                mAppointment.out_dts = null;
                                mAppointment.comments = etAppointmentClinic.getText().toString();
                                mAppointment.in_dts = mAppointmentDate;
                                mAppointment.name = etAppointmentName.getText().toString();

                                mListener.onAddAppointmentSave(mAppointment);
                            }
                        }
                    }
                }
            }
        });

        // fragment ready - hide loading
        if (mListener != null) mListener.hideFragmentLoading();
    }

    /**
     * GONE, unlike INVISIBLE, also frees the picker's layout space.
     */
    private void hideTPK() {
        if (tpkAppointment.getVisibility() == View.VISIBLE)
            tpkAppointment.setVisibility(View.GONE);
    }

    /**
     * Same as hideTPK, for the date picker.
     */
    private void hideDPK() {
        if (dpkAppointment.getVisibility() == View.VISIBLE)
            dpkAppointment.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement the listener interface fails here, at attach time, with
        // a ClassCastException.
        try {
            mListener = (OnAddAppointmentFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach find null and do nothing.
        mListener = null;
    }
    // listeners
    public View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus in either text field collapses both pickers; losing focus does
            // nothing.
            if (hasFocus) {
                hideDPK();
                hideTPK();
            }
        }
    };
    /**
     * Attached to the main container, so tapping outside the inputs collapses both pickers.
     */
    public View.OnClickListener mOnClickToHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideDPK();
            hideTPK();
        }
    };

    // CALLBACKS
    public interface OnAddAppointmentFragmentInteractionListener {
        /**
         * Called at the end of onViewCreated once the form is ready.
         */
        void hideFragmentLoading();
        /**
         * Called by the back button and when the requested record does not exist.
         */
        void onFragmentBackPressed();
        /**
         * Receives the filled record; the fragment itself never writes it to the database.
         */
        void onAddAppointmentSave(DBAppointment appointment);
    }
}
