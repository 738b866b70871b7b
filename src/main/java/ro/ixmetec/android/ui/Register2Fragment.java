/*
 * Second registration step: collects the date of the last period through an inline DatePicker and
 * the cycle length and period duration through list dialogs. It then passes these, with the email
 * and password received as arguments, to the hosting activity. The three inputs live in
 * mPickedDate, mLastCycleSelection and mLastPeriodDurationSelection, each starting at -1 to mean
 * not chosen. The Continue handler requires all three before onFinishPressed turns the selections
 * into numbers. Showing the picker hides the Login and Continue buttons, and tapping the
 * background or either other field hides it and brings them back.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Register2Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Register2Fragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_EMAIL = "email";
    /**
     * Bundle keys shared by newInstance and onCreate for carrying the email and password into this
     * fragment.
     */
    private static final String ARG_PASS = "password";
    private static final int VIEW_INNER_PADDING = 25;

    private TextView etRegister2LastPeriod;
    private TextView etRegister2PeriodDuration;
    private TextView etRegister2PeriodCycle;
    private Button btRegister2Continue;
    private DatePicker dpkRegister2LastM;
    private RelativeLayout rlRegister2;
    private String mEmail;
    private String mPassword;
    /**
     * Start of the chosen day in local time as epoch milliseconds, or -1 until the picker reports
     * a change.
     */
    private long mPickedDate = -1;
    /**
     * Positions picked in the LocalUtils.LASTING_P_CYCLE and LASTING_P_DAYS dialogs; -1 means no
     * choice yet.
     */
    private int mLastCycleSelection = -1;
    private int mLastPeriodDurationSelection = -1;
    private Button btRegister2Login;

    private OnRegisterStep2InteractionListener mListener;
    private TextView tvRegister2Step1;
    private TextView tvRegister2Step2;
    private TextView tvRegister2Title;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param email Parameter 1.
     * @param password Parameter 2.
     * @return A new instance of fragment Register2Fragment.
     */
    public static Register2Fragment newInstance(String email, String password) {
        Register2Fragment fragment = new Register2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_PASS, password);
        fragment.setArguments(args);
        return fragment;
    }
    public Register2Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mEmail and mPassword stay null and are forwarded as null by
        // onFinishPressed.
        if (getArguments() != null) {
            mEmail = getArguments().getString(ARG_EMAIL);
            mPassword = getArguments().getString(ARG_PASS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register2, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All wiring is skipped when there is no view or activity, since fonts, dialogs and
        // resources all go through the activity.
        if (view != null && getActivity() != null) {
            tvRegister2Title = (TextView) view.findViewById(R.id.tvRegister2Title);
            tvRegister2Step1 = (TextView) view.findViewById(R.id.tvRegister2Step1);
            tvRegister2Step2 = (TextView) view.findViewById(R.id.tvRegister2Step2);
            etRegister2LastPeriod = (TextView) view.findViewById(R.id.etRegister2LastPeriod);
            etRegister2PeriodCycle = (TextView) view.findViewById(R.id.etRegister2PeriodCycle);
            etRegister2PeriodDuration = (TextView) view.findViewById(R.id.etRegister2PeriodDuration);
            btRegister2Continue = (Button) view.findViewById(R.id.btRegister2Continue);
            dpkRegister2LastM = (DatePicker) view.findViewById(R.id.dpkRegister2LastM);
            rlRegister2 = (RelativeLayout) view.findViewById(R.id.rlRegister2);
            btRegister2Login = (Button) view.findViewById(R.id.btRegister2Login);

            CommonUtils.applyFontOnView(getActivity(), tvRegister2Title, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(getActivity(), tvRegister2Step1, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(getActivity(), tvRegister2Step2, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(getActivity(), etRegister2LastPeriod, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(getActivity(), etRegister2PeriodCycle, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(getActivity(), etRegister2PeriodDuration, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(getActivity(), btRegister2Continue, "ChampagneLimousinesBold.ttf");

            // Tapping the background closes an open picker and restores the buttons it hid.
            rlRegister2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dpkRegister2LastM.getVisibility() == View.VISIBLE) {
                        dpkRegister2LastM.setVisibility(View.GONE);
                        btRegister2Login.setVisibility(View.VISIBLE);
                        btRegister2Continue.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Capping at the current moment keeps the last period from being set in the future.
            dpkRegister2LastM.setMaxDate(Calendar.getInstance().getTimeInMillis());
            // The picker starts on today, and init does not fire the listener, so mPickedDate
            // stays -1 until the user actually moves to another day.
            dpkRegister2LastM.init(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.YEAR, year);
                            // Zeroing the time fields makes the stored value the start of the
                            // chosen day in the device's time zone, whatever the time of the pick.
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            mPickedDate = cal.getTimeInMillis();
                            // monthOfYear is zero-based, so the third month arrives as 2 and is
                            // shown as 3. The background reset clears an earlier missing-date
                            // error.
                            etRegister2LastPeriod.setText(getResources().getString(R.string.txtf_date_last_m, dayOfMonth, monthOfYear + 1, year));
                            LocalUtils.setViewBkg(etRegister2LastPeriod, getResources().getDrawable(R.drawable.bg_inputs));
                        }
                    });
            etRegister2LastPeriod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the picker hides Login and Continue so they cannot be pressed while
                    // a date is being chosen. They return when the picker is closed from the
                    // background or another field.
                    dpkRegister2LastM.setVisibility(View.VISIBLE);
                    dpkRegister2LastM.requestFocus();
                    btRegister2Login.setVisibility(View.GONE);
                    btRegister2Continue.setVisibility(View.GONE);
                }
            });
            etRegister2PeriodCycle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dpkRegister2LastM.getVisibility() == View.VISIBLE) {
                        dpkRegister2LastM.setVisibility(View.GONE);
                        btRegister2Login.setVisibility(View.VISIBLE);
                        btRegister2Continue.setVisibility(View.VISIBLE);
                    }

                    // Each tap builds a new dialog listing LocalUtils.LASTING_P_CYCLE. The chosen
                    // position, not its text, is stored, and onFinishPressed looks the text up
                    // again.
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(getResources().getString(R.string.txt_last_m_cycle));
                    b.setItems(LocalUtils.LASTING_P_CYCLE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mLastCycleSelection = which;
                            // Shows the chosen entry in the field and clears any error background
                            // set by the Continue check.
                            etRegister2PeriodCycle.setText(getResources().getString(R.string.txtf_last_m_cycle, LocalUtils.LASTING_P_CYCLE[which]));
                            LocalUtils.setViewBkg(etRegister2PeriodCycle, getResources().getDrawable(R.drawable.bg_inputs));
                        }
                    });
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (TextUtils.isEmpty(etRegister2PeriodCycle.getText().toString())){
                            }
                        }
                    });
                    b.show();
                }
            });
            etRegister2PeriodDuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dpkRegister2LastM.getVisibility() == View.VISIBLE) {
                        dpkRegister2LastM.setVisibility(View.GONE);
                        btRegister2Login.setVisibility(View.VISIBLE);
                        btRegister2Continue.setVisibility(View.VISIBLE);
                    }
                    // Same pattern as the cycle dialog, over LocalUtils.LASTING_P_DAYS; dismissing
                    // without a choice leaves the previous selection unchanged.
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(getResources().getString(R.string.txt_last_m_duration));
                    b.setItems(LocalUtils.LASTING_P_DAYS, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mLastPeriodDurationSelection = which;
                            etRegister2PeriodDuration.setText(getResources().getString(R.string.txtf_last_m_duration, LocalUtils.LASTING_P_DAYS[which]));
                            LocalUtils.setViewBkg(etRegister2PeriodDuration, getResources().getDrawable(R.drawable.bg_inputs));
                        }
                    });
                    b.show();
                }
            });
            btRegister2Continue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three must be chosen to finish. Otherwise only the first missing one,
                    // checked in the order date, cycle, duration, is reported and highlighted, so
                    // a tap with nothing chosen flags just the date.
                    if (mLastPeriodDurationSelection > -1 && mLastCycleSelection > -1 && mPickedDate > -1){
                        onFinishPressed();
                    } else if (mPickedDate < 0) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_date_last_p));
                        LocalUtils.setViewBkg(etRegister2LastPeriod, getResources().getDrawable(R.drawable.bg_inputs_error));
                    } else if (mLastCycleSelection < 0) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_last_p_cycle));
                        LocalUtils.setViewBkg(etRegister2PeriodCycle, getResources().getDrawable(R.drawable.bg_inputs_error));
                    } else if (mLastPeriodDurationSelection < 0) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_last_p_duration));
                        LocalUtils.setViewBkg(etRegister2PeriodDuration, getResources().getDrawable(R.drawable.bg_inputs_error));
                    }
                }
            });
            btRegister2Login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onLoginClick();
                    }
                }
            });
            // Signals the activity that this step is ready so its loading indicator can be hidden.
            if (mListener != null) {
                mListener.hideFragmentLoading();
            }
        }
    }

    /**
     * Both selections must be valid positions, as the Continue check ensures; a -1 would throw
     * ArrayIndexOutOfBoundsException. Each entry is parsed with Integer.valueOf, so it must be
     * decimal integer text, and with no listener nothing is sent.
     */
    public void onFinishPressed() {
        if (mListener != null) {
            mListener.onRegisterComplete(mPickedDate, Integer.valueOf(LocalUtils.LASTING_P_CYCLE[mLastCycleSelection]),
                    Integer.valueOf(LocalUtils.LASTING_P_DAYS[mLastPeriodDurationSelection]), mEmail, mPassword);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time with a message naming the
            // activity.
            mListener = (OnRegisterStep2InteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRegisterStep2InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference after detach is why every callback checks mListener for null.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnRegisterStep2InteractionListener {
        void hideFragmentLoading();
        void onLoginClick();
        /**
         * lastMensesDate is the start-of-day timestamp from the picker; cycleLen and periodLen are
         * the parsed list values, not their positions.
         */
        void onRegisterComplete(long lastMensesDate, int cycleLen, int periodLen, String email, String password);
    }

}
