/*
 * Reads and writes the signed-in user's full name and gender, identifying the user by the uuid
 * from the Social singleton. The write sends uuid, fullname and gender as one JSON data field. On
 * an ok status it reports the values it sent, not values read back. The read fetches the same two
 * fields by uuid. Both requests report through one listener whose onFail carries no exception, so
 * callers cannot tell a network error from a parse error.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileWebService extends BaseWebService {

    /**
     * onSuccess is shared by both requests. onWebserviceError is raised only by the write, with
     * the raw reply body.
     */
    public interface UserProfileWebServiceListener {
        void onSuccess(String fullName, int genderType);

        void onFail();

        void onWebserviceError(String result);
    }

    public UserProfileWebService(Context context) {
        super(context);
    }

    /**
     * Saves fullName and genderType for the current user. On success it echoes those arguments
     * back through onSuccess.
     */
    public void makeRequestForPutUserProfile(final String fullName, final int genderType, final UserProfileWebServiceListener webServiceListener){
        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean fromCache) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = jsonObject.getString("status");
                    // Any status other than ok counts as a rejection, and the whole body is passed
                    // on for the caller to inspect.
                    if(status.equals("ok"))
                    {
                        webServiceListener.onSuccess(fullName, genderType);
                    }
                    else
                    {
                        webServiceListener.onWebserviceError(data);
                    }

                } catch (JSONException e) {
                    // A body that is not an object, or one that lacks status, ends here and no
                    // listener method is called.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFail(Exception error) {
                webServiceListener.onFail();
            }

        };

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("uuid", Social.getInstance(mContext).getUserUuid());
        paramsMap.put("fullname", fullName);
        // Gender is sent as text, so 1 becomes "1".
        paramsMap.put("gender", "" + genderType);

        Gson gsonData = new Gson();
        String jsonData = gsonData.toJson(paramsMap);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("data", jsonData));
        Log.i("LOG", "send user fullname= " + fullName + " user_id= " + Social.getInstance(mContext).getUserUuid());

        module.url(G.BASE_URL_MOBILE_API_v0 + "setUserFullname")
                .inputArguments(params)
                .setOnModuleWebserviceListener(listener)
                .cacheDir(G.DIR_CACHE)
                .enableCache(false)
                .cacheExpireTimeInMinutes(30)
                .connectionTimeout(30)
                .socketTimeout(30 * 1000)
                .request();
    }

    /**
     * Loads the current user's name and gender, with the uuid placed in the URL path.
     */
    public void makeRequestForGetUserProfile(final UserProfileWebServiceListener webServiceListener) {

        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean fromCache) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int genderType = jsonObject.getInt("gender");
                    String fullName = jsonObject.getString("fullname");
                    webServiceListener.onSuccess(fullName, genderType);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing gender or fullname key, or a gender that is not an integer, is
                    // turned into onFail, so the listener still gets a reply.
                    onFail(e);
                }

            }

            @Override
            public void onFail(Exception error) {
                webServiceListener.onFail();
            }

        };

        // The uuid is read from the Social singleton when the request is made.
        String uuid = Social.getInstance(mContext).getUserUuid();

        module.url(G.BASE_URL_MOBILE_API_v1 + "getUserFullname/" + uuid)
                .setOnModuleWebserviceListener(listener)
                .cacheDir(G.DIR_CACHE)
                .enableCache(false)
                .cacheExpireTimeInMinutes(30)
                .setMethod(ModuleWebservice.METHOD_GET)
                .connectionTimeout(30)
                .socketTimeout(30 * 1000)
                .request();

    }

}
