/*
 * Parses a JSON array of comments into simple public-field structs. from fills only id and date,
 * so fullname, userPhotoLink and message stay null for parsed entries.
 */
package com.talmetec.teleyare.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StructComment {
    public int id;
    public Long date;
    public String fullname;
    public String userPhotoLink;
    public String message;

    /**
     * A reply that is not a JSON array, or any element that fails in from, throws and aborts the
     * whole list.
     */
    public static ArrayList<StructComment> fromJson(String json) throws JSONException {
        ArrayList<StructComment> rt = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            rt.add(from(jsonObject));
        }
        return rt;
    }

    private static StructComment from(JSONObject jsonObject) throws JSONException {
        StructComment rt = new StructComment();
        // getString then parseInt requires an integral value; text such as "abc" throws
        // NumberFormatException, which is not caught here.
        rt.id = Integer.parseInt(jsonObject.getString("id"));
        // seconds in the reply, kept in milliseconds as Command.getComments keeps them
        rt.date = Long.parseLong(jsonObject.getString("date")) * 1000;
        return rt;
    }
}
