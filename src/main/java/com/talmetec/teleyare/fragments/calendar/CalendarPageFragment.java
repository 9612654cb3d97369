/*
 * Shows one weekday of an expert's working schedule as a pie chart, a list of intervals and empty
 * or off-day labels, and can send an immediate off-work request for that day. newInstance packs
 * the day index, title, expert and working times into the arguments. onCreate reads them back and
 * computes whether the expert is immediately off on this day. onCreateView then sets up each view
 * in turn, and each view's visibility depends on whether the day's interval list is empty.
 */
package com.talmetec.teleyare.fragments.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.talmetec.teleyare.views.PieChartView;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CalendarPageFragment extends BaseFragment{

    private static final String ARG_EXPERT = "ARG_EXPERT";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_EXPERT_WORKING_TIMES_PARCELABLE = "ARG_EXPERT_WORKING_TIMES_PARCELABLE";
    private static final String ARG_DAY_OF_WEEK = "ARG_DAY_OF_WEEK";

    private int mDayOfWeek;
    private Language mLanguage;

    private ArrayList<ExpertWorkingTimeModel> mWorkingTimes;
    private ExpertWorkingTimeController mExpertWorkingTimeController;
    private boolean mIsCurrentViewingUserTheExpert;
    /**
     * Computed once in onCreate, so a later change to the expert's off time shows only after the
     * page is re-created.
     */
    private boolean mIsOffWorkingDay;

    private PieChartView pieChartView;
    private TextView tvWorkingTimesFromTo;
    private TextView tvEmpty;
    private TextView tvOffDay;
    private UserModel mExpert;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // mTitle is also set directly in newInstance. Reading it from the arguments restores it
        // when the system re-creates the page without the factory.
        mTitle = getArguments().getString(ARG_TITLE);
        mExpert = (UserModel) getArguments().getSerializable(ARG_EXPERT);
        mDayOfWeek = getArguments().getInt(ARG_DAY_OF_WEEK);
        // The list must be present, because m_isEmptyWorkingTime calls size() on it.
        mWorkingTimes = getArguments().getParcelableArrayList(ARG_EXPERT_WORKING_TIMES_PARCELABLE);
        mLanguage = Language.getInstance(getActivity());
        mExpertWorkingTimeController = new ExpertWorkingTimeController(G.serverTimeInMilliSecond);
        mIsCurrentViewingUserTheExpert = Social.getInstance(getActivity()).isExpert();
        mIsOffWorkingDay = mExpertWorkingTimeController.isExpertImmediatelyOff(mExpert, mDayOfWeek);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_calendar_page, container, false);
        m_init_pieChart(rootView);
        m_init_tvWorkingTimes(rootView);
        m_init_tvEmpty(rootView);
        m_init_tvOffDay(rootView);
        m_init_switchWorkingDay(rootView);
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The empty-day text is looked up through Language on every resume rather than once at
        // view creation.
        tvEmpty.setText(mLanguage.getText(getString(R.string.no_working_time)));
    }

    private void m_init_tvOffDay(View rootView){
        tvOffDay = (TextView) rootView.findViewById(R.id.tvOffDay);
        // Empty days never show the off-day label, even if the expert is off. It appears only when
        // there are intervals and the expert is immediately off.
        if(m_isEmptyWorkingTime()){
            tvOffDay.setVisibility(View.GONE);
        }else if(mIsOffWorkingDay){
            tvOffDay.setVisibility(View.VISIBLE);
            tvOffDay.setText(ViewManager.getInstance().getImmediatelyOffMessageText(getActivity(), mExpert));
        }else{
            tvOffDay.setVisibility(View.GONE);
        }
    }

    private void m_init_tvWorkingTimes(View rootView){
        if(rootView!=null)
            tvWorkingTimesFromTo = (TextView) rootView.findViewById(R.id.tvWorkingTimesFromTo);
        if(m_isEmptyWorkingTime()){
            tvWorkingTimesFromTo.setVisibility(View.GONE);
        }
        // Each interval becomes one line built from the localized format with from-hour,
        // from-minute, to-hour and to-minute. Two intervals give two lines, each ending in a
        // newline. An empty list yields an empty string on a hidden view.
        String workingTimes = "";
        for(ExpertWorkingTimeModel expertWorkingTimeModel : mWorkingTimes){
            workingTimes += (String.format(mLanguage.getText("format_from_time_to_time"), expertWorkingTimeModel.getFromHour(),
                    expertWorkingTimeModel.getFromMin(), expertWorkingTimeModel.getToHour(),
                    expertWorkingTimeModel.getToMin()) + "\n");
        }
        tvWorkingTimesFromTo.setText(workingTimes);
    }

    private void m_init_pieChart(View rootView){
        pieChartView = (PieChartView) rootView.findViewById(R.id.pieChartView);
        if(!m_isEmptyWorkingTime()){
            pieChartView.addAllCalendarModel(mWorkingTimes);
            pieChartView.setNeedleTintColor(Color.BLACK);
            // The needle marks the current server time only on today's page. Other days show their
            // intervals without it.
            if(mExpertWorkingTimeController.getTodayOfWeek() == mDayOfWeek){
                Calendar serverTime = mExpertWorkingTimeController.getOnlineServerTime();
                pieChartView.setNeedle(serverTime);
            }
        } else {
            pieChartView.setVisibility(View.GONE);
        }
    }

    private void m_init_tvEmpty(View rootView){
        //Show if there aren't any working time
        tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
        if(m_isEmptyWorkingTime()){
            // Only turns the label on. When the day has intervals, its visibility stays as the
            // layout sets it.
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void m_init_switchWorkingDay(View rootView){

    }

    private boolean m_isEmptyWorkingTime(){
        return mWorkingTimes.size() == 0;
    }



    /**
     * Uses the same endpoint as the host's off-work request, but the time segment is this page's
     * day from m_getDateTimestamp. No method is set, so the module's default applies.
     */
    public void m_makeRequestForActiveOrInactiveWorkingDay(final String expertUUID, boolean onOffState){
        ViewManager.getInstance().showPleaseWaitDialog(getActivity());
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("src_num", "" + Social.getInstance(getActivity()).getUserUuid()));
        params.add(new BasicNameValuePair("des_num", expertUUID));
        final ModuleWebservice ws = new ModuleWebservice(getActivity());
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener(){
            @Override
            public void onDataReceive(String result, boolean isCachedData){
                // Only an empty response body shows the success notice. Any other body just closes
                // the dialog.
                if(result.equals("")){
                    ViewManager.getInstance().showSuccessSubmit((BaseActivity) getActivity());
                }
                ViewManager.getInstance().hidePleaseWaitDialog();
            }
            @Override
            public void onFail(Exception ex){
                // Failures close the dialog without showing a message.
                ViewManager.getInstance().hidePleaseWaitDialog();
            }
        };

        ws.url(G.BASE_URL_MOBILE_API_v1 + "expertImmediatelyOffWork/" + expertUUID + "/" + m_getDateTimestamp(mDayOfWeek));
        ws.inputArguments(params);
        ws.setOnModuleWebserviceListener(listener);
        ws.cacheDir(G.DIR_CACHE);
        ws.enableCache(false);
        ws.cacheExpireTimeInMinutes(30L);
        ws.connectionTimeout(30);
        ws.socketTimeout(30 * 1000);
        ws.request();
    }

    /**
     * Returns the Unix time in seconds for this weekday at the current server clock time. For
     * today the server time is used as is. Otherwise a negative difference gets 7 added, so an
     * earlier weekday maps to next week. Example: dayOfWeek 2 with today 6 gives diff -4, which
     * becomes 3 days ahead.
     */
    private String m_getDateTimestamp(int dayOfWeek){
        Calendar date = mExpertWorkingTimeController.getOnlineServerTime();
        if(mExpertWorkingTimeController.getTodayOfWeek() != dayOfWeek){
            Calendar targetDay = mExpertWorkingTimeController.getOnlineServerTime();
            int diff = dayOfWeek - mExpertWorkingTimeController.getTodayOfWeek();
            if(diff<0)
                diff += 7;
            targetDay.add(Calendar.DATE, diff);
            date = targetDay;
        }
        /**
         * Timestamp is in seconds, not in milliseconds!
         */
        return String.valueOf(date.getTimeInMillis() / 1000);
    }

    /**
     * The expert goes in as Serializable and the intervals as Parcelable, matching how onCreate
     * reads them back.
     */
    public static CalendarPageFragment newInstance(int dayOfWeek, String title,
                                                   UserModel expert,
                                                   ArrayList<ExpertWorkingTimeModel> expertWorkingTimes){

        CalendarPageFragment fragment = new CalendarPageFragment();

        Bundle args = new Bundle();

        fragment.mTitle = title; //Sets title
        args.putString(ARG_TITLE, title); //Sets title for restore

        args.putInt(ARG_DAY_OF_WEEK, dayOfWeek);

        //We should pass expertWorkingTimes as parcelable, otherwise it wouldn't be possible
        //to restore expertWorkingTimes on Fragment re-creation
        args.putParcelableArrayList(ARG_EXPERT_WORKING_TIMES_PARCELABLE, expertWorkingTimes);

        args.putSerializable(ARG_EXPERT, expert);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the field set in onCreate, so before onCreate runs it returns 0.
     */
    public int getDayOfWeek(){
        return mDayOfWeek;
    }
}
