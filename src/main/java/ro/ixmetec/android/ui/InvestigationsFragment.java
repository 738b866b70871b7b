/*
 * Lists the non-deleted investigations of one consultation for the current user, and lets the user
 * open one, add one or swipe one away. The consultation comes from newInstance or, when the system
 * rebuilds the fragment, from the database by the id in the arguments; refreshAdapter then queries
 * the investigation table into an adapter kept by the fragment, which onViewCreated attaches to
 * the list. Row clicks and the add button are handed to the host activity, which must implement
 * OnInvestigationsListFragmentInteraction and shows or hides a loading indicator around each
 * action, while swipe dismisses delete or mark rows in the database right here.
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
import ro.ixmetec.android.adapters.InvestigationsAdapter;
import ro.ixmetec.android.dbmodels.DBConsultation;
import ro.ixmetec.android.dbmodels.DBInvestigation;
import ro.ixmetec.android.utils.DatabaseHelper;
import ro.ixmetec.android.utils.ListViewSwipeGesture;
import ro.ixmetec.android.utils.LocalUtils;

public class InvestigationsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; every use checks it for null, so clicks and swipes
     * after detaching reach no host.
     */
    private OnInvestigationsListFragmentInteraction mListener;
    
    private TextView tvAllBack;
    private ListView lvInvestigations;
    private Button btInvestigationsAdd;
    
    private static final String CONSULTATION_ID = "consultation_id";
    private DBConsultation mConsultation;
    
    /**
     * Owned by the fragment rather than the view, so a recreated view gets the same adapter back
     * instead of a new query.
     */
    private InvestigationsAdapter mAdapter;
    

    public InvestigationsFragment() {
        super();
    }

    /**
     * The consultation is kept in a field, and its id in the arguments for a fragment the system
     * rebuilds. refreshAdapter does nothing while it is null.
     */
    public static InvestigationsFragment newInstance(DBConsultation consultation) {
    	InvestigationsFragment fragment = new InvestigationsFragment();
    	fragment.mConsultation = consultation;
    	Bundle args = new Bundle();
    	args.putInt(CONSULTATION_ID, consultation.id);
    	fragment.setArguments(args);
    	
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made by newInstance already has the consultation, so the lookup runs only for
        // one the system rebuilt from its arguments.
        if (mConsultation == null && getArguments() != null) {
            // If no row has that id, ORMLite's queryForId returns null, refreshAdapter then does
            // nothing and the list stays empty.
            mConsultation = DatabaseHelper.getHelper(IxmeTec.getInstance()).getConsultationDB().queryForId(getArguments().getInt(CONSULTATION_ID));
        }
        
        // No view exists yet, so this call only builds the adapter; attaching it to the list waits
        // for onViewCreated.
        refreshAdapter();
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_investigations, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
    	ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
    	lvInvestigations = (ListView) view.findViewById(R.id.lvInvestigations);
    	btInvestigationsAdd = (Button) view.findViewById(R.id.btInvestigationsAdd);
    	
    	CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
    	CommonUtils.applyFontOnView(getActivity(), btInvestigationsAdd, "ChampagneLimousinesBold.ttf");
    	
    	tvAllBack.setTextSize(24);
    	tvAllBack.setText(getResources().getString(R.string.txt_investigations_title));
    	
    	btAllBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListener != null) {
					mListener.onFragmentBackPressed();
				}
			}
		});
    	// When onCreate built no adapter, for example after an SQLException, the query is retried
    	// now that the list exists; otherwise the kept adapter is attached directly.
    	if (mAdapter == null) {
    		refreshAdapter();
        }
        else {
        	lvInvestigations.setAdapter(mAdapter);
        }
    	
    	lvInvestigations.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (mListener != null) {
		    		// The adapter's item at the tapped position; a null item is ignored.
		    		DBInvestigation investigation = mAdapter.getItem(position);
		    		if (investigation != null) {
		    			mListener.showFragmentLoading();
		    			mListener.onInvestigationItemAdd(mConsultation, investigation.id);
		    		}
		    	}
			}
		});
		
    	btInvestigationsAdd.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListener != null) {
					mListener.showFragmentLoading();
		    		// Passes -1 where a row click passes that row's investigation id.
		    		mListener.onInvestigationItemAdd(mConsultation, -1);
				}
			}
		});
    	
    	// The detector watches touches on the list in Dismiss mode and reports through
    	// swipeListener, which is built with the fragment, before this runs.
    	ListViewSwipeGesture touchListener = new ListViewSwipeGesture(lvInvestigations, swipeListener, getActivity());
        touchListener.SwipeType = ListViewSwipeGesture.Dismiss;
        lvInvestigations.setOnTouchListener(touchListener);
    	
    	if (mListener != null) {
    		mListener.hideFragmentLoading();
    	}
    	
    }
    
    ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {

    	// Full and half swipes are only logged; they change no data.
    	@Override
        public void FullSwipeListView(int position) {
            Log.d("InvestigationsList", "Full swipe view pos: " + String.valueOf(position));
        }

        @Override
        public void HalfSwipeListView(int position) {
        	Log.d("InvestigationsList", "Half swipe view pos: " + String.valueOf(position));
        }

        @Override
        public void LoadDataForScroll(int count) {
            
        }

        @Override
        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        	
        	if (mListener != null) {
        		mListener.showFragmentLoading();
        	}
        	
        	Log.d("InvestigationsList", "Dismiss: " + reverseSortedPositions);
        	
            // Each position is removed from the adapter inside the loop, so the remaining
            // positions stay valid only if the array runs from highest to lowest, as with 5 then
            // 2.
            int i = 0;
            while(i < reverseSortedPositions.length) {
            	int position = reverseSortedPositions[i];
            	DBInvestigation investigation = mAdapter.getItem(position);
            	if (investigation != null) {
            		investigation.is_deleted = 1;
            		investigation.is_sync = 0;
            		investigation.out_dts = null;
            		// Rows with temporary above 0 are deleted from the table outright.
            		if (investigation.temporary > 0) { //not sync
            			DatabaseHelper.getHelper(IxmeTec.getInstance()).getInvestigationDB().delete(investigation);
            		}
            		else {
            			// Any other row is kept with is_deleted 1, is_sync 0, temporary 1 and
            			// out_dts cleared; a row with temporary 0 thus ends as temporary 1, and
            			// the is_deleted 0 filter in refreshAdapter hides it from later lists.
            			investigation.temporary = 1;
            			DatabaseHelper.getHelper(IxmeTec.getInstance()).getInvestigationDB().createOrUpdate(investigation);
            		}
            		// The in-memory list is updated row by row without a new query, and a null
            		// item leaves the adapter unchanged.
            		mAdapter.removeItem(position);
            		mAdapter.notifyDataSetChanged();
            	}
            	i++;
            	
            }
            
            if (mListener != null) {
        		mListener.hideFragmentLoading();
        	}
            
        }

        // Same action as a normal row click: open the investigation at this position for its
        // consultation.
        @Override
        public void OnClickListView(int position) {
        	if (mListener != null) {
        		DBInvestigation investigation = mAdapter.getItem(position);
        		if (investigation != null) {
        			mListener.showFragmentLoading();
        			mListener.onInvestigationItemAdd(mConsultation, investigation.id);
        		}
        	}
        }
    };
    
    
    /**
     * Loads investigations matching the consultation id, is_deleted 0 and LocalUtils.USER_ID. The
     * first successful call creates the adapter and later calls swap its items and notify the
     * list. An SQLException is only printed, leaving the current items in place.
     */
    public void refreshAdapter() {
    	if (mConsultation != null) {
    		QueryBuilder<DBInvestigation, Integer> qb = DatabaseHelper.getHelper(IxmeTec.getInstance()).getInvestigationDB().queryBuilder();
            try {
    			qb.where().eq("consultation_id", mConsultation.id)
    			          .and().eq("is_deleted", 0)
    			          .and().eq("user_id", LocalUtils.USER_ID);
    			
    			List<DBInvestigation> items = DatabaseHelper.getHelper(IxmeTec.getInstance()).getInvestigationDB().query(qb.prepare());
    			if (items != null) {
    				if (mAdapter == null) {
    					mAdapter = new InvestigationsAdapter(getActivity(), items);
    	            }
    	            else {
    	            	mAdapter.setItems(items);
    	            	mAdapter.notifyDataSetChanged();
    	            }
    				// The list is null before onViewCreated, and one that already has an adapter
    				// is left alone, since setItems has updated it.
    				if (lvInvestigations != null) {
    					if (lvInvestigations.getAdapter() == null) {
    	    				lvInvestigations.setAdapter(mAdapter);
    	    			}
    				}
    			}
            } catch (SQLException e) {
    			e.printStackTrace();
    		}
    		
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here with a
            // ClassCastException that names it.
            mListener = (OnInvestigationsListFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInvestigationsListFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnInvestigationsListFragmentInteraction {
    	public void onFragmentBackPressed();
    	public void onInvestigationItemAdd(DBConsultation consultation, int investigationId);
    	public void showFragmentLoading();
    	public void hideFragmentLoading();
    }

}
