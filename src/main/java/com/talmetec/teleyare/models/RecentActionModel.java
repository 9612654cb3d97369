/*
 * Turns the recent-actions feed from JSON into models and carries them between Android components
 * as Parcelables. from reads six keys from each array element and converts the date from seconds
 * to milliseconds. writeToParcel and the Parcel constructor must keep the same field order. The
 * no-argument constructor is private and there are no setters, so instances come only from from or
 * from a Parcel.
 */
package com.talmetec.teleyare.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the recent-actions feed. Types: 1 new expert, 2 comment, 3 favourite, 4 good rate,
 * 5 call.
 */
public class RecentActionModel implements Parcelable {

    private int actionType;
    private String title;
    private String contentHTML;
    private long date;
    private String photoURL;
    private String expertNumber;

    /**
     * Expects a top-level JSON array of
     * {"actionType":2,"title":"..","contentHTML":"..","date":1462449693,"photoURL":"..","expertNumber":"1001"}.
     * Every key is required; date is in seconds.
     */
    public static ArrayList<RecentActionModel> from(String json) throws JSONException {
        ArrayList<RecentActionModel> rt = new ArrayList<>();
        // Throws JSONException when the text is not a JSON array; an empty array gives an empty
        // list.
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            // getJSONObject throws when an element is not an object, and each getter throws on a
            // missing key. One bad item therefore fails the whole call instead of being skipped.
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            RecentActionModel model = new RecentActionModel();
            model.actionType = jsonObject.getInt("actionType");
            model.title = jsonObject.getString("title");
            model.contentHTML = jsonObject.getString("contentHTML");
            // Seconds to milliseconds: 1462449693 becomes 1462449693000, and the product is
            // computed as a long.
            model.date = jsonObject.getLong("date") * 1000;
            model.photoURL = jsonObject.getString("photoURL");
            model.expertNumber = jsonObject.getString("expertNumber");
            rt.add(model);
        }
        return rt;
    }

    public int getActionType() {
        return actionType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The content is HTML, shown with its markup applied.
     */
    public CharSequence getContentHTML() {
        // Parsed on each call; the raw HTML text is what is stored and parcelled, and callers
        // receive a Spanned with the markup applied.
        return Html.fromHtml(contentHTML);
    }

    /**
     * In milliseconds.
     */
    public long getDate() {
        return date;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public String getExpertNumber() {
        return expertNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must be written in the same order the Parcel constructor reads them.
        dest.writeInt(actionType);
        dest.writeString(title);
        dest.writeString(contentHTML);
        // The date is already in milliseconds here, so reading it back needs no conversion.
        dest.writeLong(date);
        dest.writeString(photoURL);
        dest.writeString(expertNumber);
    }

    private RecentActionModel() {
    }

    protected RecentActionModel(Parcel in) {
        actionType = in.readInt();
        title = in.readString();
        contentHTML = in.readString();
        date = in.readLong();
        photoURL = in.readString();
        expertNumber = in.readString();
    }

    /**
     * Android calls this to rebuild single instances and arrays when a parcel is read, for example
     * from an Intent extra.
     */
    public static final Parcelable.Creator<RecentActionModel> CREATOR = new Parcelable.Creator<RecentActionModel>() {
        @Override
        public RecentActionModel createFromParcel(Parcel source) {
            return new RecentActionModel(source);
        }

        @Override
        public RecentActionModel[] newArray(int size) {
            return new RecentActionModel[size];
        }
    };
}
