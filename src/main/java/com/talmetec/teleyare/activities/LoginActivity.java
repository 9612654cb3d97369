package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.webservice.AuthenticationWebService;
import com.talmetec.teleyare.views.ViewManager;

/**
 * Login by phone number: the number gets a verification code by SMS, which
 * CodeVerificationActivity checks; an unknown number goes to SignUpActivity. On the first start
 * (SplashActivity) a login or "later" returns RESULT_CONTINUE; otherwise a login restarts the
 * home screen, whose drawer is built for a user only when it is created.
 */
public class LoginActivity extends BaseActivity {

    private static final String EXTRA_IS_FIRST_START = "EXTRA_IS_FIRST_START";
    private static final int REQUEST_CODE_VERIFICATION = 901;
    private static final int REQUEST_CODE_SIGN_UP = 902;
    /**
     * SplashActivity continues its first-run flow on this result.
     */
    public static final int RESULT_CONTINUE = 200;

    private EditText etPhoneNumber;
    private View btnLogin;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initActionBar();
        setTitle(mLanguage.getText("login_or_sign_up"));

        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        loadingView = findViewById(R.id.loadingView);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        // "later" keeps the user a guest; only the first start offers it.
        View btnLater = findViewById(R.id.btnLater);
        btnLater.setVisibility(getIntent().getBooleanExtra(EXTRA_IS_FIRST_START, false) ? View.VISIBLE : View.GONE);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CONTINUE);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignUpActivity passes on the verification of the new user's phone.
        if ((requestCode == REQUEST_CODE_VERIFICATION || requestCode == REQUEST_CODE_SIGN_UP)
                && resultCode == CodeVerificationActivity.RESULT_AUTHENTICATE_SUCCESSFULLY) {
            if (getIntent().getBooleanExtra(EXTRA_IS_FIRST_START, false)) {
                setResult(RESULT_CONTINUE);
                finish();
            } else
                startActivity_andFinishOldActivities(new Intent(this, RecentActionsActivity.class));
        }
    }

    private void onLoginClick() {
        hideSoftKeyboard();
        final String phoneNumber = etPhoneNumber.getText().toString().trim();
        if (phoneNumber.equals("")) {
            ViewManager.getInstance().showSnack(btnLogin, "empty_phone_number");
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);
        new AuthenticationWebService(this).requestForSendVerificationCodeBySMS(phoneNumber,
                new AuthenticationWebService.VerificationCodeListener() {
                    @Override
                    public void onResponse() {
                        loadingView.setVisibility(View.GONE);
                        btnLogin.setEnabled(true);
                    }

                    @Override
                    public void onSentSuccessfully() {
                        CodeVerificationActivity.startActivityForResult(LoginActivity.this, REQUEST_CODE_VERIFICATION, phoneNumber);
                    }

                    @Override
                    public void onSendCodeUnderOneMin(String id) {
                        // the code sent a moment ago is still valid
                        onSentSuccessfully();
                    }

                    @Override
                    public void onUserNotFound(String id) {
                        // SignUpFragment reads the phone number from Social
                        Social social = Social.getInstance(LoginActivity.this);
                        social.setPhoneNumber(phoneNumber);
                        social.setNewRegisteredUser(true);
                        SignUpActivity.startActivity_forResult(REQUEST_CODE_SIGN_UP, LoginActivity.this);
                    }

                    @Override
                    public void onSendCodeUnderOneHour(String id) {
                        ViewManager.getInstance().showSnack(btnLogin, id);
                    }

                    @Override
                    public void onWebServiceError(String id) {
                        ViewManager.getInstance().showSnack(btnLogin, id);
                    }

                    @Override
                    public void onFail() {
                        loadingView.setVisibility(View.GONE);
                        btnLogin.setEnabled(true);
                        ViewManager.getInstance().showMessageErrorForTimeout(btnLogin);
                    }
                });
    }

    /**
     * From SplashActivity's first-run flow: the result is RESULT_CONTINUE after a login or
     * "later"; back gives RESULT_CANCELED.
     */
    public static void startActivityForResult(BaseActivity activity, boolean isFirstStart, int requestCode) {
        activity.startActivityForResult(m_getIntent(activity, isFirstStart), requestCode);
    }

    public static void startActivity(BaseActivity activity, boolean isFirstStart) {
        activity.startActivity(m_getIntent(activity, isFirstStart));
    }

    public static void startActivity(BaseActivity activity) {
        startActivity(activity, false);
    }

    private static Intent m_getIntent(BaseActivity activity, boolean isFirstStart) {
        return new Intent(activity, LoginActivity.class).putExtra(EXTRA_IS_FIRST_START, isFirstStart);
    }
}
