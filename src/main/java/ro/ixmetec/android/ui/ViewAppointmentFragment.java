/*
 * Shows one appointment, read from the local database by the id given to newInstance: its name
 * (also the screen title), date, time and comments. The id travels in the arguments. onCreate
 * reads it, and onViewCreated loads the row. If the id is negative or no row matches,
 * onViewCreated leaves through the activity's back press; otherwise it binds and styles the views
 * and fills them in populateView. The hosting activity must implement the listener interface; the
 * back and edit buttons report to it, and onResume hides its loading indicator after half a
 * second.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;
import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.utils.DatabaseHelper;

public class ViewAppointmentFragment extends Fragment {

    private static final String APPOINTMENT_ID = "APPOINTMENT_ID";

    private OnViewAppointmentFragmentInteractionListener mListener;

    /**
     * Stays 0 when there are no arguments, and the lookup then runs for id 0.
     */
    private int mAppointmentId;
    private DBAppointment mAppointment;

    private TextView tvAllBack;
    private TextView tvViewAppointDate;
    private TextView tvViewAppointName;
    private TextView tvViewAppointHourT;
    private TextView tvViewAppointHour;
    private TextView tvViewAppointClinicT;
    private TextView tvViewAppointClinic;

    /**
     * Bound to the looper of the thread that constructs the fragment; used only for the delayed
     * hide in onResume.
     */
    private Handler mHandler = new Handler();

    public static ViewAppointmentFragment newInstance(int appointment_id) {
        ViewAppointmentFragment fragment = new ViewAppointmentFragment();
        Bundle args = new Bundle();
        args.putInt(APPOINTMENT_ID, appointment_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAppointmentId = getArguments().getInt(APPOINTMENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_appointment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both exit paths skip view binding, so the text view fields stay null; populateView is
        // called only in the branch that binds them.
        if (mAppointmentId < 0)
            getActivity().onBackPressed();
        else {
            mAppointment = DatabaseHelper.getHelper(IxmeTec.getInstance()).getAppointmentDB().queryForId(mAppointmentId);

            if (mAppointment == null)
                getActivity().onBackPressed();
            else {
                tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
                tvViewAppointDate = (TextView) view.findViewById(R.id.tvViewAppointDate);
                tvViewAppointName = (TextView) view.findViewById(R.id.tvViewAppointName);
                tvViewAppointHourT = (TextView) view.findViewById(R.id.tvViewAppointHourT);
                tvViewAppointHour = (TextView) view.findViewById(R.id.tvViewAppointHour);
                tvViewAppointClinicT = (TextView) view.findViewById(R.id.tvViewAppointClinicT);
                tvViewAppointClinic = (TextView) view.findViewById(R.id.tvViewAppointClinic);

                ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
                btAllBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null)
                            mListener.onFragmentBackPressed();
                    }
                });

                ImageButton btEdit = (ImageButton) view.findViewById(R.id.btViewAppointEdit);
                btEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // Passes the id from the arguments, not the loaded row.
                            mListener.onAppointmentEditClick(mAppointmentId);
                        }
                    }
                });

                CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewAppointDate, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewAppointName, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewAppointHourT, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewAppointHour, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewAppointClinicT, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewAppointClinic, "ChampagneLimousinesBold.ttf");

                populateView();
            }
        }
    }


    /**
     * Needs the text views already bound and only guards against a missing appointment. Calendar
     * months start at 0, hence the + 1: MONTH 2 prints as "03". The time is zero-padded on the
     * 24-hour clock, so hour 9 and minute 7 give "09:07". Locale.US keeps the digits ASCII
     * whatever the device language.
     */
    private void populateView() {
        if (mAppointment != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(mAppointment.in_dts);

            tvAllBack.setText(mAppointment.name);
            tvViewAppointName.setText(mAppointment.name);
            tvViewAppointDate.setText(String.format(Locale.US, "%02d-%02d-%04d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)));
            tvViewAppointHour.setText(String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
            // Null or empty comments hide both the clinic label and its value; otherwise the
            // comments fill the clinic field.
            if (TextUtils.isEmpty(mAppointment.comments)) {
                tvViewAppointClinicT.setVisibility(View.GONE);
                tvViewAppointClinic.setVisibility(View.GONE);
            } else
                tvViewAppointClinic.setText(mAppointment.comments);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The runnable checks the listener when it runs, 500 ms later, so a detach in between
        // turns it into a no-op.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.hideFragmentLoading();
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnViewAppointmentFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Fails fast when the activity does not implement the interface, naming the activity
            // in the message.
            throw new ClassCastException(activity.toString()
                    + " must implement OnViewAppointmentFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that button clicks and the delayed runnable after detach do nothing.
        mListener = null;
    }

    public interface OnViewAppointmentFragmentInteractionListener {
        void showFragmentLoading();

        void hideFragmentLoading();

        void onFragmentBackPressed();

        void onAppointmentEditClick(int appointment_id);
    }

}
