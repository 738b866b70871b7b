/*
 * Edits three cycle settings of the shared LocalUtils.LOADED_USER: the last start date, the cycle
 * length and the period length. onViewCreated copies these values into fields. They are changed
 * through one DatePicker and one NumberPicker, which is reused for both lengths with its range and
 * listener swapped on each open. When Save is tapped they are handed to the host through
 * onPersonalSettingsSave, and the fragment itself writes nothing back to the user object or the
 * database.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.telvezo.utils.strtotime;

import java.util.Calendar;
import java.util.Date;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PersonalSettingsFragment.OnPersonalSettingsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PersonalSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PersonalSettingsFragment extends Fragment {

    private TextView tvAllBack;
    private TextView btPersonalSettingsDataCiclu;
    private TextView tvPersonalSettingsDurataCiclu;
    private LinearLayout btPersonalSettingsDurataCiclu;
    private TextView tvPersonalSettingsDurataMenstra;
    private LinearLayout btPersonalSettingsDurataMenstra;
    private Button btPersonalSettingsSave;
    private RelativeLayout llPersonalSettingsMain;
    private DatePicker dpkPersonalSettingsDataMenstra;
    private NumberPicker npPersonalSettings;

    private OnPersonalSettingsFragmentInteractionListener mListener;

    /**
     * Working copies of the edited values. The -1 and null starting values are replaced from
     * LOADED_USER in onViewCreated before any handler can read them, and only these fields change
     * while editing, not the user object.
     */
    private int durata_menstruatie = -1;
    private int durata_ciclu = -1;
    private Date ultima_menstra = null;

    public static PersonalSettingsFragment newInstance() {
        PersonalSettingsFragment fragment = new PersonalSettingsFragment();
        return fragment;
    }

    public PersonalSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_personal_settings, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);

        btPersonalSettingsDataCiclu = (TextView) view.findViewById(R.id.btPersonalSettingsDataCiclu);

        btPersonalSettingsDurataCiclu = (LinearLayout) view.findViewById(R.id.btPersonalSettingsDurataCiclu);
        tvPersonalSettingsDurataCiclu = (TextView) view.findViewById(R.id.tvPersonalSettingsDurataCiclu);

        btPersonalSettingsDurataMenstra = (LinearLayout) view.findViewById(R.id.btPersonalSettingsDurataMenstra);
        tvPersonalSettingsDurataMenstra = (TextView) view.findViewById(R.id.tvPersonalSettingsDurataMenstra);

        btPersonalSettingsSave = (Button) view.findViewById(R.id.btPersonalSettingsSave);

        llPersonalSettingsMain = (RelativeLayout) view.findViewById(R.id.llPersonalSettingsMain);

        dpkPersonalSettingsDataMenstra = (DatePicker) view.findViewById(R.id.dpkPersonalSettingsDataMenstra);
        npPersonalSettings = (NumberPicker) view.findViewById(R.id.npPersonalSettings);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btPersonalSettingsDataCiclu, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvPersonalSettingsDurataCiclu, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvPersonalSettingsDurataMenstra, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btPersonalSettingsSave, "ChampagneLimousinesBold.ttf");

        // durata_ciclu takes menstruation_period and durata_menstruatie takes
        // menstruation_duration; the NumberPicker handlers below keep that pairing.
        durata_ciclu = LocalUtils.LOADED_USER.menstruation_period;
        durata_menstruatie = LocalUtils.LOADED_USER.menstruation_duration;
        ultima_menstra = LocalUtils.LOADED_USER.menstruation_last_date;
        // A missing last date defaults to the current moment. If the user never picks a date, this
        // is the value shown and sent on save.
        if(ultima_menstra == null) {
            ultima_menstra = strtotime.strtotime("now");
        }

        // This label prefix must match the one set in onDateChanged, since both write to the same
        // view.
        btPersonalSettingsDataCiclu.setText("Dat\u0103 venire menstrua\u0163ie: "+CommonUtils.formatDTShortRo(ultima_menstra));

        tvAllBack.setTextSize(24);
        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFragmentBackPressed();
                }
            }
        });
        tvAllBack.setText(getResources().getString(R.string.txt_personal_settings));

        // Returning false leaves the touch unconsumed, so the layout and its children still handle
        // it after any open picker is hidden.
        llPersonalSettingsMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(dpkPersonalSettingsDataMenstra.getVisibility() == View.VISIBLE) {
                    dpkPersonalSettingsDataMenstra.setVisibility(View.GONE);
                }
                if(npPersonalSettings.getVisibility() == View.VISIBLE) {
                    npPersonalSettings.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Only one picker is shown at a time: opening the date picker hides the number picker, and
        // both length buttons hide the date picker.
        btPersonalSettingsDataCiclu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpkPersonalSettingsDataMenstra.setVisibility(View.VISIBLE);
                if(npPersonalSettings.getVisibility() == View.VISIBLE) {
                    npPersonalSettings.setVisibility(View.GONE);
                }
            }
        });

        btPersonalSettingsDurataCiclu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dpkPersonalSettingsDataMenstra.getVisibility() == View.VISIBLE) {
                    dpkPersonalSettingsDataMenstra.setVisibility(View.GONE);
                }
                // The shared picker is reconfigured on each open: range 20 to 35, current value
                // from durata_ciclu, and a new listener that replaces the one left by the other
                // button. Changes therefore go only to the cycle length field and its label.
                npPersonalSettings.setMinValue(20);
                npPersonalSettings.setMaxValue(35);
                npPersonalSettings.setValue(durata_ciclu);
                npPersonalSettings.setVisibility(View.VISIBLE);
                npPersonalSettings.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        tvPersonalSettingsDurataCiclu.setText(String.valueOf(newVal));
                        durata_ciclu = newVal;
                    }
                });
            }
        });

        btPersonalSettingsDurataMenstra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dpkPersonalSettingsDataMenstra.getVisibility() == View.VISIBLE) {
                    dpkPersonalSettingsDataMenstra.setVisibility(View.GONE);
                }
                // The same picker gets range 1 to 7 for durata_menstruatie. Because the listener
                // is replaced here, moving the wheel after this tap no longer changes
                // durata_ciclu.
                npPersonalSettings.setMinValue(1);
                npPersonalSettings.setMaxValue(7);
                npPersonalSettings.setValue(durata_menstruatie);
                npPersonalSettings.setVisibility(View.VISIBLE);
                npPersonalSettings.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        tvPersonalSettingsDurataMenstra.setText(String.valueOf(newVal));
                        durata_menstruatie = newVal;
                    }
                });
            }
        });

        // The labels show the stored values at load and change only when the picker fires
        // onValueChange, so opening a picker without scrolling leaves both label and field as
        // loaded.
        tvPersonalSettingsDurataCiclu.setText(String.valueOf(LocalUtils.LOADED_USER.menstruation_period));
        tvPersonalSettingsDurataMenstra.setText(String.valueOf(LocalUtils.LOADED_USER.menstruation_duration));

        // Calendar.MONTH is zero-based, as is DatePicker's monthOfYear, so the month passes
        // through without adjustment.
        Calendar cal  = Calendar.getInstance();
        cal.setTime(ultima_menstra);

        dpkPersonalSettingsDataMenstra.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starts from the current ultima_menstra and replaces only year, month and day, so
                // the time of day is kept. For example, if the default "now" was taken at 14:30,
                // any picked date is stored at 14:30 too.
                Calendar cal  = Calendar.getInstance();
                cal.setTime(ultima_menstra);

                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                ultima_menstra = cal.getTime();

                btPersonalSettingsDataCiclu.setText("Dat\u0103 venire menstrua\u0163ie: "+CommonUtils.formatDTShortRo(ultima_menstra));
            }
        });

        btPersonalSettingsSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the working copies to the host whether or not they were changed; this
                // fragment does not persist them itself.
                if(mListener != null ) {
                    mListener.onPersonalSettingsSave(ultima_menstra, durata_ciclu, durata_menstruatie);
                }
            }
        });

        // Called last, so the host drops its loading state once every view and listener is ready.
        if(mListener != null) {
            mListener.hideFragmentLoading();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the activity if it does not implement the
            // listener.
            mListener = (OnPersonalSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPersonalSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host callbacks. onPersonalSettingsSave receives the last start date, the cycle length and
     * the period length in that order, matching ultima_menstra, durata_ciclu and
     * durata_menstruatie.
     */
    public interface OnPersonalSettingsFragmentInteractionListener {
        public void onFragmentBackPressed();
        public void hideFragmentLoading();
        public void onPersonalSettingsSave(Date lastMenstruation, int cycleDuration, int menstruationDuration);
    }

}
