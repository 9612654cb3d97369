package com.talmetec.teleyare.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.TotalSearchFragment;

/**
 * Searches experts by any text (RecentActionsActivity's search bar): hosts TotalSearchFragment.
 * The layout is ExpertListActivity's, whose btnHome goes to the categories through the fragment.
 */
public class TotalSearchActivity extends BaseActivity {

    private TotalSearchFragment mTotalSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_list);
        initActionBar();
        setTitle(mLanguage.getText("search"));
        mTotalSearchFragment = TotalSearchFragment.attach(getSupportFragmentManager(), R.id.frameContent);
        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTotalSearchFragment.onFloatingActionButtonClick(view);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // TotalSearchFragment has no options menu, so the up arrow is handled here.
        finish();
        return true;
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, TotalSearchActivity.class));
    }
}
