/*
 * Describes a configurable feature field tied to an expert and a category: identifiers, the stored
 * value, display titles, field and value types, and flags for required, searchable and
 * shown-in-profile. Instances are built here only from JSON. fromJson expects a top-level array
 * and delegates each element to fromJsonObject, which reads every key as a string and turns the
 * flag keys into booleans. Serializable lets instances go through Java serialization as a unit.
 */
package com.talmetec.teleyare.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureModel implements Serializable {
    /**
     * All text attributes are kept exactly as received; fields and fieldTitles hold their raw
     * strings without any splitting here.
     */
    private String
            id
            , expertUserID
            , categoryID
            , featureID
            , featureName
            , value
            , titleKey
            , title
            , fieldType
            , valueType
            , searchSelectionMode
            , fields
            , fieldTitles;

    /**
     * Each flag is true only when its JSON string is exactly "1".
     */
    private boolean isRequired
            , isSearchable
            , showInProfile;

    /**
     * The reply must be a JSON array; any element that is not an object, or lacks a key, aborts
     * the whole parse without returning a partial list.
     */
    public static ArrayList<FeatureModel> fromJson(String json) throws JSONException {
        ArrayList<FeatureModel> rt = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            rt.add(fromJsonObject(jsonObject));
        }

        return rt;
    }

    /**
     * Every key is mandatory, since getString throws JSONException when one is absent. The JSON
     * key "name" lands in titleKey and "featureName" lands in featureName. The key "fieldsTitles"
     * maps to fieldTitles.
     */
    public static FeatureModel fromJsonObject(JSONObject jsonObject) throws JSONException {
        FeatureModel rt = new FeatureModel();
        rt.setId(jsonObject.getString("id"));
        rt.setExpertUserID(jsonObject.getString("expertUserID"));
        rt.setCategoryID(jsonObject.getString("categoryID"));
        rt.setFeatureID(jsonObject.getString("featureID"));
        rt.setFeatureName(jsonObject.getString("featureName"));
        rt.setValue(jsonObject.getString("value"));
        rt.setTitleKey(jsonObject.getString("name"));
        rt.setTitle(jsonObject.getString("title"));
        rt.setFieldType(jsonObject.getString("fieldType"));
        rt.setFields(jsonObject.getString("fields"));
        rt.setFieldTitles(jsonObject.getString("fieldsTitles"));
        // Example: "1" gives true, while "0", "true" or "" all give false.
        rt.setIsRequired(jsonObject.getString("isRequired").equals("1"));
        rt.setIsSearchable(jsonObject.getString("isSearchable").equals("1"));
        rt.setSearchSelectionMode(jsonObject.getString("searchSelectionMode"));
        rt.setValueType(jsonObject.getString("valueType"));
        rt.setShowInProfile(jsonObject.getString("showInProfile").equals("1"));
        return rt;
    }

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

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public String getFeatureID() {
        return featureID;
    }

    public void setFeatureID(String featureID) {
        this.featureID = featureID;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public void setIsSearchable(boolean isSearchable) {
        this.isSearchable = isSearchable;
    }

    public boolean isShowInProfile() {
        return showInProfile;
    }

    public void setShowInProfile(boolean showInProfile) {
        this.showInProfile = showInProfile;
    }

    public void setFieldTitles(String fieldTitles) {
        this.fieldTitles = fieldTitles;
    }

    public String getFieldTitles() {
        return fieldTitles;
    }


    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setSearchSelectionMode(String searchSelectionMode) {
        this.searchSelectionMode = searchSelectionMode;
    }

    public String getSearchSelectionMode() {
        return searchSelectionMode;
    }
}
