/*
 * Shows a form for changing a four-character password, entered one character per box in three rows
 * of four: old, new and repeated new. A TextWatcher on every box moves focus forward when a
 * character is typed and back when the box is cleared, and it can cross from one row into the
 * next. After each change it copies the row's four characters, joined in order, into that row's
 * combined EditText. The save button checks only those combined fields. When every check passes it
 * gives the new password to the host activity through OnChangePasswordFragmentInteractionListener.
 * onAttach casts the activity to that listener and onDetach clears it, so every callback checks it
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

/**
 * Lifecycle order used here: onAttach stores the listener, onCreateView inflates the layout,
 * onViewCreated binds views and wires the watchers and buttons, and onDetach drops the listener.
 */
public class ChangePasswordFragment extends Fragment{

    /**
     * Combined fields, one per row. Each holds its four boxes joined in order and is rewritten by
     * updateOldPass, updateNewPass1 or updateNewPass2. The save handler reads only these, never
     * the boxes directly.
     */
    private EditText etChangePasswordOld, etChangePasswordNew, etChangePasswordRepeat;
    private Button btChangePasswordSave;
    private TextView tvAllBack, tvChangePasswordOld, tvChangePasswordNew, tvChangePasswordRepeat;
    /**
     * The host activity, set in onAttach and reset to null in onDetach. Each use is guarded so
     * clicks after detaching do nothing.
     */
    private OnChangePasswordFragmentInteractionListener mListener;
    /**
     * Boxes 1 to 4 in each row are joined in that order, so box 1 gives the first character of the
     * combined value.
     */
    private EditText etChangePasswordOld1, etChangePasswordOld2, etChangePasswordOld3, etChangePasswordOld4;
    private EditText etChangePasswordNew1, etChangePasswordNew2, etChangePasswordNew3, etChangePasswordNew4;
    private EditText etChangePasswordRepeat1, etChangePasswordRepeat2, etChangePasswordRepeat3, etChangePasswordRepeat4;


    /**
     * Creates the fragment with no arguments bundle; nothing in the fragment reads arguments.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    /**
     * The platform re-creates fragments through a public no-argument constructor, so this must
     * stay public and empty of required setup.
     */
    public ChangePasswordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       // attachToRoot is false because the fragment manager adds the returned view to the
       // container itself.
       return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each id must exist in fragment_change_password with the matching widget type. Otherwise
        // the cast throws, or findViewById returns null and a later call on the field throws.
        etChangePasswordOld         = (EditText) view.findViewById(R.id.etChangePasswordOld);
        etChangePasswordNew         = (EditText) view.findViewById(R.id.etChangePasswordNew);
        etChangePasswordRepeat      = (EditText) view.findViewById(R.id.etChangePasswordRepeat);
        btChangePasswordSave        = (Button) view.findViewById(R.id.btChangePasswordSave);
        tvAllBack                   = (TextView) view.findViewById(R.id.tvAllBack);
        // Kept local because it is used only to attach the back click listener below.
        ImageButton btAllBack       = (ImageButton) view.findViewById(R.id.btAllBack);
        tvChangePasswordOld         = (TextView) view.findViewById(R.id.tvChangePasswordOld);
        tvChangePasswordNew         = (TextView) view.findViewById(R.id.tvChangePasswordNew);
        tvChangePasswordRepeat      = (TextView) view.findViewById(R.id.tvChangePasswordRepeat);

        // single-digit inputs
        etChangePasswordOld1        = (EditText) view.findViewById(R.id.etChangePasswordOld1);
        etChangePasswordOld2        = (EditText) view.findViewById(R.id.etChangePasswordOld2);
        etChangePasswordOld3        = (EditText) view.findViewById(R.id.etChangePasswordOld3);
        etChangePasswordOld4        = (EditText) view.findViewById(R.id.etChangePasswordOld4);

        etChangePasswordNew1        = (EditText) view.findViewById(R.id.etChangePasswordNew1);
        etChangePasswordNew2        = (EditText) view.findViewById(R.id.etChangePasswordNew2);
        etChangePasswordNew3        = (EditText) view.findViewById(R.id.etChangePasswordNew3);
        etChangePasswordNew4        = (EditText) view.findViewById(R.id.etChangePasswordNew4);

        etChangePasswordRepeat1     = (EditText) view.findViewById(R.id.etChangePasswordRepeat1);
        etChangePasswordRepeat2     = (EditText) view.findViewById(R.id.etChangePasswordRepeat2);
        etChangePasswordRepeat3     = (EditText) view.findViewById(R.id.etChangePasswordRepeat3);
        etChangePasswordRepeat4     = (EditText) view.findViewById(R.id.etChangePasswordRepeat4);


        // Gives every label, combined field, box and the save button the same font asset, loaded
        // through the activity's context.
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordOld, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordNew, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordRepeat, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btChangePasswordSave, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvAllBack, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvChangePasswordOld, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvChangePasswordNew, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvChangePasswordRepeat, "ChampagneLimousinesBold.ttf");

        CommonUtils.applyFontOnView(getActivity(), etChangePasswordOld1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordOld2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordOld3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordOld4, "ChampagneLimousinesBold.ttf");

        CommonUtils.applyFontOnView(getActivity(), etChangePasswordNew1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordNew2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordNew3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordNew4, "ChampagneLimousinesBold.ttf");

        CommonUtils.applyFontOnView(getActivity(), etChangePasswordRepeat1, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordRepeat2, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordRepeat3, "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etChangePasswordRepeat4, "ChampagneLimousinesBold.ttf");

        // The header text view is reused as the screen title. setTextSize with a bare number is
        // read in scaled pixels.
        tvAllBack.setText(getResources().getString(R.string.txt_button_change_password));
        tvAllBack.setTextSize(24);

        btAllBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handed to the host; if the fragment is already detached the
                // tap is ignored.
                if(mListener != null) {
                    mListener.onFragmentBackPressed();
                }
            }
        });


        // Must run after every box above is bound, because each row's watchers also move focus
        // into boxes of the neighbouring rows.
        setupOldPass();
        setupNewPass1();
        setupNewPass2();

        btChangePasswordSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener attached the save tap does nothing at all, not even validation.
                if (mListener != null) {
                    // The offline check comes first and returns before any background changes, so
                    // error highlights from an earlier attempt stay as they were.
                    if (!CommonUtils.isOnline(getActivity())){
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_password_change_offline));
                        return;
                    }
                    // The length test covers the empty case too. For example, old boxes
                    // "1","2","","" give "12", length 2, so this branch marks the old row red.
                    if (TextUtils.isEmpty(etChangePasswordOld.getText().toString()) || etChangePasswordOld.getText().toString().length() < 4) {
                        LocalUtils.setViewBkg(etChangePasswordOld, getResources().getDrawable(R.drawable.bg_inputs_error));
                        setBkgOldPass(true);
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_old_password_too_short));
                    } else if (!TextUtils.equals(etChangePasswordOld.getText().toString(), LocalUtils.LOADED_USER.password)) {
                        LocalUtils.setViewBkg(etChangePasswordOld, getResources().getDrawable(R.drawable.bg_inputs_error));
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_incorrect_old_password));
                        setBkgOldPass(true);
                    } else if (TextUtils.isEmpty(etChangePasswordNew.getText().toString())) {
                        LocalUtils.setViewBkg(etChangePasswordNew, getResources().getDrawable(R.drawable.bg_inputs_error));
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_new_password_too_short));
                        setBkgOldPass(false);
                        setBkgNewPass1(true);
                        LocalUtils.setViewBkg(etChangePasswordOld, getResources().getDrawable(R.drawable.bg_inputs));
                    } else if (etChangePasswordNew.getText().toString().length() != 4) {
                        LocalUtils.setViewBkg(etChangePasswordNew, getResources().getDrawable(R.drawable.bg_inputs_error));
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_new_password_too_short));
                        LocalUtils.setViewBkg(etChangePasswordOld, getResources().getDrawable(R.drawable.bg_inputs));
                        setBkgOldPass(false);
                        setBkgNewPass1(true);
                    } else if (TextUtils.isEmpty(etChangePasswordRepeat.getText().toString())) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_retype_new_pass));
                        LocalUtils.setViewBkg(etChangePasswordRepeat, getResources().getDrawable(R.drawable.bg_inputs_error));
                        setBkgOldPass(false);
                        setBkgNewPass1(false);
                        setBkgNewPass2(true);
                        etChangePasswordRepeat1.selectAll();
                        etChangePasswordRepeat1.requestFocus();
                    } else if (etChangePasswordRepeat.getText().toString().length() != 4) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_new_password_too_short));
                        LocalUtils.setViewBkg(etChangePasswordOld, getResources().getDrawable(R.drawable.bg_inputs));
                        LocalUtils.setViewBkg(etChangePasswordNew, getResources().getDrawable(R.drawable.bg_inputs));
                        LocalUtils.setViewBkg(etChangePasswordRepeat, getResources().getDrawable(R.drawable.bg_inputs_error));
                        setBkgOldPass(false);
                        setBkgNewPass1(false);
                        setBkgNewPass2(true);
                        etChangePasswordRepeat1.requestFocus();
                    } else if (!TextUtils.equals(etChangePasswordNew.getText().toString(), etChangePasswordRepeat.getText().toString())) {
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R.string.err_password_doesnt_match));
                        LocalUtils.setViewBkg(etChangePasswordNew, getResources().getDrawable(R.drawable.bg_inputs));
                        LocalUtils.setViewBkg(etChangePasswordRepeat, getResources().getDrawable(R.drawable.bg_inputs_error));
                        LocalUtils.setViewBkg(etChangePasswordOld, getResources().getDrawable(R.drawable.bg_inputs));
                        setBkgOldPass(false);
                        setBkgNewPass1(true);
                        setBkgNewPass2(true);
                        etChangePasswordNew1.selectAll();
                        etChangePasswordNew1.requestFocus();
                    } else {
                        mListener.onChangePasswordRequest(etChangePasswordNew.getText().toString());
                    }
                }
            }
        });

        // Tells the host that the view is ready, so it can take down any loading indicator it
        // showed while this fragment opened.
        if(mListener != null){
            mListener.hideFragmentLoading();
        }

        // The Handler binds to the calling thread's looper, which is the UI thread in
        // onViewCreated, so the focus request runs on the UI thread 300 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                etChangePasswordOld1.requestFocus();
            }
        }, 300);


    }

    /**
     * Sets all four old-password boxes to the single-box error background when is_error is true,
     * and to the normal one otherwise. The combined field's background is set separately by the
     * caller.
     */
    private void setBkgOldPass(boolean is_error){
        LocalUtils.setViewBkg(etChangePasswordOld1, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordOld2, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordOld3, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordOld4, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
    }

    /**
     * Same as setBkgOldPass, for the four new-password boxes.
     */
    private void setBkgNewPass1(boolean is_error){
        LocalUtils.setViewBkg(etChangePasswordNew1, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordNew2, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordNew3, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordNew4, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
    }

    /**
     * Same as setBkgOldPass, for the four repeat boxes.
     */
    private void setBkgNewPass2(boolean is_error){
        LocalUtils.setViewBkg(etChangePasswordRepeat1, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordRepeat2, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordRepeat3, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
        LocalUtils.setViewBkg(etChangePasswordRepeat4, (is_error) ? getResources().getDrawable(R.drawable.bg_inputs_single_error) : getResources().getDrawable(R.drawable.bg_inputs_single));
    }

    /**
     * Wires the repeat row. Typing moves focus right, clearing moves it left, and clearing Repeat1
     * jumps back to the last box of the new row.
     */
    private void setupNewPass2(){
        etChangePasswordRepeat1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The target box's text is selected before it takes focus, so typing overwrites a
                // character that is already there instead of adding to it.
                if(!TextUtils.isEmpty(s)){
                    etChangePasswordRepeat2.selectAll();
                    etChangePasswordRepeat2.requestFocus();
                }else {
                    etChangePasswordNew4.selectAll();
                    etChangePasswordNew4.requestFocus();
                }
                // Rebuilt after every change, including deletions, so the combined field always
                // matches the four boxes at that moment.
                updateNewPass2();
            }
        });
        etChangePasswordRepeat2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordRepeat1.requestFocus();
                }else {
                    etChangePasswordRepeat3.selectAll();
                    etChangePasswordRepeat3.requestFocus();
                }
                updateNewPass2();
            }
        });
        etChangePasswordRepeat3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordRepeat2.requestFocus();
                }else {
                    etChangePasswordRepeat4.selectAll();
                    etChangePasswordRepeat4.requestFocus();
                }
                updateNewPass2();
            }
        });
        etChangePasswordRepeat4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Last box of the whole chain: typing keeps focus here, and only clearing moves it
                // left.
                if(TextUtils.isEmpty(s)){
                    etChangePasswordRepeat3.requestFocus();
                }
                updateNewPass2();

            }
        });


    }

    /**
     * Wires the new-password row with the same forward and back rules. Its ends link to Old4
     * behind it and Repeat1 ahead of it.
     */
    private void setupNewPass1(){
        etChangePasswordNew1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!TextUtils.isEmpty(s)){
                    etChangePasswordNew2.selectAll();
                    etChangePasswordNew2.requestFocus();
                }else {
                    // Clearing New1 goes back across rows to Old4 and selects its character so it
                    // can be overwritten.
                    etChangePasswordOld4.selectAll();
                    etChangePasswordOld4.requestFocus();
                }
                updateNewPass1();

            }
        });
        etChangePasswordNew2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordNew1.requestFocus();
                }else {
                    etChangePasswordNew3.selectAll();
                    etChangePasswordNew3.requestFocus();
                }
                updateNewPass1();

            }
        });
        etChangePasswordNew3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordNew2.requestFocus();
                }else {
                    etChangePasswordNew4.selectAll();
                    etChangePasswordNew4.requestFocus();
                }
                updateNewPass1();
            }
        });
        etChangePasswordNew4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordNew3.requestFocus();
                }else {
                    // A filled New4 moves on to the first repeat box, so the user can type all
                    // twelve characters in one run.
                    etChangePasswordRepeat1.selectAll();
                    etChangePasswordRepeat1.requestFocus();
                }
                updateNewPass1();

            }
        });


    }

    /**
     * Wires the old-password row. Old1 is the start of the chain, so clearing it moves focus
     * nowhere.
     */
    private void setupOldPass(){
        etChangePasswordOld1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // No else here: there is no box before Old1 to return to.
                if(!TextUtils.isEmpty(s)){
                    etChangePasswordOld2.selectAll();
                    etChangePasswordOld2.requestFocus();
                }
                updateOldPass();

            }
        });
        etChangePasswordOld2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordOld1.requestFocus();
                }else {
                    etChangePasswordOld3.selectAll();
                    etChangePasswordOld3.requestFocus();
                }
                updateOldPass();

            }
        });
        etChangePasswordOld3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordOld2.requestFocus();
                }else {
                    etChangePasswordOld4.selectAll();
                    etChangePasswordOld4.requestFocus();
                }
                updateOldPass();

            }
        });
        etChangePasswordOld4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s)){
                    etChangePasswordOld3.requestFocus();
                }else {
                    // A filled Old4 passes focus into the new-password row.
                    etChangePasswordNew1.selectAll();
                    etChangePasswordNew1.requestFocus();
                }
                updateOldPass();
            }
        });

    }

    /**
     * Joins the four old boxes in order. For example, "9","","3","1" gives "931", which the save
     * check rejects as shorter than four.
     */
    private void updateOldPass(){
        etChangePasswordOld.setText(etChangePasswordOld1.getText().toString() + etChangePasswordOld2.getText().toString() +
                etChangePasswordOld3.getText().toString() + etChangePasswordOld4.getText().toString());

    }

    /**
     * Joins the four new-password boxes in order into the combined field that the length and match
     * checks read.
     */
    private void updateNewPass1(){
        etChangePasswordNew.setText(etChangePasswordNew1.getText().toString() + etChangePasswordNew2.getText().toString() +
                etChangePasswordNew3.getText().toString() + etChangePasswordNew4.getText().toString());

    }

    /**
     * Joins the four repeat boxes in order. The result is compared with the combined new value
     * when saving.
     */
    private void updateNewPass2(){
        etChangePasswordRepeat.setText(etChangePasswordRepeat1.getText().toString() + etChangePasswordRepeat2.getText().toString() +
                etChangePasswordRepeat3.getText().toString() + etChangePasswordRepeat4.getText().toString());

    }

    /**
     * The host activity must implement OnChangePasswordFragmentInteractionListener. If it does
     * not, attaching fails at once with a ClassCastException whose message names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnChangePasswordFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChangePasswordFragmentInteractionListener");
        }
    }

    /**
     * Drops the activity reference so nothing calls into an activity the fragment no longer
     * belongs to.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Callbacks the host provides: the save request with the new password, back navigation, and
     * hiding a loading indicator once the view is set up.
     */
    public interface OnChangePasswordFragmentInteractionListener {
        public void onChangePasswordRequest(String newPassword);
        public void onFragmentBackPressed();
        public void hideFragmentLoading();

    }
}
