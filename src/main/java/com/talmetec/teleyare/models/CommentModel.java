/*
 * Holds a user comment with its rating and confirmation status parsed from JSON. from(String)
 * parses an array and passes each element to from(JSONObject), which requires every listed key. A
 * status of "1" means confirmed and "0" means waiting for confirmation.
 */
package com.talmetec.teleyare.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel implements Serializable {


    public static final String STATUS_CONFIRMED = "1";
    public static final String STATUS_WAITING_FOR_CONFIRM = "0";

    private String id;
    private String expertUserID;
    private String customerUserID;
    private String comment;
    private String status;
    private String isRating;
    private String callLogID;
    private int rate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpertUserID() {
        return expertUserID;
    }

    public void setExpertUserID(String expertUserID) {
        this.expertUserID = expertUserID;
    }

    public String getCustomerUserID() {
        return customerUserID;
    }

    public void setCustomerUserID(String customerUserID) {
        this.customerUserID = customerUserID;
    }

    public String getComment() {
        // Null or the literal text "null" is replaced by "" and written back into the field, so
        // later calls return "" directly.
        if ( comment == null || comment.equals("null") )
            comment = "";
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsRating() {
        return isRating;
    }

    public void setIsRating(String isRating) {
        this.isRating = isRating;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getCallLogID() {
        return callLogID;
    }

    public void setCallLogID(String callLogID) {
        this.callLogID = callLogID;
    }

    /**
     * Any element missing a key stops the parse with JSONException, and no partial list is
     * returned.
     */
    public static ArrayList<CommentModel> from ( String json ) throws JSONException {
        ArrayList<CommentModel> result = new ArrayList<>();

        JSONArray jsonArray = new JSONArray(json);
        for ( int i = 0; i < jsonArray.length(); ++i ) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            result.add(from(jsonObject));
        }

        return result;
    }

    public static CommentModel from(JSONObject jsonObject) throws JSONException {
        CommentModel commentModel = new CommentModel();
        commentModel.setId(jsonObject.getString("id"));
        commentModel.setCustomerUserID(jsonObject.getString("customerUserID"));
        commentModel.setExpertUserID(jsonObject.getString("expertUserID"));
        commentModel.setComment(jsonObject.getString("comment"));
        commentModel.setStatus(jsonObject.getString("status"));
        commentModel.setIsRating(jsonObject.getString("isRating"));
        // The rate is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException, not JSONException.
        commentModel.setRate(Integer.parseInt(jsonObject.getString("rate")));

        commentModel.setCallLogID(jsonObject.getString("callLogID"));
        return commentModel;
    }

    /**
     * A null or unknown status counts as not confirmed.
     */
    public boolean isConfirmedComment() {
        return status != null && status.equals(STATUS_CONFIRMED);
    }
}
