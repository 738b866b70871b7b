/*
 * Shows the settings menu and forwards each of its six buttons to a matching callback on the host
 * activity, which does the actual work. The header title is set in code to the settings string,
 * and every view gets the same custom font. The host is cast to the listener in onAttach and
 * cleared in onDetach, and each click checks it for null. When setup ends, the host is told to
 * hide its loading indicator.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;

/**
 * Settings screen.
 * Change pass, notifications, user personal data, etc
 */
public class SettingsFragment extends Fragment {

    private Button btSettingsChangePassword;
    private Button btSettingsPersonal;
    private Button btSettingsNotifications;
    private Button btSettingsDisclaimer;
    private Button btSettingsInfo;
    private Button btSettingsLogout;

    private TextView tvSettingsTitle;

    /**
     * The host activity, set by the cast in onAttach and nulled in onDetach, so any click that
     * arrives after detach is ignored.
     */
    private OnSettingsFragmentInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Passes no arguments bundle, so nothing needs restoring when the framework recreates the
     * fragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title view is found by the tvHeaderT id, and its text is set below instead of coming
        // from the layout.
        tvSettingsTitle = (TextView) view.findViewById(R.id.tvHeaderT);

        btSettingsChangePassword = (Button) view.findViewById(R.id.btSettingsChangePassword);
        btSettingsPersonal = (Button) view.findViewById(R.id.btSettingsPersonal);
        btSettingsNotifications = (Button) view.findViewById(R.id.btSettingsNotifications);
        btSettingsDisclaimer = (Button) view.findViewById(R.id.btSettingsDisclaimer);
        btSettingsInfo = (Button) view.findViewById(R.id.btSettingsInfo);
        btSettingsLogout = (Button) view.findViewById(R.id.btSettingsLogout);

        //Change  font for all elements
        CommonUtils.applyFontOnView(getActivity(), tvSettingsTitle, "ChampagneLimousinesBold.ttf");

        CommonUtils.applyFontOnView(getActivity(), btSettingsChangePassword, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSettingsPersonal, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSettingsNotifications, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSettingsDisclaimer, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSettingsInfo, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSettingsLogout, "ChampagneLimousinesBold.ttf");

        tvSettingsTitle.setText(getResources().getString(R.string.txt_settings));

        // Each button maps to exactly one listener method; the fragment keeps no state of its own
        // about which option was chosen.
        btSettingsChangePassword.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsChangePassword();
                }
            }
        });

        btSettingsDisclaimer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsDisclaimer();
                }
            }
        });
        btSettingsInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsInfo();
                }
            }
        });
        btSettingsLogout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsLogout();
                }
            }
        });
        btSettingsNotifications.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsNotifications();
                }
            }
        });
        btSettingsPersonal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsPersonals();
                }
            }
        });

        //Hide the loading
        if (mListener != null) {
            // Runs after every button is wired, so the host hides its loading indicator only once
            // the screen can respond.
            mListener.hideFragmentLoading();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; a failed cast is rethrown naming it.
            mListener = (OnSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Six methods answer the six buttons, and hideFragmentLoading is called once when the view is
     * ready.
     */
    public interface OnSettingsFragmentInteractionListener {

        void onSettingsNotifications();

        void onSettingsPersonals();

        void onSettingsChangePassword();

        void onSettingsDisclaimer();

        void onSettingsInfo();

        void onSettingsLogout();

        void hideFragmentLoading();
    }

}
