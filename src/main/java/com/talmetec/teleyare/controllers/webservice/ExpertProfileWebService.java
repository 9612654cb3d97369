/*
 * Looks up expert profiles and runs free-text expert searches against the mobile API. The three
 * public profile methods differ only in which keys they put into a parameter map: category plus
 * uuid, uuid alone, or expert number. All of them pass the map to m_makeRequestForExpertProfile,
 * which serializes it to JSON, sends it as a single data field, and reports one UserModel, a
 * not-found signal, or a failure. The search method uses the same data-field pattern but returns
 * every decoded user along with the query. Profile lookups take their context from
 * BaseWebService's mContext.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertProfileWebService extends BaseWebService {

    public ExpertProfileWebService(Context context) {
        super(context);
    }

    /**
     * Looks up an expert within a category. categoryID is sent as a string, so 7 becomes "7" in
     * the JSON.
     */
    public void makeRequestForExpertProfile(int categoryID, String expertUUID, OnWebServiceExpertListener onWebServiceExpertListener) {

        HashMap<String, String> paramsMap = new HashMap<>();

        paramsMap.put("categoryID", "" + categoryID);
        // String concatenation turns a null uuid into the text "null" instead of leaving the key
        // out.
        paramsMap.put("expertUserUuid", "" + expertUUID);

        m_makeRequestForExpertProfile(paramsMap, onWebServiceExpertListener);

    }


    public void makeRequestForExpertProfileByUuid(String expertUUID, OnWebServiceExpertListener onWebServiceExpertListener) {

        HashMap<String, String> paramsMap = new HashMap<>();

        paramsMap.put("expertUserUuid", "" + expertUUID);

        m_makeRequestForExpertProfile(paramsMap, onWebServiceExpertListener);

    }

    /**
     * Looks up an expert by number. The value is sent as given, with no numeric check.
     */
    public void makeRequestForExpertProfile(String expertNumber, OnWebServiceExpertListener onWebServiceExpertListener) {

        HashMap<String, String> paramsMap = new HashMap<>();

        paramsMap.put("expertNum", "" + expertNumber);

        m_makeRequestForExpertProfile(paramsMap, onWebServiceExpertListener);

    }

    /**
     * Searches experts by keys and reports the decoded users together with the same keys, so a
     * caller can drop replies to an outdated query. This request uses the context argument, not
     * mContext.
     */
    public void makeRequestForTotalExpertSearch(final String keys, Context context, View aView, @NonNull final OnWebserviceTotalSearchResultListener usersListener) {

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("query", keys);

        Gson gsonData = new Gson();
        // Gson turns the map into one JSON object, such as {"query":"abc"}, which the server
        // receives as the value of the data field.
        String jsonData = gsonData.toJson(paramsMap);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("data", jsonData));

        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {

            @Override
            public void onDataReceive(String data, boolean fromCache) {
                if (data != null) {
                    try {
                        ArrayList<UserModel> userList = new ArrayList<>();
                        JSONArray users = new JSONArray(data);
                        for (int i = 0; i < users.length(); i++) {
                            // Errors are handled per element: a bad element is skipped and
                            // reported through onFail, and the loop goes on. The listener can
                            // therefore receive onFail and then onReceiveResults with the
                            // remaining users.
                            try {
                                JSONObject object = users.getJSONObject(i);
                                UserModel user = UserModel.fromJsonObject_v2(object);
                                userList.add(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFail(e);
                            }
                        }
                        usersListener.onReceiveResults(keys, userList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFail(e);
                    }
                }
            }

            @Override
            public void onFail(Exception error) {
                usersListener.onFail(error);
            }

        };

        module.url(G.BASE_URL_MOBILE_API_v1 + "search");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Shared sender for the profile lookups. It expects a JSON array in the reply and uses only
     * the first element.
     */
    private void m_makeRequestForExpertProfile(HashMap<String, String> paramsMap, OnWebServiceExpertListener onWebServiceExpertListener) {

        Gson gsonData = new Gson();

        String jsonData = gsonData.toJson(paramsMap);
        Log.i("LOG", "requsts = " + jsonData);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("data", jsonData));

        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {

            @Override
            public void onDataReceive(String data, boolean fromCache) {
                try {
                    // Bodies shorter than ten characters, such as [] or an empty string, count as
                    // no expert found and go to onNotFoundExpert without being parsed.
                    if (data != null && data.length() >= 10 && !data.equals("")) {
                        // A longer body that is not an array, or an array without an object at
                        // index 0, throws here and is routed to onFail.
                        JSONObject object = new JSONArray(data).getJSONObject(0);
                        UserModel user = UserModel.fromJsonObject_v2(object);
                        onWebServiceExpertListener.onReceiveUserProfile(user);
                    } else {
                        onWebServiceExpertListener.onNotFoundExpert();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(e);
                }
            }


            private int m_getExpertNumberByParamMap(HashMap<String, String> paramsMap) {
                String expertNumber = paramsMap.get("expertNum");
                if (expertNumber != null) {

                    return Integer.parseInt(expertNumber);
                } else {
                    return 0;
                }
            }

            @Override
            public void onFail(Exception error) {
                onWebServiceExpertListener.onFail(error);
            }

        };

        module.url(G.BASE_URL_MOBILE_API_v1 + "getExpertsBySearchParam");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(listener);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Outcomes of a profile lookup: a decoded expert, a reply too short to hold one, or a network
     * or parsing failure.
     */
    public interface OnWebServiceExpertListener {
        void onReceiveUserProfile(UserModel userModel);

        void onNotFoundExpert();

        void onFail(Exception error);

    }

    /**
     * Outcomes of a search. onReceiveResults echoes the query key that produced the list.
     */
    public interface OnWebserviceTotalSearchResultListener {

        void onReceiveResults(String key, ArrayList<UserModel> usersList);

        void onFail(Exception error);
    }
}
