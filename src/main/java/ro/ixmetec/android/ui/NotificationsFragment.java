/*
 * Shows on/off icons for four alert flags kept on the shared LocalUtils.LOADED_USER object, and
 * flips one flag each time its icon is tapped. Each tap handler inverts its flag, and the
 * appointment and treatment handlers also schedule or cancel device alarms from database rows.
 * Each handler then persists the user through saveUser and redraws the icon from the new flag. The
 * hosting activity must implement OnNotificationsFragmentInteractionListener; onAttach captures
 * it, onDetach clears it, and every callback checks it for null.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBTAlert;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link NotificationsFragment.OnNotificationsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link NotificationsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationsFragment extends Fragment {

    private TextView tvAllBack;

    private TextView tvNotificationsMenstruatie;
    private ImageButton swNotificationsMenstruatie;

    private TextView tvNotificationsIgiena;
    private ImageButton swNotificationsIgiena;

    private TextView tvNotificationsProgramare;
    private ImageButton swNotificationsProgramare;

    private TextView tvNotificationsTratament;
    private ImageButton swNotificationsTratament;

    /**
     * Set in onAttach and nulled in onDetach, so handlers that fire after detach skip the callback
     * instead of calling into an activity that is gone.
     */
    private OnNotificationsFragmentInteractionListener mListener;

    /**
     * No arguments bundle is set; the fragment reads all of its state from LocalUtils.LOADED_USER
     * when its view is created.
     */
    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    public NotificationsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);

        tvNotificationsMenstruatie = (TextView) view.findViewById(R.id.tvNotificationsMenstruatie);
        swNotificationsMenstruatie = (ImageButton) view.findViewById(R.id.swNotificationsMenstruatie);

        tvNotificationsIgiena = (TextView) view.findViewById(R.id.tvNotificationsIgiena);
        swNotificationsIgiena = (ImageButton) view.findViewById(R.id.swNotificationsIgiena);

        tvNotificationsProgramare = (TextView) view.findViewById(R.id.tvNotificationsProgramare);
        swNotificationsProgramare = (ImageButton) view.findViewById(R.id.swNotificationsProgramare);

        tvNotificationsTratament = (TextView) view.findViewById(R.id.tvNotificationsTratament);
        swNotificationsTratament = (ImageButton) view.findViewById(R.id.swNotificationsTratament);

        tvAllBack.setTextSize(24);
        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFragmentBackPressed();
                }
            }
        });
        tvAllBack.setText(getResources().getString(R.string.txt_notification_settings_title));

        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvNotificationsMenstruatie, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvNotificationsIgiena, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvNotificationsProgramare, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvNotificationsTratament, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvNotificationsTratament, "ChampagneLimousinesBold.ttf");

        // Any positive flag counts as on, and zero or a negative value counts as off. The toggles
        // below use the same test, so a stored 2 shows on and a stored -1 shows off.
        if(LocalUtils.LOADED_USER.hygiene_alert > 0) {
            swNotificationsIgiena.setImageDrawable(getResources().getDrawable(R.drawable.notification_on));
        } else {
            swNotificationsIgiena.setImageDrawable(getResources().getDrawable(R.drawable.notification_off));
        }

        if(LocalUtils.LOADED_USER.menstruation_alert > 0) {
            swNotificationsMenstruatie.setImageDrawable(getResources().getDrawable(R.drawable.notification_on));
        } else {
            swNotificationsMenstruatie.setImageDrawable(getResources().getDrawable(R.drawable.notification_off));
        }

        if(LocalUtils.LOADED_USER.appointment_alert > 0) {
            swNotificationsProgramare.setImageDrawable(getResources().getDrawable(R.drawable.notification_on));
        } else {
            swNotificationsProgramare.setImageDrawable(getResources().getDrawable(R.drawable.notification_off));
        }

        if(LocalUtils.LOADED_USER.treatment_alert > 0) {
            swNotificationsTratament.setImageDrawable(getResources().getDrawable(R.drawable.notification_on));
        } else {
            swNotificationsTratament.setImageDrawable(getResources().getDrawable(R.drawable.notification_off));
        }

        swNotificationsIgiena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverts the flag: a positive value becomes 0 and anything else becomes 1, so
                // after one tap the stored value is 0 or 1. For this switch only the flag is saved
                // and no alarms are touched.
                LocalUtils.LOADED_USER.hygiene_alert = (LocalUtils.LOADED_USER.hygiene_alert>0?0:1);
                saveUser();
                swNotificationsIgiena.setImageDrawable((LocalUtils.LOADED_USER.hygiene_alert>0?getResources().getDrawable(R.drawable.notification_on):getResources().getDrawable(R.drawable.notification_off)));
            }
        });

        swNotificationsMenstruatie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalUtils.LOADED_USER.menstruation_alert = (LocalUtils.LOADED_USER.menstruation_alert>0?0:1);
                saveUser();
                swNotificationsMenstruatie.setImageDrawable((LocalUtils.LOADED_USER.menstruation_alert>0?getResources().getDrawable(R.drawable.notification_on):getResources().getDrawable(R.drawable.notification_off)));
            }
        });



        swNotificationsProgramare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the branch below, so the branch tests the new state:
                // a tap that turns it on schedules alarms, and a tap that turns it off cancels
                // them.
                LocalUtils.LOADED_USER.appointment_alert = (LocalUtils.LOADED_USER.appointment_alert>0?0:1);

                if(LocalUtils.LOADED_USER.appointment_alert > 0) {
                    List<DBAppointment> data = DatabaseHelper.getHelper(IxmeTec.getInstance()).getAppointmentDB().queryForAll();
                    for(DBAppointment temp:data) {
                        // Schedules only rows that are not marked deleted, are owned by
                        // LocalUtils.USER_ID, and whose in_dts lies after the current moment.
                        // compareTo below 0 means now is earlier, so past appointments get no
                        // alarm.
                        if(temp.is_deleted == 0 && temp.duser.id == LocalUtils.USER_ID) {
                            if(Calendar.getInstance().getTime().compareTo(temp.in_dts) < 0) {
                                LocalUtils.setAppointmentAlarm(getActivity(), temp);
                            }
                        }
                    }
                } else {
                    // Cancelling runs for every appointment row in the table, with no owner or
                    // deleted check.
                    List<DBAppointment> data = DatabaseHelper.getHelper(IxmeTec.getInstance()).getAppointmentDB().queryForAll();
                    for(DBAppointment temp:data) {
                        LocalUtils.cancelAppointment(getActivity(), temp);
                    }
                }

                // Persisted only after the alarm work finishes; if a query throws, the flipped
                // flag stays in memory but is not written.
                saveUser();

                // The icon is chosen from the flag after the flip, so it matches the value
                // saveUser just wrote.
                swNotificationsProgramare.setImageDrawable((LocalUtils.LOADED_USER.appointment_alert>0?getResources().getDrawable(R.drawable.notification_on):getResources().getDrawable(R.drawable.notification_off)));
            }
        });

        swNotificationsTratament.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalUtils.LOADED_USER.treatment_alert = (LocalUtils.LOADED_USER.treatment_alert>0?0:1);

                // Turning off cancels alarms for every treatment row, whatever its owner or
                // deleted state. Turning on walks the user's qualifying treatments and schedules
                // each future alert.
                if(LocalUtils.LOADED_USER.treatment_alert == 0) {
                    List<DBTreatment> data = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().queryForAll();
                    for(DBTreatment temp:data) {
                        LocalUtils.cancelAlarm(getActivity(), temp);
                    }
                } else {
                    List<DBTreatment> data = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().queryForAll();
                    for(DBTreatment temp:data) {
                        // A treatment qualifies only when its notification value is positive, it
                        // belongs to LocalUtils.USER_ID and it is not marked deleted. Its alerts
                        // must also be non-null and non-empty.
                        if(temp.notification > 0 && temp.duser.id == LocalUtils.USER_ID && temp.is_deleted == 0) {
                            if(temp.alerts!=null && temp.alerts.size() > 0) {
                                // The ORMLite closeable iterator holds an open database cursor, so
                                // it is closed in the finally block even if scheduling throws part
                                // way through.
                                CloseableIterator<DBTAlert> iterator = temp.alerts.closeableIterator();
                                try {
                                    while(iterator.hasNext()) {
                                        DBTAlert talert = iterator.next();
                                        // An alert is scheduled only when its status is positive,
                                        // it has an in_dts, and that moment is still ahead of now.
                                        // Alerts with a null in_dts are skipped before compareTo
                                        // could fail on them.
                                        if(talert.status > 0 && talert.in_dts != null) {
                                            if(Calendar.getInstance().getTime().compareTo(talert.in_dts) < 0) {
                                                LocalUtils.setNextAlert(getActivity(), talert);
                                            }
                                        }
                                    }
                                } finally {
                                    try {
                                        iterator.close();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    }
                }

                saveUser();

                swNotificationsTratament.setImageDrawable((LocalUtils.LOADED_USER.treatment_alert>0?getResources().getDrawable(R.drawable.notification_on):getResources().getDrawable(R.drawable.notification_off)));
            }
        });

        // Runs last, after every view and listener is set, so the host hides its loading state
        // only once the screen is usable.
        if(mListener != null) {
            mListener.hideFragmentLoading();
        }
    }

    /**
     * Sets is_sync to 0 and out_dts to null on the shared user, then writes it with
     * createOrUpdate, which inserts the row if its id is new and updates it otherwise. Every
     * toggle calls this after changing its flag.
     */
    public void saveUser() {
        LocalUtils.LOADED_USER.is_sync = 0;
        LocalUtils.LOADED_USER.out_dts=null;
        DatabaseHelper.getHelper(IxmeTec.getInstance()).getUserRD().createOrUpdate(LocalUtils.LOADED_USER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time: an activity that does not implement the listener gets a
            // ClassCastException naming it, rather than failing later on the first callback.
            mListener = (OnNotificationsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNotificationsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host callbacks: onFragmentBackPressed is called for the back button and hideFragmentLoading
     * once the view is ready.
     */
    public interface OnNotificationsFragmentInteractionListener {
        public void onFragmentBackPressed();
        public void hideFragmentLoading();
    }

}
