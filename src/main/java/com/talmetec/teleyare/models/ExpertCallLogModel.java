/*
 * Parses a JSON reply holding a "callLogs" array into expert call-log models, filling fields
 * inherited from CallLogModel plus a display date and a call type. fromJson walks the array and
 * hands each element to fromJsonObject. That method puts fallbacks in place of fields whose string
 * is "null", picks the date key by locale and classifies the call last. Classification reads cost
 * and duration back from the model, so it must run after both are set.
 */
package com.talmetec.teleyare.models;

import com.talmetec.teleyare.helper.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertCallLogModel extends CallLogModel {
    public static final int CALL_TYPE_ANSWERED = 0;
    public static final int CALL_TYPE_NO_ANSWER = 1;
    public static final int CALL_TYPE_BUSY = 2;
    private String sDate="";
    private int callType=CALL_TYPE_ANSWERED;

    /**
     * Elements are parsed in order and the first bad element throws, so no partial list is ever
     * returned; a missing "callLogs" key also throws JSONException.
     */
    public static ArrayList<? extends CallLogModel> fromJson(String data) throws JSONException {
        JSONArray jsonArray = new JSONObject(data).getJSONArray("callLogs");
        ArrayList<ExpertCallLogModel> rt = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            ExpertCallLogModel callLog = fromJsonObject( object);
            rt.add(callLog);
        }
        return rt;
    }

    public static ExpertCallLogModel fromJsonObject(JSONObject object) throws JSONException {
        ExpertCallLogModel model = new ExpertCallLogModel();
        String jsonString;

        jsonString = object.getString("customerName");
        // Name fallback chain: customerName, then mobile, then "..." when both read as the string
        // "null".
        if(jsonString.equals("null")){
            jsonString = object.getString("mobile");
            if(jsonString.equals("null"))
                jsonString = "...";
        }
        model.setName( jsonString);
        model.setProfileImageIDLinks(object.getString("image"));

        jsonString = object.getString("expertEarn");
        if(jsonString.equals("null"))
            jsonString = "0";
        // Integer.parseInt is not guarded, so a non-integer earning such as "12.5" throws
        // NumberFormatException out of this method.
        model.setCost(Integer.parseInt(jsonString));

        jsonString = object.getString("duration");
        if(jsonString.equals("null"))
            jsonString = "0";
        // Duration stays a string here; m_init_callType parses it as an int when it checks for
        // unanswered calls.
        model.setDuration(jsonString);

        if (Helper.isLocalePersian())
            model.setsDate(object.getString("jDate"));
        else
            model.setsDate(object.getString("date"));

        m_init_callType(model,object);

        return model;
    }

    /**
     * Example: reason "destination-busy" gives BUSY. Any unrecognised reason gives ANSWERED, which
     * is downgraded to NO_ANSWER only when duration is 0 and cost is 0. Duration "0" with cost 5
     * stays ANSWERED. Duration is parsed only on the ANSWERED path.
     */
    private static void m_init_callType(ExpertCallLogModel model,JSONObject object) throws JSONException {
        model.setCallType( m_getCallType(object.getString("reason")));
        if(model.getCallType() == CALL_TYPE_ANSWERED)
            if(Integer.parseInt(model.getDuration()) == 0)
                if(model.getCost() == 0)
                    model.setCallType( CALL_TYPE_NO_ANSWER);
    }

    /**
     * Matching is exact and case-sensitive; any other value, including the string "null", counts
     * as answered.
     */
    private static int m_getCallType(String reason) {
        if(reason.equals("destination-noanswer"))
            return CALL_TYPE_NO_ANSWER;
        else if(reason.equals( "destination-busy"))
            return CALL_TYPE_BUSY;
        else
            return CALL_TYPE_ANSWERED;
    }

    public String getsDate() {
        return sDate;
    }

    public void setsDate(String sDate) {
        this.sDate = sDate;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }
}
