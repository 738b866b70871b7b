/*
 * Shows one email field for account recovery, checks that it is non-empty and matches
 * LocalUtils.EMAIL_PATTERN, and hands the address to the hosting activity through
 * OnRecoverFragmentInteractionListener. The activity is bound as listener in onAttach and released
 * in onDetach, so every callback checks it for null first. Focus changes on the field slide the
 * email icon between the left edge and the right side of its frame, and the field's padding is
 * swapped to match. The frame and icon sizes are read lazily on focus, after layout, and
 * mEmailIsAnimated keeps the slide from repeating.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RecoverFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecoverFragment extends Fragment {
    /**
     * Measured width of flRecoverEmail and right edge of ivRecoverEmail, filled by
     * setupInitialPLefts; zero means not yet measured.
     */
    private int flPass1W = 0;
    private int imgPass1W;
    private int flPass1L = 0;

    /**
     * Hosting activity, set in onAttach and cleared in onDetach, so it is null outside that span.
     */
    private OnRecoverFragmentInteractionListener mListener;
    private ImageView ivRecoverEmail;
    private FrameLayout flRecoverEmail;
    private Handler mHandler = new Handler();
    private TextView tvAllBack;
    private Button btRecoverEmail;
    private EditText etRecoverEmail;
    /**
     * True while the icon sits on the right; it stops a refocus from restarting the slide and is
     * reset only when focus leaves an empty field.
     */
    private boolean mEmailIsAnimated = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment RecoverFragment.
     */
    public static RecoverFragment newInstance() {
        RecoverFragment fragment = new RecoverFragment();
        return fragment;
    }
    public RecoverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recover, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAllBack = (TextView) view.findViewById(R.id.tvAllBack);
        ImageButton btAllBack = (ImageButton) view.findViewById(R.id.btAllBack);
        etRecoverEmail = (EditText) view.findViewById(R.id.etRecoverEmail);
        btRecoverEmail = (Button) view.findViewById(R.id.btRecoverEmail);
        flRecoverEmail = (FrameLayout) view.findViewById(R.id.flRecoverEmail);
        ivRecoverEmail = (ImageView) view.findViewById(R.id.ivRecoverEmail);
        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRecoverEmail, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btRecoverEmail, "ChampagneLimousinesBold.ttf");
        tvAllBack.setText(getResources().getString(R.string.txt_recover_head));
        // Done or Go on the soft keyboard runs the same validation as tapping the button;
        // returning true consumes the action, and other actions fall through to default handling.
        etRecoverEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    btRecoverEmail.performClick();
                    return true;
                }
                return false;
            }
        });

        etRecoverEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Measurements are taken here rather than in onViewCreated because view widths are
                // zero until layout has run.
                setupInitialPLefts();
                if (hasFocus){
                    if (!mEmailIsAnimated) {
                        // The target x puts the icon's right edge 5 px inside the frame: with a
                        // 300 px frame and an icon ending at 40 px, x = 300 - 40 - 5 = 255. The
                        // padding then moves the wide inset to the right so text does not run
                        // under the icon.
                        ivRecoverEmail.animate().x(flPass1W - imgPass1W - 5).setDuration(500);
                        etRecoverEmail.setPadding((int) CommonUtils.convertDpToPx(getActivity(), 18), 0, (int) CommonUtils.convertDpToPx(getActivity(), 54), 0);
                        mEmailIsAnimated = true;
                    }

                } else if (!hasFocus && (TextUtils.isEmpty(etRecoverEmail.getText().toString()))){
                    mEmailIsAnimated = false;
                    ivRecoverEmail.animate().x(0).setDuration(500);
                    etRecoverEmail.setPadding((int) CommonUtils.convertDpToPx(getActivity(), 54), 0, (int) CommonUtils.convertDpToPx(getActivity(), 18), 0);
                }
            }
        });

        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFragmentBackPressed();
                }
            }
        });

        btRecoverEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is checked before the pattern, so each tap shows one alert and marks
                // the field with the error background.
                if (TextUtils.isEmpty(etRecoverEmail.getText().toString())){
                    LocalUtils.setViewBkg(etRecoverEmail, getResources().getDrawable(R.drawable.bg_inputs_error));
                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_email_empty));
                } else if (!LocalUtils.EMAIL_PATTERN.matcher(etRecoverEmail.getText().toString()).matches()){
                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_email_invalid));
                    LocalUtils.setViewBkg(etRecoverEmail, getResources().getDrawable(R.drawable.bg_inputs_error));
                } else {
                    // Restoring the normal background clears any earlier error marking before the
                    // address is handed on.
                    LocalUtils.setViewBkg(etRecoverEmail, getResources().getDrawable(R.drawable.bg_inputs));
                    onButtonPressed(etRecoverEmail.getText().toString());
                }
            }
        });

        // Tells the activity the view is ready so it can drop its loading indicator.
        if (mListener != null){
            mListener.hideFragmentLoading();
        }
    }

    private void setupInitialPLefts() {
        // Re-reads while either value is still zero, then keeps the first nonzero pair; getRight
        // gives the icon's right edge within its parent, which the slide target subtracts as a
        // width.
        if (flPass1W == 0 || imgPass1W == 0) {
            imgPass1W = ivRecoverEmail.getRight();
            flPass1W = flRecoverEmail.getWidth();
            flPass1L = flRecoverEmail.getLeft();
        }
    }

    public void onButtonPressed(String email) {
        if (mListener != null) {
            mListener.onRecoveryRequestClick(email);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the activity, rather than later at a callback.
            mListener = (OnRecoverFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRecoverFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnRecoverFragmentInteractionListener {
        void onFragmentBackPressed();
        void onRecoveryRequestClick(String resultEmail);
        void hideFragmentLoading();
    }

}
