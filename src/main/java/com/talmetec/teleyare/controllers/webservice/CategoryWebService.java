/*
 * Fetches one category by id with a GET to getCategoryByID/<id> and hands the parsed CategoryModel
 * to the caller's listener. Parsing is left to CategoryModel.fromJson. A parse error is routed
 * through the same onFail path as a network failure, which prints the stack trace and forwards the
 * exception.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import org.json.JSONException;

public class CategoryWebService extends BaseWebService {

    public CategoryWebService(Context context) {
        super(context);
    }

    public void makeRequestFor_categoryInfo(String categoryId, final CategoryWebServiceListener categoryListener) {
        ModuleWebservice module = new ModuleWebservice(mContext);
        ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
            @Override
            public void onDataReceive(String data, boolean isFromCache) {
                try {
                    // The result field is not checked here. The whole body goes to fromJson, and
                    // only a JSONException thrown by fromJson counts as a failure.
                    CategoryModel categoryModel = CategoryModel.fromJson(data);
                    categoryListener.onReceiveCategoryInfo(categoryModel);
                } catch (JSONException e) {
                    onFail(e);
                }
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                categoryListener.onFail(e);
            }
        };

        module.url(G.BASE_URL_MOBILE_API_v1 + "getCategoryByID/" + categoryId);
        module.setOnModuleWebserviceListener(listener);
        module.setMethod(ModuleWebservice.METHOD_GET);
        module.request();
    }

    public interface CategoryWebServiceListener {
        void onReceiveCategoryInfo(CategoryModel expertListModel);

        void onFail(Exception e);
    }
}
