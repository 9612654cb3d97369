/*
 * Holds one call log entry, parsed from a JSON array in one of two field layouts. fromJson
 * converts elements through fromJsonObject with keys such as "fullname", "avatar" and "date".
 * fromJson_V1 uses fromJsonObjectV1 with expert-prefixed keys and joins first and family names.
 * Both multiply the seconds timestamp by 1000 to get milliseconds, and the setters keep name and
 * duration non-null.
 */
package com.talmetec.teleyare.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogModel implements Serializable {

    protected String id;
    protected String callLogID;
    /**
     * Starts as "" and setName maps null to "", so getFullName can trim without a null check.
     */
    protected String name = "";
    protected String profileImageIDLinks;
    protected String shortBio;
    /**
     * Filled by both parsers from "cost"; expertNumber and price are set only through their
     * setters.
     */
    protected int cost;
    protected int expertNumber;
    protected String duration = "";
    protected String uuid;
    protected String price;
    protected Long date;

    /**
     * A single element missing a required key throws JSONException and no list is returned.
     */
    public static ArrayList<? extends CallLogModel> fromJson(String response) throws JSONException {
        ArrayList<CallLogModel> callLogs = new ArrayList<CallLogModel>();

        JSONArray jsonArray = new JSONArray(response);

        for ( int i = 0; i < jsonArray.length(); ++i ) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            CallLogModel callLog = CallLogModel.fromJsonObject(jsonObject);

            callLogs.add(callLog);
        }

        return callLogs;
    }

    public static ArrayList<? extends CallLogModel> fromJson_V1(String response) throws JSONException {
        ArrayList<CallLogModel> callLogs = new ArrayList<CallLogModel>();

        JSONArray jsonArray = new JSONArray(response);

        for ( int i = 0; i < jsonArray.length(); ++i ) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            CallLogModel callLog = CallLogModel.fromJsonObjectV1(jsonObject);

            callLogs.add(callLog);
        }

        return callLogs;
    }

    private static CallLogModel fromJsonObjectV1(JSONObject jsonObject) throws JSONException {
        CallLogModel callLog = new CallLogModel();

        callLog.setId(jsonObject.getString("id"));

        String name = jsonObject.getString("expertName");
        String family = jsonObject.getString("expertFamily");

        // The family name gets a leading space only when non-empty, so "Ali" with "Rezaei" gives
        // "Ali Rezaei" and with "" gives "Ali".
        if ( family != null && !family.equals("") )
            family = " " + family;

        callLog.setName(name + family);

        callLog.setProfileImageIDLinks(jsonObject.getString("expertProfileImage"));
        callLog.setCost(jsonObject.getInt("cost"));
        callLog.setCallLogID(jsonObject.getString("callLogID"));
        callLog.setShortBio(jsonObject.getString("expertShortBio"));
        callLog.setDuration(jsonObject.getString("duration"));
        callLog.setUuid(jsonObject.getString("expertUuid"));
        // Seconds to milliseconds, e.g. 1500000000 becomes 1500000000000.
        callLog.setDate(jsonObject.getLong("timestamp") * 1000);

        return callLog;
    }

    /**
     * Every key listed is required; a missing one throws JSONException and aborts the whole list
     * in fromJson.
     */
    public static CallLogModel fromJsonObject(JSONObject jsonObject) throws JSONException {
        CallLogModel callLog = new CallLogModel();

        callLog.setId(jsonObject.getString("id"));
        callLog.setName(jsonObject.getString("fullname"));
        callLog.setProfileImageIDLinks(jsonObject.getString("avatar"));
        callLog.setCost(jsonObject.getInt("cost"));
        callLog.setCallLogID(jsonObject.getString("callLogID"));
        callLog.setShortBio(jsonObject.getString("title"));
        callLog.setDuration(jsonObject.getString("duration"));
        callLog.setUuid(jsonObject.getString("uuid"));
        callLog.setDate(jsonObject.getLong("date") * 1000);


        return callLog;
    }

    public int getExpertNumber() {
        return expertNumber;
    }

    public void setExpertNumber(int expertNumber) {
        this.expertNumber = expertNumber;
    }

    public void setName(String name) {
        // Null is stored as "", keeping getName and getFullName from returning null.
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    public void setShortBio(String shortBio) {
        this.shortBio = shortBio;
    }

    public void setProfileImageIDLinks(String profileImageIDLinks) {
        this.profileImageIDLinks = profileImageIDLinks;
    }

    public String getProfileImageIDLinks() {
        return profileImageIDLinks;
    }

    /**
     * Trims surrounding spaces from the stored name.
     */
    public String getFullName() {
        return getName().trim();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCallLogID() {
        return callLogID;
    }

    public void setCallLogID(String callLogID) {
        this.callLogID = callLogID;
    }

    public String getShortBio() {
        return shortBio;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        // Null is stored as "", matching the field's initial value.
        this.duration = duration == null ? "" : duration;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
