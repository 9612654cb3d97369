/*
 * Shows a first-run tour made of a pager of four tip pages, a circle indicator under it, an
 * explanation image that turns and changes with the page, and a start button. onCreate fetches the
 * Language instance, and onCreateView then needs it, because the adapter builds the page list from
 * translated strings in its constructor. The page list lives in the outer mFragments field, which
 * the adapter and the page listener share. The listener casts each entry to FirstStartPageFragment
 * to read its image. Pressing start hands control to the host activity through
 * FirstStartFragmentListener.
 */
package com.talmetec.teleyare.fragments.firststart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.views.ViewManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing a simple view.
 */
public class FirstStartFragment extends BaseFragment {

    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private Language mLanguage;
    private ImageView mImgExplain;

    private List<Fragment> mFragments;

    /**
     * The section number is not stored, and the arguments bundle stays empty.
     */
    public static FirstStartFragment newInstance(int sectionNumber) {
        FirstStartFragment fragment = new FirstStartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public FirstStartFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onCreateView, because the adapter built there reads translated tip
        // texts through it.
        mLanguage = Language.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_first_start, container, false);
        // The pager is wired before mImgExplain is looked up. Its callbacks only run later, once
        // the pager is laid out or scrolled, and by then this method has set the image view.
        m_init_viewPager(rootView);
        m_init_imgExplain(rootView);
        m_init_btnStart(rootView);
        return rootView;
    }

    /**
     * Method that initiate the start button
     * @param rootView is the root view of the fragment!
     */
    private void m_init_btnStart(View rootView){
        Button start = (Button) rootView.findViewById(R.id.btnStart);
        start.setText(mLanguage.getText("start"));
        // The host activity must implement FirstStartFragmentListener, or this cast throws
        // ClassCastException when the button is pressed.
        rootView.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FirstStartFragmentListener)getActivity()).onStartClick();
            }
        });
    }

    /**
     * Method that initiate the view of {@link #mViewPager}
     * @param rootView is the root view of the fragment!
     */
    private void m_init_viewPager(View rootView){
        mViewPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // With a limit of 5 and only four pages, every page stays alive, so none is destroyed and
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 across a swipe. ViewManager.getRatio maps it
                // with bounds 0 and 360, so the image's X rotation follows the swipe progress.
                mImgExplain.setRotationX(ViewManager.getRatio(positionOffset, 0, 360));
            }

            @Override
            public void onPageSelected(int position) {
                // Each entry must be a FirstStartPageFragment, or this cast fails. The selected
                // page's image replaces the current one.
                int imageResId = ((FirstStartPageFragment) mFragments.get(position)).getExplainImageResId();
                mImgExplain.setImageResource(imageResId);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        m_init_indicator(rootView);
    }

    private void m_init_indicator(View rootView){
        mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        // Binds the indicator to the pager, so mViewPager and its adapter must be set first.
        mIndicator.setViewPager(mViewPager);
    }

    private void m_init_imgExplain(View rootView){
        mImgExplain = (ImageView) rootView.findViewById(R.id.imgExplain);
    }

    private SectionsPagerAdapter mViewPagerAdapter;


    public interface FirstStartFragmentListener{
        public void onStartClick();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        /**
         * Fills the outer mFragments here, so each new adapter replaces the previous list.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            m_init_mFragments();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages that are not a BaseFragment get a null title.
            return mFragments.get(position) instanceof BaseFragment ? ((BaseFragment)mFragments.get(position)).getTitle() : null;
        }

    }

    /**
     * Method that initiate {@link #mFragments}
     * To add more tips just add FirstStartPageFragment to {@link #mFragments}
     */
    private void m_init_mFragments(){
        // Each page gets its number as title, a translated tip as explanation and an image for
        // mImgExplain. The list order is the page order, and its size is the page count.
        mFragments = new ArrayList<>();
        mFragments.add(FirstStartPageFragment.newInstance("1", mLanguage.getText("first_start_title_1"), R.drawable.logo));
        mFragments.add(FirstStartPageFragment.newInstance("2", mLanguage.getText("first_start_title_2"), R.drawable.networking_icon));
        mFragments.add(FirstStartPageFragment.newInstance("3", mLanguage.getText("first_start_title_3"), R.drawable.phone_icon));
        mFragments.add(FirstStartPageFragment.newInstance("4", mLanguage.getText("first_start_title_4"), R.drawable.system_analytics_icon));
    }
}
