/*
 * Describes a category node parsed from JSON. The required fields are read first, and a missing
 * one throws JSONException out of the constructor. The optional isEndNode, categoryType and
 * expertsCount are read in that order inside one try, so the first missing key leaves it and the
 * fields after it at their defaults. fromJson unwraps a "category" field when present and
 * otherwise parses the top-level object itself; fromJsonList builds one model per array element.
 */
package com.talmetec.teleyare.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryModel implements Serializable {

    private static final String CATEGORY_TYPE_EXPERT = "expert";
    private static final String CATEGORY_TYPE_TELE_FUN = "telefun";

    /**
     * Sentinel kept when the JSON has no "expertsCount".
     */
    public static final int EXPERT_COUNT_NULL = -1;

    private long id;
    private long parentID;
    private String name;
    private String title;

    private String imgFileID;

    private String featureIDs;

    private boolean isDepartment;

    private String conditionIDs;

    private boolean active;

    private String isEndNode;

    private int expertsCount = EXPERT_COUNT_NULL;

    /**
     * Defaults to "expert"; isTeleFun is true only for "telefun".
     */
    private String categoryType = CATEGORY_TYPE_EXPERT;

    public CategoryModel() {

    }

    public CategoryModel(JSONObject jsonObject) throws JSONException {

        // id and parentID arrive as strings; a non-numeric value throws NumberFormatException,
        // which no catch here handles.
        setId(Long.parseLong(jsonObject.getString("id")));
        setParentID(Long.parseLong(jsonObject.getString("parentID")));
        setName(jsonObject.getString("name"));
        setTitle(jsonObject.getString("title"));
        setImgFileID(jsonObject.getString("imgFileID"));
        setFeatureIDs(jsonObject.getString("featureIDs"));
        // Only "1" counts as true, for both this flag and active.
        setIsDepartment(jsonObject.getString("isDepartment").equals("1"));
        setConditionIDs(jsonObject.getString("conditionIDs"));
        setActive(jsonObject.getString("active").equals("1"));

        // E.g. a missing "categoryType" keeps isEndNode as read but leaves categoryType "expert"
        // and expertsCount -1.
        try {
            setIsEndNode(jsonObject.getString("isEndNode"));
            setCategoryType(jsonObject.getString("categoryType"));
            setExpertsCount(jsonObject.getInt("expertsCount"));
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public static CategoryModel fromJsonObject(JSONObject jsonObject) throws JSONException {
        return new CategoryModel(jsonObject);
    }

    public static ArrayList<CategoryModel> fromJsonList(String json) throws JSONException {
        ArrayList<CategoryModel> categories = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            CategoryModel categoryModel = new CategoryModel(jsonObject);

            categories.add(categoryModel);
        }

        return categories;
    }

    /**
     * If "category" is absent or fails to parse, the error is printed and the outer object is
     * parsed instead.
     */
    public static CategoryModel fromJson(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        try {
            String categoryJson = jsonObject.getString("category");
            jsonObject = new JSONObject(categoryJson);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        return fromJsonObject(jsonObject);
    }

    public boolean isTeleFun() {
        return categoryType.equals(CATEGORY_TYPE_TELE_FUN);
    }


    public int getExpertsCount() {
        return expertsCount;
    }

    public void setExpertsCount(int expertsCount) {
        this.expertsCount = expertsCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentID() {
        return parentID;
    }

    public void setParentID(long parentID) {
        this.parentID = parentID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the name field, not title.
     */
    public String getTitleKey() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgFileID() {
        return imgFileID;
    }

    public void setImgFileID(String imgFileID) {
        this.imgFileID = imgFileID;
    }

    public String getFeatureIDs() {
        return featureIDs;
    }

    public void setFeatureIDs(String featureIDs) {
        this.featureIDs = featureIDs;
    }

    public boolean isDepartment() {
        return isDepartment;
    }

    public void setIsDepartment(boolean isDepartment) {
        this.isDepartment = isDepartment;
    }

    public String getConditionIDs() {
        return conditionIDs;
    }

    public void setConditionIDs(String conditionIDs) {
        this.conditionIDs = conditionIDs;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Only the exact string "true" counts; null or "1" gives false.
     */
    public boolean isEndNode() {
        return isEndNode == null ? false : isEndNode.equals("true");
    }

    public void setIsEndNode(String isEndNode) {
        this.isEndNode = isEndNode;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }
}
