/*
 * Shows an email-and-PIN login screen and passes user actions to the host activity through
 * OnLoginFragmentInteractionListener. The layout has one password field and a row of four
 * one-character fields. Focusing the password field hides it and shows the row, and every edit in
 * the row rebuilds the password field's text through updatePass, so the login click reads only
 * etLoginEmail and etLoginPassword. Focus changes also slide the email and password icons with 500
 * ms animations, using positions that setupInitialPLefts measures lazily. The listener is bound in
 * onAttach and cleared in onDetach, and each callback site checks it for null first.
 */
package ro.ixmetec.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

public class LoginFragment extends Fragment {

    /**
     * Starts true and is overwritten in onCreate from the arguments; onViewCreated, which the
     * lifecycle runs after onCreate, reads it to decide whether the header layout is shown.
     */
    private boolean mShowHead = true;

    private TextView tvAllBack;
    private EditText etLoginEmail;
    private EditText etLoginPassword;
    private EditText etLoginPass1;
    private EditText etLoginPass2;
    private EditText etLoginPass3;
    private EditText etLoginPass4;
    private Button btLoginForgot;
    private Button btLoginLogin;
    private RelativeLayout rlAllBack;
    private ImageView ivLoginEmail;
    private ImageView ivLoginPass;
    /**
     * Right edge of the email icon, measured at rest; zero means it has not been measured yet.
     */
    private int imgPass1W;

    private FrameLayout flLoginEmail;
    private FrameLayout flLoginPassword;
    /**
     * Width and left edge of the email frame, zero until measured; the password icon slides using
     * these same email-frame values.
     */
    private int flPass1W = 0;
    private int flPass1L = 0;

    /**
     * Delays the swap from the four-field row back to the single password field by 500 ms, the
     * same length as the icon animation.
     */
    private Handler mHandler = new Handler();

    private OnLoginFragmentInteractionListener mListener;

    private static final String ARG_SHOW_HEAD = "show_head";

    /**
     * showHead is kept in the arguments Bundle, so an instance the system rebuilds keeps it. An
     * instance created through the empty constructor alone shows the header.
     */
    public static LoginFragment newInstance(boolean showHead) {
        final LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_HEAD, showHead);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key falls back to true, so arguments without it still show the header.
            mShowHead = getArguments().getBoolean(ARG_SHOW_HEAD, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAllBack = (TextView)view.findViewById(R.id.tvAllBack);
        final ImageButton btAllBack = (ImageButton)view.findViewById(R.id.btAllBack);
        etLoginEmail = (EditText)view.findViewById(R.id.etLoginEmail);
        etLoginPassword = (EditText)view.findViewById(R.id.etLoginPassword);
        btLoginForgot = (Button)view.findViewById(R.id.btLoginForgot);
        btLoginLogin = (Button)view.findViewById(R.id.btLoginLogin);
        rlAllBack = (RelativeLayout)view.findViewById(R.id.rlAllBack);
        // GONE rather than INVISIBLE, so the header takes no space in the layout.
        if(!mShowHead) rlAllBack.setVisibility(View.GONE);

        ivLoginEmail = (ImageView)view.findViewById(R.id.ivLoginEmail);
        flLoginPassword = (FrameLayout)view.findViewById(R.id.flLoginPassword);
        etLoginPass1 = (EditText)view.findViewById(R.id.etLoginPass1);
        etLoginPass2 = (EditText)view.findViewById(R.id.etLoginPass2);
        etLoginPass3 = (EditText)view.findViewById(R.id.etLoginPass3);
        etLoginPass4 = (EditText)view.findViewById(R.id.etLoginPass4);
        ivLoginPass = (ImageView)view.findViewById(R.id.ivLoginPass);
        flLoginEmail = (FrameLayout)view.findViewById(R.id.flLoginEmail);

        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etLoginEmail, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etLoginPassword, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btLoginForgot, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btLoginLogin, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etLoginPass1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etLoginPass2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etLoginPass3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etLoginPass4, "ChampagneLimousinesBold.ttf");


        tvAllBack.setText(getResources().getString(R.string.txt_have_account));

        // These register focus and text listeners on the fields, so they must run after the
        // findViewById calls above have filled those fields.
        setupEmailView();
        setupPassView();

        //login keyboard listener
        etLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Go both go through performClick, so the keyboard runs the same
                // validation as a tap; returning true consumes the action, and any other action
                // returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    btLoginLogin.performClick();
                    return true;
                }
                return false;
            }
        });

        // The last field of the row gets the same keyboard handling, because while the row is
        // shown the password field is invisible and cannot receive the action.
        etLoginPass4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    btLoginLogin.performClick();
                    return true;
                }
                return false;
            }
        });

        btLoginLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    final String email = etLoginEmail.getText().toString();
                    final String password = etLoginPassword.getText().toString();

                    if(TextUtils.isEmpty(email)) {
                        //show error
                        LocalUtils.setViewBkg(etLoginEmail, getResources().getDrawable(R.drawable.bg_inputs_error));
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_email_empty));
                    } else {
                        LocalUtils.setViewBkg(etLoginEmail, getResources().getDrawable(R.drawable.bg_inputs));
                        if(!LocalUtils.EMAIL_PATTERN.matcher(email).matches()) {
                            LocalUtils.setViewBkg(etLoginEmail, getResources().getDrawable(R.drawable.bg_inputs_error));
                            LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_email_invalid));
                        } else {
                            LocalUtils.setViewBkg(etLoginEmail, getResources().getDrawable(R.drawable.bg_inputs));
                            if(TextUtils.isEmpty(password)) {
                                //show error
                                LocalUtils.setViewBkg(etLoginPassword, getResources().getDrawable(R.drawable.bg_inputs_error));
                                LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_password_empty));
                            } else {
                                // Any length other than exactly 4 takes this branch, longer input
                                // included; the password field's normal background is restored
                                // only when it is exactly 4.
                                if(password.length() != 4) {
                                    //show error
                                    LocalUtils.setViewBkg(etLoginPassword, getResources().getDrawable(R.drawable.bg_inputs_error));
                                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_password_too_short));
                                } else {
                                    LocalUtils.setViewBkg(etLoginPassword, getResources().getDrawable(R.drawable.bg_inputs));
                                    mListener.onLoginRequest(email, password);
                                }
                            }
                        }
                    }
                }
            }
        });

        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onFragmentBackPressed();
                }
            }
        });

        btLoginForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onForgotPassClick();
                }
            }
        });

        // Runs every time the view is created, after all listeners are wired, so the host can hide
        // its loading indicator.
        if(mListener != null) {
            mListener.hideFragmentLoading();
        }
    }

    private void setupPassView() {

        // On focus: show the row, move focus to the first digit, measure positions, then hide this
        // field while keeping its space. setupInitialPLefts must run before the animate call reads
        // flPass1W and imgPass1W. Example: a 300 px frame and an icon right edge of 40 send the
        // icon to x = 255.
        etLoginPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    flLoginPassword.setVisibility(View.VISIBLE);
                    etLoginPass1.requestFocus();
                    setupInitialPLefts();
                    v.setVisibility(View.INVISIBLE);
                    ivLoginPass.animate().x(flPass1W - imgPass1W - 5).setDuration(500);
                }
            }
        });

        etLoginPass1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed character moves focus on, and selectAll comes first so the next
                // keystroke replaces any character already in the next field; clearing the first
                // field moves nowhere, since no field comes before it.
                if(!TextUtils.isEmpty(s)) {
                    etLoginPass2.selectAll();
                    etLoginPass2.requestFocus();
                }
                // Every edit in any digit field rewrites the combined password, keeping
                // etLoginPassword in step with the row.
                updatePass();
            }
        });

        etLoginPass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying this field steps focus back one field; filling it advances to the next
                // field with its text selected.
                if(TextUtils.isEmpty(s)) {
                    etLoginPass1.requestFocus();
                } else {
                    etLoginPass3.selectAll();
                    etLoginPass3.requestFocus();
                }
                updatePass();
            }
        });

        etLoginPass3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)) {
                    etLoginPass2.requestFocus();
                } else {
                    etLoginPass4.selectAll();
                    etLoginPass4.requestFocus();
                }
                updatePass();
            }
        });

        etLoginPass4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last field has no next field, so it only steps back, and only when it is
                // emptied.
                if(TextUtils.isEmpty(s)) {
                    etLoginPass3.requestFocus();
                }
                updatePass();
            }
        });

        etLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!TextUtils.isEmpty(s)) {
                    if(s.length() > 3) {

                    }
                }
            }
        });
    }

    /**
     * Concatenates in field order, and empty fields add nothing: "1", "", "3", "4" gives "134",
     * which the login click rejects as length 3.
     */
    private void updatePass() {
        etLoginPassword.setText(etLoginPass1.getText().toString() +
                etLoginPass2.getText().toString() +
                etLoginPass3.getText().toString() +
                etLoginPass4.getText().toString());
    }

    private void setupInitialPLefts() {
        // Measures only while a value is still zero, for example when focus arrives before layout,
        // then keeps the first nonzero values. flPass1L is the target when the password icon
        // slides back.
        if(flPass1W == 0 || imgPass1W == 0) {
            imgPass1W = ivLoginEmail.getRight();
            flPass1W = flLoginEmail.getWidth();
            flPass1L = flLoginEmail.getLeft();
        }
    }

    /**
     * Stops the email icon from sliding again on repeated focus gains; it is reset only when the
     * email field loses focus while empty.
     */
    private boolean mEmailIsAnimated = false;
    private void setupEmailView() {
        etLoginEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Measured before the branch, so both the slide to the right and the slide back
                // have values.
                setupInitialPLefts();
                if(hasFocus) {
                    // Gaining email focus collapses the digit row, but only when it is showing and
                    // nothing has been typed in it.
                    hidePassIfNeeded();
                    if(!mEmailIsAnimated) {
                        ivLoginEmail.animate().x(flPass1W - imgPass1W - 5).setDuration(500);
                        // With the icon on the right, padding is 18dp left and 54dp right; the
                        // slide back swaps the two, keeping text clear of the icon on either side.
                        etLoginEmail.setPadding((int) CommonUtils.convertDpToPx(getActivity(), 18), 0,
                                (int) CommonUtils.convertDpToPx(getActivity(), 54), 0);
                        mEmailIsAnimated = true;
                    }
                } else if(!hasFocus && TextUtils.isEmpty(etLoginEmail.getText().toString())) {
                    mEmailIsAnimated = false;
                    ivLoginEmail.animate().x(0).setDuration(500);
                    etLoginEmail.setPadding((int)CommonUtils.convertDpToPx(getActivity(), 54), 0,
                            (int)CommonUtils.convertDpToPx(getActivity(), 18), 0);
                }
            }
        });
    }

    private void hidePassIfNeeded() {
        // Acts only while the row is showing (the password field is not visible) and the combined
        // password is empty. The icon slides back to flPass1L, and after 500 ms the row is hidden
        // and the field shown again. The runnable rechecks nothing, so digits typed during the
        // delay do not stop the swap.
        if(etLoginPassword.getVisibility() != View.VISIBLE && TextUtils.isEmpty(etLoginPassword.getText().toString())) {
            ivLoginPass.animate().x(flPass1L).setDuration(500);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flLoginPassword.setVisibility(View.GONE);
                    etLoginPassword.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try {
            mListener = (OnLoginFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoginFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes every callback after detach a no-op through the null
        // checks.
        mListener = null;
    }

    /**
     * Public entry for the host, for example after a rejected login. It needs the view, since the
     * fields are set in onViewCreated, and it marks only the email and combined password fields,
     * not the four digit fields.
     */
    public void setErrorState() {
        LocalUtils.setViewBkg(etLoginEmail, getResources().getDrawable(R.drawable.bg_inputs_error));
        LocalUtils.setViewBkg(etLoginPassword, getResources().getDrawable(R.drawable.bg_inputs_error));
    }

    /**
     * Implemented by the host activity. onLoginRequest receives only an email that passed the
     * pattern and a password of exactly four characters; hideFragmentLoading is called once per
     * view creation.
     */
    public interface OnLoginFragmentInteractionListener {
        public void onFragmentBackPressed();
        public void onLoginRequest(String email, String password);
        public void onForgotPassClick();
        public void hideFragmentLoading();
    }
}
