/*
 * Shows a banner slideshow: a pager of photo pages with a circle indicator, advanced every eight
 * seconds while the fragment is resumed. The page list starts as a fixed bg_banner page followed
 * by one page per active banner, and setBanners can replace it later through the adapter. The
 * adapter, the timer task and the page listener share the outer mFragments list,
 * mCurrentViewPagerItem and mListener. The timer is started in onResume and cancelled in onPause.
 * Tapping a banner page reaches mListener through OnSlidingPhotosFragmentListener.
 */
package com.talmetec.teleyare.fragments.sliding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.BannerModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment containing a simple view.
 */
public class SlidingPhotosFragment extends BaseFragment {

    private static final String ARG_BANNERS = "ARG_BANNERS";
    /**
     * In milliseconds, used both as the first delay and as the period of the auto-advance timer.
     */
    private static final long TIMER_INTERVAL = 8000;

    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    private Language mLanguage;

    private List<Fragment> mFragments;
    private ArrayList<BannerModel> mBanners;

    /**
     * The index the timer moves on from. The page listener keeps it in step with manual swipes.
     */
    private int mCurrentViewPagerItem = 0 ;

    private Timer mTimer;

    /**
     * Starts as the no-op NONE listener, so pages can call it without a null check.
     */
    private OnSlidingPhotosFragmentListener mListener = OnSlidingPhotosFragmentListener.NONE;


    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public void onResume() {
        super.onResume();

        // Restarts auto-advance each time the fragment comes back to the foreground, and onPause
        // stops it.
        m_init_timer();
    }

    @Override
    public void onPause() {

        // cancel stops any further runs, and purge drops cancelled tasks from the timer's queue.
        mTimer.cancel();
        mTimer.purge();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static SlidingPhotosFragment newInstance(ArrayList<BannerModel> banners) {
        SlidingPhotosFragment fragment = new SlidingPhotosFragment();
        Bundle args = new Bundle();
        // The list goes into the bundle, so BannerModel must be Parcelable. The banners come back
        // in onCreate.
        args.putParcelableArrayList(ARG_BANNERS, banners);
        fragment.setArguments(args);

        return fragment;
    }

    public static SlidingPhotosFragment newInstance() {
        SlidingPhotosFragment fragment = new SlidingPhotosFragment();
        Bundle args = new Bundle();
        // No ARG_BANNERS key is set, so onCreate reads null banners and the pager shows only the
        // bg_banner page.
        fragment.setArguments(args);

        return fragment;
    }

    public SlidingPhotosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLanguage = Language.getInstance(getActivity());
        // Replaces any list passed to setBanners before this point.
        mBanners = getArguments().getParcelableArrayList(ARG_BANNERS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sliding_photos, container, false);
        m_init_viewPager(rootView);
        return rootView;
    }

    public void setBanners(ArrayList<BannerModel> banners){
        mBanners = banners;
        // Before onCreateView there is no adapter yet, and the stored list is used when the
        // adapter is built.
        if(mViewPagerAdapter != null){
            mViewPagerAdapter.setBanners(banners);
        }
    }

    public void setOnSlidingPhotoFragmentListener(OnSlidingPhotosFragmentListener listener){
        // Pages get the listener only when the adapter's setBanners runs. A listener set
        // afterwards reaches no page until the next setBanners call.
        mListener = listener;
    }

    public ArrayList<BannerModel> getBanners(){
        return mBanners;
    }

    /**
     * Method that initiate the view of {@link #mViewPager}
     * @param rootView is the root view of the fragment!
     */
    private void m_init_viewPager(View rootView){
        mViewPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        // Keeps up to three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a scroll, position is the leftmost visible page, so after a manual swipe
                // the timer continues from the page the user reached.
                mCurrentViewPagerItem = position;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        m_init_indicator(rootView);
    }

    private void m_init_indicator(View rootView){
        mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
    }

    private void m_init_timer(){
        // No timer is started when there is no adapter or no pages.
        if(mViewPagerAdapter != null && mViewPagerAdapter.getCount() != 0){

            // Cancels an earlier timer, so only one timer advances the pager.
            if(mTimer != null){
                mTimer.cancel();
                mTimer.purge();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Views may only be touched on the UI thread, not on this timer thread. The
                    // index and the pages are read there too, where onPageScrolled and
                    // setBanners change them.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentViewPagerItem++;
                            // Wraps to the first page after the last one. With 3 pages the index
                            // goes 0, 1, 2, 0.
                            if(mCurrentViewPagerItem == mFragments.size()){
                                mCurrentViewPagerItem = 0;
                            }
                            mViewPager.setCurrentItem(mCurrentViewPagerItem);
                        }
                    });
                }
            }, TIMER_INTERVAL, TIMER_INTERVAL);

        }
    }

    private SectionsPagerAdapter mViewPagerAdapter;


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            // Runs while onCreateView builds the adapter, so mBanners must already be set by
            // onCreate or setBanners.
            m_init_mFragments(fm, mBanners);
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
            return mFragments.get(position) instanceof BaseFragment ? ((BaseFragment)mFragments.get(position)).getTitle() : null;
        }

        public void setBanners(ArrayList<BannerModel> banners){
            // mFragments is null only until m_init_mFragments has assigned it.
            if(mFragments != null) {
                // The list is rebuilt as the fixed bg_banner page followed by one page per active
                // banner. For example, 2 active banners give 3 pages.
                mFragments.clear();

                mFragments.add(SlidingPhotosPageFragment.newInstance("", R.drawable.bg_banner));

                if(banners != null) {
                    for (BannerModel bannerModel : banners) {
                        if (bannerModel.isActive())
                            mFragments.add(SlidingPhotosPageFragment.newInstance("", bannerModel));
                    }
                }
                // Tells the pager and the indicator that the page count changed.
                notifyDataSetChanged();
                // Listeners are assigned after the list is rebuilt, and each page gets the
                // fragment's current mListener.
                for(Fragment f : mFragments){
                    if(f instanceof SlidingPhotosPageFragment){
                        ((SlidingPhotosPageFragment)f).setOnSlidingListener(mListener);
                    }
                }
            }
        }

        /**
         * Method that initiate {@link #mFragments}, reusing the fragments already
         * held by the fragment manager when there are any
         */
        private void m_init_mFragments(FragmentManager fm, List<BannerModel> banners){
            // The list is built from mBanners only when the manager reports no fragments (an empty
            // list, which is unmodifiable, or null in old support libraries).
            mFragments = fm.getFragments();

            // When the manager already holds fragments, they become the page list as they are, and
            // setBanners is not called.
            if(mFragments == null || mFragments.isEmpty()) {
                mFragments = new ArrayList<>();
                setBanners(mBanners);
            }

        }
    }

    public interface OnSlidingPhotosFragmentListener{
        /**
         * A listener that ignores clicks, used as the default.
         */
        public static final OnSlidingPhotosFragmentListener NONE = new OnSlidingPhotosFragmentListener() {
            @Override
            public void onBannerClick(BannerModel bannerModel) {

            }
        };

        public void onBannerClick(BannerModel bannerModel);
    }
}
