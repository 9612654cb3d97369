/*
 * Tells the user that an expert is outside working hours and shows when the expert is next
 * available. show() binds every view right before displaying the dialog. The header, the pie chart
 * and the reminder label each query the working-time controller for the expert's next working
 * period. The two text builders measure the distance from now to that period and turn it into a
 * day word or a formatted date. The calendar button opens the expert's calendar. The reminder
 * button asks Social to remind the user when the expert comes online. Both buttons then dismiss
 * the dialog.
 */
package com.talmetec.teleyare.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.CalendarActivity;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.PieChartView;

import java.util.Calendar;

public class CallInOffTimeDialog extends BaseDialog {
    private TextView tvNextWorkingTime;
    private TextView tvMessage;
    private PieChartView pieChartView;
    private final UserModel mExpert;
    private Social mSocial;
    /**
     * Queried again by each text builder and by the pie chart, so the values come from separate
     * calls during one show().
     */
    private final ExpertWorkingTimeController mExpertWorkingTimeController;

    /**
     * Only stores dependencies; no view is touched until show(), which needs the layout from
     * getContentLayoutResId.
     */
    public CallInOffTimeDialog(BaseActivity activity, final UserModel expert) {
        super(activity);
        mSocial = Social.getInstance(activity);
        mExpert = expert;
        mExpertWorkingTimeController = new ExpertWorkingTimeController();
    }

    @Override
    public void show() {
        // All views are bound before mDialog.show(), so the dialog first appears already filled
        // in.
        m_init_tvNextWorkingTime();
        m_init_tvMessage();
        m_init_tvPieChart();
        m_init_btnCalendar();
        m_init_btnReminder();
        mDialog.show();
    }

    @Override
    public int getContentLayoutResId() {
        // Every id looked up in the m_init_ methods must exist in this layout, or findViewById
        // returns null and the next call fails.
        return R.layout.dialog_call_in_off_time;
    }

    private void m_init_tvNextWorkingTime() {
        tvNextWorkingTime = (TextView) mDialog.findViewById(R.id.tvNextWorkingTime);
        tvNextWorkingTime.setText(m_getNextTimeMessage());
    }

    private void m_init_tvMessage() {
        tvMessage = (TextView) mDialog.findViewById(R.id.tvMessage);
        tvMessage.setText(mLanguage.getText("EXPERT_IS_NOT_IN_WORK"));
    }

    private void m_init_tvPieChart (){
        pieChartView = (PieChartView) mDialog.findViewById(R.id.pieChartView);
        final ExpertWorkingTimeModel nextWorkingTime = mExpertWorkingTimeController.getNextOnlineWorkingExpertModel(mExpert);
        pieChartView.setCalendarModel(nextWorkingTime);

        // The needle is drawn only when the next working period falls on today's weekday, as the
        // controller reports it. With server time 14:30, for example, it points at 14:30.
        if(nextWorkingTime.getDayOfWeek() == mExpertWorkingTimeController.getTodayOfWeek()){
            final Calendar nowServerTime = mExpertWorkingTimeController.getOnlineServerTime();
            pieChartView.setNeedle(nowServerTime.get(Calendar.HOUR_OF_DAY), nowServerTime.get(Calendar.MINUTE));
        }
    }

    private void m_init_btnReminder() {
        Button btnReminder = (Button) mDialog.findViewById(R.id.btnReminder);
        btnReminder.setText(m_getRemindMeText());

        btnReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registers the reminder through the Social singleton, then closes the dialog.
                Social.getInstance(mActivity).remindExpertWhenOnline(mExpert);
                mDialog.dismiss();
            }
        });
    }

    private void m_init_btnCalendar() {
        mDialog.findViewById(R.id.btnCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the expert's calendar and closes this dialog, so it is not left behind the
                // new activity.
                CalendarActivity.startActivity(mActivity, mExpert);
                mDialog.dismiss();
            }
        });
    }

    /**
     * Builds the reminder button label. Day, tomorrow and today-at distances map to day words. Any
     * other unit, or a distance that is not in the future, falls back to the formatted absolute
     * date.
     */
    private String m_getRemindMeText() {
        Calendar nextWorkingTime;
        ExpertWorkingTimeModel workingExpertModel;
        final String result;
        String fromTime;
        String day = null;

        nextWorkingTime = mExpertWorkingTimeController.getNextOnlineDateOfExpert(mExpert);
        workingExpertModel = mExpertWorkingTimeController.getNextOnlineWorkingExpertModel(mExpert);
        // The distance and the fallback date both use this converted calendar, not the server
        // calendar returned above.
        nextWorkingTime = mExpertWorkingTimeController.convertServerCalendarToLocalCalendar(nextWorkingTime);
        final ExpertWorkingTimeController.MyDateDistance distance = mExpertWorkingTimeController.getDateDistanceOf(nextWorkingTime.getTime());


        // The start time comes from the working-time model, not from the converted calendar. It is
        // zero padded with a leading space, so hour 9 and minute 5 give " 09:05".
        fromTime = String.format(" %02d:%02d", workingExpertModel.getFromHour(), workingExpertModel.getFromMin());

        if (distance.isFeature()) {
            switch (distance.getUnit()){
                case ExpertWorkingTimeController.MyDateDistance.UNIT_MIN:
                case ExpertWorkingTimeController.MyDateDistance.UNIT_HOUR:{
                    day = mLanguage.getText("");
                }
                break;
                case ExpertWorkingTimeController.MyDateDistance.UNIT_DAY:{
                    // A value of 1 gives tomorrow and 2 the day after. Larger values index the
                    // weekdayNames array by the model's day of week and translate the key found
                    // there.
                    if(distance.getValue() == 1){
                        day = mLanguage.getText("tomorrow");
                    } else if(distance.getValue() == 2){
                        day = mLanguage.getText("the_day_after_tomorrow");
                    } else {
                        final String[] weekdayNameKeys = mActivity.getResources().getStringArray(R.array.weekdayNames);
                        day = mLanguage.getText(weekdayNameKeys[workingExpertModel.getDayOfWeek()]);
                    }
                }
                break;
                case ExpertWorkingTimeController.MyDateDistance.UNIT_YESTERDAY_OR_TOMORROW:{
                    day = mLanguage.getText("tomorrow");
                }
                break;

                case ExpertWorkingTimeController.MyDateDistance.UNIT_TODAY_AT:{
                    day = mLanguage.getText("today");
                }
                break;
            }
        }


        // day stays null when the distance is not in the future or its unit matches no case, so
        // the label falls back to the absolute date.
        if (day == null) {
            // The same format key receives either the date string or the day word, followed by
            // fromTime.
            result = String.format(mLanguage.getText("format_remind_me_in_%s"), Helper.getStringDate(nextWorkingTime.getTime()), fromTime);
        } else {
            result = String.format(mLanguage.getText("format_remind_me_in_%s"), day, fromTime);
        }

        return result;
    }

    /**
     * Builds the next-working-time header. It follows the same unit mapping as the reminder label,
     * except that minute and hour distances render the distance value as minutes or hours later.
     */
    private String m_getNextTimeMessage() {
        Calendar nextWorkingTime;
        ExpertWorkingTimeModel workingExpertModel;
        final String result;
        String fromTime;
        String day = null;

        nextWorkingTime = mExpertWorkingTimeController.getNextOnlineDateOfExpert(mExpert);
        workingExpertModel = mExpertWorkingTimeController.getNextOnlineWorkingExpertModel(mExpert);
        nextWorkingTime = mExpertWorkingTimeController.convertServerCalendarToLocalCalendar(nextWorkingTime);
        final ExpertWorkingTimeController.MyDateDistance distance = mExpertWorkingTimeController.getDateDistanceOf(nextWorkingTime.getTime());


        fromTime = String.format(" %02d:%02d", workingExpertModel.getFromHour(), workingExpertModel.getFromMin());

        if (distance.isFeature()) {
            switch (distance.getUnit()){
                case ExpertWorkingTimeController.MyDateDistance.UNIT_MIN:{
                    // The distance value fills the placeholder; a value of 45, for example,
                    // formats as 45 minutes later.
                    day = String.format(mLanguage.getText("%d_min_later"), distance.getValue());
                }
                break;
                case ExpertWorkingTimeController.MyDateDistance.UNIT_HOUR:{
                    day = String.format(mLanguage.getText("%d_hours_later"), distance.getValue());
                }
                break;
                case ExpertWorkingTimeController.MyDateDistance.UNIT_DAY:{
                    if(distance.getValue() == 1){
                        day = mLanguage.getText("tomorrow");
                    } else if(distance.getValue() == 2){
                        day = mLanguage.getText("the_day_after_tomorrow");
                    } else {
                        final String[] weekdayNameKeys = mActivity.getResources().getStringArray(R.array.weekdayNames);
                        day = mLanguage.getText(weekdayNameKeys[workingExpertModel.getDayOfWeek()]);
                    }
                }
                break;
                case ExpertWorkingTimeController.MyDateDistance.UNIT_YESTERDAY_OR_TOMORROW:{
                    day = mLanguage.getText("tomorrow");
                }
                break;

                case ExpertWorkingTimeController.MyDateDistance.UNIT_TODAY_AT:{
                    day = mLanguage.getText("today");
                }
                break;
            }
        }


        if (day == null) {
            // The fallback joins the date and fromTime directly, with no translated format string,
            // so fromTime's leading space separates them.
            result = Helper.getStringDate(nextWorkingTime.getTime()) + fromTime;
        } else {
            result = String.format(mLanguage.getText("%s"), day, fromTime);
        }

        return result;
    }
}
