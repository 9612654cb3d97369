/*
 * Shows one tip page of the first-run tour: the explanation text in a TextView, plus an image id
 * that the parent fragment reads through getExplainImageResId when the page is selected. All three
 * values travel in the arguments bundle, so they come back when the fragment is recreated.
 */
package com.talmetec.teleyare.fragments.firststart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.BaseFragment;

public class FirstStartPageFragment extends BaseFragment{

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_EXPLAIN = "ARG_EXPLAIN";
    private static final String ARG_RES_IMAGE_ID = "ARG_RES_IMAGE_ID";

    private String mExplain;
    private int mImageResId;

    public static FirstStartPageFragment newInstance(String title, String explain, int resImageId) {
        FirstStartPageFragment fragment = new FirstStartPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_EXPLAIN, explain);
        args.putInt(ARG_RES_IMAGE_ID, resImageId);
        fragment.setArguments(args);

        return fragment;
    }

    public FirstStartPageFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, and mTitle is inherited from BaseFragment.
        // Without the bundle set by newInstance, getArguments returns null and this line throws.
        mTitle = getArguments().getString(ARG_TITLE);
        mExplain = getArguments().getString(ARG_EXPLAIN);
        mImageResId = getArguments().getInt(ARG_RES_IMAGE_ID);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_first_start_page, container, false);
        m_init_tvExplain(rootView);
        return rootView;
    }

    public int getExplainImageResId(){
        return mImageResId;
    }

    private void m_init_tvExplain(View rootView){
        TextView tvExplain = (TextView) rootView.findViewById(R.id.tvExplain);
        // The size 12 is in scale-independent pixels, the TextView default unit.
        tvExplain.setTextSize(12);
        tvExplain.setText(mExplain);
    }
}
