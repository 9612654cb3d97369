/*
 * Computes the server-zone clock from a stored device-to-server offset and uses it to decide
 * whether experts are in their weekly working slots, when their next slot starts, and how far a
 * date is from now in human units. The static offset is set by syncServerTime and shared by every
 * instance. Each later call to getOnlineServerTime adds that offset to the device clock and
 * switches to the Asia/Tehran zone, so weekday, hour and minute reads use that zone. Slot checks,
 * the next-slot search and relative-date bucketing all build on that calendar. Registered experts
 * are polled by a Handler timer every four minutes, and listeners hear only of changes against the
 * state stored at registration.
 */
package com.talmetec.teleyare.controllers;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.models.UserModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ExpertWorkingTimeController {



    /**
     * Weekday codes 0..6 start at Saturday. Sunday through Friday share Calendar's DAY_OF_WEEK
     * values 1..6, so only Saturday (Calendar 7) needs remapping to 0.
     */
    public static final int DAY_SATURDAY = 0;
    public static final int DAY_SUNDAY = 1;
    public static final int DAY_MONDAY = 2;
    public static final int DAY_TUESDAY = 3;
    public static final int DAY_WEDNESDAY = 4;
    public static final int DAY_THURSDAY = 5;
    public static final int DAY_FRIDAY = 6;

    /**
     * Zone id passed to TimeZone.getTimeZone whenever a Calendar must show server wall-clock
     * fields.
     */
    public static final String TIMEZONE_OF_SERVER = "Asia/Tehran";

    /**
     * Server time minus device time in milliseconds, static so every instance shares it. 0 counts
     * as not yet synced, so syncServerTime recomputes it on every call while it stays 0.
     */
    private static long mDifferentTimeWithServerInMilliSec = 0;
    /**
     * Set by m_start_timerCheckingExpertStates and nulled by m_stop_timerCheckingExpertStates;
     * non-null means the polling loop is running.
     */
    private Handler mTimerHandler;



    //-------------------------------------------------
    private Calendar mServerTime = null;

    //-------------------------------------------------

    public ExpertWorkingTimeController(Long serverTimeInMilliSec_jsonFormat) {
        // With changedDifferentTime false, an offset already stored by an earlier instance is kept
        // and the given value is not applied.
        syncServerTime(serverTimeInMilliSec_jsonFormat);

    }

    public ExpertWorkingTimeController() {
        // Takes its starting value from G.serverTimeInMilliSecond.
        this(G.serverTimeInMilliSecond);
    }



    /**
     * Stores the offset between the given server instant and the device clock when none is stored
     * yet or the caller forces it. Example: a server value of 1,000,000 ms read while the device
     * clock shows 990,000 ms gives an offset of +10,000. Setting the zone after the millis leaves
     * the instant unchanged, so srTime equals the argument. When no resync happens, the returned
     * Calendar holds the device's current instant in the default zone.
     */
    public static Calendar syncServerTime(Long serverTimeInMilliSec_jsonFormat,boolean changedDifferentTime){
        Calendar now = Calendar.getInstance();
        long deviceTime = now.getTimeInMillis();
        Calendar serverTime = Calendar.getInstance();
        if (mDifferentTimeWithServerInMilliSec==0||changedDifferentTime ){
            serverTime.setTimeInMillis(serverTimeInMilliSec_jsonFormat);
            serverTime.setTimeZone(TimeZone.getTimeZone(TIMEZONE_OF_SERVER));
            long srTime = serverTime.getTimeInMillis();
            // The device clock is read again right before subtracting, so the offset reflects the
            // moment of the sync.
            deviceTime = Calendar.getInstance().getTimeInMillis();
            mDifferentTimeWithServerInMilliSec = srTime - deviceTime;
            Log.i("CAL","************server time now : "+ serverTime.getTime().toString()+" ------------ differentTime of client : "+mDifferentTimeWithServerInMilliSec);
        }

        return serverTime;
    }

    public void syncServerTime(Long serverTimeInMilliSec_jsonFormat){
        mServerTime = syncServerTime(serverTimeInMilliSec_jsonFormat,false);
    }

//-------------------------------------------------

    /** States: 0 online (working), 1 not online, 4 immediately off */
    public int getStateOfExpert(@NonNull UserModel expert) {
        // Today in the server zone, 0 for Saturday through 6 for Friday.
        int today = getTodayOfWeek();
        // The immediate-off check runs first, so an expert inside a slot is still reported off-day
        // until that instant passes.
        if (isExpertImmediatelyOff(expert, today)) {
            return ExpertWorkingTimeModel.EXPERT_STATE_OFF_DAY;
        }
        // Slots are parsed from the expert's raw calendar; the private overload keeps only slots
        // whose weekday matches today.
        List<ExpertWorkingTimeModel> rawWorkingTimes = ExpertWorkingTimeModel.fromRawWorkingDays(expert.getCalender());
        return getStateOfExpert(rawWorkingTimes);

    }

    public boolean isExpertImmediatelyOff(@NonNull UserModel expert, int dayOfWeek) {
        // The expert is off while server now is earlier than the stored instant; 1000L widens the
        // seconds so the multiply runs in long. A stored value of 0 or any past instant yields
        // false.
        return getOnlineServerTime().getTime().getTime() < expert.getImmediatelyOffWorkInSecond() * 1000L;
    }


    //--------------------------------------------------

    private int m_getDayOfWeekOf(long time_milliSeconds_WithTimezone) {
        int today;
        // Same Saturday-to-0 mapping as getTodayOfWeek, but this Calendar uses the device's
        // default zone, not the server zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time_milliSeconds_WithTimezone);
        today = cal.get(Calendar.DAY_OF_WEEK);  //1..7
        if (today == Calendar.SATURDAY)
        {
            today = DAY_SATURDAY;
        }
        return today;
    }




    public boolean isExpertImmediatelyOff(UserModel expert){
        return isExpertImmediatelyOff(expert,getTodayOfWeek());
    }

    /**
     * Setting the server zone makes cal report Tehran hour and minute. Date.setHours and
     * setMinutes apply those in the device's default zone, so the Date formatted locally shows the
     * server wall-clock time, while its millisecond value can shift by the gap between the zones.
     */
    public Date getImmediatelyOffWorkOfExpert(UserModel expert){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(expert.getImmediatelyOffWorkInSecond()*1000L);
        cal.setTimeZone(TimeZone.getTimeZone(TIMEZONE_OF_SERVER));
        Date time = cal.getTime();
        time.setHours(cal.get(Calendar.HOUR_OF_DAY));
        time.setMinutes(cal.get(Calendar.MINUTE));
        return time;
    }

    /** Checks only the working times, not the immediate off time
     * @param workingTimes*/
    public boolean isExpertOnline(List<ExpertWorkingTimeModel> workingTimes){
        // A null list gives offline, so this returns false.
        return getStateOfExpert(workingTimes)== ExpertWorkingTimeModel.EXPERT_STATE_ONLINE;
    }

    public boolean isExpertOnline(UserModel expert){
        // This overload reads getWorkingDays(), whereas getStateOfExpert(UserModel) parses
        // getCalender() and also applies the immediate-off check.
        return isExpertOnline(expert.getWorkingDays());
    }


    //-------------------------------------------------
    private List<CalendarListener> mCalendarListener = new ArrayList<>();
    /**
     * Maps each registered expert to the last state recorded for them; the timer compares fresh
     * states with these. Lookup depends on UserModel's equals and hashCode, since it is a HashMap
     * key.
     */
    private Map<UserModel,Integer> mRegisteredExperts = new HashMap<>();

    /**
     * Called from the timer Runnable, on the Handler's thread, when a registered expert's state
     * changes.
     */
    public interface CalendarListener {
        void onOnlineExpert(UserModel expert);
        void onOfflineExpert(UserModel expert);
    }

    public void addOnCalendarListener(CalendarListener calendarListener){
        // Null listeners are dropped but duplicates are not, so a listener added twice is called
        // twice per change.
        if (calendarListener!=null)
        mCalendarListener.add(calendarListener);
    }

    public void removeCalendarListener(CalendarListener calendarListener){
        // ArrayList.remove drops only the first matching entry.
        mCalendarListener.remove(calendarListener);
    }

    public void registerExpertForOnlineOfflineStates(UserModel expertModel) {
        // The state at registration is the baseline, so no callback fires for it, and registering
        // again overwrites it. Starting the timer does nothing when it is already running.
        mRegisteredExperts.put(expertModel, getStateOfExpert(expertModel));
        m_start_timerCheckingExpertStates();
    }

    public void registerExpertForOnlineOfflineStates(List<UserModel> experts) {
        // A null list registers nothing and does not start the timer.
        if (experts != null) {
            for (UserModel expertModel : experts) {
                mRegisteredExperts.put(expertModel, getStateOfExpert(expertModel));
            }
            m_start_timerCheckingExpertStates();
        }
    }

    public void unregisterExpertForOnlineOfflineStates(UserModel expertModel) {
        mRegisteredExperts.remove(expertModel);
        // The timer stops only when no experts remain registered.
        m_stop_timerCheckingExpertStates();
    }

    public void unregisterExpertForOnlineOfflineStates(List<UserModel> experts) {
        // A null list is ignored, including the stop check.
        if (experts != null) {
            for (UserModel expertModel : experts) {
                mRegisteredExperts.remove(expertModel);
            }
            m_stop_timerCheckingExpertStates();
        }
    }

    public void unregisterAllExpertForOnlineOfflineStates() {
        mRegisteredExperts.clear();
        // The map is cleared first, so the stop check sees size 0 and halts a running timer.
        m_stop_timerCheckingExpertStates();
    }


    //-----------------------------------------


    public int getTodayOfWeek() {
        // Builds a fresh server-zone calendar on each call.
        return getTodayOfWeek(getOnlineServerTime());
    }

    public int getTodayOfWeek(Calendar serverTimeCopy) {
        // Calendar gives 1 (Sunday) to 7 (Saturday). Example: a Saturday in the passed Calendar's
        // zone returns 0, and a Monday returns 2.
        int nowDayOfWeek = serverTimeCopy.get(Calendar.DAY_OF_WEEK);  //1..7
        if (nowDayOfWeek == Calendar.SATURDAY)
        {
            nowDayOfWeek = DAY_SATURDAY; //0
        }

        return nowDayOfWeek;
    }

    /** بر حسب وقت جغرافیایی ایران */
    public Calendar getOnlineServerTime() {
        // Adds the shared offset to the device clock to get the server instant. The zone switch
        // makes field reads such as HOUR_OF_DAY and DAY_OF_WEEK return Tehran values. Example: a
        // device clock of 12:00:00 with an offset of +10,000 gives 12:00:10. Each call returns a
        // new Calendar, so callers may mutate it.
        Calendar rt = Calendar.getInstance();
        long deviceTime = rt.getTimeInMillis();
        rt.setTimeInMillis(deviceTime + mDifferentTimeWithServerInMilliSec);
        rt.setTimeZone(TimeZone.getTimeZone(TIMEZONE_OF_SERVER));
        Log.d("CAL", "************ calculated server time : " + rt.getTime().toString());
        return rt;
    }


    /**
     * Sorts the gap between server now and oldDate into a unit and a count; past dates get
     * isFeature false and future ones true.
     */
    public MyDateDistance getDateDistanceOf(Date oldDate) {
        MyDateDistance dateDistance = null;

        Calendar nowServer = getOnlineServerTime();

        // Positive when oldDate lies before server now.
        long dis = nowServer.getTimeInMillis() - oldDate.getTime();

        boolean isFeature = dis < 0; //feature
        // The anchors are today's 00:00 and the next day's 00:00. A positive disFromLastNight
        // means oldDate is before today, and a negative disFromTonight means it is after today.
        long disFromLastNight = m_getLastNightTime_00_00(nowServer) - oldDate.getTime();
        long disFromTonight = m_getToNightTime_00_00(nowServer) - oldDate.getTime();
        boolean isYes_to = disFromLastNight > 0; //Yesterday
        boolean isTomo_last = disFromTonight < 0; //Tomorrow

        // After these flips, dis is the absolute gap and disFromLastNight is the absolute gap
        // between oldDate and today's 00:00.
        if (isFeature) dis *= -1;
        if (!isYes_to)
            disFromLastNight *= -1;

        // Under a minute the count is whole seconds, so 45,900 ms gives 45 SECOND.
        if (dis < 1000 * 60) {
            dateDistance = new MyDateDistance(MyDateDistance.UNIT_SECOND, dis / 1000, isFeature);
        } else if (dis < 1000 * 60 * 60) //less than 1 hour
        {
            // Under an hour the count is truncated minutes.
            dateDistance = new MyDateDistance(MyDateDistance.UNIT_MIN, dis / (1000 * 60), isFeature);
        } else if (dis < 1000 * 60 * 60 * 24) {//less than 1 day
            // Hours are truncated. Future gaps under 12 hours and past gaps under 5 hours stay
            // HOUR. Longer ones become YESTERDAY_OR_TOMORROW when oldDate falls on another day,
            // else TODAY_AT. Example: at 10:00, oldDate 20:00 the day before gives dis 14 h and
            // disFromLastNight +4 h, so YESTERDAY_OR_TOMORROW 14. At 10:00, oldDate 07:00 today
            // gives HOUR 3.
            long hour = dis / (1000 * 60 * 60);
            if (isFeature) {
                if (hour >= 12) {
                    if (isTomo_last)
                        dateDistance = new MyDateDistance(MyDateDistance.UNIT_YESTERDAY_OR_TOMORROW, hour, true);
                    else
                        dateDistance = new MyDateDistance(MyDateDistance.UNIT_TODAY_AT, hour, true);

                } else {
                    dateDistance = new MyDateDistance(MyDateDistance.UNIT_HOUR, hour, true);
                }
            } else {
                if (hour < 5) {
                    dateDistance = new MyDateDistance(MyDateDistance.UNIT_HOUR, hour, false);
                } else {
                    if (isYes_to)
                        dateDistance = new MyDateDistance(MyDateDistance.UNIT_YESTERDAY_OR_TOMORROW, hour, false);
                    else
                        dateDistance = new MyDateDistance(MyDateDistance.UNIT_TODAY_AT, hour, false);

                }


            }

        } else {
            // Past dates get one day added so the count includes today. Example: at 10:00, oldDate
            // 20:00 three days back lies 52 h before today's 00:00, and 52 + 24 = 76 h gives day
            // 3, unit DAY. A date 25 hours back gives 15 + 24 = 39 h, day 1, so
            // YESTERDAY_OR_TOMORROW.
            if (!isFeature)
                disFromLastNight += 1000 * 60 * 60 * 24;
            // The 1000L factor keeps these products in long, since 1000*60*60*24*30 in int
            // arithmetic would exceed Integer.MAX_VALUE.
            if (disFromLastNight < (1000L * 60 * 60 * 24 * 7)) {//less than 1 week
                long day = disFromLastNight / (1000 * 60 * 60 * 24);
                if (day == 1)
                    dateDistance = new MyDateDistance(MyDateDistance.UNIT_YESTERDAY_OR_TOMORROW, day, isFeature);
                else
                    dateDistance = new MyDateDistance(MyDateDistance.UNIT_DAY, day, isFeature);
            } else if (disFromLastNight < (1000L * 60 * 60 * 24 * 30)) {//less than 1 month
                // Weeks and months are 7-day and 30-day blocks measured from today's 00:00 and
                // truncated; 20 days gives 2 WEEK.
                dateDistance = new MyDateDistance(MyDateDistance.UNIT_WEEK, disFromLastNight / (1000L * 60 * 60 * 24 * 7), isFeature);
            } else if (disFromLastNight < (1000L * 60 * 60 * 24 * 30 * 12)) {//less than 1 year
                dateDistance = new MyDateDistance(MyDateDistance.UNIT_MONTH, disFromLastNight / (1000L * 60 * 60 * 24 * 30), isFeature);
            } else {//more than 1 year
                // Years divide the raw gap dis by 360 days, not the midnight-based gap.
                dateDistance = new MyDateDistance(MyDateDistance.UNIT_YEAR, dis / (1000L * 60 * 60 * 24 * 30 * 12), isFeature);
            }
        }

        return dateDistance;

    }

    //..............


    /**
     * @param dayOfWeek    0 sat...6 fri
     * @param rawCalendars the array of workingTime that stored in server
     */
    public ArrayList<ExpertWorkingTimeModel> getDailyWorkingTime(int dayOfWeek, ArrayList<ExpertWorkingTimeModel> rawCalendars) {
        // Keeps slots whose weekday code equals dayOfWeek in a new list, which is empty when none
        // match. A null rawCalendars fails in the for-each loop.
        ArrayList<ExpertWorkingTimeModel> rtValue = new ArrayList<>();
        for (ExpertWorkingTimeModel expertWorkingTimeModel : rawCalendars) {
            if (expertWorkingTimeModel.getDayOfWeek() == dayOfWeek)
                rtValue.add(expertWorkingTimeModel);
        }
        return rtValue;
    }

    /** @return in server (Tehran) time */
    public Calendar getNextOnlineDateOfExpert(UserModel expert) {
        // Each accessor reruns the full search and picks one element of the result, which is null
        // here when the expert has no slots.
        return (Calendar) getNextOnlineDateAndDistanceOfExpert(expert)[1];
    }

    public ExpertWorkingTimeModel getNextOnlineWorkingExpertModel(UserModel expert) {
        return (ExpertWorkingTimeModel) getNextOnlineDateAndDistanceOfExpert(expert)[2];
    }

    /** @return distance from the server (Tehran) time */
    public long getNextOnlineDistanceMillisecondOfExpert(UserModel expert) {
        // The cast unboxes the Long at index 0, giving -1 when the expert has no slots.
        return (long) getNextOnlineDateAndDistanceOfExpert(expert)[0];
    }

    /**
     * Returns {Long ms from server now, Calendar start of that slot, the slot model}, or {-1L,
     * null, null} when the expert is null or has no working slots. A slot running right now stays
     * on today, so its start is in the past. Its distance is then negative, and it wins the
     * minimum.
     */
    public Object[] getNextOnlineDateAndDistanceOfExpert(UserModel expert) {
        List<ExpertWorkingTimeModel> rawWorkingTimes = null;
        if (expert != null)
            rawWorkingTimes = ExpertWorkingTimeModel.fromRawWorkingDays(expert.getCalender());

        if (rawWorkingTimes != null && !rawWorkingTimes.isEmpty()) {
            // Starting at Long.MAX_VALUE lets the first slot always win the first comparison.
            long minTimeDistance = Long.MAX_VALUE;
            long nowServerTimeInMillisec = getOnlineServerTime().getTimeInMillis();
            ExpertWorkingTimeModel nextWorkingTimeOfExpert = null;
            for (ExpertWorkingTimeModel workingModel : rawWorkingTimes) {  //containing [0...6]
                // Start of this slot's next occurrence in server time, at most seven days ahead.
                Calendar nextTimeCal = convertCalendarModelToTimestamp_fromDate(workingModel);
                long timeDistance = nextTimeCal.getTimeInMillis() - nowServerTimeInMillisec;
                if (timeDistance < minTimeDistance) {
                    minTimeDistance = timeDistance;
                    nextWorkingTimeOfExpert = workingModel;
                }
            }

            // The Calendar is rebuilt from the winning slot with a fresh server clock read, not
            // reused from the loop.
            return new Object[]{minTimeDistance, convertCalendarModelToTimestamp_fromDate(nextWorkingTimeOfExpert), nextWorkingTimeOfExpert};
        }
        return new Object[]{-1L, null, null};
    }


    /**
     * @see ExpertWorkingTimeController#convertCalendarModelToTimestamp_fromDate(ExpertWorkingTimeModel)
     */
    public Calendar convertCalendarModelToTimestamp_toDate(ExpertWorkingTimeModel workingTimeModel) {
        return convertCalendarModelToTimestamp(workingTimeModel, true);
    }

    /** Next start of this working time, in server time
     * @see ExpertWorkingTimeController#convertCalendarModelToTimestamp_toDate(ExpertWorkingTimeModel)
     */
    public Calendar convertCalendarModelToTimestamp_fromDate(ExpertWorkingTimeModel workingTimeModel) {
        return convertCalendarModelToTimestamp(workingTimeModel, false);
    }

    /**
     * Builds a server-zone Calendar on the slot's day with its start or end hour and minute. Only
     * hour and minute are set, so seconds and milliseconds keep the current server values. The day
     * offset is judged by the slot's end time even when the start is requested. Example: on a
     * Monday, a Wednesday 09:30 slot is 2 days away and gives Wednesday 09:30.
     */
    private Calendar convertCalendarModelToTimestamp(ExpertWorkingTimeModel timeModel, boolean getToDate) {
        int _hourOfDay = timeModel.getFromHour();
        int _minute = timeModel.getFromMin();
        if (getToDate) {
            _hourOfDay = timeModel.getToHour();
            _minute = timeModel.getToMin();
        }


        Calendar newCal = getOnlineServerTime();
        int distance = getDistanceFromNowToCalendarModelOf(timeModel);
        newCal.add(Calendar.DATE, distance);
        newCal.set(Calendar.HOUR_OF_DAY, _hourOfDay);
        newCal.set(Calendar.MINUTE, _minute);

        Log.d("CAL", getCalendarString(newCal));

        return newCal;
    }

    /** plz use this & changing that calendar when comparing your calendar with another*/
    public Calendar convertServerCalendarToLocalCalendar(Calendar serverCalendar){
        // Same instant in the device zone, so its fields show local wall-clock values; the
        // argument is left untouched.
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(serverCalendar.getTimeInMillis());
        other.setTimeZone(TimeZone.getDefault());
        return other;
    }

    public static String getCalendarString(Calendar c){
        // MONTH is zero-based in Calendar, so January prints as 0.
        return c.get(Calendar.YEAR)+"/"+c.get(Calendar.MONTH)+"/"+c.get(Calendar.DAY_OF_MONTH)+
                "  -  " +c.get(Calendar.HOUR_OF_DAY)+" : "+c.get(Calendar.MINUTE);
    }


    //--------------------

    // Days from today (server time) to the model's weekday
    private int getDistanceFromNowToCalendarModelOf(ExpertWorkingTimeModel calendarModel) {
        // Example: on a Friday (6), a Saturday slot (0) gives -6, and adding 7 makes it 1 day
        // ahead.
        int nowServerWeekday = getTodayOfWeek(); //mon=2
        int loopDay = calendarModel.getDayOfWeek();    //wednesday=4
        int distance = loopDay - nowServerWeekday; //+2
        Calendar nowServerTime = getOnlineServerTime();

        // today's working time has already ended
        boolean is_now_largerThan_toDate = calendarModel.getToMinutesOfDay() <= (nowServerTime.get(Calendar.HOUR_OF_DAY) * 60) + nowServerTime.get(Calendar.MINUTE);
        // A slot on today's weekday whose end minute is at or before now moves to next week, so 0
        // becomes 7. A slot that has not ended yet, including one running now, keeps 0.
        if (distance < 0 || (distance == 0 && is_now_largerThan_toDate)) {
            distance += 7;
        }
        return distance;
    }

    //---------------------------------------------


    private static final long CHECK_EXPERT_STATE_DURATION_IN_MILLSEC = 1000 * 60 * 4;


    /**
     * Starts one self-reposting Runnable that runs every 240,000 ms, and does nothing while
     * mTimerHandler is set. new Handler() binds to the calling thread's Looper, so registration
     * needs a thread with a Looper, and listener callbacks run on that thread.
     */
    private void m_start_timerCheckingExpertStates() {


        if (mTimerHandler == null) {
            mTimerHandler = new Handler();

            final Runnable r = new Runnable() {
                public void run() {
                    Set<UserModel> userModels = mRegisteredExperts.keySet();
                    for (UserModel expert : userModels) {
                        // The state is recomputed from the server clock on every tick.
                        int nowExpertState = getStateOfExpert(expert);

                        int oldExpertState = mRegisteredExperts.get(expert);
                        if (nowExpertState != oldExpertState) {//event

                            Log.i("CAL", "on Change expert state : " + expert.getFullName() + " --> isOnline : " + (nowExpertState == ExpertWorkingTimeModel.EXPERT_STATE_ONLINE));
                            for (CalendarListener calendarListener : mCalendarListener) {
                                mRegisteredExperts.put(expert, nowExpertState);

                                // Online calls onOnlineExpert, offline and off-day both call
                                // onOfflineExpert, and any other state code notifies no one.
                                if (nowExpertState == ExpertWorkingTimeModel.EXPERT_STATE_ONLINE) {
                                    calendarListener.onOnlineExpert(expert);
                                } else if (nowExpertState == ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE || nowExpertState == ExpertWorkingTimeModel.EXPERT_STATE_OFF_DAY) {
                                    calendarListener.onOfflineExpert(expert);
                                }
                            }
                        }
                    }

                    // Reposts only while the handler still exists; stopping nulls the field and
                    // removes pending posts, which ends the loop.
                    if (mTimerHandler != null)
                        mTimerHandler.postDelayed(this, CHECK_EXPERT_STATE_DURATION_IN_MILLSEC);
                }
            };

            // The first check runs four minutes after the start, not immediately.
            mTimerHandler.postDelayed(r, CHECK_EXPERT_STATE_DURATION_IN_MILLSEC);
        }

    }



    private void m_stop_timerCheckingExpertStates() {
        // While experts remain registered the timer keeps running.
        // removeCallbacksAndMessages(null) clears every pending post on this Handler.
        if (mTimerHandler != null && mRegisteredExperts.size() == 0) {
            mTimerHandler.removeCallbacksAndMessages(null);
            mTimerHandler = null;
        }
    }

    //------------------------------------------------------

    //---------------------------------------------------


    /** 0 if now is inside one of today's working times, else 1
     * @param todayWorkingTimes*/
    private int getStateOfExpert(List<ExpertWorkingTimeModel> todayWorkingTimes) {
        // Both ends count as inside, in minutes of the day: a 09:00–12:00 slot is 540..720, so
        // 12:00 is online and 12:01 is not. Only slots on today's weekday count, and the loop
        // stops at the first match. A null list stays offline.
        int expertState = ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE;
        if (todayWorkingTimes != null) {
            Calendar curServerTime = getOnlineServerTime();
            int nowHour = curServerTime.get(Calendar.HOUR_OF_DAY);
            int nowMin = curServerTime.get(Calendar.MINUTE);
            int nowDayOfWeek = getTodayOfWeek(curServerTime);


            boolean isBusy = false;
            int nowMinutesOfDate = nowHour * 60 + nowMin;
            for (ExpertWorkingTimeModel wtm : todayWorkingTimes) {
                if (wtm.getDayOfWeek() == nowDayOfWeek) {
                    int fromMinutesOfDate = wtm.getFromMinutesOfDay();
                    int toMinutesOfDate = wtm.getToMinutesOfDay();
                    isBusy = nowMinutesOfDate >= fromMinutesOfDate && nowMinutesOfDate <= toMinutesOfDate;
                    if (isBusy) {
                        expertState = ExpertWorkingTimeModel.EXPERT_STATE_ONLINE;
                        break;
                    }
                }
            }
            if (!isBusy) {
                expertState = ExpertWorkingTimeModel.EXPERT_STATE_OFFLINE;
            }
        }
        return expertState;
    }



    //...........................

    private long m_getLastNightTime_00_00(Calendar nowServer) {
        // Cloning leaves the caller's Calendar unchanged; the zeroed fields give 00:00:00.000 of
        // the current day in that Calendar's zone.
        Calendar lastNight_00_00 = (Calendar) nowServer.clone();
        lastNight_00_00.set(Calendar.HOUR_OF_DAY, 0);
        lastNight_00_00.set(Calendar.MINUTE, 0);
        lastNight_00_00.set(Calendar.SECOND, 0);
        lastNight_00_00.set(Calendar.MILLISECOND, 0);
        return lastNight_00_00.getTimeInMillis();
    }

    private long m_getToNightTime_00_00(Calendar nowServer) {
        Calendar tonight_00_00 = (Calendar) nowServer.clone();
        tonight_00_00.set(Calendar.HOUR_OF_DAY, 23);
        tonight_00_00.set(Calendar.MINUTE, 59);
        tonight_00_00.set(Calendar.SECOND, 59);
        tonight_00_00.set(Calendar.MILLISECOND, 0);
        // 23:59:59.000 plus one second rolls over to 00:00:00 of the next day.
        tonight_00_00.add(Calendar.SECOND, +1);
        return tonight_00_00.getTimeInMillis();
    }




    /**
     * Result of getDateDistanceOf: a unit code, a count in that unit, and whether the date lies
     * after server now. Being a non-static inner class, each instance needs an enclosing
     * controller.
     */
    public class MyDateDistance {
        public static final int UNIT_UNKNOWN = -1;
        public static final int UNIT_SECOND = 0;
        public static final int UNIT_MIN = 1;
        public static final int UNIT_HOUR = 2;
        public static final int UNIT_DAY = 3;
        public static final int UNIT_WEEK = 4;
        public static final int UNIT_MONTH = 5;
        public static final int UNIT_YEAR = 6;
        public static final int UNIT_YESTERDAY_OR_TOMORROW = 7;
        public static final int UNIT_TODAY_AT = 8;


        private boolean isFeature;
        /**
         * -1 equals UNIT_UNKNOWN until the constructor assigns a unit.
         */
        private int unit = -1;
        private long value;

        public MyDateDistance(int unit, long value, boolean isFeature) {
            this.unit = unit;
            this.value = value;
            this.isFeature = isFeature;
        }

        public boolean isFeature() {
            return isFeature;
        }

        public void setIsFeature(boolean isFeature) {
            this.isFeature = isFeature;
        }

        /**
         * @return one of the UNIT_ constants
         */
        public int getUnit() {
            return unit;
        }

        public void setUnit(int unit) {
            this.unit = unit;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Debug text in the form "value UNIT (isFeature)", such as "3  DAY (false)". Codes
            // outside the switch print UNKNOWN, and UNIT_YESTERDAY_OR_TOMORROW prints YESTERDAY in
            // both directions.
            String messageOf_value_unit = "UNKNOWN";
            switch (unit) {
                case UNIT_SECOND:
                    messageOf_value_unit = "SECOND";
                    break;
                case UNIT_MIN:
                    messageOf_value_unit = "MIN";
                    break;
                case UNIT_HOUR:
                    messageOf_value_unit = "HOUR";
                    break;
                case UNIT_DAY:
                    messageOf_value_unit = "DAY";
                    break;
                case UNIT_WEEK:
                    messageOf_value_unit = "WEEK";
                    break;
                case UNIT_MONTH:
                    messageOf_value_unit = "MONTH";
                    break;
                case UNIT_YEAR:
                    messageOf_value_unit = "YEAR";
                    break;
                case UNIT_YESTERDAY_OR_TOMORROW:
                    messageOf_value_unit = "YESTERDAY";
                    break;
                case UNIT_TODAY_AT:
                    messageOf_value_unit = "TODAY_AT";
                    break;
            }
            return value + "  " + messageOf_value_unit + " (" + isFeature() + ")";
        }
    }


}
