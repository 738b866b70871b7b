/*
 * Form screen for adding a treatment to a consultation or editing a stored one, then handing the
 * filled treatment to the host activity. A positive treatment id loads that treatment from the
 * database and prefills the form; otherwise a new treatment is bound to the loaded user and the
 * consultation. Quantity, frequency and duration share one number picker, which each button
 * reconfigures with its own range and listener. Date and time use their own pickers, and
 * hidePickers runs before any picker opens. Picked values live in int fields where -1 means not
 * yet chosen. The save button validates them and copies them into the treatment before calling
 * onTreatmentAddSave.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;
import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * The host activity must implement OnAddTreatmentFragmentInteractionListener, or onAttach throws.
 */
public class AddTreatmentFragment extends Fragment {

    /**
     * Host callbacks, null after onDetach; every call below checks for null first.
     */
    private OnAddTreatmentFragmentInteractionListener mListener;

    private TextView tvAllBack;
    private EditText etTreatmentName;
    private TextView tvTreatmentQuantityTitle;
    private TextView tvTreatmentQuantityValue;
    private TextView tvTreatmentQuantityUnits;
    private TextView tvTreatmentFrequencyTitle;
    private TextView tvTreatmentFrequencyValue;
    private TextView tvTreatmentFrequencyUnits;
    private TextView tvTreatmentDurationTitle;
    private TextView tvTreatmentDurationValue;
    private TextView tvTreatmentDurationUnits;
    private TextView tvTreatmentDate;
    private TextView tvTreatmentTime;
    private CheckBox ckTreatmentReminder;
    private TextView tvTreatmentInfo;
    private Button btTreatmentSave;
    private DatePicker dpkTreatment;
    private LinearLayout btTreatmentQuantity;
    private LinearLayout btTreatmentFrequency;
    private LinearLayout btTreatmentDuration;
    private TimePicker tpkTreatment;
    private NumberPicker npTreatment;

    /**
     * Treatment shown by the form: loaded in edit mode or created empty in add mode, and filled in
     * place on save.
     */
    private DBTreatment mTreatment;
    private RelativeLayout containerAddTreatmentMain;

    /**
     * Argument keys that let onCreate rebuild the consultation and treatment id after the system
     * recreates the fragment.
     */
    private static final String CONSULTATION_ID = "consultation_id";
    private static final String TREATMENT_ID = "treatment_id";
    /**
     * Any positive id switches onViewCreated to edit mode; -1 or 0 means add mode.
     */
    private int mTreatmentId = -1;
    private DBConsultation mConsultation = null;

    /**
     * Parts of the chosen start date and time; -1 marks a part not yet picked, and mMonth is
     * zero-based as in Calendar.
     */
    private int mYear = -1;
    private int mMonth = -1;
    private int mDay = -1;
    private int mHour = -1;
    private int mMinute = -1;
    /**
     * Doses per day, 1 to 9 from the picker. Frequency and duration start unset at -1, and save
     * refuses an unset duration.
     */
    private int mQty = 1;
    private int mFreq = -1;
    private int mDura = -1;
    /**
     * Largest allowed frequency, recomputed as 24 divided by quantity whenever quantity changes
     * or a stored treatment is loaded.
     */
    private int mMaxPerDay = 24;

    /**
     * Applies a frequency pick to the field and its label; bound to the shared picker only while
     * it is showing frequency.
     */
    private NumberPicker.OnValueChangeListener mFreqChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mFreq = newVal;
            tvTreatmentFrequencyValue.setText(String.valueOf(newVal));
        }
    };

    /**
     * Stores the picked duration (1 to 182) and clears the error background that a failed save
     * puts on the duration button.
     */
    private NumberPicker.OnValueChangeListener mDuraChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mDura = newVal;
            tvTreatmentDurationValue.setText(String.valueOf(newVal));
            LocalUtils.setViewBkg(btTreatmentDuration, getResources().getDrawable(R.drawable.bg_inputs));
        }
    };
    private NumberPicker.OnValueChangeListener mQtyChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mQty = newVal;
            tvTreatmentQuantityValue.setText(String.valueOf(mQty));
            // Integer division: quantity 3 gives 8, and quantity 5 gives 24 / 5 = 4.
            mMaxPerDay = 24/newVal;
            // Both branches give 24 / quantity, since quantity 1 makes mMaxPerDay 24. Picking a
            // quantity therefore resets any earlier frequency to the new maximum.
            mFreq = mQty != 1 ? mMaxPerDay : 24;
            tvTreatmentFrequencyValue.setText(String.valueOf(mFreq));
            // Frequency becomes editable only once quantity exceeds 1; moving back to 1 leaves it
            // enabled.
            if(mQty>1){
                setItemEnabled(btTreatmentFrequency);
            }
        }
    };

    /**
     * Sets the fields directly and also stores both ids in the arguments so the fragment can be
     * recreated. With no consultation, the stored id is 0 and the method returns null instead of
     * the fragment.
     */
    public static AddTreatmentFragment newInstance(DBConsultation consultation, int treatment_id) {
        AddTreatmentFragment fragment = new AddTreatmentFragment();
        fragment.mTreatmentId = treatment_id;
        fragment.mConsultation = consultation;
        Bundle args = new Bundle();
        args.putInt(CONSULTATION_ID, consultation == null ? 0 : consultation.id);
        args.putInt(TREATMENT_ID, treatment_id);
        fragment.setArguments(args);
        return consultation == null ? null : fragment;
    }

    public AddTreatmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (its empty constructor), the fragment takes both back from its arguments.
        if (mConsultation == null && getArguments() != null) {
            // The consultation is looked up by its stored id; the treatment itself is loaded later
            // in onViewCreated.
            mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(getArguments().getInt(CONSULTATION_ID));
            mTreatmentId = getArguments().getInt(TREATMENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_treatment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        etTreatmentName = (EditText) view.findViewById(R.id.etTreatmentName);
        btTreatmentQuantity = (LinearLayout) view.findViewById(R.id.btTreatmentQuantity);
        tvTreatmentQuantityTitle = (TextView) view.findViewById(R.id.tvTreatmentQuantityTitle);
        tvTreatmentQuantityValue = (TextView) view.findViewById(R.id.tvTreatmentQuantityValue);
        tvTreatmentQuantityUnits = (TextView) view.findViewById(R.id.tvTreatmentQuantityUnits);
        btTreatmentFrequency = (LinearLayout) view.findViewById(R.id.btTreatmentFrequency);
        tvTreatmentFrequencyTitle = (TextView) view.findViewById(R.id.tvTreatmentFrequencyTitle);
        tvTreatmentFrequencyValue = (TextView) view.findViewById(R.id.tvTreatmentFrequencyValue);
        tvTreatmentFrequencyUnits = (TextView) view.findViewById(R.id.tvTreatmentFrequencyUnits);
        btTreatmentDuration = (LinearLayout) view.findViewById(R.id.btTreatmentDuration);
        tvTreatmentDurationTitle = (TextView) view.findViewById(R.id.tvTreatmentDurationTitle);
        tvTreatmentDurationValue = (TextView) view.findViewById(R.id.tvTreatmentDurationValue);
        tvTreatmentDurationUnits = (TextView) view.findViewById(R.id.tvTreatmentDurationUnits);
        tvTreatmentDate = (TextView) view.findViewById(R.id.tvTreatmentDate);
        tvTreatmentTime = (TextView) view.findViewById(R.id.tvTreatmentTime);
        ckTreatmentReminder = (CheckBox) view.findViewById(R.id.ckTreatmentReminder);
        tvTreatmentInfo = (TextView) view.findViewById(R.id.tvTreatmentInfo);
        btTreatmentSave = (Button) view.findViewById(R.id.btTreatmentSave);
        dpkTreatment = (DatePicker) view.findViewById(R.id.dpkTreatment);
        tpkTreatment = (TimePicker) view.findViewById(R.id.tpkTreatment);
        npTreatment = (NumberPicker) view.findViewById(R.id.npTreatment);
        containerAddTreatmentMain = (RelativeLayout) view.findViewById(R.id.containerAddTreatmentMain);
        // Tapping empty parts of the form closes any open picker.
        containerAddTreatmentMain.setOnClickListener(mHidePickersListener);
        // If either view is missing, findViewById returns null and the call throws; the catch lets
        // the rest of the setup go on.
        try {
            View llTreatmentSS = view.findViewById(R.id.llTreatmentSS);
            llTreatmentSS.setOnClickListener(mHidePickersListener);

            View ssTreatment = view.findViewById(R.id.ssTreatment);
            ssTreatment.setOnClickListener(mHidePickersListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same bundled font is applied to every label, field and button.
        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etTreatmentName, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentQuantityTitle, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentQuantityValue, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentQuantityUnits, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentFrequencyTitle, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentFrequencyValue, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentFrequencyUnits, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentDurationTitle, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentDurationValue, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentDurationUnits, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentDate, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentTime, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), ckTreatmentReminder, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvTreatmentInfo, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btTreatmentSave, "ChampagneLimousinesBold.ttf");

        // Before API 17 the checkbox text is pushed right by 45dp, converted to pixels with
        // rounding: at density 2.0 this is 45 * 2 + 0.5 = 90.5, cast to 90 px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            float scale = getResources().getDisplayMetrics().density;
            ckTreatmentReminder.setPadding(ckTreatmentReminder.getPaddingLeft() + (int) (45.0f * scale + 0.5f), ckTreatmentReminder.getPaddingTop(), ckTreatmentReminder.getPaddingRight(), ckTreatmentReminder.getPaddingBottom());
        }


        // Starts as now; in edit mode it is moved to the stored start, so the pickers below open
        // on that date and time.
        Calendar cal = Calendar.getInstance();
        if (mTreatmentId > 0) {
            tvAllBack.setText("Editează tratament");
            mTreatment = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().queryForId(mTreatmentId);
            // For an unknown id the code shows an alert, leaves the screen and returns before any
            // listener or picker is set up. The early return also skips hideFragmentLoading at the
            // end.
            if (mTreatment == null) {
                LocalUtils.showAlertDialog(getActivity(), "Tratament invalid!");
                if(mListener != null)
                    mListener.onFragmentBackPressed();
                return;
            }
            // mMaxPerDay changes only for more than one dose, since 24 / 1 is already its default.
            if(mTreatment.daily_quantity>1){
                setItemEnabled(btTreatmentFrequency);
                mMaxPerDay = 24/mTreatment.daily_quantity;
            }
            ckTreatmentReminder.setChecked(mTreatment.notification > 0);
            tvTreatmentFrequencyValue.setText(String.valueOf(mTreatment.periodicity));
            tvTreatmentDurationValue.setText(String.valueOf(mTreatment.duration));
            tvTreatmentQuantityValue.setText(String.valueOf(mTreatment.daily_quantity));
            mQty = mTreatment.daily_quantity;
            mFreq = mTreatment.periodicity;
            mDura = mTreatment.duration;
            etTreatmentName.setText(mTreatment.name);
            btTreatmentSave.setText("Salvează modificările");

            // Without a stored start, the date and time fields stay at -1 and the time field is
            // not enabled here.
            if (mTreatment.dstart != null) {
                cal.setTime(mTreatment.dstart);
                setItemEnabled(tvTreatmentTime);
                mDay = cal.get(Calendar.DAY_OF_MONTH);
                mMinute = cal.get(Calendar.MINUTE);
                mHour = cal.get(Calendar.HOUR_OF_DAY);
                mMonth = cal.get(Calendar.MONTH);
                mYear = cal.get(Calendar.YEAR);
                // Calendar months are zero-based, hence the +1: a March start has mMonth 2 and
                // shows as 03.
                tvTreatmentDate.setText(String.format(Locale.US, "%02d-%02d-%04d", mDay, mMonth + 1, mYear));
                tvTreatmentTime.setText(String.format(Locale.US, "%02d:%02d", mHour, mMinute));

            }

        } else {
            tvAllBack.setText("Adaugă tratament");
            btTreatmentSave.setText("Adaugă tratament");
            // Owner and consultation are set only here; the save handler fills in everything else.
            mTreatment = new DBTreatment();
            mTreatment.duser = LocalUtils.LOADED_USER;
            mTreatment.dconsultation = mConsultation;
        }

        tvAllBack.setTextSize(24);

        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onFragmentBackPressed();
            }
        });
        // A reminder needs a full start date and time. Checking the box before both are picked
        // shows an alert and unchecks it, which fires this listener again with false.
        ckTreatmentReminder.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

                if (isChecked && (mYear == -1 || mMonth == -1 || mDay == -1 || mHour == -1 || mMinute == -1)) {
                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_treatment_time_date_to_alert));
                    ckTreatmentReminder.setChecked(false);
                }
            }
        });


        // init only sets the shown date. mYear, mMonth and mDay change only when the user changes
        // the date, so a new treatment's prefilled date does not count as picked. Picking a date
        // is what enables the time field.
        dpkTreatment.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                tvTreatmentDate.setText(String.format(Locale.US, "%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year));
                setItemEnabled(tvTreatmentTime);
            }
        });

        // The initial time is set before the listener is attached, so these calls leave mHour and
        // mMinute untouched.
        tpkTreatment.setCurrentMinute(cal.get(Calendar.MINUTE));
        tpkTreatment.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        tpkTreatment.setIs24HourView(true);
        tpkTreatment.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                tvTreatmentTime.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        });

        // Focusing the name field closes any open picker.
        etTreatmentName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePickers();
                }
            }
        });

        // Each of the three buttons reuses npTreatment: it hides the pickers, drops the keyboard,
        // then sets range, value and listener in that order.
        btTreatmentQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePickers();
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());

                npTreatment.setVisibility(View.VISIBLE);
                // Min is set before max and the value last, so the shown value falls inside the
                // new range. The listener is swapped last, so later scrolls update only the
                // quantity.
                npTreatment.setMinValue(1);
                npTreatment.setMaxValue(9);
                npTreatment.setValue(mQty > 0 ? mQty : 1);
                npTreatment.setOnValueChangedListener(mQtyChangeListener);

            }
        });

        btTreatmentDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePickers();
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());

                npTreatment.setVisibility(View.VISIBLE);
                npTreatment.setMinValue(1);
                npTreatment.setMaxValue(182);
                // An unset duration opens the picker at 1.
                npTreatment.setValue(mDura > 0 ? mDura : 1);
                npTreatment.setOnValueChangedListener(mDuraChangeListener);

            }
        });

        btTreatmentFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePickers();
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());

                npTreatment.setVisibility(View.VISIBLE);
                npTreatment.setMinValue(1);
                // The upper bound follows quantity: 3 doses give 1 to 8, and an unset frequency
                // opens at that maximum.
                npTreatment.setMaxValue(mMaxPerDay);
                npTreatment.setValue(mFreq > 0 ? mFreq : mMaxPerDay);
                npTreatment.setOnValueChangedListener(mFreqChangeListener);

            }
        });


        btTreatmentSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePickers();
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());

                // Validation checks the name first, then the duration; the first failure marks its
                // field red and stops the save.
                if (TextUtils.isEmpty(etTreatmentName.getText().toString())) {
                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_treatment_name_mandatory));
                    LocalUtils.setViewBkg(etTreatmentName, getResources().getDrawable(R.drawable.bg_inputs_error));
                    etTreatmentName.requestFocus();
                } else {
                    LocalUtils.setViewBkg(etTreatmentName, getResources().getDrawable(R.drawable.bg_inputs));
                    if (mDura < 0) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_treatment_date_mandatory));
                        LocalUtils.setViewBkg(btTreatmentDuration, getResources().getDrawable(R.drawable.bg_inputs_error));
                        // Opens the duration picker so the missing value can be entered at once.
                        btTreatmentDuration.performClick();

                    } else {

                        // Without a host, nothing is copied or sent.
                        if (mListener != null) {
                            // The treatment is marked unsynced, with no outbound timestamp and
                            // temporary set to 1, before the host receives it.
                            mTreatment.is_sync = 0;
                            mTreatment.out_dts = null;
                            mTreatment.daily_quantity = mQty;
                            mTreatment.duration = mDura;
                            mTreatment.periodicity = mFreq;
                            mTreatment.temporary = 1;
                            mTreatment.name = etTreatmentName.getText().toString();
                            mTreatment.notification = ckTreatmentReminder.isChecked() ? 1 : 0;
                            Calendar cal = Calendar.getInstance();
                            // An unpicked time defaults to midnight; seconds and milliseconds keep
                            // the current clock's values.
                            if(mHour>=0 && mMinute>=0) {
                                cal.set(Calendar.HOUR_OF_DAY, mHour);
                                cal.set(Calendar.MINUTE, mMinute);
                            } else {
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                            }
                            // A start is stored only with a full date. For example, day 5, month 2
                            // and year 2024 with no time give 5 March 2024 00:00. A missing date
                            // part stores null even if a time was picked.
                            if(mDay>0 && mMonth>=0 && mYear>0) {
                                cal.set(Calendar.DAY_OF_MONTH, mDay);
                                cal.set(Calendar.MONTH, mMonth);
                                cal.set(Calendar.YEAR, mYear);

                                mTreatment.dstart = cal.getTime();
                            } else {
                                mTreatment.dstart = null;
                            }
                            mTreatment.out_dts = null;
                            mTreatment.is_sync = 0;
                            // Hands over the same object the form edited.
                            mListener.onTreatmentAddSave(mTreatment);
                        }
                    }
                }
            }
        });

        // Opens the time picker; a disabled view gets no clicks, so this works only after a date
        // is picked or loaded.
        tvTreatmentTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePickers();
                tpkTreatment.setVisibility(View.VISIBLE);
            }
        });

        tvTreatmentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePickers();
                dpkTreatment.setVisibility(View.VISIBLE);
            }
        });

        etTreatmentName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePickers();
                }
            }
        });


        // Reached only when setup completes.
        if (mListener != null)
            mListener.hideFragmentLoading();
    }
    /**
     * Gives a view the look of an active input: enabled, gray75 text and the normal input
     * background. EditText, Button and CheckBox take the TextView branch too. For a LinearLayout,
     * only its direct TextView children are recoloured, and the layout itself gets the background.
     */
    private void setItemEnabled(View v) {
        v.setEnabled(true);
        if(v instanceof TextView) {
            ((TextView) v).setTextColor(getResources().getColor(R.color.gray75));
            LocalUtils.setViewBkg(v, getResources().getDrawable(R.drawable.bg_inputs));
        } else if(v instanceof LinearLayout) {
            LocalUtils.setViewBkg(v, getResources().getDrawable(R.drawable.bg_inputs));
            for(int i = 0; i<((LinearLayout)v).getChildCount(); i++) {
                View x = ((LinearLayout)v).getChildAt(i);
                if(x instanceof TextView) {
                    ((TextView) x).setTextColor(getResources().getColor(R.color.gray75));
                }
            }
        }
    }
    /**
     * Called before any picker opens.
     */
    private void hidePickers() {
        tpkTreatment.setVisibility(View.GONE);
        dpkTreatment.setVisibility(View.GONE);
        npTreatment.setVisibility(View.GONE);
    }

    /**
     * Casts the host to the callback interface and fails fast with a readable message if the host
     * does not implement it.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnAddTreatmentFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAddTreatmentFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        // With the listener cleared, later callbacks are skipped by the null checks.
        mListener = null;
    }

    /**
     * Shared by the background containers, so a tap outside the pickers closes them.
     */
    public View.OnClickListener mHidePickersListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hidePickers();
        }
    };

    /**
     * Callbacks the host activity must provide. onTreatmentAddSave receives the filled treatment,
     * since this fragment itself writes nothing to the database on save.
     */
    public interface OnAddTreatmentFragmentInteractionListener {
        void onFragmentBackPressed();

        void showFragmentLoading();

        void hideFragmentLoading();

        void onTreatmentAddSave(DBTreatment treatment);
    }

}
