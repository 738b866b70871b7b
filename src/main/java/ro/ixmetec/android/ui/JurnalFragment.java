/*
 * Shows the signed-in user's saved consultations and appointments in one list, with two tab
 * buttons that swap which adapter the list shows and an empty-state panel that appears when the
 * current data set is empty. Both data sets are loaded from the local database as soon as the
 * fragment is created, before any view exists, and are attached to the list once the view is
 * built. Taps on the add buttons or on list rows go to the hosting activity through the listener
 * interface. A swipe-to-dismiss gesture deletes the swiped record and its reminders, then
 * re-selects the current tab to refresh the list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ro.ixmetec.android.MainActivity;
import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.adapters.AppointmentsAdapter;
import ro.ixmetec.android.adapters.ConsultsAdapter;
import ro.ixmetec.android.dbmodels.DBAppointment;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.ListViewSwipeGesture;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link JurnalFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JurnalFragment extends Fragment {

    private TextView tvJurnalTitle;
    private ImageButton btJurnalAdd;
    private Button btJurnalAppointmens;
    private Button btJurnalHistory;
    private LinearLayout llJurnalEmpty;
    private ListView lvJurnal;
    private TextView tvJurnalEmpty;
    private Button btJurnalAddEmpty;

    /**
     * Selected tab: 1 means consultations (left, history button) and 2 means appointments (right).
     * The value lives on the fragment instance, not the view, so a rebuilt view reopens on the
     * last tab.
     */
    private int mActiveTab = 1;

    /**
     * Public and true until the first onResume clears it; nothing in this class reads it.
     */
    public boolean isFirstRun = true;

    /**
     * Built by the refresh methods. Either may stay null if its query failed, in which case
     * selecting its tab shows only the empty panel.
     */
    private ConsultsAdapter mConsultsAdapter;
    private AppointmentsAdapter mAppointmentsAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so every use is null-checked for callbacks that
     * arrive while detached.
     */
    private OnJurnalFragmentInteractionListener mListener;
    /**
     * Kept so onDismiss can ask whether a gesture is still running before deleting.
     */
    private ListViewSwipeGesture mTouchListener;

    public static JurnalFragment newInstance() {
        JurnalFragment fragment = new JurnalFragment();
        return fragment;
    }

    public JurnalFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called with false because the list view does not exist yet. getActivity is already set
        // after onAttach, so the database queries can run here and fill both adapters early.
        refreshAppointments(false);
        refreshConsults(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jurnal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvJurnalTitle = (TextView) view.findViewById(R.id.tvJurnalTitle);
        btJurnalAdd = (ImageButton) view.findViewById(R.id.btJurnalAdd);
        btJurnalHistory = (Button) view.findViewById(R.id.btJurnalHistory);
        btJurnalAppointmens = (Button) view.findViewById(R.id.btJurnalAppointmens);
        tvJurnalEmpty = (TextView) view.findViewById(R.id.tvJurnalEmpty);
        btJurnalAddEmpty = (Button) view.findViewById(R.id.btJurnalAddEmpty);
        lvJurnal = (ListView) view.findViewById(R.id.lvJurnal);
        llJurnalEmpty = (LinearLayout) view.findViewById(R.id.llJurnalEmpty);

        CommonUtils.applyFontOnView(getActivity(), tvJurnalTitle, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btJurnalHistory, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btJurnalAppointmens, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvJurnalEmpty, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btJurnalAddEmpty, "ChampagneLimousinesBold.ttf");

        // Each tab button switches the list and rewrites the empty panel's prompt and button text
        // for that data set.
        btJurnalAppointmens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveRight();
                btJurnalAddEmpty.setText(getResources().getString(R.string.txt_button_add_appointment));
                tvJurnalEmpty.setText(getResources().getString(R.string.txt_empty_appointment));
            }
        });

        btJurnalHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveLeft();
                btJurnalAddEmpty.setText(getResources().getString(R.string.txt_button_add_consultatie));
                tvJurnalEmpty.setText(getResources().getString(R.string.txt_empty_consultatie));
            }
        });

        // Both add buttons pass -1 instead of a record id; row taps pass the real id of the tapped
        // record.
        btJurnalAddEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mActiveTab == 1) {
                        mListener.onAddConsultButtonClick(-1);
                    } else {
                        mListener.onAddAppointmentButtonClick(-1);
                    }
                }
            }
        });

        btJurnalAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mActiveTab == 1) {
                        mListener.onAddConsultButtonClick(-1);
                    } else {
                        mListener.onAddAppointmentButtonClick(-1);
                    }
                }
            }
        });

        // Applies the stored tab to the new view. The adapter chosen by the refresh calls in
        // onCreate is attached here.
        if (mActiveTab > 1) {
            setActiveRight();
        } else {
            setActiveLeft();
        }

        // The row's type, not the active tab, decides which callback runs, so the id always
        // matches the record kind.
        lvJurnal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    Object obj = lvJurnal.getAdapter().getItem(position);
                    if (obj instanceof DBAppointment) {
                        mListener.onAddAppointmentButtonClick(((DBAppointment) obj).id);
                    } else if (obj instanceof DBConsultation) {
                        mListener.onAddConsultButtonClick(((DBConsultation) obj).id);
                    }
                }
            }
        });

        // Dismiss mode makes the gesture report removed rows through swipeListener.onDismiss.
        mTouchListener = new ListViewSwipeGesture(lvJurnal, swipeListener, getActivity());
        mTouchListener.SwipeType = ListViewSwipeGesture.Dismiss;
        lvJurnal.setOnTouchListener(mTouchListener);

        // Tells the host the view is ready so it can hide its loading indicator.
        if (mListener != null) {
            mListener.hideFragmentLoading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFirstRun = false;
    }

    /**
     * Inactive tabs lose the arrow drawable and get 17dp bottom padding, while active tabs use
     * 15dp plus the arrow.
     */
    private void setInactiveLeft() {

        LocalUtils.setViewBkg(btJurnalHistory, getResources().getDrawable(R.drawable.bg_tab_inactiv_left));
        btJurnalHistory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btJurnalHistory.setPadding(0, (int)CommonUtils.convertDpToPx(getActivity(), 9), 0, (int)CommonUtils.convertDpToPx(getActivity(), 17));
    }

    private void setInactiveRight() {
        LocalUtils.setViewBkg(btJurnalAppointmens, getResources().getDrawable(R.drawable.bg_tab_inactiv_right));
        btJurnalAppointmens.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btJurnalAppointmens.setPadding(0, (int)CommonUtils.convertDpToPx(getActivity(), 9), 0, (int)CommonUtils.convertDpToPx(getActivity(), 17));
    }

    public int getActiveTab() {
        return mActiveTab;
    }

    /**
     * Selects the consultations tab: it styles both buttons, then attaches the consultations
     * adapter and shows the empty panel when that adapter has no rows. Both tab-select methods use
     * getResources and getActivity, so they must run while the fragment is attached.
     */
    private void setActiveLeft() {
        mActiveTab = 1;

        LocalUtils.setViewBkg(btJurnalHistory, getResources().getDrawable(R.drawable.bg_tab_activ_left));
        btJurnalHistory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arr_fill_down);
        btJurnalHistory.setPadding(0, (int)CommonUtils.convertDpToPx(getActivity(), 9), 0, (int)CommonUtils.convertDpToPx(getActivity(), 15));
        setInactiveRight();

        if (mConsultsAdapter != null) {
            lvJurnal.setAdapter(mConsultsAdapter);
            llJurnalEmpty.setVisibility(mConsultsAdapter.getCount() > 0 ? View.GONE: View.VISIBLE);
        } else {
            llJurnalEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of setActiveLeft for the appointments tab and adapter, with mActiveTab set to 2.
     */
    private void setActiveRight() {
        mActiveTab = 2;

        LocalUtils.setViewBkg(btJurnalAppointmens, getResources().getDrawable(R.drawable.bg_tab_activ_right));
        btJurnalAppointmens.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_arr_fill_down);
        btJurnalAppointmens.setPadding(0, (int)CommonUtils.convertDpToPx(getActivity(), 9), 0, (int)CommonUtils.convertDpToPx(getActivity(), 15));
        setInactiveLeft();

        if (mAppointmentsAdapter != null) {
            lvJurnal.setAdapter(mAppointmentsAdapter);
            llJurnalEmpty.setVisibility(mAppointmentsAdapter.getCount() > 0 ? View.GONE: View.VISIBLE);
        } else {
            llJurnalEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity must implement the listener. Otherwise attaching fails with a
     * ClassCastException whose message names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnJurnalFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnJurnalFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Lets the host open an add or edit screen (-1 from the add buttons, a record id from a row)
     * and show or hide a loading indicator around view setup and deletions.
     */
    public interface OnJurnalFragmentInteractionListener {
        void onAddConsultButtonClick(int consultId);
        void onAddAppointmentButtonClick(int appointmentId);
        void showFragmentLoading();
        void hideFragmentLoading();
    }

    /**
     * Reloads the appointments adapter from the database. With setToList true it also attaches the
     * new adapter, if the view exists. If the query returns null, the old adapter is kept.
     */
    public void refreshAppointments(boolean setToList) {
        try {
            QueryBuilder<DBAppointment, Integer> qb = ((MainActivity)getActivity()).getDBHelper().getAppointmentDB().queryBuilder();
            // Only rows of the current user that are not soft-deleted; rows marked is_deleted by a
            // swipe drop out here.
            qb.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_deleted", 0);
            // The false flag sorts descending, so the newest in_dts comes first.
            qb.orderBy("in_dts", false);

            List<DBAppointment> results = ((MainActivity)getActivity()).getDBHelper().getAppointmentDB().query(qb.prepare());
            if (results != null) {
                mAppointmentsAdapter = new AppointmentsAdapter(getActivity(), results);
                if (setToList && lvJurnal != null) {
                    lvJurnal.setAdapter(mAppointmentsAdapter);
                }
            }

            // This sets the shared empty panel from this query alone, whichever tab is showing; it
            // stays null-guarded because the first call runs before the view exists.
            if (llJurnalEmpty != null) {
                llJurnalEmpty.setVisibility((results == null || results.size() == 0) ? View.VISIBLE : View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();

            if (llJurnalEmpty != null) {
                llJurnalEmpty.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as refreshAppointments for the consultation table and adapter, with the same
     * filter, order and failure handling.
     */
    public void refreshConsults(boolean setToList) {
        try {
            QueryBuilder<DBConsultation, Integer> qb = ((MainActivity)getActivity()).getDBHelper().getConsultationDB().queryBuilder();
            qb.where().eq("user_id", LocalUtils.USER_ID).and().eq("is_deleted", 0);
            qb.orderBy("in_dts", false);

            List<DBConsultation> results = ((MainActivity)getActivity()).getDBHelper().getConsultationDB().query(qb.prepare());
            if (results != null) {
                mConsultsAdapter = new ConsultsAdapter(getActivity(), results);
                if (setToList && lvJurnal != null) {
                    lvJurnal.setAdapter(mConsultsAdapter);
                }
            }

            if (llJurnalEmpty != null) {
                llJurnalEmpty.setVisibility((results == null || results.size() == 0) ? View.VISIBLE : View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();

            if (llJurnalEmpty != null) {
                llJurnalEmpty.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks from the swipe gesture. Only the single tap and dismiss callbacks act, while the
     * swipe callbacks just log.
     */
    ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {

        @Override
        public void OnClickListView(final int position) {
            Log.d("Jurnal", "Click view pos: " + String.valueOf(position));
            if (mListener != null) {
                Object obj = lvJurnal.getAdapter().getItem(position);
                if (obj instanceof DBAppointment) {
                    mListener.onAddAppointmentButtonClick(((DBAppointment)obj).id);
                } else if (obj instanceof DBConsultation) {
                    mListener.onAddConsultButtonClick(((DBConsultation)obj).id);
                }
            }
        }

        // Empty body, so scrolling never loads more rows.
        @Override
        public void LoadDataForScroll(int count) {
        }

        @Override
        public void FullSwipeListView(final int position) {
            Log.d("Jurnal", "Full swipe view pos: " + String.valueOf(position));
        }

        @Override
        public void HalfSwipeListView(final int position) {
            Log.d("Jurnal", "Half swipe view pos: " + String.valueOf(position));
        }

        // Deletes the dismissed rows from whichever adapter the list holds. Nothing is deleted
        // while the gesture still reports it is in action.
        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
            if (mTouchListener == null || !mTouchListener.isInAction()) {

                if (mListener != null) {
                    mListener.showFragmentLoading();
                }

                Log.d("Jurnal", "Dismiss: " + reverseSortedPositions);
                // Positions arrive highest first, so removing one row does not shift the lower
                // positions still to be processed. For example, with [4, 1], row 4 is removed
                // before row 1, and index 1 still points at the intended row.
                for (int position : reverseSortedPositions) {
                    if (lvJurnal.getAdapter() instanceof ConsultsAdapter) {
                        DBConsultation consult = (DBConsultation) lvJurnal.getAdapter().getItem(position);
                        if (consult != null) {
                            // Before the row is deleted, the reminders tied to the consultation's
                            // treatments are cancelled so none fire for a deleted consultation.
                            LocalUtils.cancelAlarm(getActivity(), consult.dtreatments);

                            LocalUtils.resetTreatmentUpdate();

                            DatabaseHelper.getHelper(IxmeTec.getInstance()).deleteConsultation(consult);
                            ((ConsultsAdapter) lvJurnal.getAdapter()).removeItem(position);
                            ((ConsultsAdapter) lvJurnal.getAdapter()).notifyDataSetChanged();
                            // Clicking the tab re-runs setActiveLeft, which re-attaches the
                            // adapter and shows the empty panel if the last row was removed.
                            if (btJurnalHistory != null) {
                                btJurnalHistory.performClick();
                            }

                        }
                    } else if (lvJurnal.getAdapter() instanceof AppointmentsAdapter) {
                        DBAppointment appointment = (DBAppointment) lvJurnal.getAdapter().getItem(position);
                        if (appointment != null) {
                            LocalUtils.cancelAppointment(getActivity(), appointment);

                            LocalUtils.resetAppointmentUpdate();

                            // Unsynced appointments are deleted; synced ones are marked for deletion on the next sync
                            if (appointment.is_sync == 0) {
                                DatabaseHelper.getHelper(IxmeTec.getInstance()).getAppointmentDB().delete(appointment);
                            } else {
                                // The row is kept but hidden from the refresh query by is_deleted,
                                // and is_sync 0 flags the change as not yet sent.
                                appointment.is_deleted = 1;
                                appointment.is_sync = 0;
                                appointment.out_dts = null;
                                DatabaseHelper.getHelper(IxmeTec.getInstance()).getAppointmentDB().createOrUpdate(appointment);
                            }

                            ((AppointmentsAdapter) lvJurnal.getAdapter()).removeItem(position);
                            ((AppointmentsAdapter) lvJurnal.getAdapter()).notifyDataSetChanged();
                            // Same refresh as for consultations, re-selecting the appointments tab
                            // to update the empty panel.
                            if (btJurnalAppointmens != null) {
                                btJurnalAppointmens.performClick();
                            }
                        }
                    }
                }

                // Paired with showFragmentLoading above, so the host's indicator is hidden once
                // all positions are handled.
                if (mListener != null) {
                    mListener.hideFragmentLoading();
                }
            }
        }
    };
}
