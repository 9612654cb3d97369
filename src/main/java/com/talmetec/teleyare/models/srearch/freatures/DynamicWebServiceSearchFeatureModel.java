/*
 * Holds one search condition for the expert list: a feature key, the value searched for, how the
 * server compares them and the value's type. The same object is sent with Gson and passed between
 * components as a Parcel. Only value has a getter; the other fields are set here and read only by
 * Gson and the Parcel code. writeToParcel and the Parcel constructor handle the four strings in
 * the same order.
 */
package com.talmetec.teleyare.models.srearch.freatures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of the "dynamic" part of the expert-list request: a category feature and the value
 * searched for. Gson writes the fields under these names, which the server reads.
 */
public class DynamicWebServiceSearchFeatureModel implements Parcelable {
    /**
     * How the server compares value with the expert's values;
     * SearchFeaturesModel.getStringSelectionMode gives "EQUAL" for a chosen option and "LIKE" for
     * text.
     */
    private String selectionMode;
    private String key;
    private String value;
    private String valueType;

    /**
     * All fields start as null; the setters fill them.
     */
    public DynamicWebServiceSearchFeatureModel() {
    }

    public void setSelectionMode(String selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(selectionMode);
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(valueType);
    }

    /**
     * Reads the strings in writeToParcel's order: selectionMode, key, value, valueType.
     */
    protected DynamicWebServiceSearchFeatureModel(Parcel in) {
        selectionMode = in.readString();
        key = in.readString();
        value = in.readString();
        valueType = in.readString();
    }

    public static final Parcelable.Creator<DynamicWebServiceSearchFeatureModel> CREATOR = new Parcelable.Creator<DynamicWebServiceSearchFeatureModel>() {
        @Override
        public DynamicWebServiceSearchFeatureModel createFromParcel(Parcel source) {
            return new DynamicWebServiceSearchFeatureModel(source);
        }

        @Override
        public DynamicWebServiceSearchFeatureModel[] newArray(int size) {
            return new DynamicWebServiceSearchFeatureModel[size];
        }
    };
}
