/*
 * Holds a banner's id, active flag, image URI and a target URI parsed from JSON. fromJson reads
 * the wrapper's "data" field as a JSON array and turns each element into a model through
 * fromJsonObject. The target URI is built by rewriting a "key=value;key=value" data_link into
 * "value/value" behind a fixed scheme prefix. Parceling writes and reads only the two URIs, in the
 * same order.
 */
package com.talmetec.teleyare.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerModel implements Parcelable {

    private int id;
    private Uri uriPhoto;
    private boolean isActive;
    private Uri dataUri;

    public Uri getUriPhoto() {
        return uriPhoto;
    }

    public void setUriPhoto(Uri uriPhoto) {
        this.uriPhoto = uriPhoto;
    }

    public Uri getDataUri() {
        return dataUri;
    }
    public void setDataUri(Uri dataUri) {
        this.dataUri = dataUri;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    /**
     * Both "result" and "data" must be present, or the JSONException reaches the caller.
     */
    public static ArrayList<BannerModel> fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String result = jsonObject.getString("result");
        String data = jsonObject.getString("data");
        ArrayList<BannerModel> bannerModels = new ArrayList<>();

        JSONArray jsonArray = new JSONArray(data);
        for ( int i = 0; i < jsonArray.length(); ++i ) {
            jsonObject = jsonArray.getJSONObject(i);
            BannerModel bannerModel = fromJsonObject(jsonObject);
            bannerModels.add(bannerModel);
        }

        return bannerModels;
    }

    /**
     * The model is created before the try, so a JSON error returns a partly filled object and not
     * null, e.g. a missing "image_url" leaves id and the active flag set and both URIs null.
     */
    public static BannerModel fromJsonObject(JSONObject jsonObject) {
        BannerModel bannerModel = null;
        try {
            bannerModel = new BannerModel();
            bannerModel.setId(jsonObject.getInt("id"));
            // Only the string "1" counts as active.
            bannerModel.setIsActive(jsonObject.getString("is_active").equals("1"));
            bannerModel.setUriPhoto(Uri.parse(jsonObject.getString("image_url")));

            String dataLink = jsonObject.getString("data_link");
            String scheme = "teleyare://";

            // E.g. "a=expert;b=12" becomes "expert/12", giving the scheme prefix followed by
            // "expert/12".
            dataLink = m_getUriSegmentOf(dataLink);

            bannerModel.setDataUri(Uri.parse(scheme + dataLink));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bannerModel;
    }

    // Turns "key=source;key=id" into "source/id"
    private static String m_getUriSegmentOf(String dataLink) {
        // Only the first two segments are used; fewer than two segments, or a segment without "=",
        // throws ArrayIndexOutOfBoundsException, which the JSONException catch in fromJsonObject
        // does not handle.
        String splittedArgs[] = dataLink.split(";");
        splittedArgs[0] = splittedArgs[0].split("=")[1];
        splittedArgs[1] = splittedArgs[1].split("=")[1];

        dataLink = splittedArgs[0] + "/" + splittedArgs[1];

        return dataLink;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order has to match the read order in the Parcel constructor.
        dest.writeParcelable(this.uriPhoto, flags);
        dest.writeParcelable(this.dataUri, flags);
    }

    public BannerModel() {
    }

    /**
     * id and the active flag stay at their defaults, 0 and false, after unparceling.
     */
    protected BannerModel(Parcel in) {
        this.uriPhoto = in.readParcelable(Uri.class.getClassLoader());
        this.dataUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<BannerModel> CREATOR = new Parcelable.Creator<BannerModel>() {
        @Override
        public BannerModel createFromParcel(Parcel source) {
            return new BannerModel(source);
        }

        @Override
        public BannerModel[] newArray(int size) {
            return new BannerModel[size];
        }
    };
}
