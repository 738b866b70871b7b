/*
 * Shows one stored consultation as a read-only screen. The id given to newInstance travels in the
 * arguments bundle, onCreate reads it back, and onViewCreated loads the record from the database,
 * binds the views and calls populateViews. populateViews fills the fixed text fields and then
 * builds the investigation and treatment rows in code through addInvestigation and addTreatment.
 * The host activity must implement the nested listener interface: onAttach casts it and onDetach
 * clears it, and the back, edit and hide-loading signals all go through that one reference. When
 * the id is negative or no record matches it, the fragment calls the activity's back handling
 * instead of drawing anything.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnViewConsultationFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ViewConsultationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewConsultationFragment extends Fragment {
    /**
     * Bundle key that newInstance writes and onCreate reads; both sides must use this same
     * constant.
     */
    private static final String CONSULTATION_ID = "consultation_id";

    private DBConsultation mConsultation;
    /**
     * Only onCreate assigns this, and only when an arguments bundle exists. A bundle without the
     * key yields -1, which onViewCreated rejects. With no bundle at all the field keeps the int
     * default 0, which passes the negative check and goes to the database lookup.
     */
    private int mConsultationID;
    /**
     * Used only by onResume, to post the delayed request that hides the host's loading indicator.
     */
    private Handler mHandler = new Handler();

    /**
     * Set in onAttach and cleared in onDetach. Every use checks for null, because clicks and the
     * delayed runnable can run after the fragment has been detached.
     */
    private OnViewConsultationFragmentInteractionListener mListener;

    private TextView tvAllBack, tvViewConsultDate, tvViewConsultName, tvViewConsultClinicT, tvViewConsultClinic, tvViewConsultSimptomsT, tvViewConsultSimptoms, tvViewConsultCommentsT, tvViewConsultComments, tvViewConsultMedic, tvViewConsultMedicT;
    private LinearLayout llViewConsultInvestigations, llViewConsultTreatments;


    /**
     * Android recreates fragments through this no-argument constructor, so the id must be passed
     * through the arguments bundle and not through constructor parameters.
     */
    public ViewConsultationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param consultation_id id of the DBConsultation object
     * @return A new instance of fragment ViewConsultationFragment.
     */
    public static ViewConsultationFragment newInstance(int consultation_id) {
        ViewConsultationFragment fragment = new ViewConsultationFragment();
        // The framework keeps arguments across re-creation, so the id is still there after a
        // configuration change.
        Bundle args = new Bundle();
        args.putInt(CONSULTATION_ID, consultation_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 is the "missing key" marker, and onViewCreated treats it as invalid.
            mConsultationID = getArguments().getInt(CONSULTATION_ID, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_view_consultation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A negative id skips the lookup entirely, and the activity's back handling removes the
        // screen.
        if (mConsultationID < 0) {
            getActivity().onBackPressed();
        } else {
            // Runs synchronously on the calling thread. ORMLite's queryForId returns null when no
            // row has this id, and that case is handled just below.
            mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(mConsultationID);

            if (mConsultation == null) {
                // A stale or deleted id leaves the screen in the same way as an invalid one, so
                // populateViews never runs with a null record.
                getActivity().onBackPressed();
            } else {
                //---------------------------------------------------------- initializari
                //top
                tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
                tvViewConsultDate = (TextView) view.findViewById(R.id.tvViewConsultDate);
                tvViewConsultName = (TextView) view.findViewById(R.id.tvViewConsultName);
                tvViewConsultMedicT = (TextView) view.findViewById(R.id.tvViewConsultMedicT);
                tvViewConsultMedic = (TextView) view.findViewById(R.id.tvViewConsultMedic);
                tvViewConsultClinicT = (TextView) view.findViewById(R.id.tvViewConsultClinicT);
                tvViewConsultClinic = (TextView) view.findViewById(R.id.tvViewConsultClinic);
                tvViewConsultSimptomsT = (TextView) view.findViewById(R.id.tvViewConsultSimptomsT);
                tvViewConsultSimptoms = (TextView) view.findViewById(R.id.tvViewConsultSimptoms);
                tvViewConsultCommentsT = (TextView) view.findViewById(R.id.tvViewConsultCommentsT);
                tvViewConsultComments = (TextView) view.findViewById(R.id.tvViewConsultComments);
                //bottom
                llViewConsultInvestigations = (LinearLayout) view.findViewById(R.id.llViewConsultInvestigations);
                llViewConsultTreatments = (LinearLayout) view.findViewById(R.id.llViewConsultTreatments);

                //---------------------------------------------------------- click listeneri
                ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
                // Back is delegated to the host instead of being handled here. The click does
                // nothing if the fragment has already been detached.
                btAllBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFragmentBackPressed();
                        }
                    }
                });

                ImageButton btEdit = (ImageButton) view.findViewById(R.id.btViewConsultEdit);
                btEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // Sends the id the fragment was created with, not a value read again
                            // from the loaded record.
                            mListener.onConsultationEditClick(mConsultationID);
                        }
                    }
                });

                //---------------------------------------------------------- aplicare font
                CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
                // Every fixed text view gets the same bold font asset from CommonUtils. This must
                // run after the findViewById calls above, or it would receive null views.
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultDate, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultName, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultMedicT, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultMedic, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultClinicT, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultClinic, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultSimptomsT, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultSimptoms, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultCommentsT, "ChampagneLimousinesBold.ttf");
                CommonUtils.applyFontOnView(getActivity(), tvViewConsultComments, "ChampagneLimousinesBold.ttf");

                // Must come last, because populateViews writes to every field bound above.
                populateViews();
            }
        }
    }

    private void populateViews() {
        // populateViews needs a loaded record and an attached activity, because the rows it builds
        // use getActivity() as their context.
        if (mConsultation != null && getActivity() != null) { //verificare consultatie si activitate inca existente
            //titlu consultatie
            tvAllBack.setText(mConsultation.name);

            //date
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1 below. For example, day 5 with month
            // index 2 prints as 05-03 followed by the four-digit year.
            cal.setTime(mConsultation.in_dts);
            tvViewConsultName.setText(mConsultation.name);
            tvViewConsultDate.setText(String.format(Locale.US, "%02d-%02d-%04d", cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
            //daca exista clinica si comentarii
            if (!TextUtils.isEmpty(mConsultation.clinic))
                tvViewConsultClinic.setText(mConsultation.clinic);
            else {
                tvViewConsultClinic.setVisibility(View.GONE);
                tvViewConsultClinicT.setVisibility(View.GONE);
            }
            // Comments, doctor and symptoms below follow the same rule: empty text hides both the
            // value view and its label.
            if (!TextUtils.isEmpty(mConsultation.comments))
                tvViewConsultComments.setText(mConsultation.comments);
            else {
                tvViewConsultComments.setVisibility(View.GONE);
                tvViewConsultCommentsT.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(mConsultation.doctor)) {
                tvViewConsultMedic.setVisibility(View.GONE);
                tvViewConsultMedicT.setVisibility(View.GONE);
            } else {
                tvViewConsultMedic.setText(mConsultation.doctor);
            }

            if (TextUtils.isEmpty(mConsultation.symptoms)) {
                tvViewConsultSimptoms.setVisibility(View.GONE);
                tvViewConsultSimptomsT.setVisibility(View.GONE);
            } else {
                tvViewConsultSimptoms.setText(mConsultation.symptoms);
            }

            //investigatii
            if (mConsultation.dinvestigations != null && mConsultation.dinvestigations.size() > 0) {
                llViewConsultInvestigations.removeAllViews();
                // ORMLite's closeableIterator holds a database cursor. The finally block closes it
                // even if building a row throws.
                CloseableIterator<DBInvestigation> iterator = mConsultation.dinvestigations.closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        DBInvestigation investigation = iterator.next();
                        // Only rows with is_deleted equal to 0 are shown; any other value counts
                        // as deleted and is skipped.
                        if (investigation.is_deleted == 0) {
                            addInvestigation(investigation);
                        }
                    }
                } finally {
                    try {
                        // A failure while closing is printed and swallowed, so it cannot escape
                        // populateViews after the rows are already built.
                        iterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            //tratamente
            if (mConsultation.dtreatments != null && mConsultation.dtreatments.size() > 0) {
                llViewConsultTreatments.removeAllViews();
                CloseableIterator<DBTreatment> iterator = mConsultation.dtreatments.closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        DBTreatment treatment = iterator.next();
                        // Same filter as for investigations: only rows whose flag is exactly 0 get
                        // a block.
                        if (treatment.is_deleted == 0) {
                            addTreatment(treatment);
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

    /**
     * Appends one treatment block to the treatments layout. The block is a dotted separator, a
     * "Tratament" heading, a row with name and duration, and a second row with the start date only
     * when dstart is set. Each call only appends, so the caller clears the layout before the loop.
     */
    private void addTreatment(DBTreatment tr) {
        //separator dots
        View v = new View(getActivity());
        v.setBackgroundResource(R.drawable.bg_white_dots);
        // The separator is 3 dp tall with a 3 dp top margin. The dp-to-pixel result is truncated
        // by the int cast.
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) CommonUtils.convertDpToPx(getActivity(), 3f));
        vlp.setMargins(0, (int) CommonUtils.convertDpToPx(getActivity(), 3f), 0, 0);
        llViewConsultTreatments.addView(v, vlp);

        //title invest/tratam
        TextView tvt = new TextView(getActivity());
        tvt.setSingleLine(true);
        tvt.setText("Tratament");
        tvt.setTextColor(getResources().getColor(R.color.main_active_color));
        tvt.setTextSize(16);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(0, (int) CommonUtils.convertDpToPx(getActivity(), 5f), 0, 0);
        CommonUtils.applyFontOnView(getActivity(), tvt, "ChampagneLimousinesBold.ttf");
        llViewConsultTreatments.addView(tvt, tlp);

        //----------------------------------
        LinearLayout lx = new LinearLayout(getActivity());
        lx.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum is 3 and each child has width 0 with weight 2 or 1. The name therefore
        // gets two thirds of the row and the duration one third.
        lx.setWeightSum(3f);
        LinearLayout.LayoutParams lxlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lxlp.setMargins((int) CommonUtils.convertDpToPx(getActivity(), 25f), 0, 0, 0);
        llViewConsultTreatments.addView(lx, lxlp);
        //row1 - name
        TextView tvi = new TextView(getActivity());
        tvi.setText(tr.name);
        tvi.setTextColor(getResources().getColor(R.color.gray75));
        tvi.setTextSize(16);
        CommonUtils.applyFontOnView(getActivity(), tvi, "ChampagneLimousinesBold.ttf");
        tvi.setSingleLine(true);
        // A long name is cut with an ellipsis at the end, so the duration column keeps its third
        // of the width.
        tvi.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.weight = 2f;
        lx.addView(tvi, ilp);
        //row2 - duration
        TextView tvi1 = new TextView(getActivity());
        // The duration number is followed by the word "zile"; for example, duration 7 displays as
        // "7 zile".
        tvi1.setText(String.format(Locale.US, "%d zile", tr.duration));
        tvi1.setTextColor(getResources().getColor(R.color.gray75));
        tvi1.setGravity(Gravity.RIGHT);
        tvi1.setTextSize(16);
        CommonUtils.applyFontOnView(getActivity(), tvi1, "ChampagneLimousinesBold.ttf");
        tvi1.setSingleLine(true);
        LinearLayout.LayoutParams ilp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp1.weight = 1f;
        lx.addView(tvi1, ilp1);

        // Without a start date the second row is not created at all, so no empty label is shown.
        if (tr.dstart != null) {
            //----------------------------------
            LinearLayout lx1 = new LinearLayout(getActivity());
            lx1.setOrientation(LinearLayout.HORIZONTAL);
            // The weights here are reversed from the first row: the label takes one third and the
            // date two thirds.
            lx1.setWeightSum(3f);
            LinearLayout.LayoutParams lx1lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lx1lp.setMargins((int) CommonUtils.convertDpToPx(getActivity(), 25f), 0, 0, 0);
            llViewConsultTreatments.addView(lx1, lx1lp);
            //row1 - label
            TextView tvi2 = new TextView(getActivity());
            tvi2.setText("Început la");
            tvi2.setTextColor(getResources().getColor(R.color.gray75));
            tvi2.setTextSize(16);
            CommonUtils.applyFontOnView(getActivity(), tvi2, "ChampagneLimousinesBold.ttf");
            tvi2.setSingleLine(true);
            LinearLayout.LayoutParams ilp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            ilp2.weight = 1f;
            lx1.addView(tvi2, ilp2);
            //row2 - start date
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(tr.dstart);
            TextView tvi3 = new TextView(getActivity());
            // The day is printed without padding. The month name comes from
            // LocalUtils.MONTH_NAMES, indexed by the zero-based Calendar month, so the array must
            // have 12 entries in Calendar order. Day 5 with month index 2 prints as "5", then
            // MONTH_NAMES[2], then the year.
            tvi3.setText(String.format(Locale.US, "%d %s %d",
                    calendar.get(Calendar.DAY_OF_MONTH),
                    LocalUtils.MONTH_NAMES[calendar.get(Calendar.MONTH)],
                    calendar.get(Calendar.YEAR)));
            tvi3.setTextColor(getResources().getColor(R.color.gray75));
            tvi3.setGravity(Gravity.RIGHT);
            tvi3.setTextSize(16);
            CommonUtils.applyFontOnView(getActivity(), tvi3, "ChampagneLimousinesBold.ttf");
            tvi3.setSingleLine(true);
            tvi3.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams ilp3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            ilp3.weight = 2f;
            lx1.addView(tvi3, ilp3);
        }
    }

    /**
     * Appends one investigation block: a dotted separator, an "Investigație" heading, and the name
     * indented by 25 dp of padding. When the result text is present, a result heading and the
     * indented result text follow.
     */
    private void addInvestigation(DBInvestigation in) {
        //separator dots
        View v = new View(getActivity());
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) CommonUtils.convertDpToPx(getActivity(), 3f));
        vlp.setMargins(0, (int) CommonUtils.convertDpToPx(getActivity(), 3f), 0, 0);
        llViewConsultInvestigations.addView(v, vlp);
        // The dotted background is set through the LocalUtils helper after the view is added.
        // addTreatment uses setBackgroundResource directly instead.
        LocalUtils.setViewBkg(v, getResources().getDrawable(R.drawable.bg_white_dots));

        //title invest/tratam
        TextView tvt = new TextView(getActivity());
        tvt.setSingleLine(true);
        tvt.setText("Investigație");
        tvt.setTextColor(getResources().getColor(R.color.main_active_color));
        tvt.setTextSize(16);
        // This params object is reused for the heading, the name and both result views. Each of
        // them therefore gets wrap-content size and a 5 dp top margin.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(0, (int) CommonUtils.convertDpToPx(getActivity(), 5f), 0, 0);
        CommonUtils.applyFontOnView(getActivity(), tvt, "ChampagneLimousinesBold.ttf");
        llViewConsultInvestigations.addView(tvt, tlp);

        //nume invest
        TextView tvi = new TextView(getActivity());
        tvi.setText(in.name);
        tvi.setTextColor(getResources().getColor(R.color.gray75));
        tvi.setTextSize(16);
        tvi.setPadding((int) CommonUtils.convertDpToPx(getActivity(), 25f), 0, 0, 0);
        CommonUtils.applyFontOnView(getActivity(), tvi, "ChampagneLimousinesBold.ttf");
        llViewConsultInvestigations.addView(tvi, tlp);

        //rezultat investigatie
        if (!TextUtils.isEmpty(in.text)) {
            //title rezultat
            TextView tvt1 = new TextView(getActivity());
            tvt1.setSingleLine(true);
            tvt1.setText("Rezultat investigație");
            tvt1.setTextColor(getResources().getColor(R.color.main_active_color));
            tvt1.setTextSize(16);
            CommonUtils.applyFontOnView(getActivity(), tvt1, "ChampagneLimousinesBold.ttf");
            llViewConsultInvestigations.addView(tvt1, tlp);

            //rez investigatie
            TextView tvi1 = new TextView(getActivity());
            tvi1.setText(in.text);
            tvi1.setTextColor(getResources().getColor(R.color.gray75));
            tvi1.setTextSize(16);
            tvi1.setPadding((int) CommonUtils.convertDpToPx(getActivity(), 25f), 0, 0, 0);
            CommonUtils.applyFontOnView(getActivity(), tvi1, "ChampagneLimousinesBold.ttf");
            llViewConsultInvestigations.addView(tvi1, tlp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request to hide the host's loading indicator waits 500 ms after every resume. The
        // listener is checked when the runnable runs, because the fragment may be detached during
        // that delay.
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
            // The cast enforces the host contract. A host that does not implement the interface
            // fails here with a message that names the activity.
            mListener = (OnViewConsultationFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnViewConsultationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops later clicks or the posted runnable from calling into a
        // departed activity, and the fragment no longer holds on to it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnViewConsultationFragmentInteractionListener {
        /**
         * Called by the back button; the host decides how to leave this screen.
         */
        void onFragmentBackPressed();

        void showFragmentLoading();

        void hideFragmentLoading();

        /**
         * Receives the id this fragment was created with, so the host can open the matching
         * editor.
         */
        void onConsultationEditClick(int consult_id);
    }

}
