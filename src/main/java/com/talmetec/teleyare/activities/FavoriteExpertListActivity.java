package com.talmetec.teleyare.activities;

import android.os.Bundle;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.FavoriteExpertListFragment;

/**
 * The user's favourite experts (drawer, a plain intent with no extras): ExpertListActivity with
 * FavoriteExpertListFragment in place of a category's list; no extra is read.
 */
public class FavoriteExpertListActivity extends ExpertListActivity {

    @Override
    protected void m_onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_expert_list);
        initActionBar();
        mExpertListFragment = FavoriteExpertListFragment.attach(getSupportFragmentManager(), R.id.frameContent);
        m_init_btnHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the fragment's view, which sets a null title.
        setTitle(mLanguage.getText("favorites"));
    }
}
