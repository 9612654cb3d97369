package com.talmetec.teleyare.fragments;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talmetec.teleyare.activities.CommentActivity;
import com.talmetec.teleyare.models.CallLogModel;

/**
 * CallLogActivity's comment mode: the customer's calls, as CallLogFragment lists them; tapping one
 * opens CommentActivity to rate and comment on that call.
 */
public class CallLogCommentFragment extends CallLogFragment {

    @Override
    protected void onSelectCallLog(CallLogModel callLog) {
        CommentActivity.startActivity(getActivity(), callLog);
    }

    /**
     * Own tag, so a plain CallLogFragment is never reused in its place.
     */
    public static CallLogCommentFragment attach(FragmentManager fm, int frameContentResId) {
        final String FRAGMENT_TAG = CallLogCommentFragment.class.getSimpleName();

        CallLogCommentFragment fragment = (CallLogCommentFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new CallLogCommentFragment();
            ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
            ft.commit();
        }

        return fragment;
    }
}
