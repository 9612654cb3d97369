/*
 * Hosts a tabbed pager of per-day calendar pages for one expert and sends that expert's immediate
 * off-work request. newInstance stores the expert in the arguments. onCreate reads it back, and
 * onCreateView builds the adapter, which fills the shared mFragments list before the pager
 * receives it. Each page gets its day index, a localized weekday title and that day's working
 * intervals, parsed from the expert's raw calendar string. The pager opens on the tab whose index
 * the working-time controller reports as today.
 */
package com.talmetec.teleyare.fragments.calendar;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.fragments.BaseFragment;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends BaseFragment{

    private static final String ARG_EXPERT = "ARG_EXPERT";

    private UserModel mExpert;
    private Language mLanguage;

    private ViewPager mViewPager;
    private List<Fragment> mFragments;
    private SectionsPagerAdapter mViewPagerAdapter;
    /**
     * Built with the value of G.serverTimeInMilliSecond when the fragment object is constructed.
     * Both the opening tab and m_getDateTimestamp read the time through this controller.
     */
    private ExpertWorkingTimeController mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
    private int mSelectedPageIndex;

    public static CalendarFragment newInstance(UserModel expert){
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EXPERT, expert);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mLanguage = Language.getInstance(getActivity());
        mExpert = (UserModel) getArguments().getSerializable(ARG_EXPERT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_expert_working_time, container, false);
        m_init_viewPager(rootView);
        return rootView;
    }

    private void m_init_viewPager(View rootView){
        // The child fragment manager is used because the pages are nested in this fragment. The
        // adapter constructor reads it so that restored pages are reused.
        mViewPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // Keeps up to five pages on each side of the current one alive, so nearby days are not
        // torn down and rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

            }
            @Override
            public void onPageSelected(int position){
                mSelectedPageIndex = position;
            }
            @Override
            public void onPageScrollStateChanged(int state){

            }
        });
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // The tabs take their text from the adapter's getPageTitle, so each tab shows its page
        // fragment's title.
        tabLayout.setupWithViewPager(mViewPager);
        // Runs after the tabs are linked so that the tab strip follows the selection. The
        // controller's day index is used directly as a page position, which lines up because
        // freshly built pages are added in weekday-array order from index 0.
        mViewPager.setCurrentItem(mExpertWorkingTimeController.getTodayOfWeek());
    }

    /**
     * Sends the off-work request for expertUUID and offWorkingTime (Unix seconds) under a wait
     * dialog. Only a "SUCCESS" result stores offWorkingTime as the expert's off-work time and
     * reaches the caller's onDataReceive; every other outcome ends in the caller's onFail.
     */
    public void m_makeRequestForOffWorkingDay(final String expertUUID, final String offWorkingTime,
                                              final ModuleWebservice.ModuleWebserviceListener webServiceListener){
        // The wait dialog is hidden on every path below, either after the result is handled or
        // inside onFail.
        ViewManager.getInstance().showPleaseWaitDialog(getActivity());
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("src_num", "" + Social.getInstance(getActivity()).getUserUuid()));
        params.add(new BasicNameValuePair("des_num", expertUUID));
        final ModuleWebservice ws = new ModuleWebservice(getActivity());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener(){
            @Override
            public void onDataReceive(String result, boolean isCachedData){
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without a "result" key makes getString throw a JSONException,
                    // which is also routed to onFail.
                    if( jsonObject.getString("result").equals("SUCCESS") ){
                        ViewManager.getInstance().showSuccessSubmit((BaseActivity) getActivity());
                        // The local expert is updated only after the server confirms.
                        // offWorkingTime must parse as a decimal long here.
                        mExpert.setImmediatelyOffWorkTimestamp(Long.parseLong(offWorkingTime));
                        webServiceListener.onDataReceive(result, isCachedData);
                    } else{
                        // onFail already hides the dialog, so the hide call below runs a second
                        // time on this path.
                        onFail(new Exception());
                    }
                } catch(JSONException e){
                    e.printStackTrace();
                    onFail(e);
                }
                ViewManager.getInstance().hidePleaseWaitDialog();
            }
            @Override
            public void onFail(Exception ex){
                // Every failure shows the timeout message, whatever its cause, before the caller's
                // onFail runs.
                ViewManager.getInstance().showMessageErrorForTimeout(getView());
                ViewManager.getInstance().hidePleaseWaitDialog();
                webServiceListener.onFail(ex);
            }
        };

        ws.url(G.BASE_URL_MOBILE_API_v1 + "expertImmediatelyOffWork/" + expertUUID + "/" + offWorkingTime);
        ws.inputArguments(params);
        ws.setOnModuleWebserviceListener(listener);
        ws.cacheDir(G.DIR_CACHE);
        ws.enableCache(false);
        ws.cacheExpireTimeInMinutes(30L);
        ws.setMethod(ModuleWebservice.METHOD_GET);
        ws.connectionTimeout(30);
        ws.socketTimeout(30 * 1000);
        ws.request();
    }

    /**
     * Returns the Unix time in seconds for the given weekday at the current server clock time. A
     * negative difference gets 7 added, so an earlier weekday maps to next week. Example:
     * dayOfWeek 1 with today 5 gives diff -4, which becomes 3, so three days are added. The time
     * of day stays that of the server time.
     */
    private String m_getDateTimestamp(int dayOfWeek){
        Calendar date = mExpertWorkingTimeController.getOnlineServerTime();
        int diff = dayOfWeek - mExpertWorkingTimeController.getTodayOfWeek();
        if(diff<0)
            diff += 7;
        date.add(Calendar.DATE, diff);
        // Timestamp is in seconds, not in milliseconds
        return String.valueOf(date.getTimeInMillis() / 1000);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter{
        public SectionsPagerAdapter(FragmentManager fm){
            super(fm);
            m_init_mFragments(fm);
        }

        @Override
        public Fragment getItem(int position){
            // Returns the prebuilt instance instead of creating one. FragmentPagerAdapter calls
            // this only when no page with its tag is attached yet.
            return mFragments.get(position);
        }

        @Override
        public int getCount(){
            // On a fresh build this equals the weekday array length. On restore it is however many
            // fragments the child manager returned.
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Fragments that are not a BaseFragment get a null title, which leaves their tab
            // without text.
            return (mFragments.get(position) instanceof BaseFragment) ?
                    ((BaseFragment) mFragments.get(position)).getTitle() : null;
        }

        /**
         * Called from the adapter constructor, so mFragments is set before setAdapter. Reuses
         * fragments the child manager already holds, so restored pages are not duplicated, and
         * builds new ones only when it returns none (an empty list, or null in old support
         * libraries).
         */
        private void m_init_mFragments(FragmentManager fm){
            mFragments = fm.getFragments();

            if( mFragments == null || mFragments.isEmpty() ){
                String[] weekdays;

                //Failed to retrieve fragments
                mFragments = new ArrayList<>();

                String allExpertWorkingTimeJSON;

                // The expert's raw calendar text holds every working interval. It is parsed once,
                // and the full list is handed to the controller for each day.
                allExpertWorkingTimeJSON = mExpert.getCalender();

                ArrayList<ExpertWorkingTimeModel> allWorkingTimes = ExpertWorkingTimeModel
                        .fromRawWorkingDays(allExpertWorkingTimeJSON);

                weekdays = getResources().getStringArray(R.array.weekdayNames);

                for( int dayOfWeek = 0; dayOfWeek < weekdays.length; dayOfWeek++ ){
                    ArrayList<ExpertWorkingTimeModel> workingTime = mExpertWorkingTimeController
                            .getDailyWorkingTime(dayOfWeek, allWorkingTimes);
                    CalendarPageFragment fragment = CalendarPageFragment.newInstance(dayOfWeek,
                            mLanguage.getText(weekdays[dayOfWeek]), mExpert, workingTime);
                    mFragments.add(fragment);
                }
            }
        }
    }
}
