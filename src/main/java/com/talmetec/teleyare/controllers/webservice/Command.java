/*
 * Static helpers that each build a one-off ModuleWebservice request to the mobile API, attach an
 * anonymous listener that parses the reply, and pass the result to a callback the caller supplies.
 * Every method creates its own module, sets URL, listener, cache directory, cache off and
 * timeouts, and ends with request(), so all setters must come before that call. Favorite state,
 * favorite experts and comments are decoded from JSON. The call and signup requests only log what
 * comes back. Caller callbacks run from inside the module's listener, so they fire only after the
 * module delivers a reply.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.fragments.ExpertListFragment;
import com.talmetec.teleyare.models.StructComment;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {


    /**
     * Receives the favorite flag for one expert. The expert uuid is passed back so a caller
     * tracking several experts can tell the replies apart.
     */
    public interface ProfileUserWebServiceListener {
        void onFavoriteState(String expert_uuid, boolean isFavorite);
    }

    /**
     * Callback pair for getComments: onReceiveComments gets the full parsed list, and onFail gets
     * either the module's network error or a JSON parsing error.
     */
    public interface OnWebserviceCommentListener {

        void onReceiveComments(ArrayList<StructComment> commentList);

        void onFail(Exception e);


    }

    /**
     * Asks the server whether expert_uuid is a favorite of user_uuid, with both ids in the URL
     * path. The reply must be an object holding userInfo.fave_check, and that boolean goes to
     * profileListener together with the expert id.
     */
    public static void getProfileUser(Context context, String user_uuid, final String expert_uuid,
                                      final ProfileUserWebServiceListener profileListener) {

        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String result, boolean fromCache) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject userInfoJson = jsonObject.getJSONObject("userInfo");

                    boolean isFavorite = userInfoJson.getBoolean("fave_check");
                    profileListener.onFavoriteState(expert_uuid, isFavorite);

                } catch (JSONException e) {
                    // A body that is not an object, or one missing userInfo or fave_check, ends
                    // here and profileListener is not called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Exception error) {
            }
        };

        ArrayList<NameValuePair> input = new ArrayList<>();
        input.add(new BasicNameValuePair("params", "null"));

        // Path segments are ordered expert first, then user, for example checkExpertIsFave/e1/u9.
        module.url(G.BASE_URL_MOBILE_API_v0 + "checkExpertIsFave/" + expert_uuid + "/" + user_uuid);
        module.setOnModuleWebserviceListener(listener);

        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(60);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);

        // GET is chosen explicitly here. The other settings may come in any order, but all of them
        // must precede request().
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.request();


    }

    /**
     * Sends the caller's name-value pairs to the call action on G.BASE_URL, not the mobile API
     * base. No method is set, so the module's default applies, and the reply is only logged and
     * never returned to the caller.
     */
    public static void Call(Context context, ArrayList<NameValuePair> input) {
        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String result, boolean fromCache) {
                Log.i("LOG", "Call Sended... ");
                Log.i("LOG", "result: " + result);
            }

            @Override
            public void onFail(Exception error) {
            }
        };


        // Each setter returns the module, so the configuration can be chained and closed by
        // request().
        module.url(G.BASE_URL + "api/call?action=call")
                .inputArguments(input)
                .setOnModuleWebserviceListener(listener)
                .cacheDir(G.DIR_CACHE)
                .enableCache(false)
                .cacheExpireTimeInMinutes(30)
                .connectionTimeout(30)
                .socketTimeout(30 * 1000)
                .request();
    }

    /**
     * Fetches the favorite experts of userUuid and hands them to userListener as UserModel
     * objects, in the order the server lists them.
     */
    public static void getFavoriteUser(Context context, String userUuid, final ExpertListFragment.OnWebserviceUsersListener userListener) {
        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {

            @Override
            public void onDataReceive(String data, boolean fromCache) {
                Log.i("LOG", "Webservice Categories Data: " + data);
                // A null body produces no callback at all, while an empty array [] still delivers
                // an empty list.
                if (data != null) {
                    try {
                        ArrayList<UserModel> usersList = new ArrayList<>();
                        JSONArray users = new JSONArray(data);
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject object = users.getJSONObject(i);
                            // One malformed element throws out of the loop into the catch below,
                            // so no partial list is delivered.
                            UserModel user = UserModel.fromJsonObject_v2(object);
                            usersList.add(user);
                        }
                        userListener.onReceiveUsers(usersList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(Exception error) {

            }

        };

        module.url(G.BASE_URL_MOBILE_API_v1 + "getCustomerFaveExperts/" + userUuid)
                .setOnModuleWebserviceListener(listener)
                .cacheDir(G.DIR_CACHE)
                .setMethod(ModuleWebservice.METHOD_GET)
                .enableCache(false)
                .cacheExpireTimeInMinutes(30)
                .connectionTimeout(30)
                .socketTimeout(30 * 1000)
                .request();

    }

    /**
     * Loads the comments for one expert and turns each JSON object into a StructComment. The
     * expert id travels in the URL path.
     */
    public static void getComments(Context context, final String expertUUID, @NonNull final OnWebserviceCommentListener commentListener) {

        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {

            @Override
            public void onDataReceive(String data, boolean fromCache) {
                Log.i("LOG", "Webservice Comments Data: " + data);
                if (data != null) {
                    try {
                        ArrayList<StructComment> commentList = new ArrayList<>();
                        JSONArray comments = new JSONArray(data);
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject object = comments.getJSONObject(i);
                            StructComment comment = new StructComment();
                            comment.id = object.getInt("id");
                            comment.fullname = object.getString("sender_name");
                            comment.message = object.getString("message");
                            // The server sends seconds and the field holds milliseconds, so
                            // 1500000000 becomes 1500000000000.
                            comment.date = object.getLong("date") * 1000;
                            comment.userPhotoLink = object.getString("avatar");
                            commentList.add(comment);
                        }
                        // Reached only after every element has parsed, so the listener gets either
                        // the whole list or, through onFail, none of it.
                        commentListener.onReceiveComments(commentList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // This is the anonymous listener's onFail, which forwards to
                        // commentListener.
                        onFail(e);
                    }
                }
            }

            @Override
            public void onFail(Exception error) {
                // Network failures reported by the module take the same route as the parsing
                // errors above.
                commentListener.onFail(error);
            }

        };

        ArrayList<NameValuePair> input = new ArrayList<>();
        input.add(new BasicNameValuePair("params", "null"));

        module.url(G.BASE_URL_MOBILE_API_v0 + "getExpertComments/" + expertUUID);
        module.inputArguments(input);
        module.setOnModuleWebserviceListener(listener);

        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);

        module.setMethod(ModuleWebservice.METHOD_GET);
        module.request();
    }

    /**
     * Sends the caller's pairs to updateCustomer with GET. The response is only logged, and the
     * caller gets no result.
     */
    public static void signup_step2(Context context, ArrayList<NameValuePair> input) {
        ModuleWebservice module = new ModuleWebservice(context);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String result, boolean fromCache) {
                Log.i("LOG", "Get User Profile");
            }

            @Override
            public void onFail(Exception error) {
            }
        };

        module.url(G.BASE_URL_MOBILE_API_v0 + "updateCustomer")
                .setMethod(ModuleWebservice.METHOD_GET)
                .inputArguments(input)
                .setOnModuleWebserviceListener(listener)
                .cacheDir(G.DIR_CACHE)
                .enableCache(false)
                .cacheExpireTimeInMinutes(30)
                .connectionTimeout(30)
                .socketTimeout(30 * 1000)
                .request();
    }


}
