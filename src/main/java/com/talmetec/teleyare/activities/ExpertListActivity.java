/*
 * Shows the expert list for one category by attaching ExpertListFragment into frameContent.
 * onCreate hands over to the protected m_onCreate, which reads the category from the intent before
 * attaching the fragment so the fragment receives it. The home button forwards its clicks to that
 * fragment.
 */
package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.ExpertListFragment;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.models.UserModel;

import java.util.ArrayList;

public class ExpertListActivity extends BaseActivity {

    protected CategoryModel mCategory;
    protected static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
    protected ExpertListFragment mExpertListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_onCreate(savedInstanceState);
    }

    protected void m_onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_expert_list);
        initActionBar();
        m_init_extras();
        // The fragment is attached only if the layout has frameContent; otherwise
        // mExpertListFragment stays null.
        if (findViewById(R.id.frameContent) != null) {
            mExpertListFragment = ExpertListFragment.attach(getSupportFragmentManager(), R.id.frameContent, mCategory);
        }

        m_init_btnHome();
    }

    protected void m_init_extras() {
        Bundle b = getIntent().getExtras();
        // Needs the intent to carry extras, as startActivity below always does by adding the
        // category.
        mCategory = (CategoryModel) b.getSerializable(EXTRA_CATEGORY);
    }

    protected void m_init_btnHome() {
        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks go to the fragment's floating action button handler.
                mExpertListFragment.onFloatingActionButtonClick(view);
            }
        });
    }

    /**
     * Shallow copy: a new list holding the same UserModel objects, so changing the list leaves the
     * original alone but element changes are shared.
     */
    protected ArrayList<UserModel> m_cloneOf(ArrayList<UserModel> users) {
        ArrayList<UserModel> rtValue = new ArrayList<>();
        rtValue.addAll(users);
        return rtValue;
    }


    /**
     * Starts the screen with the category as a Serializable extra under EXTRA_CATEGORY.
     */
    public static void startActivity(Activity activity, CategoryModel category){
        Intent intent = new Intent(activity, ExpertListActivity.class);
        intent.putExtra(EXTRA_CATEGORY, category);
        activity.startActivity(intent);
    }
}
