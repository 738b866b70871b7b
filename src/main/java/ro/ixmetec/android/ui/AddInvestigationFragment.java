/*
 * Shows a form to add an investigation to a consultation or to edit an existing one, then hands
 * the filled record to the host activity. newInstance stores the consultation and investigation id
 * both in fields and in the arguments bundle. onCreate refills those fields from the bundle when
 * they are empty. onViewCreated then loads or creates the record and wires the buttons. An id
 * above zero selects edit mode and anything else selects add mode. The host activity, cast to the
 * listener interface in onAttach, receives the back, loading and save calls, and this fragment
 * itself writes nothing to the database.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;

import ro.ixmetec.android.R;
import ro.ixmetec.android.IxmeTec;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.LocalUtils;

public class AddInvestigationFragment extends Fragment  {

    private OnAddInvestigationFragmentInteractionListener mListener;

    private static final String CONSULTATION_ID = "consultation_id";
    private static final String INVESTIGATION_ID = "investigation_id";
    private int mInvestigationId;
    private DBConsultation mConsultation;
    private DBInvestigation mInvestigation;

    private TextView tvAllBack;
    private EditText etInvestigationName;
    private EditText etInvestigationText;
    private Button btInvestigationSave;
    private TextView tvInvestigationInfo;

    public AddInvestigationFragment() {
    }

    /**
     * The consultation must not be null, since its id is read into the arguments. Keeping it in a
     * field as well lets onCreate skip its database lookup when this same instance is used.
     */
    public static AddInvestigationFragment newInstance(DBConsultation consultation, int investigation_id) {
        AddInvestigationFragment fragment = new AddInvestigationFragment();
        fragment.mConsultation = consultation;
        fragment.mInvestigationId = investigation_id;
        Bundle args = new Bundle();
        args.putInt(CONSULTATION_ID, consultation.id);
        args.putInt(INVESTIGATION_ID, investigation_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (its empty constructor), the fragment takes both back from its arguments.
        if (mConsultation == null && getArguments() != null) {
            // queryForId yields null when no consultation has that id, and the investigation is
            // then linked to a null consultation further down.
            mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(getArguments().getInt(CONSULTATION_ID));
            mInvestigationId = getArguments().getInt(INVESTIGATION_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_investigation, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        etInvestigationName = (EditText) view.findViewById(R.id.etInvestigationName);
        etInvestigationText = (EditText) view.findViewById(R.id.etInvestigationText);
        btInvestigationSave = (Button) view.findViewById(R.id.btInvestigationSave);
        tvInvestigationInfo = (TextView) view.findViewById(R.id.tvInvestigationInfo);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etInvestigationName,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etInvestigationText,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btInvestigationSave,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvInvestigationInfo,
                "ChampagneLimousinesBold.ttf");

        // editing an existing investigation (id > 0)
        if (mInvestigationId > 0) {
            tvAllBack.setText("Editează investigație");
            btInvestigationSave.setText("Salvează modificările");

            // A stale or deleted id makes this lookup return null.
            mInvestigation = DatabaseHelper.getHelper(IxmeTec.getInstance())
                    .getInvestigationDB().queryForId(mInvestigationId);
            // On a missing record the method returns before either button gets a listener and
            // before hideFragmentLoading is called, leaving only the alert and the back request.
            if (mInvestigation == null) {

                LocalUtils.showAlertDialog(getActivity(), "Investigație invalidă!");
                if (mListener != null)
                    mListener.onFragmentBackPressed();
                return;
            }

            etInvestigationName.setText(mInvestigation.name);
            etInvestigationText.setText(mInvestigation.text);

        }
        else {
            tvAllBack.setText("Adaugă investigație");
            btInvestigationSave.setText("Salvează în jurnal");
            mInvestigation = new DBInvestigation();
        }
        // Both paths link the record to the current consultation and the loaded user and reset its
        // sync state. An edited investigation therefore counts as unsynced again, with is_sync 0
        // and no out_dts.
        mInvestigation.dconsultation = mConsultation;
        mInvestigation.duser = LocalUtils.LOADED_USER;
        mInvestigation.is_sync = 0;
        mInvestigation.out_dts = null;

        tvAllBack.setTextSize(24);

        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onFragmentBackPressed();
            }
        });

        btInvestigationSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is hidden only when some view holds focus, because the call needs
                // that view.
                if (getActivity().getCurrentFocus() != null) {
                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                }

                // Only the name is required, and an empty text field is accepted. A failed check
                // marks the name field with the error background and focuses it, leaving the
                // record untouched.
                if (TextUtils.isEmpty(etInvestigationName.getText().toString())) {
                    LocalUtils.showAlertDialog(getActivity(), "Numele investigației este obligatoriu!");
                    LocalUtils.setViewBkg(etInvestigationName, getResources().getDrawable(R.drawable.bg_inputs_error));
                    etInvestigationName.requestFocus();
                }
                else {
                    // Restores the normal background after an earlier failed attempt.
                    LocalUtils.setViewBkg(etInvestigationName, getResources().getDrawable(R.drawable.bg_inputs));

                    // Without an attached listener the click changes nothing, because the form
                    // values are copied into the record only inside this branch.
                    if (mListener != null) {

                        mInvestigation.name = etInvestigationName.getText().toString();
                        mInvestigation.text = etInvestigationText.getText().toString();
                        // in_dts is stamped on every save, so editing replaces the earlier
                        // timestamp with the current time.
                        mInvestigation.in_dts = Calendar.getInstance().getTime();
                        mInvestigation.temporary = 1;

                        mListener.onInvestigationSave(mInvestigation);
                    }
                }
            }
        });


        // Reached in add mode and in a successful edit to end the host's loading indicator.
        if (mListener != null)
            mListener.hideFragmentLoading();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the interface, or attaching fails with a
        // ClassCastException.
        try {
            mListener = (OnAddInvestigationFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach find no listener and are skipped by the
        // null checks.
        mListener = null;
    }

    /**
     * Implemented by the host activity, and onInvestigationSave receives the populated record with
     * temporary set to 1.
     */
    public interface OnAddInvestigationFragmentInteractionListener {

        void onFragmentBackPressed();
        void showFragmentLoading();
        void hideFragmentLoading();
        void onInvestigationSave(DBInvestigation investigation);
    }

}
