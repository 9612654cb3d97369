/*
 * Lets the user confirm a phone number by entering a four-character code that is checked by the
 * server through AuthenticationWebService. The field reaching exactly four characters, the
 * keyboard's Done action, the send button and the done menu item all lead into onSubmitClick. That
 * method applies a three-submission lockout and an attempt limit before sending the request. On
 * success the returned profile is written into the Social singleton, the result code is set and
 * the activity finishes. Meanwhile a Handler ticks once a second from onResume to show a
 * countdown; when it runs out the code is requested by phone call and a second 120-second
 * countdown starts, and the second expiry closes the screen. The counters behind both mechanisms
 * go through the instance-state bundle so they survive recreation.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.AuthenticationWebService;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;

/**
 * Activity where the user enters the four-digit verification code.
 */
public class CodeVerificationActivity extends BaseActivity {

    /**
     * Result code passed to setResult only after a successful authentication, so the caller can
     * tell success apart from a back press or a timeout finish.
     */
    public static final int RESULT_AUTHENTICATE_SUCCESSFULLY = 87874;
    /**
     * Seconds shown by the first countdown; the first tick displays "00 : 59".
     */
    private static final int FIRST_DOWN_COUNTER = 59;
    /**
     * Seconds of the countdown that starts after the first call request; 120 / 60 = 2 and 120 % 60
     * = 0, so it starts at "02 : 00".
     */
    private static final int SECOND_DOWN_COUNTER = 120;
    /**
     * Bundle keys for the counters and flags written in onSaveInstanceState and read back in
     * m_init_state.
     */
    private static final String STATE_REPEAT_VALIDATE_CODE =
            "STATE_REPEAT_VALIDATE_CODE";
    private static final String STATE_SENT_CODE_VERIFICATION_MORE_THAN_3_TIMES =
            "STATE_SENT_CODE_VERIFICATION_MORE_THAN_3_TIMES";
    private static final String STATE_STOP_TIMER =
            "STATE_STOP_TIMER";
    private static final String STATE_ATTEMPT =
            "STATE_ATTEMPT";
    private static final String STATE_TIMER_DOWN_COUNTER =
            "STATE_TIMER_DOWN_COUNTER";
    private static final String STATE_CALL_COUNTER =
            "STATE_CALL_COUNTER";
    private static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
    private ProgressBar loadingView;
    private TextView txtDescription, txtDescription2, btnSend;
    /**
     * Replaced in onCreate by the intent extra, which is null when startActivityForResult was
     * given no phone number.
     */
    private String mPhoneNumber = "";
    /**
     * True while the 30-second submission lockout is active; cleared by the runnable posted in
     * m_isIncorrect_verificationCode_MoreThan_3_Times.
     */
    private boolean mIsSentCodeValidationMoreThan3Times;
    /**
     * Counts every submission that passes the lockout check, whatever its length; reaching 3
     * blocks the next one.
     */
    private int mRepeatValidationCode;
    /**
     * Checked at the start and end of each tick; setting it ends the countdown loop at the next
     * tick without reposting.
     */
    private boolean mStopTimer;
    /**
     * Remaining seconds of the current countdown, decremented once per tick after it is displayed.
     */
    private int mTimerDownCounter = FIRST_DOWN_COUNTER;
    /**
     * Created once per activity instance, so repeated onResume calls never start a second tick
     * loop.
     */
    private Handler mTimerHandler;
    /**
     * Number of countdown expiries so far: 1 switches to the 120-second countdown, 2 finishes the
     * activity.
     */
    private int mCallCounter = 0;
    private TextView main_txt_counter;

    /**
     * Counts only four-character submissions; values 1 to 4 are sent to the server and the fifth
     * closes the screen.
     */
    protected int mAttempt = 0;

    public EditText etVerificationCode;

    // ======================================================
    // >    Overridden from superclass
    // ======================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved counters before anything reads them, so a recreated screen resumes
        // the countdown and the lockout counts.
        m_init_state(savedInstanceState);

        mPhoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        // Runs on every creation, including recreation after a configuration change.
        Social.getInstance(this).clearUserProfile();
        setContentView(R.layout.activity_code_verification);
        initActionBar();

        etVerificationCode = (EditText) findViewById(R.id.main_edt_code);
        btnSend = (TextView) findViewById(R.id.btnSend);
        main_txt_counter = (TextView) findViewById(R.id.main_txt_counter);
        loadingView = (ProgressBar) findViewById(R.id.main_prg_loading);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtDescription2 = (TextView) findViewById(R.id.txtDescription2);

        // ---------- Listener for EditText ----------------------------------

        etVerificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false lets the editor's default handling
                // of the action continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmitClick();
                }
                return false;
            }
        });

        etVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submits automatically when the length becomes exactly 4, so typing the fourth
                // digit needs no button press; editing back to four characters submits again.
                int codeLength = s.length();
                if (codeLength == 4) {
                    onSubmitClick();
                }
            }
        });

        // -------------------------------------------------------------------

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public void onBackPressed() {

        // Makes the tick loop stop at its next run, so no call request or finish happens after
        // leaving.
        mStopTimer = true;
        Social.getInstance(this).setNewRegisteredUser(false);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears a stop flag left by an earlier pause path before the timer is (re)started.
        mStopTimer = false;
        m_init_timer();
        m_init_language();
        checkForUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The tick loop dies with this instance; a recreated one starts its own in onResume.
        if (mTimerHandler != null)
            mTimerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home arrow goes through onBackPressed so it also stops the timer and clears the
        // new-user flag.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                onSubmitClick();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saving every counter means a rotation keeps the remaining seconds, the call count and
        // both submission counts instead of starting over.
        outState.putInt(STATE_REPEAT_VALIDATE_CODE, mRepeatValidationCode);
        outState.putBoolean(STATE_SENT_CODE_VERIFICATION_MORE_THAN_3_TIMES,
                mIsSentCodeValidationMoreThan3Times);
        outState.putBoolean(STATE_STOP_TIMER, mStopTimer);
        outState.putInt(STATE_ATTEMPT, mAttempt);
        outState.putInt(STATE_TIMER_DOWN_COUNTER, mTimerDownCounter);
        outState.putInt(STATE_CALL_COUNTER, mCallCounter);

        super.onSaveInstanceState(outState);
    }

    // ======================================================
    // >    Private Methods
    // ======================================================

    private void m_init_state(Bundle savedInstanceState) {

        // With no saved state the field initialisers apply: 59 seconds, zero counts, timer
        // running.
        if (savedInstanceState != null) {
            mRepeatValidationCode = savedInstanceState.getInt(STATE_REPEAT_VALIDATE_CODE);
            mIsSentCodeValidationMoreThan3Times =
                    savedInstanceState.getBoolean(STATE_SENT_CODE_VERIFICATION_MORE_THAN_3_TIMES);
            mStopTimer = savedInstanceState.getBoolean(STATE_STOP_TIMER);
            mAttempt = savedInstanceState.getInt(STATE_ATTEMPT);
            mTimerDownCounter = savedInstanceState.getInt(STATE_TIMER_DOWN_COUNTER);
            mCallCounter = savedInstanceState.getInt(STATE_CALL_COUNTER);
        }
    }

    private void m_init_timer() {

        // onResume calls this on every resume; the null check keeps it to one Handler and one
        // runnable per instance.
        if (mTimerHandler == null) {
            mTimerHandler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    if (mStopTimer) {
                        return;
                    } else if (mTimerDownCounter > 0) {
                        // Splits the remaining seconds into minutes and seconds, e.g. 65 gives min
                        // 1 and sec 5, displayed as "01 : 05"; the minute always gets a leading
                        // "0", the second only when below 10.
                        int min = mTimerDownCounter / 60;
                        int sec = mTimerDownCounter % 60;
                        main_txt_counter.setText("0" + min + " : " + (sec < 10 ? "0" : "") + sec);
                        mTimerDownCounter--;
                    } else if (mTimerDownCounter <= 0) {
                        // Reached on the tick after "00 : 01" is shown, since the counter is
                        // decremented after display and zero itself is never displayed.
                        m_makeRequestFor_sendVerificationCode_byCall();

                        mCallCounter++;

                        // The first expiry restarts the countdown at 120 seconds; the second also
                        // sends a call request and then closes the screen without a result code.
                        if (mCallCounter == 1) {
                            mTimerDownCounter = SECOND_DOWN_COUNTER;
                        } else if (mCallCounter == 2) {
                            mStopTimer = true;
                            finish();
                        }
                    }
                    // Re-checks the flag because the expiry branch may have just set it; otherwise
                    // the runnable reposts itself one second later.
                    if (mStopTimer) {
                        return;
                    }
                    mTimerHandler.postDelayed(this, 1000);
                }
            };
            mTimerHandler.postDelayed(r, 1000);
        }
    }

    /**
     * Asks the server to deliver the code by phone call; success shows a snack, a failure shows
     * the timeout message, the two rate-limit callbacks show the server's error key, and the other
     * callbacks do nothing.
     */
    private void m_makeRequestFor_sendVerificationCode_byCall() {
        AuthenticationWebService authenticationWebService =
                new AuthenticationWebService(CodeVerificationActivity.this);

        authenticationWebService.requestForSendVerificationCodeByCall(mPhoneNumber,
                new AuthenticationWebService.VerificationCodeListener() {
                    @Override
                    public void onSentSuccessfully() {
                        ViewManager.getInstance().showSnack(etVerificationCode,
                                "incoming_call_verify_code");
                    }

                    @Override
                    public void onResponse() {

                    }

                    @Override
                    public void onUserNotFound(String errorKey) {

                    }

                    @Override
                    public void onFail() {

                        ViewManager.getInstance().showMessageErrorForTimeout(etVerificationCode);
                    }

                    @Override
                    public void onWebServiceError(String errorKey) {

                    }

                    @Override
                    public void onSendCodeUnderOneMin(String errorKey) {
                        ViewManager.getInstance().showSnack(etVerificationCode, errorKey);
                    }

                    @Override
                    public void onSendCodeUnderOneHour(String errorKey) {
                        ViewManager.getInstance().showSnack(etVerificationCode, errorKey);
                    }
                });
    }

    private void m_init_language() {
        // Inserts the phone number into the localized description; running from onResume refreshes
        // it each time the screen returns.
        txtDescription.setText(String.format(mLanguage.getText("code_description"), mPhoneNumber));
    }

    /**
     * Shared entry point for the text watcher, the Done action, the button and the menu item.
     */
    private void onSubmitClick() {
        String verificationCode = etVerificationCode.getText().toString();

        int verificationCodeLength = verificationCode.length();

        // While locked out nothing is counted or sent; the check itself shows the lockout message.
        if (!m_isIncorrect_verificationCode_MoreThan_3_Times()) {
            // Incremented before the length check, so empty or short entries also use up one of
            // the three submissions.
            mRepeatValidationCode++;
            hideSoftKeyboard();

            if (verificationCodeLength == 4) {
                mAttempt++;
                // Example: three code submissions give mAttempt 1, 2, 3 and mRepeatValidationCode
                // 3, so the next submission is locked out; after the 30-second reset a fourth code
                // is sent with mAttempt 4 and a fifth makes mAttempt 5, which takes the next
                // branch.
                if (mAttempt <= 4) {
                    m_makeRequestForAuthentication(mPhoneNumber, verificationCode);
                } else if (mAttempt >= 4) {
                    // Tells the user to start over, stops the countdown and finishes without
                    // setting the success result.
                    Snackbar.make(main_txt_counter,
                            mLanguage.getText("enter_your_phone_number_again"),
                            Snackbar.LENGTH_LONG).show();
                    mStopTimer = true;
                    finish();
                } else {
                    ViewManager.getInstance().showMessage_invalidVerificationCode(txtDescription);
                }

            } else if (verificationCodeLength == 0) {
                // Empty and wrong-length input each get their own message and no server request.
                ViewManager.getInstance().showMessage_forEmptyVerificationCode(txtDescription);
            } else {
                ViewManager.getInstance().showMessage_forInvalidLengthOfVerificationCode(
                        txtDescription);
            }
        }
    }

    /**
     * Shows the spinner and disables the button for the duration of the request; every non-success
     * callback restores them through m_setNormalModeUIs.
     */
    private void m_makeRequestForAuthentication(String phoneNumber, String verificationCode) {

        loadingView.setVisibility(View.VISIBLE);
        btnSend.setText(mLanguage.getText("login_txt_enter_cheking_code"));
        btnSend.setEnabled(false);

        AuthenticationWebService.AuthenticateListener authenticateListener =
                new AuthenticationWebService.AuthenticateListener() {
                    @Override
                    public void onAuthenticateSuccessfully(String uuid, String name, String family,
                                                           String email, int genderType,
                                                           String credit,
                                                           ArrayList<String> userTypes) {

                        // Stores the server's profile fields; the phone number saved is the one
                        // this screen was started with, not one from the response.
                        Social social = Social.getInstance(getBaseContext());
                        social.setUserUuId(uuid);
                        social.setFamily(family);
                        social.setName(name);
                        social.setEmail(email);
                        social.setPhoneNumber(mPhoneNumber);
                        social.setGender(genderType);
                        social.setCredit(credit);
                        social.setAutoLoginStatus(true);
                        social.setUserTypes(userTypes);

                        // Stops the countdown so no call request fires after the activity is
                        // closing.
                        mStopTimer = true;
                        setResult(RESULT_AUTHENTICATE_SUCCESSFULLY);
                        finish();
                    }

                    @Override
                    public void onInvalidVerificationCode(String errorKey) {

                        ViewManager.getInstance().showSnack(txtDescription, errorKey);

                        m_setNormalModeUIs();
                    }

                    @Override
                    public void onUserNotFound(String errorKey) {

                        ViewManager.getInstance().showSnack(txtDescription, errorKey);

                        m_setNormalModeUIs();
                    }

                    @Override
                    public void onFail() {
                        ViewManager.getInstance().showMessageErrorForTimeout(txtDescription);
                        m_setNormalModeUIs();
                    }

                    @Override
                    public void onWebServiceError(String errorKey) {
                        ViewManager.getInstance().showSnack(txtDescription, errorKey);
                        m_setNormalModeUIs();
                    }

                    // Undoes the loading state set at the start of m_makeRequestForAuthentication
                    // so the user can submit again.
                    private void m_setNormalModeUIs() {
                        loadingView.setVisibility(View.GONE);
                        btnSend.setText(mLanguage.getText("login_txt_send_code"));
                        btnSend.setEnabled(true);
                    }
                };

        AuthenticationWebService authenticationWebService =
                new AuthenticationWebService(CodeVerificationActivity.this);

        authenticationWebService
                .makeRequestFor_authenticateByPhoneNumber(phoneNumber, verificationCode,
                        authenticateListener);
    }

    /**
     * Returns true, and starts or extends the lockout, when three submissions have been counted or
     * a lockout is already active; otherwise returns false with no side effects.
     */
    private boolean m_isIncorrect_verificationCode_MoreThan_3_Times() {
        boolean isIncorrect = false;

        if (mRepeatValidationCode == 3 || mIsSentCodeValidationMoreThan3Times) {
            mIsSentCodeValidationMoreThan3Times = true;
            ViewManager.getInstance().showMessage_forMoreThanThreeTimes(etVerificationCode);
            btnSend.setEnabled(false);
            // Posts a reset that runs 30 seconds later, re-enabling the button and zeroing the
            // submission count so three more submissions are allowed.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    btnSend.setEnabled(true);
                    mIsSentCodeValidationMoreThan3Times = false;
                    mRepeatValidationCode = 0;
                }
            };

            handler.postDelayed(r, 30000);
            isIncorrect = true;
        }
        return isIncorrect;
    }

    private boolean m_isCorrectUUID(String uuid) {

        // True only for a non-null string of exactly 20 characters.
        return uuid != null && uuid.length() == 20;
    }

    /**
     * Builds the intent and starts this activity so its result comes back to the caller's
     * onActivityResult under requestCode.
     */
    public static void startActivityForResult(BaseActivity activity, int requestCode,
                                              String phoneNumber) {
        Intent intent = new Intent(activity, CodeVerificationActivity.class);
        // With a null number the extra is left out, and onCreate then reads null for mPhoneNumber.
        if (phoneNumber != null) {
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
