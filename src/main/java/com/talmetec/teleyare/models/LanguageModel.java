/*
 * Describes an available UI language, built either from a JSON array of server entries or from a
 * database cursor row. The two sources fill different fields. JSON sets link, the enable flag and
 * languageKey but no id or default marker. The cursor sets id and the default marker, leaves link
 * and languageKey null and leaves activated at its initial true. getEmptyLanguage supplies a
 * placeholder with empty name and abbreviation.
 */
package com.talmetec.teleyare.models;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageModel implements Serializable {
    private Long id;
    private String name;
    private int version;
    private int defaultLang;
    private long date;
    private String abbreviation;
    private String direction;
    private String flag;
    private String link;
    private String languageKey;
    /**
     * Starts true, so models from fromCursor or getEmptyLanguage count as activated unless set
     * otherwise.
     */
    private boolean activated=true;

    @Override
    public String toString() {
        // Only id, name, date and link appear in this text.
        return "id : " + id + "     name : " + name + "     date : " + date + "     link : " + link;
    }

    /**
     * The JSON key "abbr" fills abbreviation and "langName" fills languageKey. Only an "enable"
     * value of "1" activates the language. getInt and getLong throw on non-numeric values. The id
     * and defaultLang fields are never set on this path.
     */
    public static List<LanguageModel> fromJSON(String jsonResponse) throws JSONException {
        List<LanguageModel> languageModels = new ArrayList<>();
        JSONArray languageJsonArray = new JSONArray(jsonResponse);
        for (int i = 0; i < languageJsonArray.length(); i++) {
            JSONObject object = languageJsonArray.getJSONObject(i);
            LanguageModel languageModel = new LanguageModel();
            languageModel.name = object.getString("name");
            languageModel.version = object.getInt("version");
            languageModel.flag = object.getString("flag");
            languageModel.link = object.getString("link");
            languageModel.date = object.getLong("date");
            languageModel.abbreviation = object.getString("abbr");
            languageModel.setActivated(object.getString("enable").equals("1"));
            languageModel.direction = object.getString("direction");
            languageModel.languageKey = object.getString("langName");
            languageModels.add(languageModel);
        }
        return languageModels;
    }

    /**
     * The other fields keep their defaults: id null, version 0, date 0, activated true.
     */
    public static LanguageModel getEmptyLanguage() {
        LanguageModel rt = new LanguageModel();
        rt.setAbbreviation("");
        rt.setName("");
        return rt;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first. The
     * date column is read with getInt and widened to long.
     */
    public static LanguageModel fromCursor(Cursor cursor) {
        LanguageModel languageModel = new LanguageModel();
        languageModel.id = cursor.getLong(cursor.getColumnIndex("id"));
        languageModel.name = cursor.getString(cursor.getColumnIndex("name"));
        languageModel.direction = cursor.getString(cursor.getColumnIndex("direction"));
        languageModel.flag = cursor.getString(cursor.getColumnIndex("flag"));
        languageModel.date = cursor.getInt(cursor.getColumnIndex("date"));
        languageModel.version = cursor.getInt(cursor.getColumnIndex("version"));
        languageModel.abbreviation = cursor.getString(cursor.getColumnIndex("abbr"));
        languageModel.defaultLang = cursor.getInt(cursor.getColumnIndex("def"));
        return languageModel;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }


    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }


    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }


    /**
     * Returns the raw "def" column value; models built from JSON always report 0.
     */
    public int getDefault() {
        return defaultLang;
    }

    public void setDefaultLang(int defaultLang) {
        this.defaultLang = defaultLang;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
