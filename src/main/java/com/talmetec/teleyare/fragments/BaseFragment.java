/*
 * Base for the app's fragments. It reads an optional title from the argument bundle and takes a
 * Language instance once attached. On every resume it asks the host activity to check internet
 * access and apply language text to the fragment's view. The host must be a BaseActivity, because
 * the resume and language calls cast getActivity() to it.
 */
package com.talmetec.teleyare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.language.Language;

public abstract class BaseFragment extends Fragment {

    /**
     * When arguments exist, onCreate overwrites mTitle with this key's value, which is null if the
     * key is absent.
     */
    public static final String ARG_TITLE = "BaseFragment:title";
    protected String mTitle;
    protected Language mLanguage;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Taken here because onAttach runs before onCreate, so subclasses can use mLanguage from
        // onCreate on.
        mLanguage = Language.getInstance(getActivity());

    }


    @Override
    public void onResume() {
        super.onResume();

        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.checkForInternetAccess();
        initLanguage(getView());

    }

    public void initLanguage(View rootView) {
        ((BaseActivity) getActivity()).initLanguage(rootView);
    }

    public void onFloatingActionButtonClick(View v) {

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean isVisiting) {

    }

    public void onPageSelected(int position) {

    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

}
