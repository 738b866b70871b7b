/*
 * Registration screen that collects an email and a four-character password typed twice, checks
 * them when the continue button is pressed, and hands the email and password to the host activity
 * through its listener interface. Each password row has a plain field that, on focus, hides itself
 * and opens a frame of four boxes. Text watchers move focus between the boxes and join their
 * contents back into the hidden plain field, and that field is what validation reads. Icon slide
 * targets come from view sizes measured on first focus. The host activity must implement the
 * listener, or onAttach throws.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;
import ro.ixmetec.android.utils.LocalUtils;

public class RegisterFragment extends Fragment {

    private TextView tvRegisterStep1;
    private TextView tvRegisterStep2;
    private EditText etRegisterEmail;
    private EditText etRegisterPassword1;
    private EditText etRegisterPassword2;
    private TextView tvRegisterHint;
    private Button btRegisterLogin;
    private OnRegisterFragmentInteractionListener mListener;
    private FrameLayout flRegisterEmail;
    private FrameLayout flRegisterPass1;
    private ImageView ivRegisterPass1;
    private EditText etRegisterPass11;
    private EditText etRegisterPass12;
    private EditText etRegisterPass13;
    private EditText etRegisterPass14;
    private ImageView ivRegisterEmail1;
    private ImageView ivRegisterPass2;
    private EditText etRegisterPass21;
    private EditText etRegisterPass22;
    private EditText etRegisterPass23;
    private EditText etRegisterPass24;
    private FrameLayout flRegisterPass2;

    /**
     * Right edge of ivRegisterPass1 in pixels, read lazily by setupInitialPLefts; 0 means not
     * measured yet. Together with flPass1W it gives the slide target flPass1W - imgPass1W - 5 used
     * by all three icons, e.g. a 300 px frame and an icon ending at 40 px give x = 255.
     */
    private int imgPass1W;
    /**
     * Width of the first password frame; it is taken as the width of the email and second-password
     * rows too, so all three icons slide to the same x.
     */
    private int flPass1W = 0;
    /**
     * Left edge of the email frame; a collapsing password row slides its icon back to this x.
     */
    private int flPass1L = 0;
    /**
     * Runs the delayed view swaps that finish a row collapse after its 500 ms icon animation.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by the four first-row boxes, so moving focus into any of them collapses the second
     * row if it is open and still empty.
     */
    private View.OnFocusChangeListener mOnPass1FocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus does nothing here; collapsing is driven only by another field gaining
            // focus.
            if (hasFocus) {
                hidePass2IfNeeded();
            }
        }
    };
    /**
     * True while the email icon sits at the right end; it stops repeated focus events from
     * restarting the slide and resetting the padding.
     */
    private boolean mEmailIsAnimated = false;
    private Button btRegisterContinue;
    private TextView tvRegisterTitle;

    /**
     * Takes no arguments, so the fragment carries no state in its arguments bundle.
     */
    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    /**
     * Joins the four first-row boxes into the hidden plain field, e.g. "1","2","","" becomes "12".
     * The setText fires that field's own watcher, which may enable and focus the confirm field.
     */
    private void updatePass1() {
        etRegisterPassword1.setText(etRegisterPass11.getText().toString()
                + etRegisterPass12.getText().toString()
                + etRegisterPass13.getText().toString()
                + etRegisterPass14.getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity, font loading and resource lookups below cannot run, so setup stops
        // early.
        if (view == null || getActivity() == null) {
            return;
        }
        tvRegisterTitle = (TextView) view.findViewById(R.id.tvRegisterTitle);
        tvRegisterStep1 = (TextView) view.findViewById(R.id.tvRegisterStep1);
        tvRegisterStep2 = (TextView) view.findViewById(R.id.tvRegisterStep2);
        etRegisterEmail = (EditText) view.findViewById(R.id.etRegisterEmail);
        etRegisterPassword1 = (EditText) view.findViewById(R.id.etRegisterPassword1);
        etRegisterPassword2 = (EditText) view.findViewById(R.id.etRegisterPassword2);
        tvRegisterHint =  (TextView) view.findViewById(R.id.tvRegisterHint);
        btRegisterLogin = (Button) view.findViewById(R.id.btRegisterLogin);
        btRegisterContinue = (Button) view.findViewById(R.id.btRegisterContinue);
        flRegisterPass1 = (FrameLayout) view.findViewById(R.id.flRegisterPass1);
        ivRegisterPass1 = (ImageView) view.findViewById(R.id.ivRegisterPass1);
        etRegisterPass11 = (EditText) view.findViewById(R.id.etRegisterPass11);
        etRegisterPass12 = (EditText) view.findViewById(R.id.etRegisterPass12);
        etRegisterPass13 = (EditText) view.findViewById(R.id.etRegisterPass13);
        etRegisterPass14 = (EditText) view.findViewById(R.id.etRegisterPass14);
        ivRegisterEmail1 = (ImageView) view.findViewById(R.id.ivRegisterEmail1);
        flRegisterEmail = (FrameLayout) view.findViewById(R.id.flRegisterEmail);
        flRegisterPass2 = (FrameLayout) view.findViewById(R.id.flRegisterPass2);
        ivRegisterPass2 = (ImageView) view.findViewById(R.id.ivRegisterPass2);
        etRegisterPass21 = (EditText) view.findViewById(R.id.etRegisterPass21);
        etRegisterPass22 = (EditText) view.findViewById(R.id.etRegisterPass22);
        etRegisterPass23 = (EditText) view.findViewById(R.id.etRegisterPass23);
        etRegisterPass24 = (EditText) view.findViewById(R.id.etRegisterPass24);

        // The same font is applied to every input, including the hidden plain fields, so a field
        // looks the same whether it is shown as one field or as four boxes.
        CommonUtils.applyFontOnView(getActivity(), tvRegisterHint,
                "ChampagneLimousinesBoldItalic.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvRegisterTitle,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvRegisterStep1,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), tvRegisterStep2,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterEmail,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPassword1,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass11,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass12,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass13,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass14,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPassword2,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass21,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass22,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass23,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), etRegisterPass24,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btRegisterContinue,
                "ChampagneLimousinesBold.ttf");
        CommonUtils.applyFontOnView(getActivity(), btRegisterLogin,
                "ChampagneLimousinesBold.ttf");

        // The focus and text listeners are registered only after every view field above is bound,
        // because the listeners read those fields.
        setupPass1();
        setupEmailView();
        setupPass2();

        // Checks run in a fixed cascade: empty email, email pattern, empty password, password
        // length, then matching confirmation. The first failure marks the inputs with the error
        // background, shows one alert, focuses the field and stops. Each stage that passes
        // restores the normal background before the next check, so fixing one field clears its red
        // state.
        btRegisterContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etRegisterEmail.getText().toString())) {
                    LocalUtils.setViewBkg(etRegisterEmail, getResources().getDrawable(R
                            .drawable.bg_inputs_error));
                    LocalUtils.showAlertDialog(getActivity(), getResources().getString(R
                            .string.err_email_empty));
                    etRegisterEmail.requestFocus();
                } else {
                    LocalUtils.setViewBkg(etRegisterEmail, getResources().getDrawable(R.drawable
                            .bg_inputs));
                    // The email is matched against the shared LocalUtils pattern only once it is
                    // known to be non-empty, so an empty field gets its own message.
                    if (!LocalUtils.EMAIL_PATTERN.matcher(etRegisterEmail.getText().toString())
                            .matches()) {
                        LocalUtils.setViewBkg(etRegisterEmail, getResources().getDrawable(R
                                .drawable.bg_inputs_error));
                        LocalUtils.showAlertDialog(getActivity(), getResources().getString(R
                                .string.err_email_invalid));
                        etRegisterEmail.requestFocus();
                    } else {
                        LocalUtils.setViewBkg(etRegisterEmail, getResources().getDrawable(R
                                .drawable
                                .bg_inputs));
                        // The value checked is the joined text in the hidden field, so all four
                        // boxes must be empty for this branch to fire.
                        if (TextUtils.isEmpty(etRegisterPassword1.getText().toString())) {
                            LocalUtils.showAlertDialog(getActivity(), getResources().getString(R
                                    .string.err_password_empty));
                            LocalUtils.setViewBkg(etRegisterPassword1, getResources()
                                    .getDrawable(R.drawable.bg_inputs_error));
                            // The individual boxes use the single-box error drawable, while the
                            // plain field uses the wide one, so both forms of the row show the
                            // error.
                            LocalUtils.setViewBkg(etRegisterPass11, getResources().getDrawable(R
                                    .drawable.bg_inputs_single_error));
                            LocalUtils.setViewBkg(etRegisterPass12, getResources().getDrawable(R
                                    .drawable.bg_inputs_single_error));
                            LocalUtils.setViewBkg(etRegisterPass13, getResources().getDrawable(R
                                    .drawable.bg_inputs_single_error));
                            LocalUtils.setViewBkg(etRegisterPass14, getResources().getDrawable(R
                                    .drawable.bg_inputs_single_error));
                            etRegisterPassword1.requestFocus();
                        } else {
                            LocalUtils.setViewBkg(etRegisterPassword1, getResources()
                                    .getDrawable(R.drawable.bg_inputs));
                            LocalUtils.setViewBkg(etRegisterPass11, getResources().getDrawable(R
                                    .drawable.bg_inputs_single));
                            LocalUtils.setViewBkg(etRegisterPass12, getResources().getDrawable(R
                                    .drawable.bg_inputs_single));
                            LocalUtils.setViewBkg(etRegisterPass13, getResources().getDrawable(R
                                    .drawable.bg_inputs_single));
                            LocalUtils.setViewBkg(etRegisterPass14, getResources().getDrawable(R
                                    .drawable.bg_inputs_single));
                            // Only a length of exactly four passes. "12" or "12345" both fail here
                            // and both show the too-short message.
                            if (etRegisterPassword1.getText().toString().length() != 4) {
                                LocalUtils.setViewBkg(etRegisterPassword1, getResources()
                                        .getDrawable(R.drawable.bg_inputs_error));
                                LocalUtils.setViewBkg(etRegisterPass11, getResources().getDrawable(R
                                        .drawable.bg_inputs_single_error));
                                LocalUtils.setViewBkg(etRegisterPass12, getResources().getDrawable(R
                                        .drawable.bg_inputs_single_error));
                                LocalUtils.setViewBkg(etRegisterPass13, getResources().getDrawable(R
                                        .drawable.bg_inputs_single_error));
                                LocalUtils.setViewBkg(etRegisterPass14, getResources().getDrawable(R
                                        .drawable.bg_inputs_single_error));
                                LocalUtils.showAlertDialog(getActivity(), getResources()
                                        .getString(R.string.err_password_too_short));
                                etRegisterPassword1.requestFocus();
                            } else {
                                LocalUtils.setViewBkg(etRegisterPassword1, getResources()
                                        .getDrawable(R.drawable.bg_inputs));
                                LocalUtils.setViewBkg(etRegisterPass11, getResources().getDrawable(R
                                        .drawable.bg_inputs_single));
                                LocalUtils.setViewBkg(etRegisterPass12, getResources().getDrawable(R
                                        .drawable.bg_inputs_single));
                                LocalUtils.setViewBkg(etRegisterPass13, getResources().getDrawable(R
                                        .drawable.bg_inputs_single));
                                LocalUtils.setViewBkg(etRegisterPass14, getResources().getDrawable(R
                                        .drawable.bg_inputs_single));
                                // TextUtils.equals compares the contents of the two joined
                                // strings, e.g. "1234" against "1243" fails. On a mismatch both
                                // rows are marked, and the first field is selected so the next
                                // input replaces it.
                                if (!TextUtils.equals(etRegisterPassword1.getText().toString(),
                                        etRegisterPassword2.getText().toString())) {
                                    LocalUtils.showAlertDialog(getActivity(), getResources()
                                            .getString(R.string.err_password_doesnt_match));
                                    LocalUtils.setViewBkg(etRegisterPassword1, getResources()
                                            .getDrawable(R.drawable.bg_inputs_error));
                                    LocalUtils.setViewBkg(etRegisterPassword2, getResources()
                                            .getDrawable(R.drawable.bg_inputs_error));
                                    LocalUtils.setViewBkg(etRegisterPass11, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass12, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass13, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass14, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass21, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass22, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass23, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    LocalUtils.setViewBkg(etRegisterPass24, getResources().getDrawable(R
                                            .drawable.bg_inputs_single_error));
                                    etRegisterPassword1.selectAll();
                                    etRegisterPassword1.requestFocus();
                                } else {
                                    // Reached only after every check passes; the listener gets the
                                    // raw email text and the four-character password.
                                    onButtonPressed(etRegisterEmail.getText().toString(),
                                            etRegisterPassword1.getText().toString());
                                }
                            }

                        }
                    }
                }
            }
        });

        btRegisterLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after onDetach, so a click that arrives after detaching is
                // ignored.
                if (mListener != null) {
                    mListener.onLoginClick();
                }
            }
        });

        // Called at the end of view setup, so the host can hide its loading indicator once the
        // form is ready.
        if (mListener != null) {
            mListener.hideFragmentLoading();
        }
    }

    /**
     * Mirrors setupPass1 for the confirmation row, with the same focus-driven expansion and
     * box-to-box focus movement.
     */
    private void setupPass2() {
        etRegisterPassword2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Order matters here: the frame becomes visible and the first box takes focus
                // before the plain field goes INVISIBLE, which keeps its layout space. Sizes are
                // measured before the icon slide, which needs them.
                if (hasFocus) {
                    flRegisterPass2.setVisibility(View.VISIBLE);
                    etRegisterPass21.requestFocus();
                    setupInitialPLefts();
                    v.setVisibility(View.INVISIBLE);
                    ivRegisterPass2.animate().x(flPass1W - imgPass1W - 5).setDuration
                            (500);
                    // Collapses the first row only if it is expanded and empty, so a password
                    // already entered stays in box form.
                    hidePass1IfNeeded();
                }
            }
        });
        etRegisterPass21.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text moves focus forward and selects the next box's content, so
                // typing there overwrites it instead of appending.
                if (!TextUtils.isEmpty(s)) {
                    etRegisterPass22.selectAll();
                    etRegisterPass22.requestFocus();
                }
                // Runs on every edit, including deletions, so the hidden confirm field always
                // matches what the boxes show.
                updatePass2();
            }
        });
        etRegisterPass22.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying this box, e.g. by deleting its character, moves focus back to the
                // previous box so the user can keep deleting.
                if (TextUtils.isEmpty(s)) {
                    etRegisterPass21.requestFocus();
                } else {
                    etRegisterPass23.selectAll();
                    etRegisterPass23.requestFocus();
                }
                updatePass2();
            }
        });
        etRegisterPass23.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    etRegisterPass22.requestFocus();
                } else {
                    etRegisterPass24.selectAll();
                    etRegisterPass24.requestFocus();
                }
                updatePass2();
            }
        });
        etRegisterPass24.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last box has no next box, so only the backward move on deletion applies.
                if (TextUtils.isEmpty(s)) {
                    etRegisterPass23.requestFocus();
                }
                updatePass2();
            }
        });
    }

    /**
     * Joins the four second-row boxes into the hidden confirm field that the continue button
     * compares against the first password.
     */
    private void updatePass2() {
        etRegisterPassword2.setText(etRegisterPass21.getText().toString()
                + etRegisterPass22.getText().toString()
                + etRegisterPass23.getText().toString()
                + etRegisterPass24.getText().toString());
    }

    /**
     * Slides the email icon to the right and swaps the padding while the field has focus, and
     * slides it back when focus leaves an empty field.
     */
    private void setupEmailView() {
        etRegisterEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Measuring happens on every focus change, gaining or losing, so sizes are known
                // before any slide below.
                setupInitialPLefts();
                if (hasFocus) {
                    // Focusing the email collapses any expanded password row that holds no input.
                    hidePass1IfNeeded();
                    hidePass2IfNeeded();
                    if (!mEmailIsAnimated) {
                        ivRegisterEmail1.animate().x(flPass1W - imgPass1W - 5)
                                .setDuration(500);
                        // The padding becomes 18 dp left and 54 dp right, so text stops short of
                        // the icon's new place at the right end; the losing-focus branch restores
                        // 54 dp left and 18 dp right.
                        etRegisterEmail.setPadding(((int) CommonUtils.convertDpToPx
                                        (getActivity(), 18.0F)),
                                0,
                                ((int) CommonUtils.convertDpToPx(getActivity(), 54.0F)), 0);
                        mEmailIsAnimated = true;
                    }
                } else if (!hasFocus && TextUtils.isEmpty(etRegisterEmail.getText().toString())) {
                    mEmailIsAnimated = false;
                    ivRegisterEmail1.animate().x(0).setDuration(500);
                    etRegisterEmail.setPadding(((int) CommonUtils.convertDpToPx(getActivity(),
                                    54.0F)), 0,
                            ((int) CommonUtils.convertDpToPx(getActivity(), 18.0F)), 0);
                }
            }
        });

    }

    /**
     * Acts only when the row is expanded, meaning the plain field is not VISIBLE, and the joined
     * password is empty. The icon slides back to flPass1L, and the handler waits the same 500 ms
     * as the animation before swapping the box frame for the plain field, so the swap happens
     * after the slide ends.
     */
    private void hidePass1IfNeeded() {
        if (etRegisterPassword1.getVisibility() != View.VISIBLE
                && TextUtils.isEmpty(etRegisterPassword1.getText().toString())) {
            ivRegisterPass1.animate().x(flPass1L)
                    .setDuration(500);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flRegisterPass1.setVisibility(View.GONE);
                    etRegisterPassword1.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Same collapse as hidePass1IfNeeded, applied to the confirmation row; it also uses flPass1L
     * as the icon's return position.
     */
    private void hidePass2IfNeeded() {
        if (etRegisterPassword2.getVisibility() != View.VISIBLE
                && TextUtils.isEmpty(etRegisterPassword2.getText().toString())) {
            ivRegisterPass2.animate().x(flPass1L)
                    .setDuration(500);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flRegisterPass2.setVisibility(View.GONE);
                    etRegisterPassword2.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Reads sizes only while either stored value is still 0. A call made before layout reads zeros
     * and so is retried on the next call; once both values are non-zero, they are kept for the
     * life of the fragment.
     */
    private void setupInitialPLefts() {
        if (flPass1W == 0 || imgPass1W == 0) {
            // The first-row icon's right edge is used as the width for every icon, so the three
            // icons are assumed to share one size and starting x.
            imgPass1W = ivRegisterPass1.getRight();
            flPass1W = flRegisterPass1.getWidth();
            flPass1L = flRegisterEmail.getLeft();
        }
    }

    /**
     * Sets up the first password row: opening the boxes on focus, moving focus between boxes,
     * joining them into the hidden field, and enabling the confirm field once four characters are
     * in.
     */
    private void setupPass1() {
        etRegisterPassword1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same sequence as the confirmation row: show the boxes, focus the first box,
                // measure, hide the plain field while keeping its space, slide the icon, then
                // collapse the other row if it is empty.
                if (hasFocus) {
                    flRegisterPass1.setVisibility(View.VISIBLE);
                    etRegisterPass11.requestFocus();
                    setupInitialPLefts();
                    v.setVisibility(View.INVISIBLE);
                    ivRegisterPass1.animate().x(flPass1W - imgPass1W - 5).setDuration
                            (500);
                    hidePass2IfNeeded();
                }
            }
        });
        // All four boxes share one listener, so focus moving between them never collapses this
        // row.
        etRegisterPass11.setOnFocusChangeListener(mOnPass1FocusChange);
        etRegisterPass12.setOnFocusChangeListener(mOnPass1FocusChange);
        etRegisterPass13.setOnFocusChangeListener(mOnPass1FocusChange);
        etRegisterPass14.setOnFocusChangeListener(mOnPass1FocusChange);
        etRegisterPass11.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moving forward only on non-empty text means clearing this first box leaves focus
                // where it is, since there is nothing before it.
                if (!TextUtils.isEmpty(s)) {
                    etRegisterPass12.selectAll();
                    etRegisterPass12.requestFocus();
                }
                updatePass1();
            }
        });
        etRegisterPass12.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty second box sends focus back to the first; otherwise focus moves to the
                // third box with its content selected.
                if (TextUtils.isEmpty(s)) {
                    etRegisterPass11.requestFocus();
                } else {
                    etRegisterPass13.selectAll();
                    etRegisterPass13.requestFocus();
                }
                updatePass1();
            }
        });
        etRegisterPass13.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    etRegisterPass12.requestFocus();
                } else {
                    etRegisterPass14.selectAll();
                    etRegisterPass14.requestFocus();
                }
                updatePass1();
            }
        });
        etRegisterPass14.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filling the last box enables and restyles the confirm field and moves focus to
                // it, which opens the confirmation boxes through that field's focus listener.
                // updatePass1 runs after that focus move, so the hidden field takes the fourth
                // character only at the end of this callback.
                if (TextUtils.isEmpty(s)) {
                    etRegisterPass13.requestFocus();
                } else {
                    etRegisterPassword2.setEnabled(true);
                    LocalUtils.setViewBkg(etRegisterPassword2, getResources().getDrawable(R
                            .drawable.bg_inputs));
                    etRegisterPassword2.setTextColor
                            (getResources().getColor(R.color.main_active_color));
                    etRegisterPassword2.setHintTextColor
                            (getResources().getColor(R.color.main_active_color));
                    etRegisterPassword2.requestFocus();
                }
                updatePass1();
            }
        });
        // Fires on each updatePass1 write as well as on direct typing, so the confirm field
        // unlocks whenever the joined value reaches four characters, however that happens.
        etRegisterPassword1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A length above 3, i.e. four or more characters, enables the confirm field.
                // Shorter values leave its enabled state and colours as they were.
                if (!TextUtils.isEmpty(s) && s.length() > 3) {
                    etRegisterPassword2.setEnabled(true);
                    LocalUtils.setViewBkg(etRegisterPassword2, getResources().getDrawable(R
                            .drawable.bg_inputs));
                    etRegisterPassword2.setTextColor(getResources()
                            .getColor(R.color.main_active_color));
                    etRegisterPassword2.setHintTextColor(getResources()
                            .getColor(R.color.main_active_color));
                    etRegisterPassword2.requestFocus();
                }
            }
        });
    }

    /**
     * Forwards the checked credentials to the host; with no listener attached the registration is
     * dropped silently.
     */
    public void onButtonPressed(String email, String password) {
        if (mListener != null) {
            mListener.onRegister(email, password);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener interface. If it does not, the cast fails
        // and a new ClassCastException is thrown whose message names the activity and the required
        // interface.
        try {
            mListener = (OnRegisterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRegisterFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops clicks and the success path from calling into an activity
        // that has gone.
        mListener = null;
    }

    /**
     * Implemented by the hosting activity: onRegister gets the checked email and four-character
     * password, onLoginClick handles the switch to login, and hideFragmentLoading is called once
     * the form's views are set up.
     */
    public interface OnRegisterFragmentInteractionListener {
        void onRegister(String email, String password);

        void onLoginClick();

        void hideFragmentLoading();
    }
}
