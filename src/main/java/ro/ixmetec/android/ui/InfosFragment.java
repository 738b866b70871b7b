/*
 * Shows one of two fixed texts, a disclaimer or an app info text, chosen by an int that
 * newInstance stores in the fragment arguments and onCreate reads back. onViewCreated finds the
 * views, sets fonts and the title, renders the chosen text as HTML, then asks the host to hide its
 * loading indicator. The host activity must implement OnInfosFragmentInteractionListener; onAttach
 * stores it and onDetach clears it, so the back button reaches the host only while attached.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

public class InfosFragment extends Fragment {

	private final static String ARG_INFO_TYPE = "INFO_TYPE";
	public final static int INFO_TYPE_DISCLAIMER = 1;
	public final static int INFO_TYPE_INFO = 2;
	
	/**
	 * Defaults to the disclaimer, and stays so when the fragment has no arguments.
	 */
	private int mInfoType = INFO_TYPE_DISCLAIMER;
	
	private TextView tvAllBack;
	private TextView tvInfos;

    private OnInfosFragmentInteractionListener mListener;

    public InfosFragment() {
        super();
    }

    public static InfosFragment newInstance(int info_type) {
    	InfosFragment fragment = new InfosFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INFO_TYPE, info_type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// Bundle.getInt yields 0 when the key is absent, and any value other than
        	// INFO_TYPE_DISCLAIMER selects the info texts below, so 0 or 7 both show the info
        	// screen.
        	mInfoType = getArguments().getInt(ARG_INFO_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infos, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
    	ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
    	tvInfos = (TextView) view.findViewById(R.id.tvInfos);
    	
    	CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
    	CommonUtils.applyFontOnView(getActivity(), tvInfos, "ChampagneLimousines.ttf");
    	
    	tvAllBack.setText(getResources().getString(mInfoType == INFO_TYPE_DISCLAIMER ? R.string.txt_button_disclaimer : R.string.txt_button_info));
    	tvAllBack.setTextSize(24);
    	
    	btAllBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListener != null) {
					mListener.onFragmentBackPressed();
				}
			}
		});
    	
    	// Html.fromHtml treats plain newlines as spaces, so each newline is first turned into
    	// three line breaks; text "A", newline, "B" is shown as A, two empty lines, then B.
    	tvInfos.setText(Html.fromHtml((mInfoType == INFO_TYPE_DISCLAIMER ? LocalUtils.APP_DISCLAIMER.replaceAll("\n", "<br/><br/><br/>") : LocalUtils.APP_INFO.replaceAll("\n", "<br/><br/><br/>"))));
    	
    	// The text is set by now, so the host is asked to hide its loading indicator.
    	if (mListener != null) {
    		mListener.hideFragmentLoading();
    	}
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here with a
            // ClassCastException that names it.
            mListener = (OnInfosFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInfosFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnInfosFragmentInteractionListener {
    	public void onFragmentBackPressed();
    	public void hideFragmentLoading();
    }

}
