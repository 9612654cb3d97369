package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.TurnoverFragment;

/**
 * The user's transactions (AccountActivity's turnover button): hosts TurnoverFragment. The layout
 * is CallLogActivity's: a toolbar with a title over frameContent.
 */
public class TurnoverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        initActionBar();
        String title = mLanguage.getText("account_turnover");
        setTitle(title);
        TurnoverFragment.attach(getSupportFragmentManager(), R.id.frameContent, title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // TurnoverFragment leaves the up arrow to its host.
        finish();
        return true;
    }

    public static void startActivity(BaseActivity activity) {
        activity.startActivity(new Intent(activity, TurnoverActivity.class));
    }
}
