/*
 * Builds the summary screen. It shows the current cycle day and its description, HTML advice, up
 * to two treatments and every upcoming appointment, all read from LocalUtils and its loaded user.
 * onAttach requires the host activity to implement OnHomeFragmentInteractionListener.
 * onViewCreated binds the views and applies fonts, then calls populateViews, which rebuilds the
 * treatment and appointment rows as pairs of marquee text views. If no user is loaded, the
 * fragment asks the host to show login, or presses back when there is no listener. hideLoading
 * tells the host after a delay to hide its loading indicator.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.utils.LocalUtils;

public class HomeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. Every use is null-checked because delayed runnables
     * can run after detach.
     */
    private OnHomeFragmentInteractionListener mListener;

    private TextView tvHomeTitle, tvHomeCalendar, tvHomeProgramari, tvHomeTratament, tvHomeSfat;
    private TextView tvHomeTratamentText, tvHomeProgramariText, tvHomeSfatText, tvHomeCalendarDay, tvHomeCalendarText;

    private LinearLayout llHomeCalendar, llHomeProgramari, llHomeTratament, llHomeSfat;

    /**
     * Posts the delayed hideLoading callback on the thread that created the fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container here. The framework adds the view, and the binding is done
        // in onViewCreated.
        return inflater.inflate(R.layout.fragment_home, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvHomeTitle = (TextView) view.findViewById(R.id.tvHeaderT);
        tvHomeCalendar = (TextView) view.findViewById(R.id.tvHomeCalendar);
        tvHomeCalendarDay = (TextView) view.findViewById(R.id.tvHomeCalendarDay);
        tvHomeCalendarText = (TextView) view.findViewById(R.id.tvHomeCalendarText);
        llHomeCalendar = (LinearLayout) view.findViewById(R.id.llHomeCalendar);

        tvHomeProgramari = (TextView) view.findViewById(R.id.tvHomeProgramari);
        llHomeProgramari = (LinearLayout) view.findViewById(R.id.llHomeProgramari);
        tvHomeProgramariText = (TextView) view.findViewById(R.id.tvHomeProgramariText);

        tvHomeTratament = (TextView) view.findViewById(R.id.tvHomeTratament);
        llHomeTratament = (LinearLayout) view.findViewById(R.id.llHomeTratament);
        tvHomeTratamentText = (TextView) view.findViewById(R.id.tvHomeTratamentText);

        tvHomeSfat = (TextView) view.findViewById(R.id.tvHomeSfat);
        llHomeSfat = (LinearLayout) view.findViewById(R.id.llHomeSfat);
        tvHomeSfatText = (TextView) view.findViewById(R.id.tvHomeSfatText);
        // Makes links in the HTML advice clickable.
        tvHomeSfatText.setMovementMethod(LinkMovementMethod.getInstance());


        // A TextView with marquee ellipsizing only scrolls while selected, so these are selected
        // without taking focus.
        tvHomeProgramariText.setSelected(true);
        tvHomeTratamentText.setSelected(true);
        tvHomeCalendarText.setSelected(true);

        CommonUtils.applyFontOnView(getActivity(), tvHomeTitle, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeCalendar, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeCalendarDay, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeCalendarText, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeProgramari, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeProgramariText, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeTratamentText, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeSfat, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeSfatText, "ChampagneLimousines.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvHomeTratament, "ChampagneLimousinesBold.ttf");

        tvHomeTitle.setText(getResources().getString(R.string.txt_summary));

        populateViews();

        hideLoading();

    }

    private void populateViews() {

        // Needs both an attached activity, used to build views and apply fonts, and a loaded user,
        // whose cycle settings feed the day text.
        if ((getActivity() != null) && (LocalUtils.LOADED_USER != null)) {

            String advice = LocalUtils.getHomeAdvice();

            // Html.fromHtml is given an empty string rather than null when there is no advice.
            if (advice == null) {
                advice = "";
            }

            tvHomeSfatText.setText(Html.fromHtml(advice));

            long days = LocalUtils.getMenstrualDay();
            // Locale.US keeps the day number in ASCII digits whatever the device locale.
            tvHomeCalendarDay.setText(String.format(Locale.US, "Ziua %d", days));
            tvHomeCalendarText.setText(LocalUtils.getCalendarDayText(days, LocalUtils.LOADED_USER.menstruation_period, LocalUtils.LOADED_USER.menstruation_duration));

            List<DBTreatment> treatmentList = LocalUtils.getHomeTreatments();
            // A null or empty list leaves the treatment container as it already was, without
            // clearing it.
            if ((treatmentList != null) && (treatmentList.size() > 0)) {

                // Clears earlier rows so repeated calls do not stack duplicates.
                llHomeTratament.removeAllViews();

                Calendar cal = Calendar.getInstance();
                LinearLayout.LayoutParams params;
                // Only the first hour line has no top margin. Every later line gets a 12 px top
                // margin.
                boolean isFirst = true;

                // only the first two treatments are looked at
                int i = 0;
                for (DBTreatment treatment : treatmentList) {

                    // i counts treatments looked at, including those skipped below, so at most two
                    // are shown and fewer if some lack a first hour. Because the container was
                    // already cleared, it can end up empty.
                    if (i == 2) {
                        break;
                    }

                    // A treatment with no first hour gets no rows but still uses one of the two
                    // slots.
                    Date fhour = LocalUtils.getFirstHourOfTreatment(treatment);

                    if (fhour == null) {
                        i++;
                        continue;
                    }


                    TextView tvH = new TextView(getActivity());
                    tvH.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tvH.setHorizontalFadingEdgeEnabled(true);
                    tvH.setFocusable(false);
                    // A repeat limit of -1 makes the marquee scroll forever.
                    tvH.setMarqueeRepeatLimit(-1);
                    tvH.setSingleLine();
                    tvH.setHorizontallyScrolling(true);
                    tvH.setTextSize(18);
                    tvH.setTextColor(getResources().getColor(R.color.main_active_color));
                    CommonUtils.applyFontOnView(getActivity(), tvH, "ChampagneLimousinesBold.ttf");
                    cal.setTime(fhour);
                    // Renders the hour with the minutes raised and small, then the weekday, day
                    // and month names. DAY_OF_WEEK runs 1..7, so -1 gives index 0..6, and MONTH is
                    // already 0..11. For 08:05 on the 3rd, this gives
                    // "08<sup><small>05</small></sup> - <day>, 3 <month>".
                    tvH.setText(Html.fromHtml(String.format(Locale.US, "%02d<sup><small>%02d</small></sup> - %s, %d %s",
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE),
                            LocalUtils.DAYS_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1],
                            cal.get(Calendar.DAY_OF_MONTH),
                            LocalUtils.MONTH_NAMES[cal.get(Calendar.MONTH)])));
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    if (isFirst) {
                        isFirst = false;
                    } else {
                        params.setMargins(0, 12, 0, 0);
                    }
                    llHomeTratament.addView(tvH, params);

                    tvH.setSelected(true);

                    // Second line of each pair: the treatment name, smaller and in gray, always 12
                    // px below its hour line.
                    TextView tvN = new TextView(getActivity());
                    tvN.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tvN.setHorizontalFadingEdgeEnabled(true);
                    tvN.setFocusable(false);
                    tvN.setMarqueeRepeatLimit(-1);
                    tvN.setSingleLine();
                    tvN.setHorizontallyScrolling(true);
                    tvN.setTextSize(16);
                    tvN.setTextColor(getResources().getColor(R.color.gray75));
                    CommonUtils.applyFontOnView(getActivity(), tvN, "ChampagneLimousinesBold.ttf");
                    tvN.setText(treatment.name);

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 12, 0, 0);
                    llHomeTratament.addView(tvN, params);

                    tvN.setSelected(true);

                    i++;
                }
            }

            // Unlike treatments, every appointment in the list is rendered, with no limit.
            List<DBAppointment> alist = LocalUtils.getHomeAppointments();
            if ((alist != null) && (alist.size() > 0)) {

                llHomeProgramari.removeAllViews();

                Calendar cal = Calendar.getInstance();
                LinearLayout.LayoutParams params;
                boolean isFirst = true;

                for (DBAppointment a : alist) {

                    TextView tvH = new TextView(getActivity());
                    tvH.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tvH.setHorizontalFadingEdgeEnabled(true);
                    tvH.setFocusable(false);
                    tvH.setMarqueeRepeatLimit(-1);
                    tvH.setSingleLine();
                    tvH.setHorizontallyScrolling(true);
                    tvH.setTextSize(18);
                    tvH.setTextColor(getResources().getColor(R.color.main_active_color));
                    CommonUtils.applyFontOnView(getActivity(), tvH, "ChampagneLimousinesBold.ttf");

                    // The appointment's start time from in_dts feeds the same hour and date format
                    // as the treatment rows.
                    Date fhour = a.in_dts;

                    cal.setTime(fhour);
                    tvH.setText(Html.fromHtml(String.format(Locale.US, "%02d<sup><small>%02d</small></sup> - %s, %d %s",
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE),
                            LocalUtils.DAYS_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1],
                            cal.get(Calendar.DAY_OF_MONTH),
                            LocalUtils.MONTH_NAMES[cal.get(Calendar.MONTH)])));
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    if (isFirst) {
                        isFirst = false;
                    } else {
                        params.setMargins(0, 12, 0, 0);
                    }
                    llHomeProgramari.addView(tvH, params);

                    tvH.setSelected(true);

                    TextView tvN = new TextView(getActivity());
                    tvN.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tvN.setHorizontalFadingEdgeEnabled(true);
                    tvN.setFocusable(false);
                    tvN.setMarqueeRepeatLimit(-1);
                    tvN.setSingleLine();
                    tvN.setHorizontallyScrolling(true);
                    tvN.setTextSize(16);
                    tvN.setTextColor(getResources().getColor(R.color.gray75));
                    CommonUtils.applyFontOnView(getActivity(), tvN, "ChampagneLimousinesBold.ttf");
                    tvN.setText(a.name);

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 12, 0, 0);
                    llHomeProgramari.addView(tvN, params);

                    tvN.setSelected(true);


                }

            }

            // Also posted from onViewCreated, so the host can receive hideFragmentLoading twice.
            hideLoading();
        } else {

            // When the user is loaded but the activity is gone, nothing happens here.
            if (LocalUtils.LOADED_USER == null) {
                hideLoading();
                if (mListener != null) {
                    mListener.onHomeRequestLogin();
                } else {
                    if (getActivity() != null) {
                        // With no listener the fragment can only leave the screen by simulating a
                        // back press.
                        getActivity().onBackPressed();
                    }
                }
            }
        }

    }




    /**
     * The refresh itself is done by the host activity through the listener.
     */
    public void onRefreshPressed() {
        if (mListener != null) {
            mListener.onHomeRefreshClick();
        }
    }


    public void hideLoading() {

        // The 500 ms delay lets the freshly built rows appear before the host hides its loading
        // indicator.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.hideFragmentLoading();
                }
            }
        }, 500);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails right away with a
            // ClassCastException that names the host.
            mListener = (OnHomeFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHomeFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that pending callbacks and later populateViews calls do not reach a detached
        // activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnHomeFragmentInteractionListener {
        /**
         * Called after the delay in hideLoading.
         */
        void hideFragmentLoading();

        /**
         * Called from onRefreshPressed.
         */
        void onHomeRefreshClick();

        /**
         * Called when LocalUtils has no loaded user.
         */
        void onHomeRequestLogin();
    }

}
