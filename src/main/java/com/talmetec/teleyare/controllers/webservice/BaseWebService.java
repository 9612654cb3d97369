/*
 * Shared base for the web service clients. It holds the Context they pass to ModuleWebservice,
 * plus the "result" field name and its SUCCESS and ERROR values used to sort JSON replies.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;

public abstract class BaseWebService {

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_ERROR = "ERROR";

    public static final String JSON_FIELD_RESULT = "result";

    protected final Context mContext;

    public BaseWebService(Context context) {
        mContext = context;
    }

    public interface BaseWebServiceListener {
        void onSuccess();
        void onWebserviceError(String id);
        void onFail(Exception e);
    }
}
