/*
 * Builds the request body for the expert search web service. from() sorts a list of
 * SearchFeaturesModel filters by static mode: modes 0 to 4 fill fixed slots in static_, and
 * dynamic ones become entries in the dynamic list. getJson turns the result into JSON with Gson,
 * and toString joins the non-empty static and dynamic texts into a readable summary. The class is
 * Parcelable, so writeToParcel and the Parcel constructor must keep their field order in step.
 */
package com.talmetec.teleyare.models.srearch.freatures;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.UserModel;

import java.util.ArrayList;
import java.util.List;

public class WebserviceSearchFeatureModel implements Parcelable {
    public static final String STRING_SEPARATOR = " , ";
    private String source;
    private String userUuid;
    private int pageIndex;
    private int pageSize;
    private StaticWebServiceSearchFeatureModel static_;
    private ArrayList<DynamicWebServiceSearchFeatureModel> dynamic;

    public static final int DEFAULT_PAGE_SIZE = 30;

    /**
     * Starts at page 0 with 30 results per page, taking the user uuid from the Social singleton
     * for this context.
     */
    public WebserviceSearchFeatureModel(Context context) {
        source = "ANDROID_SEARCH";
        pageIndex = 0;
        pageSize = DEFAULT_PAGE_SIZE;
        userUuid = Social.getInstance(context).getUserUuid();
        static_ = new StaticWebServiceSearchFeatureModel();
        dynamic = new ArrayList<>();
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public StaticWebServiceSearchFeatureModel getStatic_() {
        return static_;
    }

    public void setStatic_(StaticWebServiceSearchFeatureModel static_) {
        this.static_ = static_;
    }

    public ArrayList<DynamicWebServiceSearchFeatureModel> getDynamic() {
        return dynamic;
    }

    public void setDynamic(ArrayList<DynamicWebServiceSearchFeatureModel> dynamic) {
        this.dynamic = dynamic;
    }

    public String getJson() {

        Gson gson = new Gson();
        // Gson uses field names as keys, so the field static_ would come out as "static_" and is
        // renamed here. The replacement runs over the whole JSON text, so the same text inside a
        // string value is changed too.
        return gson.toJson(this).replaceAll("static_", "static");
    }

    @Override
    public String toString() {

        String dynamics = "";


        // Dynamic entries whose text is empty are left out, and each kept entry is added behind a
        // separator.
        for (DynamicWebServiceSearchFeatureModel dynamicModel : dynamic) {
            if (!dynamicModel.toString().equals("")) {
                dynamics += STRING_SEPARATOR + dynamicModel.toString();
            }
        }

        if (dynamics.length() > 1) {
            dynamics = dynamics.substring(1);
        }

        String rt = static_.toString();

        // If both parts have text they are joined by the separator. If only dynamics has text, it
        // becomes the whole result. Otherwise the static text is returned alone and may be empty.
        if (!rt.equals("") && !dynamics.equals("")) {
            rt += STRING_SEPARATOR + dynamics;
        } else if (rt.equals("") && !dynamics.equals("")) {
            rt += dynamics;
        }
        return rt;
    }

    /**
     * A feature with a null value is skipped only when it is dynamic (mode -1). Modes other than
     * -1 to 4 are ignored. For static modes a missing value gets a default (none for the
     * category), and setValue writes that default back into the caller's list.
     */
    public static WebserviceSearchFeatureModel from(Context context, List<SearchFeaturesModel> searchFeaturesModel) {
        WebserviceSearchFeatureModel rt = new WebserviceSearchFeatureModel(context);
        for (SearchFeaturesModel searchFeature : searchFeaturesModel) {
            if (searchFeature.getValue() != null || searchFeature.getStaticMode() != SearchFeaturesModel.STATIC_MODE_DYNAMIC) {
                switch (searchFeature.getStaticMode()) {
                    case SearchFeaturesModel.STATIC_MODE_DYNAMIC:
                        DynamicWebServiceSearchFeatureModel dynamicModel = m_getDynamicModelFrom(context, searchFeature);
                        if (dynamicModel != null) {
                            rt.getDynamic().add(dynamicModel);
                        }
                        break;
                    case 0:
                        // The category slot takes the raw string, or null when no value is set; no
                        // default is written back.
                        rt.getStatic_().setCategoryIDs(searchFeature.getValue() == null ? null : searchFeature.getValue()._string);
                        break;
                    case 1:
                        if (searchFeature.getValue() == null || searchFeature.getValue()._string == null) {
                            searchFeature.setValue(new SearchFeaturesModel.MyFeatureValue(""));
                        }
                        rt.getStatic_().setName(searchFeature.getValue()._string);
                        break;
                    case 2:
                        if (searchFeature.getValue() == null) {
                            searchFeature.setValue(new SearchFeaturesModel.MyFeatureValue((int) UserModel.MAX_EXPERTS_PRICE));
                        }
                        // Sends a range from 0 up to the chosen maximum, so an unset value becomes
                        // "0,5000" and a value of 1200 becomes "0,1200".
                        rt.getStatic_().setPrice("0," + searchFeature.getValue()._int);
                        break;
                    case 3:
                        if (searchFeature.getValue() == null || searchFeature.getValue()._strings == null
                                || searchFeature.getValue()._strings.length == 0) {
                            searchFeature.setValue(new SearchFeaturesModel.MyFeatureValue(new String[]{"", ""}));
                        }
                        // Only the first string of the array is sent. The {"", ""} default ensures
                        // index 0 exists even when the caller supplied no languages.
                        rt.getStatic_().setLanguages(searchFeature.getValue()._strings[0]);
                        break;
                    case 4:
                        if (searchFeature.getValue() == null) {
                            searchFeature.setValue(new SearchFeaturesModel.MyFeatureValue(false));
                        }
                        rt.getStatic_().setInWork(searchFeature.getValue()._boolean);
                        break;
                }
            }
        }

        return rt;
    }


    /**
     * Returns null when the value text is null or empty, which tells from() to skip the filter;
     * the value type is copied only for kept entries.
     */
    private static DynamicWebServiceSearchFeatureModel m_getDynamicModelFrom(Context context, SearchFeaturesModel searchFeature) {

        DynamicWebServiceSearchFeatureModel rt = new DynamicWebServiceSearchFeatureModel();
        rt.setSelectionMode(SearchFeaturesModel.getStringSelectionMode(searchFeature.getFieldType()));
        rt.setKey(searchFeature.getName());
        rt.setValue(m_getValueOf(searchFeature));

        if (rt.getValue() == null || rt.getValue().equals("")) {
            rt = null;
        } else {
            rt.setValueType(searchFeature.getValueType());
        }
        return rt;
    }


    private static String m_getValueTypeOf(SearchFeaturesModel searchFeature) {
        return SearchFeaturesModel.getStringSelectionMode(searchFeature.getFieldType());
    }


    /**
     * Yields "" for a feature with no value, which the caller treats as nothing to send.
     */
    private static String m_getValueOf(SearchFeaturesModel searchFeature) {
        String value = "";

        if (searchFeature.getValue() != null) {
            value = searchFeature.getValue().getValueAsString();
        }

        return value;
    }


    /**
     * Builds a request holding only the static filters for one category, passing the category id
     * as a decimal string to SearchFeaturesModel.getStaticFeatures and running the list through
     * from().
     */
    public static WebserviceSearchFeatureModel getStaticFeatures(Context context, long categoryID, String userUuid, boolean isTelefun) {

        new WebserviceSearchFeatureModel(context);

        List<SearchFeaturesModel> list = SearchFeaturesModel.getStaticFeatures(context, "" + categoryID, null, isTelefun);

        return WebserviceSearchFeatureModel.from(context, list);
    }


    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<WebserviceSearchFeatureModel> CREATOR = new Creator<WebserviceSearchFeatureModel>() {
        @Override
        public WebserviceSearchFeatureModel createFromParcel(Parcel in) {
            return new WebserviceSearchFeatureModel(in);
        }

        @Override
        public WebserviceSearchFeatureModel[] newArray(int size) {
            return new WebserviceSearchFeatureModel[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them. static_ goes through
     * Java serialization, and dynamic needs its element type's own CREATOR.
     */
    protected WebserviceSearchFeatureModel(Parcel in) {
        source = in.readString();
        userUuid = in.readString();
        pageIndex = in.readInt();
        pageSize = in.readInt();
        static_ = (StaticWebServiceSearchFeatureModel) in.readSerializable();
        dynamic = in.createTypedArrayList(DynamicWebServiceSearchFeatureModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(source);
        parcel.writeString(userUuid);
        parcel.writeInt(pageIndex);
        parcel.writeInt(pageSize);
        parcel.writeSerializable(static_);
        parcel.writeTypedList(dynamic);
    }
}
