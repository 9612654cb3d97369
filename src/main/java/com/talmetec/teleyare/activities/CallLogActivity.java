/*
 * Hosts either the call log list or the call log comments in frameContent, chosen by a request
 * code in the launching intent; the two static starters build that intent.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.CallLogCommentFragment;
import com.talmetec.teleyare.fragments.CallLogFragment;
import com.talmetec.teleyare.models.CallLogModel;

public class CallLogActivity extends BaseActivity {

    private static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";
    private static final int REQUEST_COMMENT_MODE = 657;
    private static final int REQUEST_NORMAL_MODE = 874;

    private ArrayAdapter<CallLogModel> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        initActionBar();

        // The default makes an intent without the extra, as from startActivity, open the normal
        // list; any other value, such as REQUEST_COMMENT_MODE, opens comments.
        int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, REQUEST_NORMAL_MODE);
        if (requestCode == REQUEST_NORMAL_MODE)
            CallLogFragment.attach(getSupportFragmentManager(), R.id.frameContent);
        else {
            // mLanguage is set in BaseActivity.onCreate, which is why super.onCreate runs first;
            // setTitle does nothing when the layout has no tvTitle.
            setTitle(mLanguage.getText("comments"));
            CallLogCommentFragment.attach(getSupportFragmentManager(), R.id.frameContent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no items, while the home
        // arrow set by initActionBar still reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void startActivity(BaseActivity activity) {
        Intent intent = new Intent(activity, CallLogActivity.class);
        activity.startActivity(intent);
    }

    public static void startActivity_asCommentMode(BaseActivity activity) {
        Intent intent = new Intent(activity, CallLogActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, REQUEST_COMMENT_MODE);
        activity.startActivity(intent);
    }
}
