/*
 * Lists the distinct advice categories found in the advice table and reports the chosen category
 * id to the host activity. onViewCreated runs a grouped raw query through the MainActivity's
 * database helper and turns each result row into a CategoryModel. It then binds the list to an
 * AdvicesCatAdapter whose item clicks go to the listener. The host must be a MainActivity that
 * also implements the listener interface.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.ixmetec.android.MainActivity;
import ro.ixmetec.android.R;
import ro.ixmetec.android.adapters.AdvicesCatAdapter;
import ro.ixmetec.android.dbmodels.DBAdvice;
import ro.ixmetec.android.models.CategoryModel;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AdvicesCatFragment.OnAdvicesCatFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AdvicesCatFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AdvicesCatFragment extends Fragment {

    private OnAdvicesCatFragmentInteractionListener mListener;

    private TextView tvAdvicesCatTitle;
    private ListView lvAdicesCat;

    private AdvicesCatAdapter mAdapter;
    private List<CategoryModel> mCategories;

    public static AdvicesCatFragment newInstance() {
        AdvicesCatFragment fragment = new AdvicesCatFragment();
        return fragment;
    }

    public AdvicesCatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_advices_cat, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAdvicesCatTitle = (TextView) view.findViewById(R.id.tvHeaderT);
        lvAdicesCat = (ListView) view.findViewById(R.id.lvAdicesCat);

        CommonUtils.applyFontOnView(getActivity(), tvAdvicesCatTitle,
                "ChampagneLimousinesBold.ttf");

        tvAdvicesCatTitle.setText(getResources().getString(R.string.txt_advices));

        // The query returns one row per category, with column 0 holding the category value and
        // column 1 the largest name in it by SQL text ordering. For rows (1,"Cold"), (1,"Flu") and
        // (2,"Diet") the result is (1,"Flu") and (2,"Diet").
        QueryBuilder<DBAdvice, Integer> qb = ((MainActivity) getActivity()).getDBHelper().getAdviceDB().queryBuilder();
        qb.selectRaw("category", "MAX(name) AS name").distinct().groupBy("category");
        try {
            GenericRawResults<String[]> tmp = ((MainActivity) getActivity()).getDBHelper().getAdviceDB().queryRaw(qb.prepareStatementString());
            if (tmp != null) {
                mCategories = new ArrayList<>();
                for (String[] row : tmp) {
                    CategoryModel category = new CategoryModel();
                    // The category column must hold integer text, and the parsed value becomes the
                    // id passed on click.
                    category.id = Integer.valueOf(row[0]);
                    category.name = row[1];
                    mCategories.add(category);
                }

                mAdapter = new AdvicesCatAdapter(getActivity(), mCategories);
                lvAdicesCat.setAdapter(mAdapter);

                lvAdicesCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The bounds check ignores any position outside the adapter's items.
                        if (mListener != null && mAdapter != null && position < mAdapter.getCount())
                            mListener.onAdvicesCatClick(mAdapter.getItem(position).id);
                    }
                });
            }
        }
        catch (SQLException e) {
            // On a query failure no adapter is set and the list stays empty, but the loading
            // indicator is still hidden below.
            e.printStackTrace();
        }

        if (mListener != null)
            mListener.hideFragmentLoading();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching fails with a ClassCastException unless the activity implements the
            // interface.
            mListener = (OnAdvicesCatFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAdvicesCatFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks are skipped by the null check.
        mListener = null;
    }

    public interface OnAdvicesCatFragmentInteractionListener {

        void onFragmentBackPressed();
        void hideFragmentLoading();
        /**
         * category_id is the integer parsed from the category column of the grouped query.
         */
        void onAdvicesCatClick(int category_id);
    }

}
