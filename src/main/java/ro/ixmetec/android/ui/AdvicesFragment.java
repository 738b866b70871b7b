/*
 * Shows all advices of one category in a list, titled with the first advice's name. The category
 * id travels in the arguments bundle from newInstance to onCreate. onViewCreated then queries the
 * MainActivity's advice table for rows with that category and binds them to an AdvicesAdapter. The
 * host activity, cast in onAttach, handles back navigation and hides the loading indicator.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.List;

import ro.ixmetec.android.MainActivity;
import ro.ixmetec.android.R;
import ro.ixmetec.android.adapters.AdvicesAdapter;
import ro.ixmetec.android.dbmodels.DBAdvice;

public class AdvicesFragment extends Fragment {

    private static final String ARG_CAT_ID = "category_id";

    private OnAdvicesFragmentInteractionListener mListener;

    private int mCategoryId;

    private TextView tvAllBack;
    private ListView lvAdvices;

    private AdvicesAdapter mAdapter;
    private List<DBAdvice> mItems;

    public static AdvicesFragment newInstance(int category_id) {
        AdvicesFragment fragment = new AdvicesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CAT_ID, category_id);
        fragment.setArguments(args);
        return fragment;
    }

    public AdvicesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments mCategoryId stays 0, and the query below then looks up category 0.
            mCategoryId = getArguments().getInt(ARG_CAT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_advices, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        lvAdvices = (ListView) view.findViewById(R.id.lvAdvices);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack,
                "ChampagneLimousinesBold.ttf");
        tvAllBack.setTextSize(24);

        // queryForEq returns every advice whose category column equals the id, so id 2 selects all
        // rows stored with category 2.
        mItems = ((MainActivity) getActivity()).getDBHelper().getAdviceDB().queryForEq("category", mCategoryId);

        // With no matching rows the title, the back button listener and the adapter are all left
        // unset, and only the loading indicator is hidden.
        if (mItems != null && mItems.size() > 0) {

            tvAllBack.setText(mItems.get(0).name);

            btAllBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null)
                        mListener.onFragmentBackPressed();
                }
            });

            mAdapter = new AdvicesAdapter(getActivity(), mItems);
            lvAdvices.setAdapter(mAdapter);
        }


        // Called whether or not any advices were found.
        if (mListener != null)
            mListener.hideFragmentLoading();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException unless the activity implements the
            // interface.
            mListener = (OnAdvicesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAdvicesFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that back clicks after detach are skipped by the null check.
        mListener = null;
    }

    public interface OnAdvicesFragmentInteractionListener {

        void onFragmentBackPressed();
        void hideFragmentLoading();
    }


}
