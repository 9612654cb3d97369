/*
 * Hosts the fragment that edits one expert working time. startActivity stores the model in the
 * intent as a parcelable extra. onCreate reads it back under the same key and attaches the edit
 * fragment to the content frame.
 */
package com.talmetec.teleyare.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.fragments.expert.working.time.ChangeWorkingTimeFragment;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;

public class ChangeWorkingTimeActivity extends BaseActivity {
    /**
     * Both startActivity and onCreate use this key, so the writer and the reader must stay in
     * step.
     */
    private static final String EXTRA_EXPERT_WORKING_TIME_MODEL = "EXTRA_EXPERT_WORKING_TIME_MODEL";
    private ExpertWorkingTimeModel mExpertWorkingTimeModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_working_time);
        // Returns null when the activity was started without the extra, and the fragment then
        // receives null.
        mExpertWorkingTimeModel = getIntent().getParcelableExtra(EXTRA_EXPERT_WORKING_TIME_MODEL);
        m_init_fragment();
    }

    public static void startActivity(final Context context, final ExpertWorkingTimeModel expertWorkingTimeModel) {
        final Intent intent = new Intent(context, ChangeWorkingTimeActivity.class);
        intent.putExtra(EXTRA_EXPERT_WORKING_TIME_MODEL, expertWorkingTimeModel);
        context.startActivity(intent);
    }

    private void m_init_fragment(){
        // This must run after setContentView, because R.id.frameContent has to exist before the
        // fragment is attached to it.
        ChangeWorkingTimeFragment.attach(getSupportFragmentManager(), R.id.frameContent, mExpertWorkingTimeModel);
    }



}
