/*
 * Checks that in comment mode the call log list hands the tapped call to CommentActivity. The
 * activity is started the way the drawer starts it: a throwaway caller runs the static starter,
 * and the intent it queued is used to build the call log screen. That screen's rows load from the
 * rule's server.
 */
package com.talmetec.teleyare.fragments;

import android.content.Intent;
import android.widget.ListView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.AboutUsActivity;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CallLogActivity;
import com.talmetec.teleyare.activities.CommentActivity;
import com.talmetec.teleyare.activities.StandInServerRule;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.CallLogModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talmetec.teleyare.activities.StandInServerRule.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogCommentFragmentTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aCallOpensCommentActivityForThatCall() throws Exception {
        Social.getInstance(getApplication()).setUserUuId("c0b97f14-dba5-11e5-a"); // Ali (stubs/server/data.json)
        // the drawer's comments item calls this starter
        BaseActivity caller = Robolectric.buildActivity(AboutUsActivity.class).create().get();
        // The starter only queues an intent on the caller. The next line builds the activity from
        // that intent, so the comment-mode extras come along.
        CallLogActivity.startActivity_asCommentMode(caller);
        CallLogActivity comments = Robolectric.buildActivity(CallLogActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.recyclerView);
        runUntil(() -> list.getAdapter().getCount() > 0);
        // The model is read before the click so its id can be matched against the one sent in the
        // extra.
        CallLogModel call = (CallLogModel) list.getAdapter().getItem(1);
        list.getAdapter().getView(1, null, list).findViewById(R.id.layoutRoot).performClick();

        Intent started = shadowOf(comments).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), started.getComponent().getClassName());
        // Only the call log id is compared, which is enough to tell the tapped call from the
        // others.
        assertEquals(call.getCallLogID(), ((CallLogModel) started.getSerializableExtra("EXTRA_USER")).getCallLogID());
    }
}
