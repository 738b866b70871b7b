/*
 * A form for creating or editing one consultation record. The id passed to newInstance picks the
 * mode in onViewCreated: either a blank DBConsultation is started, or the stored row is loaded and
 * its values fill the fields. Typed text and the day picked in the DatePicker, kept in
 * mYear/mMonth/mDay, are copied into mConsultation. That object is then handed to the host
 * activity through OnConsultatieFragmentInteractionListener to save it, to add investigations or
 * treatments, or to go back. Before the investigation or treatment screens open, a new
 * consultation is first stored as a temporary row flagged deleted, so that it has an id. The host
 * must implement the listener: onAttach casts to it and onDetach clears it, so each callback
 * checks for null.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Holds the form's widgets, the record being edited and the picked day as fields shared by the
 * listeners set up in onViewCreated.
 */
public class AddConsultatieFragment extends Fragment {

    /**
     * The record being edited. It is replaced by a freshly queried copy after a temporary save and
     * on back press, and is null if the loaded id has no row.
     */
    private DBConsultation mConsultation;

    private OnConsultatieFragmentInteractionListener mListener;

    private TextView tvAllBack;
    private EditText etConsultName;
    private TextView tvConsultDate;
    private EditText etConsultSimptoms;
    private EditText etConsultClinic;
    private EditText etConsultMedic;
    private TextView tvConsultInvestigations;
    private TextView tvConsultTreatments;
    private EditText etConsultComments;
    private TextView tvConsultInfo;
    private Button btConsultSave;
    private DatePicker dpkConsult;

    /**
     * A value of -1 means no day has been picked yet. mMonth is zero-based, as Calendar uses, so 4
     * is the fifth month. Saving is refused while all three are still -1.
     */
    private int mYear = -1;
    private int mMonth = -1;
    private int mDay = -1;

    private Date mConsultDate;
    private RelativeLayout containerConsultMain;

    private static final String CONSULTATION_ID = "consultation_id";
    /**
     * Zero or negative means a new consultation. After a temporary save it holds the new row's id,
     * which stops later temporary saves. The back button sets it to -1.
     */
    private int mConsultationId;

    public AddConsultatieFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param consultation_id id of the consultation to edit, or 0 for a new one.
     * @return A new instance of fragment AddConsultatieFragment.
     */
    public static AddConsultatieFragment newInstance(int consultation_id) {
        AddConsultatieFragment fragment = new AddConsultatieFragment();
        Bundle args = new Bundle();
        // The id travels in the arguments bundle, which onCreate reads back, so it is kept when
        // the fragment is recreated.
        args.putInt(CONSULTATION_ID, consultation_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mConsultationId stays 0 and the form opens in new mode.
        if (getArguments() != null) {
            mConsultationId = getArguments().getInt(CONSULTATION_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_consultatie, container, false);
    }

    /**
     * Acts only in new mode. The row is stored with is_deleted 1 and temporary 1, holding only the
     * name and, if picked, the date; the other fields reach it only on the final save. After the
     * listener call, mConsultation.id is read as the row's id and the row is queried back. A
     * missing row leaves mConsultation null, which callers check. Once mConsultationId is
     * positive, later calls do nothing.
     */
    protected void saveTmpConsultation() {
        //save data from consultation if it's not edit
        if (mConsultationId <= 0) {
            // save it tmp so we have proper id
            mConsultation.duser = LocalUtils.LOADED_USER;
            mConsultation.out_dts = null;
            mConsultation.is_sync = 0;
            mConsultation.is_deleted = 1;
            mConsultation.temporary = 1; // mark it as tmp so we delete if not saved

            Log.d("AdInvestigation", "Consultation id before save: " + mConsultation.id);



            mConsultation.name = etConsultName.getText().toString();

            // Sets the date only when the user has changed the picker. The time is cleared to
            // midnight so that only the day is kept.
            if (mYear > 0) {
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, mYear);
                cal.set(Calendar.MONTH, mMonth);
                cal.set(Calendar.DAY_OF_MONTH, mDay);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                mConsultation.in_dts = cal.getTime();
            }
            if (mListener != null) {
                mListener.saveTmpConsultation(mConsultation);
                mConsultationId = mConsultation.id;
                // The re-query replaces the in-memory object with the stored row, so later edits
                // work on what the database holds.
                mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(mConsultationId);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks up every widget once; the listeners below use these fields.
        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        final ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        etConsultName = (EditText) view.findViewById(R.id.etConsultName);
        tvConsultDate = (TextView) view.findViewById(R.id.tvConsultDate);
        etConsultSimptoms = (EditText) view.findViewById(R.id.etConsultSimptoms);
        etConsultClinic = (EditText) view.findViewById(R.id.etConsultClinic);
        etConsultMedic = (EditText) view.findViewById(R.id.etConsultMedic);
        tvConsultInvestigations = (TextView) view.findViewById(R.id.tvConsultInvestigations);
        tvConsultTreatments = (TextView) view.findViewById(R.id.tvConsultTreatments);
        etConsultComments = (EditText) view.findViewById(R.id.etConsultComments);
        tvConsultInfo = (TextView) view.findViewById(R.id.tvConsultInfo);
        btConsultSave = (Button) view.findViewById(R.id.btConsultSave);
        dpkConsult = (DatePicker) view.findViewById(R.id.dpkConsult);
        containerConsultMain = (RelativeLayout) view.findViewById(R.id.containerConsultMain);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etConsultName, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvConsultDate, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etConsultSimptoms, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etConsultClinic, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etConsultMedic, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvConsultInvestigations, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvConsultTreatments, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etConsultComments, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvConsultInfo, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btConsultSave, "ChampagneLimousinesBold.ttf");

        tvAllBack.setTextSize(24);

        // Holds the current time for now; in edit mode it is moved to the stored date, and the
        // picker opens on whatever it holds.
        Calendar cal = Calendar.getInstance();

        if (mConsultationId <= 0) {
            tvAllBack.setText("Adaug\u0103 consulta\u0163ie nou\u0103");
            btConsultSave.setText("Salveaz\u0103 consulta\u0163ie");
            mConsultation = new DBConsultation();
            mConsultation.duser = LocalUtils.LOADED_USER;

            // mConsultDate is set to now, but mYear/mMonth/mDay stay -1. The save button therefore
            // still demands that the user change the picker.
            mConsultDate = cal.getTime();
        } else {
            mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(mConsultationId);
            // When no row has the requested id, an alert is shown and the host is asked to go
            // back. The return skips the rest of the setup.
            if (mConsultation == null) {
                DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForAll();
                LocalUtils.showAlertDialog(getActivity(), "Consulta\u0163ie invalid\u0103!");
                if (mListener != null) {
                    mListener.onFragmentBackPressed();
                }
                return;
            }
            tvAllBack.setText(mConsultation.name);
            etConsultName.setText(mConsultation.name);
            etConsultComments.setText(mConsultation.comments);
            etConsultMedic.setText(mConsultation.doctor);
            etConsultClinic.setText(mConsultation.clinic);
            etConsultSimptoms.setText(mConsultation.symptoms);
            // Copying the stored date into mYear/mMonth/mDay lets the user save without touching
            // the picker. The label shows day, month + 1 and year, so mDay 9 with mMonth 4 prints
            // 09-05.
            mConsultDate = mConsultation.in_dts;
            if (mConsultDate != null) {
                cal.setTime(mConsultDate);
                mYear = cal.get(Calendar.YEAR);
                mMonth = cal.get(Calendar.MONTH);
                mDay = cal.get(Calendar.DAY_OF_MONTH);
                tvConsultDate.setText(String.format(Locale.US, "Data consulta\u0163iei: %02d-%02d-%04d", mDay, mMonth + 1, mYear));
            }
            // Fills the investigation and treatment counters for this record.
            refreshExternals();
            // Only a row not flagged deleted gets this label; a row still flagged deleted keeps
            // the layout's text.
            if (mConsultation.is_deleted == 0) {
                btConsultSave.setText("Salveaz\u0103 modific\u0103rile");
            }
        }


        // When the record has an id, it is re-read by mConsultationId and passed to
        // cleanupConsult. mConsultationId is then set to -1 before the host navigates away.
        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mConsultation != null && mConsultation.id > 0) {
                        mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId
                                (mConsultationId);
                        if (mConsultation != null) {
                            DatabaseHelper.getHelper(IxmeTec.getInstance()).cleanupConsult(getActivity(), mConsultation);

                        }
                        mConsultationId = -1;
                    }
                    mListener.onFragmentBackPressed();

                }
            }
        });


        // The touch listener returns false, so the touch still goes on to click handling after the
        // picker is hidden.
        containerConsultMain.setOnClickListener(mOnClickToHideListener);
        containerConsultMain.setOnTouchListener(mOnTouchToHide);

        // Clicking or focusing any text field hides the date picker.
        etConsultName.setOnClickListener(mOnClickToHideListener);
        etConsultName.setOnFocusChangeListener(mOnFocusChangeListener);

        etConsultSimptoms.setOnClickListener(mOnClickToHideListener);
        etConsultSimptoms.setOnFocusChangeListener(mOnFocusChangeListener);

        etConsultClinic.setOnClickListener(mOnClickToHideListener);
        etConsultClinic.setOnFocusChangeListener(mOnFocusChangeListener);

        etConsultMedic.setOnClickListener(mOnClickToHideListener);
        etConsultMedic.setOnFocusChangeListener(mOnFocusChangeListener);

        etConsultComments.setOnClickListener(mOnClickToHideListener);
        etConsultComments.setOnFocusChangeListener(mOnFocusChangeListener);

        // Hides the picker and keyboard, then makes sure a new consultation has a stored id before
        // the host opens the investigation screen for it. The null check covers a failed re-query
        // in saveTmpConsultation.
        tvConsultInvestigations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDPK();
                if (getActivity().getCurrentFocus() != null) {
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                }
                if (mListener != null) {

                    saveTmpConsultation();
                    if (mConsultation != null) {
                        mListener.onInvestigationAdd(mConsultation);

                    }
                }

            }
        });

        // Same steps as the investigations counter, but the host is asked to add a treatment.
        tvConsultTreatments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDPK();
                if (getActivity().getCurrentFocus() != null) {
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                }
                if (mListener != null) {
                    saveTmpConsultation();
                    if (mConsultation != null) {
                        mListener.onTreatmentAdd(mConsultation);

                    }

                }

            }
        });

        // cal holds now for a new consultation. When editing a consultation that has a date, cal
        // holds that stored date. The picker opens on that instant and cannot move past today.
        dpkConsult.setMaxDate(Calendar.getInstance().getTimeInMillis());


        dpkConsult.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // This is the only place a picked day reaches the fields. It updates the
                        // label, e.g. day 3 of zero-based month 11 shows 03-12.
                        tvConsultDate.setText(String.format(Locale.US, "Data consulta\u0163iei: %02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year));
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                    }
                });

        // The picker stays hidden until the date label is tapped; hideDPK hides it again on later
        // clicks or focus changes.
        tvConsultDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpkConsult.setVisibility(View.VISIBLE);
                if (getActivity().getCurrentFocus() != null) {
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                }

            }
        });

        // here we start persist
        btConsultSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in order: first the name must be non-empty, then a day must be
                // picked. Each failure shows an alert and gives the failing view the error
                // background.
                hideDPK();
                if (getActivity().getCurrentFocus() != null) {
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                }

                if (TextUtils.isEmpty(etConsultName.getText().toString())) {
                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_consultation_name_mandatory));
                    LocalUtils.setViewBkg(etConsultName, getResources().getDrawable(R.drawable.bg_inputs_error));
                    etConsultName.requestFocus();
                } else {
                    // Restores the normal background in case an earlier attempt marked the name as
                    // missing.
                    LocalUtils.setViewBkg(etConsultName, getResources().getDrawable(R.drawable.bg_inputs));

                    if (mYear == -1 && mMonth == -1 && mDay == -1) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_consultation_date_mandatory));
                        LocalUtils.setViewBkg(tvConsultDate, getResources().getDrawable(R.drawable.bg_inputs_error));
                    } else {
                        // Builds midnight local time on the picked day, the same way
                        // saveTmpConsultation does.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DAY_OF_MONTH, mDay);
                        cal.set(Calendar.MONTH, mMonth);
                        cal.set(Calendar.YEAR, mYear);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        mConsultDate = cal.getTime();

                        // Copies every field into the record and clears is_deleted and temporary,
                        // so a temporary row stored earlier becomes a normal one. is_sync 0 and a
                        // null out_dts are set on each save.
                        if (mListener != null) {
                            mConsultation.duser = LocalUtils.LOADED_USER;
                            mConsultation.is_sync = 0;
                            mConsultation.out_dts = null;
                            mConsultation.comments = etConsultComments.getText().toString();
                            mConsultation.in_dts = mConsultDate;
                            mConsultation.name = etConsultName.getText().toString();
                            mConsultation.clinic = etConsultClinic.getText().toString();
                            mConsultation.doctor = etConsultMedic.getText().toString();
                            mConsultation.symptoms = etConsultSimptoms.getText().toString();
                            mConsultation.is_deleted = 0;
                            mConsultation.temporary = 0;
                            mListener.onSaveConsultatieClick(mConsultation);
                        }
                    }
                }

            }
        });


        // Tells the host that setup is done, so its loading indicator can be hidden.
        if (mListener != null) {
            mListener.hideFragmentLoading();
        }
    }


    /**
     * Hides the picker only when it is showing; the fields keep the last picked day.
     */
    private void hideDPK() {
        if (dpkConsult.getVisibility() == View.VISIBLE) {
            dpkConsult.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by all text fields; it hides the picker when a field gains focus, and does nothing
     * when a field loses it.
     */
    public View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                hideDPK();
            }
        }
    };

    public View.OnClickListener mOnClickToHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideDPK();
        }
    };

    /**
     * Reuses the click listener and returns false so the event is not consumed.
     */
    public View.OnTouchListener mOnTouchToHide = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mOnClickToHideListener.onClick(v);
            return false;
        }
    };

    /**
     * The host activity must implement the listener; otherwise the fragment fails here with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnConsultatieFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Counts treatments and investigations linked to mConsultation, so mConsultation must be
     * non-null. Rows are counted only when the consultation id matches, is_deleted is 0 and
     * user_id equals LocalUtils.USER_ID. For example, three matching treatment rows show "(3)".
     */
    public void refreshExternals() {
        // Prepare a query to select all Treatments of this consultation
        QueryBuilder<DBTreatment, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().queryBuilder();
        try {
            // Condition 1: treatment must be associated to this consultation
            qb.where().eq("consultation_id", mConsultation.id)
                    // Condition 2: Treatment must not be deleted
                    .and().eq("is_deleted", 0)
                    .and().eq("user_id", LocalUtils.USER_ID);
            List<DBTreatment> items = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().query(qb.prepare());
            // A null result shows 0, and a treatment query error also falls back to 0.
            if (items != null) {
                tvConsultTreatments.setText("Tratamente (" + String.valueOf(items.size()) + ")");
            } else {
                tvConsultTreatments.setText("Tratamente (0)");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            tvConsultTreatments.setText("Tratamente (0)");
        }


        // IDEM for investigations

        QueryBuilder<DBInvestigation, Integer> qbx = DatabaseHelper.getHelper(IxmeTec.getInstance()).getInvestigationDB().queryBuilder();
        try {
            // Uses the same three conditions as the treatment query, applied to the investigation
            // table.
            qbx.where().eq("consultation_id", mConsultation.id)
                    .and().eq("is_deleted", 0)
                    .and().eq("user_id", LocalUtils.USER_ID);
            List<DBInvestigation> items = DatabaseHelper.getHelper(IxmeTec.getInstance()).getInvestigationDB().query(qbx.prepare());
            if (items != null) {
                tvConsultInvestigations.setText("Investiga\u0163ii (" + String.valueOf(items.size()) + ")");
            } else {
                tvConsultInvestigations.setText("Investiga\u0163ii (0)");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the host through their null checks.
        mListener = null;
    }

    /**
     * Returns the argument id, the temporary row's id after a temporary save, or -1 after the back
     * button.
     */
    public int getConsultId() {
        return mConsultationId;
    }


    /**
     * Callbacks the host activity must provide. Each one receives the fragment's current record,
     * or nothing for navigation and loading.
     */
    public interface OnConsultatieFragmentInteractionListener {
        void onSaveConsultatieClick(DBConsultation consultation);

        void onInvestigationAdd(DBConsultation consultation);

        void onTreatmentAdd(DBConsultation consultation);

        void onFragmentBackPressed();

        /**
         * Called with a record flagged temporary and deleted; the fragment then reads its id to
         * re-query the row.
         */
        void saveTmpConsultation(DBConsultation consult);

        void hideFragmentLoading();
    }

}
