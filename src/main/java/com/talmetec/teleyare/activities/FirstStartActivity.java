package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.firststart.FirstStartFragment;

/**
 * The first start's introduction (FirstStartFragment); its start button returns RESULT_START.
 */
public class FirstStartActivity extends BaseActivity implements FirstStartFragment.FirstStartFragmentListener {

    /**
     * SplashActivity continues its first-run flow on this result.
     */
    public static final int RESULT_START = 51621;
    private static final String FRAGMENT_TAG = "FirstStartFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);
        // a recreated activity gets its fragment back from the fragment manager
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameContent, FirstStartFragment.newInstance(0), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onStartClick() {
        setResult(RESULT_START);
        finish();
    }

    public static void startActivityForResult(BaseActivity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FirstStartActivity.class), requestCode);
    }
}
