/*
 * Sends account requests (verification code, phone login, sign-up and profile update) to the
 * common API through ModuleWebservice, and turns the JSON replies into listener callbacks. Each
 * public method builds its own module and its own anonymous reply listener, so calls share no
 * state beyond the Context held by BaseWebService. Replies are sorted by their "result" field
 * against the SUCCESS and ERROR constants, and ERROR replies are routed further by their "error"
 * key. Any JSONException raised while reading a reply is passed to the listener's own onFail, so
 * bad bodies and network failures reach the caller through the same onFail callback. Login, update
 * and sign-up send one form parameter, "data", holding Gson JSON, while the code request is a GET
 * with its values in the path.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationWebService extends BaseWebService {

    /**
     * Sent as the last URL path segment of the sendVerificationCode request, so it tells the
     * server whether to deliver the code by text message or by call.
     */
    private static final String SEND_TYPE_SMS = "SMS";
    private static final String SEND_TYPE_CALL = "CALL";

    /**
     * Error keys the server returns in the "error" field. Replies that carry them go to their own
     * listener callbacks instead of onWebServiceError. They are public so callers can compare them
     * with the id they receive.
     */
    public static final String WEBSERVICE_ERROR_USER_NOT_FOUND = "USER_NOT_FOUND";
    public static final String WEBSERVICE_ERROR_SOME_CODE_SENDS_UNDER_ONE_HOUR = "SOME_CODE_SENDS_UNDER_ONE_HOUR";
    public static final String WEBSERVICE_ERROR_LAST_CODE_SEND_UNDER_ONE_MINUTE = "LAST_CODE_SEND_UNDER_ONE_MINUTE";


    public AuthenticationWebService(Context context) {
        super(context);
    }

    /**
     * The two public send methods differ only in the send type they pass to the shared private
     * request. Here it is SMS, so the URL ends in "/SMS".
     */
    public void requestForSendVerificationCodeBySMS(String phoneNumber, VerificationCodeListener listener) {
        m_makeRequestFor_sendVerificationCode(phoneNumber, SEND_TYPE_SMS, listener);
    }

    public void requestForSendVerificationCodeByCall(String phoneNumber, VerificationCodeListener listener) {
        m_makeRequestFor_sendVerificationCode(phoneNumber, SEND_TYPE_CALL, listener);
    }

    /**
     * Posts the phone number and the entered code. On a SUCCESS reply it reads the "userInfo"
     * object into plain values for onAuthenticateSuccessfully. The method returns at once, and the
     * outcome arrives later through the listener.
     */
    public void makeRequestFor_authenticateByPhoneNumber(String phoneNumber, String verificationCode, final AuthenticateListener listener) {
        final ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener l = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    JSONObject object = new JSONObject(data);
                    String result = object.getString(JSON_FIELD_RESULT);
                    // An ERROR reply is split by its key: INVALID_VERIFY_CODE and USER_NOT_FOUND
                    // get their own callbacks, and any other key goes to onWebServiceError. A
                    // result that is neither ERROR nor SUCCESS calls no listener method.
                    if (result.equals(RESULT_ERROR)) {
                        String errorKey = object.getString("error");
                        if (errorKey.equals("INVALID_VERIFY_CODE")){
                            listener.onInvalidVerificationCode(errorKey);
                        }
                        else if (errorKey.equals(WEBSERVICE_ERROR_USER_NOT_FOUND)){
                            listener.onUserNotFound(errorKey);
                        }
                        else {
                            listener.onWebServiceError(errorKey);
                        }

                    } else if (result.equals(RESULT_SUCCESS)) {
                        JSONObject userInfo = object.getJSONObject("userInfo");
                        String uuid = userInfo.getString("uuid");
                        // Name and family start empty and are read in one try. A missing
                        // "splitName" therefore leaves both empty, while a missing "splitFamily"
                        // keeps the name already read and leaves only family empty.
                        String name = "";
                        String family = "";
                        try {
                            name = userInfo.getString("splitName");
                            family = userInfo.getString("splitFamily");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A JSON null comes back from getString as the text "null", which is
                        // turned into an empty string here.
                        String email = userInfo.getString("email");
                        if (email == null || email.equals("null"))
                            email = "";
                        String credit = userInfo.getString("credit");
                        ArrayList<String> userTypes = new ArrayList<>();
                        JSONObject userTypesObject = userInfo.getJSONObject("userTypes");
                        // Gender falls back to 0 when the field is missing or is not an int.
                        int genderType = 0;
                        try {
                            genderType = userInfo.getInt("gender");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (userTypesObject != null) {
                            // Only the values of the "userTypes" object are kept, in key iteration
                            // order, and the keys are dropped. For {"a":"X","b":"Y"} the list
                            // holds X and Y.
                            Iterator<String> keys = userTypesObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                userTypes.add(userTypesObject.getString(key));
                            }
                        }
                        listener.onAuthenticateSuccessfully(uuid, name, family, email, genderType, credit, userTypes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Social.getInstance(mContext).clearUserProfile();
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception exception) {
                listener.onFail();
            }
        };

        //noinspection unchecked
        ArrayList<NameValuePair> params = new ArrayList();
        // The server receives one form parameter, "data", whose value is the Gson JSON of this map
        // with the keys mobile and verifyCore.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("mobile", phoneNumber);
        paramsMap.put("verifyCore", verificationCode);

        Gson gson = new Gson();
        String jsonData = gson.toJson(paramsMap);
        params.add(new BasicNameValuePair("data", jsonData));

        module.url(G.BASE_URL_COMMON_API_v1 + "authenticateWithMobile");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(l);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Sends only the arguments that are not null, so callers can update a subset of fields. Gender
     * is always sent.
     */
    public void makeRequestForUpdateUser(String phoneNumber, String username, String password, String name, String family, String email, int genderType, final SignUpListener listener) {
        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener l = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    JSONObject object = new JSONObject(data);
                    String result = object.getString(JSON_FIELD_RESULT);
                    // Only the raw error key is forwarded here. Unlike login, no key gets a
                    // callback of its own.
                    if (result.equals(RESULT_ERROR)) {
                        String errorKey = object.getString("error");
                        listener.onWebServiceError(errorKey);

                    } else if (result.equals(RESULT_SUCCESS)) {
                        listener.onSentSuccessfully();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception exception) {
                listener.onFail();
            }
        };
        HashMap<String, String> paramsMap = new HashMap<>();
        // Null arguments are left out of the map. For example, a call with only name set and every
        // other string null yields just the keys name and gender.
        if (phoneNumber != null) {
            paramsMap.put("mobile", phoneNumber);
        }
        if (username != null) {
            paramsMap.put("username", username);
        }
        if (password != null) {
            paramsMap.put("password", password);
        }
        if (name != null) {
            paramsMap.put("name", name);
        }
        if (family != null) {
            paramsMap.put("family", family);
        }
        if (email != null) {
            paramsMap.put("email", email);
        }
        // Concatenating with "" turns gender 2 into "2", so every map value stays a string for the
        // HashMap<String, String>.
        paramsMap.put("gender", "" + genderType);
        ArrayList<NameValuePair> params = new ArrayList<>();
        Gson gson = new Gson();
        String jsonData = gson.toJson(paramsMap);
        params.add(new BasicNameValuePair("data", jsonData));
        module.url(G.BASE_URL_COMMON_API_v1 + "updateUser");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(l);
        module.request();
    }

    /**
     * Full sign-up form. The shorter overloads below reach it with username and password null, and
     * with email null or gender 0 where they take none. Unlike update, mobile is always put into
     * the map, and a fixed client value of ANDROID is added.
     */
    public void makeRequestForSignUp(String mobile, String username, String password, String name, String family, String email, int genderType, final SignUpListener listener) {
        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener l = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    JSONObject object = new JSONObject(data);
                    String result = object.getString(JSON_FIELD_RESULT);
                    if (result.equals(RESULT_ERROR)) {
                        String errorKey = object.getString("error");
                        listener.onWebServiceError(errorKey);

                    } else if (result.equals(RESULT_SUCCESS)) {
                        listener.onSentSuccessfully();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception exception) {
                listener.onFail();
            }
        };
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("mobile", mobile);
        if (username != null) {
            paramsMap.put("username", username);
        }
        if (password != null) {
            paramsMap.put("password", password);
        }
        if (name != null) {
            paramsMap.put("name", name);
        }
        if (family != null) {
            paramsMap.put("family", family);
        }
        if (email != null) {
            paramsMap.put("email", email);
        }
        paramsMap.put("client", "ANDROID");
        paramsMap.put("gender", "" + genderType);
        ArrayList<NameValuePair> params = new ArrayList<>();
        Gson gson = new Gson();
        String jsonData = gson.toJson(paramsMap);
        params.add(new BasicNameValuePair("data", jsonData));
        module.url(G.BASE_URL_COMMON_API_v1 + "signupCustomer");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(l);
        module.cacheDir(G.DIR_CACHE);
        module.enableCache(false);
        module.cacheExpireTimeInMinutes(30L);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Shortest named form: username, password and email are null and gender is 0.
     */
    public void makeRequestForSignUp(String mobile, String name, String family, final SignUpListener listener) {
        makeRequestForSignUp(mobile, null, null, name, family, null, 0, listener);
    }

    public void makeRequestForSignUp(String mobile, String name, String family, String email, int genderType, final SignUpListener listener) {
        makeRequestForSignUp(mobile, null, null, name, family, email, genderType, listener);
    }

    public void makeRequestForSignUp(String mobile, String name, String family, int genderType, final SignUpListener listener) {
        makeRequestForSignUp(mobile, null, null, name, family, null, genderType, listener);
    }

    /**
     * Passes null name and family to the three-string overload above. That overload reaches the
     * full method with every optional string null and gender 0.
     */
    public void makeRequestForSignUp(String mobile, final SignUpListener listener) {
        makeRequestForSignUp(mobile, null, null, listener);
    }

    /**
     * Shared by the SMS and call variants. It is a GET with the phone number and send type as path
     * segments, for example "sendVerificationCode/<phone>/CALL", and it sets no form parameters.
     */
    private void m_makeRequestFor_sendVerificationCode(String phoneNumber, String sendType, final VerificationCodeListener listener) {

        final ModuleWebservice module = new ModuleWebservice(mContext);

        ModuleWebservice.ModuleWebserviceListener l = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    // onResponse fires before the body is parsed. It therefore runs for every
                    // received reply, including one that then fails to parse and ends in onFail.
                    listener.onResponse();
                    JSONObject object = new JSONObject(data);
                    String result = object.getString(JSON_FIELD_RESULT);
                    if (result.equals(RESULT_ERROR)) {
                        String errorKey = object.getString("error");
                        // The missing-user key and the two timing keys each map to their own
                        // callback. Any other key falls through to onWebServiceError.
                        if (errorKey.equals(WEBSERVICE_ERROR_USER_NOT_FOUND))
                            listener.onUserNotFound(errorKey);
                        else if (errorKey.equals(WEBSERVICE_ERROR_SOME_CODE_SENDS_UNDER_ONE_HOUR))
                            listener.onSendCodeUnderOneHour(errorKey);
                        else if (errorKey.equals(WEBSERVICE_ERROR_LAST_CODE_SEND_UNDER_ONE_MINUTE))
                            listener.onSendCodeUnderOneMin(errorKey);
                        else
                            listener.onWebServiceError(errorKey);

                    } else if (result.equals(RESULT_SUCCESS)) {
                        listener.onSentSuccessfully();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception exception) {
                listener.onFail();
            }
        };
        module.url(G.BASE_URL_COMMON_API_v1 + "sendVerificationCode/" + phoneNumber + "/" + sendType);
        module.setOnModuleWebserviceListener(l);
        module.cacheDir(G.DIR_CACHE);

        module.enableCache(false);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.cacheExpireTimeInMinutes(30L);
        module.connectionTimeout(30);
        module.socketTimeout(30 * 1000);
        module.request();
    }

    /**
     * Callbacks for the send-code request. The String argument of the error callbacks is the
     * server's error key.
     */
    public interface VerificationCodeListener {
        void onResponse();

        void onSentSuccessfully();

        void onUserNotFound(String id);

        void onSendCodeUnderOneMin(String id);

        void onSendCodeUnderOneHour(String id);

        void onWebServiceError(String id);

        void onFail();
    }

    public interface SignUpListener {
        void onSentSuccessfully();

        void onWebServiceError(String id);

        void onFail();
    }

    /**
     * Outcome of the phone login. On success it receives the parsed user fields, with empty
     * strings and gender 0 in place of optional fields that were absent.
     */
    public interface AuthenticateListener {
        void onAuthenticateSuccessfully(String uuid, String name, String family, String email, int genderType, String credit, ArrayList<String> userTypes);

        void onUserNotFound(String id);

        void onInvalidVerificationCode(String id);

        void onWebServiceError(String id);

        void onFail();
    }

}
