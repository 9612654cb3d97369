package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.expert.page.ExpertPageFragment;

/**
 * The expert's own page (drawer): hosts ExpertPageFragment, whose tabs load for the signed-in
 * user. The layout is CallLogActivity's: a toolbar with a title over frameContent.
 */
public class ExpertPageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        initActionBar();
        setTitle(mLanguage.getText("expert_page"));
        ExpertPageFragment.attach(getSupportFragmentManager(), R.id.frameContent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static void startActivity(BaseActivity activity) {
        activity.startActivity(new Intent(activity, ExpertPageActivity.class));
    }
}
