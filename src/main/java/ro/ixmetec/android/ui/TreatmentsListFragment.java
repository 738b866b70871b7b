/*
 * Lists the treatments of one consultation from the local database through ORMLite and lets the
 * hosting activity open, add or remove them. The consultation comes from newInstance or, when the
 * system rebuilds the fragment, from its arguments. refreshAdapter queries the consultation's
 * non-deleted treatments for the current user, latest start first, into one adapter that is kept
 * across refreshes and view rebuilds. The activity must implement the listener interface, which
 * onAttach enforces. Taps, the add button and swipe-to-dismiss all report through that interface,
 * and swipe-to-dismiss also flags or deletes the treatment in the database.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.adapters.TreatmentsAdapter;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBTreatment;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.ListViewSwipeGesture;
import ro.ixmetec.android.utils.LocalUtils;

public class TreatmentsListFragment extends Fragment {
    private OnTreatmentsListFragmentInteractionListener mListener;
    public boolean isFirstRun = true;
    private TreatmentsAdapter mAdapter;
    private ListView lvTreatments;

    private TextView tvAllBack;
    private Button btTreatmentAdd;
    private static final String CONSULTATION_ID = "consultation_id";
    private DBConsultation mConsultation;

    /**
     * Created in onViewCreated, so it is null until the view exists; the callbacks ask it whether
     * a swipe is still in progress.
     */
    ListViewSwipeGesture mTouchListener;
    /**
     * Full and half swipes are only logged; only taps and completed dismisses change anything.
     */
    ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {
        public void FullSwipeListView(int position) {
            Log.d("TreatmentsList", "Full swipe view pos: " + String.valueOf(position));
        }

        public void HalfSwipeListView(int position) {
            Log.d("TreatmentsList", "Half swipe view pos: " + String.valueOf(position));
        }

        public void OnClickListView(int position) {
            if (mListener != null) {
                // A tap that arrives while the gesture is still moving is dropped, so finishing a
                // swipe does not also open the row.
                if (mTouchListener.isInAction())
                    return;
                else {
                    DBTreatment treat = mAdapter.getItem(position);
                    if (treat != null) {
                        mListener.showFragmentLoading();
                        // Opens an existing treatment by its id, where the add button passes -1
                        // instead.
                        mListener.onTreatmentItemAdd(mConsultation, treat.id);
                    }
                }
            }
        }

        public void LoadDataForScroll(int count) {
        }

        public void onDismiss(ListView view, int[] reverseSortedPositions) {
            // Unlike the tap handler, this one also tolerates a null gesture object.
            if (mTouchListener == null || !mTouchListener.isInAction()) {

                if (mListener != null)
                    mListener.showFragmentLoading();

                Log.d("TreatmentsList", "Dismiss: " + reverseSortedPositions);

                // The positions come in reverse sorted order, so removing one row never shifts the
                // ones still to handle: for {5, 2}, removing row 5 leaves row 2 where it was.
                for (int position : reverseSortedPositions) {
                    DBTreatment treatment = mAdapter.getItem(position);
                    if (treatment != null) {
                        // Flagged as deleted and unsynced, which the is_deleted = 0 filter in
                        // refreshAdapter then hides on the next query.
                        treatment.is_deleted = 1;
                        treatment.is_sync = 0;
                        treatment.out_dts = null;

                        // The treatment's alarm and stored alert are cleared before the row itself
                        // is touched.
                        LocalUtils.cancelAlarm(getActivity(), treatment);
                        DatabaseHelper.getHelper(IxmeTec.getInstance()).deleteTreatmentAlert(treatment);

                        // Rows with temporary > 0 are removed from the table outright; any other
                        // row is kept, saved with temporary = 1 and the flags set above.
                        if (treatment.temporary > 0)
                            DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().delete(treatment);
                        else {
                            treatment.temporary = 1;
                            DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().createOrUpdate(treatment);
                        }

                        // The adapter is updated per row, so the list changes without a new query.
                        mAdapter.removeItem(position);
                        mAdapter.notifyDataSetChanged();
                    }
                }


                if (mListener != null)
                    mListener.hideFragmentLoading();
            }
        }

    };

    /**
     * The consultation is held in a field and its id in the arguments bundle, from which a rebuilt
     * fragment reloads it. While it is null, refreshAdapter does nothing and the list stays empty.
     */
    public static TreatmentsListFragment newInstance(DBConsultation consultation) {
        TreatmentsListFragment fragment = new TreatmentsListFragment();
        fragment.mConsultation = consultation;
        Bundle args = new Bundle();
        args.putInt(CONSULTATION_ID, consultation.id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (its empty constructor), the fragment takes its consultation back from its arguments.
        if (mConsultation == null && getArguments() != null) {
            mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(getArguments().getInt(CONSULTATION_ID));
        }
        refreshAdapter();
    }

    /**
     * Builds the query and, on the first call, creates the adapter; later calls swap the items
     * into the same adapter so the list keeps its adapter. The adapter is attached only when the
     * ListView exists and has none. From onCreate the view is not built yet, so onViewCreated
     * attaches it later. Does nothing without a consultation.
     */
    public void refreshAdapter() {
        if (mConsultation == null)
            return;

        QueryBuilder<DBTreatment, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().queryBuilder();
        try {
            qb.where()
                    .eq("consultation_id", mConsultation.id).and()
                    .eq("is_deleted", 0).and()
                    .eq("user_id", LocalUtils.USER_ID);
            qb.orderBy("dstart", false);

            List<DBTreatment> items = DatabaseHelper.getHelper(IxmeTec.getInstance()).getTreatmentDB().query(qb.prepare());

            // A null result leaves the adapter and list unchanged.
            if (items != null) {
                if (mAdapter == null)
                    mAdapter = new TreatmentsAdapter(getActivity(), items);
                else {
                    mAdapter.setItems(items);
                    mAdapter.notifyDataSetChanged();
                }

                if (lvTreatments != null) {
                    if (lvTreatments.getAdapter() == null)
                        lvTreatments.setAdapter(mAdapter);
                }
            }
        } catch (SQLException e) {
            // A failed query is only printed; the list keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_treatments_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        lvTreatments = (ListView) view.findViewById(R.id.lvTreatments);
        btTreatmentAdd = (Button) view.findViewById(R.id.btTreatmentAdd);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btTreatmentAdd, "ChampagneLimousinesBold.ttf");

        tvAllBack.setTextSize(24);
        tvAllBack.setText(getResources().getString(R.string.txt_treatments_title));

        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onFragmentBackPressed();
            }
        });

        // On a rebuilt view (for example, back from the back stack) the adapter already exists and
        // the new ListView has none, so it is reattached. If no adapter exists yet, refreshAdapter
        // now sees lvTreatments and attaches it itself.
        if (mAdapter == null)
            refreshAdapter();
        else
            lvTreatments.setAdapter(mAdapter);

        // Same result as a tap reported by the swipe callbacks, but without the in-progress swipe
        // check.
        lvTreatments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    DBTreatment treat = mAdapter.getItem(position);
                    if (treat != null) {
                        mListener.showFragmentLoading();
                        mListener.onTreatmentItemAdd(mConsultation, treat.id);
                    }
                }
            }
        });

        btTreatmentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {

                    mListener.showFragmentLoading();
                    // -1 stands in for a treatment id when asking for a new treatment.
                    mListener.onTreatmentItemAdd(mConsultation, -1);
                }
            }
        });

        // The gesture works in dismiss mode, so a completed swipe ends in onDismiss above.
        mTouchListener = new ListViewSwipeGesture(lvTreatments, swipeListener, getActivity());
        mTouchListener.SwipeType = ListViewSwipeGesture.Dismiss;
        lvTreatments.setOnTouchListener(mTouchListener);

        // Ends the loading state once the view and its listeners are wired.
        if (mListener != null)
            mListener.hideFragmentLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        isFirstRun = false;


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a descriptive ClassCastException if the activity does not implement
            // the interface.
            mListener = (OnTreatmentsListFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTreatmentsListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; every callback here checks it for null, so late events after detach
        // do nothing.
        mListener = null;
    }

    public interface OnTreatmentsListFragmentInteractionListener {
        void showFragmentLoading();

        void hideFragmentLoading();

        void onFragmentBackPressed();

        void onTreatmentItemAdd(DBConsultation dbConsultation, int treatmentId);
    }

}
