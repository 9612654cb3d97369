/*
 * Asks the server to start a prepaid call between the signed-in user and an expert. It also offers
 * a contact-us shortcut that targets a fixed expert uuid and shows wait-dialog feedback.
 * makeRequest builds a GET URL from the user's uuid and language held by Social, the expert and
 * the category. It then sorts the JSON reply by its result field into the three
 * OnCallRequestListener callbacks. This class does not extend BaseWebService but reuses that
 * class's public constants.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRequestWebservice {

    private final Context mContext;

    public CallRequestWebservice(Context context){
        mContext = context;
    }

    /**
     *
     * @param expertUUID The uuid of expert
     * @param categoryId The categoryId referred to
     * @param callRequestListener {@link OnCallRequestListener}
     */
    public void makeRequest(final String expertUUID, String categoryId, @NonNull final OnCallRequestListener callRequestListener) {
        //noinspection unchecked
        ArrayList<NameValuePair> params = new ArrayList();
        // The user uuid is concatenated with "", so a null uuid is sent as the text "null".
        params.add(new BasicNameValuePair("src_num", "" + Social.getInstance(getBaseContext()).getUserUuid()));
        params.add(new BasicNameValuePair("des_num", expertUUID));
        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                Log.i("LOG", "Call Sent... ");
                Log.i("LOG", "result: " + data);
                // Starts empty, so an unparsable reply matches neither branch and fails the request.
                String status = "";
                JSONObject result = null;
                try {
                    result = new JSONObject(data);
                    status = result.getString(BaseWebService.JSON_FIELD_RESULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status.equals(BaseWebService.RESULT_ERROR)) {
                    try {
                        // If the ERROR reply has no "error" field, the custom snackbar is hidden
                        // and the request is reported as failed instead.
                        callRequestListener.onWebServiceError(expertUUID,result.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewManager.getInstance().hideCustomSnackBar();
                        callRequestListener.onFailRequest(e);
                    }
                } else if (status.equals(BaseWebService.RESULT_SUCCESS)) {
                    callRequestListener.onSuccess();
                } else {
                    callRequestListener.onFailRequest(new JSONException("unexpected reply: " + data));
                }
            }

            @Override
            public void onFail(Exception e) {
                callRequestListener.onFailRequest(e);
            }
        };

        // Every value travels in the path. For example, user u1, expert e2, category 7 and
        // language fa give "startCall/u1/e2/7/fa/ANDROID/PREPAID" after the base URL.
        module.url(G.BASE_URL_MOBILE_API_v0 + "startCall/" + Social.getInstance(getBaseContext()).getUserUuid() + "/" + expertUUID + "/" + categoryId + "/" + Social.getInstance(getBaseContext()).getLanguage() + "/ANDROID/PREPAID");
        module.inputArguments(params);
        module.setOnModuleWebserviceListener(listener);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.request();
    }

    private Context getBaseContext(){
        return mContext;
    }

    /**
     * Shows the please-wait dialog first, and each of the three callbacks below hides it again.
     */
    public void makeRequestForContactUs(final View aView , String categoryId){
        ViewManager.getInstance().showPleaseWaitDialog(aView.getContext());
        makeRequest("274cdab8-fff9-11e5-a",categoryId, new OnCallRequestListener() {
            @Override
            public void onWebServiceError(String expertUuid, String errorKey) {
                // The error key is lowercased before it is passed to showMessage, so
                // USER_NOT_FOUND becomes user_not_found.
                ViewManager.getInstance().showMessage(aView,errorKey.toLowerCase(), ViewManager.SHOWING_MESSAGE_TYPE_WAIT_DIALOG);
                ViewManager.getInstance().hidePleaseWaitDialog();
            }

            @Override
            public void onSuccess() {
                ViewManager.getInstance().hidePleaseWaitDialog();
                ViewManager.getInstance().showMessage(aView, "contacting_to_support", ViewManager.SHOWING_MESSAGE_TYPE_TOAST);
            }

            @Override
            public void onFailRequest(Exception e) {
                // Any transport failure or unreadable reply is shown to the user as the timeout
                // error message.
                ViewManager.getInstance().showMessageErrorForTimeout(aView);
                ViewManager.getInstance().hidePleaseWaitDialog();
            }
        });
    }

    /**
     * Results of makeRequest. onWebServiceError also gets back the expert uuid that was requested.
     */
    public interface OnCallRequestListener{
        void onSuccess();
        void onWebServiceError(String expertUuid, String error);
        void onFailRequest(Exception e);
    }
}
