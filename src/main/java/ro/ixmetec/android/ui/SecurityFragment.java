/*
 * Runs the login screen, where the password is typed one character at a time into four separate
 * inputs and each change rebuilds a combined password field. Text watchers move focus forward when
 * a box gets text and back when it is emptied, and filling the fourth box presses the login
 * button. The login click accepts only a four-character combined value and hands it to the host
 * activity. The host returns false to reject it, which switches the inputs to error backgrounds.
 * The host is the listener set in onAttach and cleared in onDetach, so every callback checks it
 * for null first.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Security screen. The login.
 */
public class SecurityFragment extends Fragment {

    private Button btSecurityLogin;
    private Button btSecurityRecover;

    private EditText etSecurityPassword;
    private EditText etSecurityPass1;
    private EditText etSecurityPass2;
    private EditText etSecurityPass3;
    private EditText etSecurityPass4;

    /**
     * The host activity, cast in onAttach and set back to null in onDetach; each use is guarded
     * because clicks or delayed runnables can fire while the fragment is detached.
     */
    private OnSecurityFragmentInteractionListener mListener;

    public SecurityFragment() {
        // Required empty public constructor
    }

    /**
     * Passes no arguments bundle, so the fragment needs no saved state to rebuild itself.
     */
    public static SecurityFragment newInstance() {
        SecurityFragment fragment = new SecurityFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself; passing true would add it twice.
        return inflater.inflate(R.layout.fragment_security, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here rather than in onCreate, so these fields stay null until the
        // layout exists; the delayed runnable in onResume checks etSecurityPass1 for that reason.
        etSecurityPassword = (EditText) view.findViewById(R.id.etSecurityPassword);
        btSecurityRecover = (Button) view.findViewById(R.id.btSecurityRecover);
        btSecurityLogin = (Button) view.findViewById(R.id.btSecurityLogin);

        etSecurityPass1 = (EditText) view.findViewById(R.id.etSecurityPass1);
        etSecurityPass2 = (EditText) view.findViewById(R.id.etSecurityPass2);
        etSecurityPass3 = (EditText) view.findViewById(R.id.etSecurityPass3);
        etSecurityPass4 = (EditText) view.findViewById(R.id.etSecurityPass4);

        //Change font for all elements
        CommonUtils.applyFontOnView(getActivity(), etSecurityPassword, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSecurityRecover, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btSecurityLogin, "ChampagneLimousinesBold.ttf");

        CommonUtils.applyFontOnView(getActivity(), etSecurityPass1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etSecurityPass2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etSecurityPass3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etSecurityPass4, "ChampagneLimousinesBold.ttf");

        //When "done" or "go" is pressed, go to login
        etSecurityPassword.setImeActionLabel(getResources().getString(R.string.txt_login),
                EditorInfo.IME_ACTION_GO);
        // DONE and GO both go through the login button's click, so the length check and the host
        // call live in one place; any other action returns false and keeps the keyboard's default
        // handling.
        etSecurityPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean pressHandled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    btSecurityLogin.performClick();
                    pressHandled = true;
                }

                return pressHandled;
            }
        });


        //When "done" or "go" is pressed, validate the pass
        etSecurityPass4.setImeActionLabel(getResources().getString(R.string.txt_login),
                EditorInfo.IME_ACTION_GO);
        // The fourth box gets the same GO label and routing, so the keyboard action on the last
        // character also tries to log in.
        etSecurityPass4.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean pressHandled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    btSecurityLogin.performClick();
                    pressHandled = true;
                }

                return pressHandled;
            }
        });

        //Move focus between the pass inputs as symbols are inserted or deleted.
        //Also select whenever needed
        /**
         * Once text is inputed, just select the letter, requestFocus if a new view was entered
         */
        etSecurityPass1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //If text was added
                if (!TextUtils.isEmpty(s)) {
                    // Selecting all before moving focus means the next character typed replaces
                    // whatever the second box already holds instead of being appended to it. The
                    // first box has no backward branch because no box comes before it.
                    etSecurityPass2.selectAll();
                    etSecurityPass2.requestFocus();
                }

                // Runs on every change, deletions included, so the combined field always mirrors
                // the four boxes.
                updatePass();
            }
        });

        /**
         * Once text is inputed, just select the letter, requestFocus if a new view was entered
         */
        etSecurityPass2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //If text was removed / deleted
                if (TextUtils.isEmpty(s)) {
                    //Go back
                    etSecurityPass1.requestFocus();
                } else {
                    //If text was added
                    etSecurityPass3.selectAll();
                    // Clearing a box moves focus back but does not clear the previous box, so the
                    // user deletes one character per box.
                    etSecurityPass3.requestFocus();
                }

                updatePass();
            }
        });


        /**
         * Once text is inputed, just select the letter, requestFocus if a new view was entered
         */
        etSecurityPass3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //If text was removed / deleted
                if (TextUtils.isEmpty(s)) {
                    //Go back
                    etSecurityPass2.requestFocus();
                } else {
                    //If text was added
                    etSecurityPass4.selectAll();
                    etSecurityPass4.requestFocus();
                }

                updatePass();
            }
        });

        /**
         * Once text is inputed, just select the letter, requestFocus if a new view was entered
         */
        etSecurityPass4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The combined field is rebuilt before the click so the login handler reads the
                // newly typed fourth character. In the other order, the handler would still see
                // only the three earlier characters and reject them.
                updatePass();

                //If text was removed / deleted
                if (TextUtils.isEmpty(s)) {
                    //Go back
                    etSecurityPass3.requestFocus();
                } else {
                    //Try to log in
                    btSecurityLogin.performClick();
                }
            }
        });

        // The password check runs on the combined field, not on the four boxes, so the keyboard
        // action on that field and an auto-submit from the fourth box behave the same.
        btSecurityLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String password = etSecurityPassword.getText().toString();

                // For example, "12" (length 2) shows the error dialog and "1234" reaches the host;
                // an empty field fails both tests.
                if (TextUtils.isEmpty(password) || password.length() != 4) {
                    // The fragment can already be detached when this runs, and the dialog needs an
                    // Activity context.
                    if (getActivity() != null) {
                        //Show error
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_invalid_password));
                    }
                } else {
                    if (mListener != null) {
                        // A false return means the host rejected the password: loading is hidden,
                        // the combined field and all four boxes get error backgrounds, and focus
                        // returns to the first box so it can be retyped.
                        if (mListener.onSecurityFragmentButtonPress(password) == false) {

                            hideLoading();
                            //Set the error bkg to the input text
                            LocalUtils.setViewBkg(etSecurityPassword, getResources().getDrawable(R.drawable.bg_inputs_error));

                            setInputsBkg(true);

                            //Set the focus again to the first text
                            etSecurityPass1.requestFocus();

                        } else {

                            //Hide keyboard
                            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                                // A failure to hide the keyboard is only printed, so it cannot
                                // interrupt the successful login path.
                                try {
                                    CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                                } catch (Exception x) {
                                    x.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        btSecurityRecover.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onForgotPassClick();
                }
            }
        });

        //Hide the loading
        if (mListener != null) {
            // Tells the host the screen is built so it can remove its loading indicator.
            mListener.hideFragmentLoading();
        }
    }

    /**
     * Concatenates the boxes in order; for example "1", "2", "", "4" gives "124", which the login
     * click rejects because its length is 3.
     */
    private void updatePass() {
        //Combine the 4 inputs into the real password edittext
        etSecurityPassword.setText(etSecurityPass1.getText().toString() + etSecurityPass2.getText().toString()
                + etSecurityPass3.getText().toString() + etSecurityPass4.getText().toString());
    }

    /**
     * True puts the single-box error drawable on all four inputs, false puts back the normal one.
     */
    private void setInputsBkg (boolean is_error) {

        LocalUtils.setViewBkg(etSecurityPass1,
                is_error ?
                        getResources().getDrawable(R.drawable.bg_inputs_single_error)
                        : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etSecurityPass2,
                is_error ?
                        getResources().getDrawable(R.drawable.bg_inputs_single_error)
                        : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etSecurityPass3,
                is_error ?
                        getResources().getDrawable(R.drawable.bg_inputs_single_error)
                        : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etSecurityPass4,
                is_error ?
                        getResources().getDrawable(R.drawable.bg_inputs_single_error)
                        : getResources().getDrawable(R.drawable.bg_inputs_single));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is created on the main thread here, so the runnable later runs on that
        // thread too.
        Handler h = new Handler();

        // Waits 500 ms before focusing the first box and asking the host to open the keyboard; the
        // mListener check skips both if the fragment was detached during the wait.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mListener != null && etSecurityPass1 != null) {
                    etSecurityPass1.requestFocus();
                    mListener.showKeyboard(etSecurityPass1);
                }
            }
        }, 500);
    }

    /**
     * The same loading-hide call as at the end of onViewCreated, public so the host can call it
     * directly.
     */
    public void hideLoading() {
        if(mListener != null) {
            mListener.hideFragmentLoading();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; a failed cast is rethrown with a
            // message naming it.
            mListener = (OnSecurityFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecurityFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * onSecurityFragmentButtonPress returns false to reject the password and true to let the
     * fragment hide the keyboard; showKeyboard is called from the delayed focus in onResume.
     */
    public interface OnSecurityFragmentInteractionListener {
        boolean onSecurityFragmentButtonPress(String password);

        void onForgotPassClick();

        void hideFragmentLoading();

        void showKeyboard(EditText editText);
    }

}
