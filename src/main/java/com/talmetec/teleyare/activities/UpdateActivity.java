/*
 * Hosts the update page fragment in the frame container, passing it the regular-mode flag read
 * from the launching intent. Back presses go to the fragment instead of the default behaviour. The
 * static starters build the intent, and non-regular mode is the default.
 */
package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.update.UpdatePageFragment;

public class UpdateActivity extends BaseActivity {

    private static final String EXTRA_REGULAR_UPDATE = "EXTRA_REGULAR_UPDATE";

    private boolean mExtraIsRegularMode;

    private UpdatePageFragment mUpdatePageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // A missing extra means non-regular mode.
        mExtraIsRegularMode = getIntent().getBooleanExtra(EXTRA_REGULAR_UPDATE, false);
        m_init_contentFrameLayout();
    }

    @Override
    public void onBackPressed() {
        // The base back handling is never called, so this activity does not close on back by
        // itself, and back does nothing if the fragment is null.
        if (mUpdatePageFragment != null)
            mUpdatePageFragment.onBackPressed();
    }

    private void m_init_contentFrameLayout() {
        mUpdatePageFragment =
                UpdatePageFragment.attach(
                        getSupportFragmentManager(),
                        R.id.frameContent,
                        mExtraIsRegularMode
                );
    }

    public static void startActivity(Context context) {
        // Opens the screen in non-regular mode.
        startActivity(context, false);
    }

    public static void startActivity(Context context, boolean isRegularUpdateMode) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra(EXTRA_REGULAR_UPDATE, isRegularUpdateMode);
        context.startActivity(intent);
    }
}
