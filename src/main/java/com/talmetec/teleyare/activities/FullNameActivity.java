package com.talmetec.teleyare.activities;

import android.content.Intent;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.fragments.FullNameFragment;

/**
 * Completes or edits the signed-in user's profile with FullNameFragment, on SignUpActivity's
 * layout, and returns the full name under EXTRA_FULL_NAME (RESULT_OK).
 */
public class FullNameActivity extends SignUpActivity {

    @Override
    protected void m_init_signUpFragment() {
        FullNameFragment.attach(getSupportFragmentManager(), R.id.frameContent);
    }

    /**
     * Called by FullNameFragment once the server has updated the user and Social holds the new
     * name.
     */
    @Override
    public void onChangeUserProfile(String name, String family, String email, int genderType) {
        Intent data = new Intent();
        data.putExtra(EXTRA_FULL_NAME, Social.getInstance(this).getFullName());
        setResult(RESULT_OK, data);
        finish();
    }

    public static void startActivity_forResult(int requestCode, BaseActivity baseActivity) {
        baseActivity.startActivityForResult(new Intent(baseActivity, FullNameActivity.class), requestCode);
    }
}
