/*
 * Shows a dialog where the user proposes a new category name, optionally under a category they
 * have already selected. show() wires Send and Cancel, then shows the user's name, the date and
 * the root category title, hiding that label when there is none. Send accepts any non-empty name,
 * copies the user uuid, the root id (0 when none) and the name into SuggestCategoryModel, and
 * posts them as JSON to the sendSuggestion endpoint. A SUCCESS result shows a toast, closes the
 * wait dialog and dismisses the dialog. Any other result, or a response that cannot be parsed,
 * goes through onFail, which closes the wait dialog and shows an error.
 */
package com.talmetec.teleyare.dialogs;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.models.CategoryModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestCategoryDialog extends BaseDialog {
	private CategoryModel      mCategory;  // null if no category was selected
	private TextView           tvRootCategory;
	private EditText           etCategoryName;

	private ArrayList<String>  mPriceList;
	private ArrayAdapter<String> adapter;
	private Spinner spinnerPrice;
	private Button btnSend;
	private Button btnCancel;
	private ProgressDialog progressDialog;
	private String chargeCode;

	public SuggestCategoryDialog(BaseActivity activity, CategoryModel selectedCategory) {
		super(activity);
		mCategory = selectedCategory;
	}

	public void show() {
		m_init_btnSend();
		m_init_btnCancel();
		((TextView) mDialog.findViewById(R.id.tvUsername)).setText(Social.getInstance(mActivity).getFullName());

		tvRootCategory = (TextView) mDialog.findViewById(R.id.tvRootCategory);

		// INVISIBLE hides the label but keeps its space, so the rest of the layout does not shift.
		if(mCategory == null)
			tvRootCategory.setVisibility(View.INVISIBLE);
		else
			tvRootCategory.setText(mLanguage.getText(mCategory.getTitleKey()));

		((TextView) mDialog.findViewById(R.id.tvDate)).setText(Helper.getStringDate(new Date(), "%02d/%02d/%02d"));

		etCategoryName = (EditText) mDialog.findViewById(R.id.etCategoryName);

		mDialog.show();
	}

	@Override
	public int getContentLayoutResId() {
		return R.layout.dialog_suggest_category;
	}

	private void m_init_btnSend() {
		// In this layout, the send action is bound to the view with id btnLogin.
		Button btnSend = (Button) mDialog.findViewById(R.id.btnLogin);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an exactly empty string is rejected. Input made only of spaces passes and
				// is sent as typed.
				if (!etCategoryName.getText().toString().equals("")) {
					SuggestCategoryModel suggestCategoryModel = new SuggestCategoryModel();

					suggestCategoryModel.userUuid = Social.getInstance(mActivity).getUserUuid();

					// 0 stands for "no root category" and reaches the server as ROOT_CATEGORY=0.
					suggestCategoryModel.categoryId = 0;
					if (mCategory != null)
						suggestCategoryModel.categoryId = mCategory.getId();

					suggestCategoryModel.suggestedCategory = etCategoryName.getText().toString();

					m_makeRequestForSuggestCategory(suggestCategoryModel);
				} else {
					Toast.makeText(mActivity, mLanguage.getText("please_enter_category"), Toast
							.LENGTH_LONG).show();
				}
			}
		});
	}

	private void m_init_btnCancel() {
		Button btnCancel = (Button) mDialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	private void m_makeRequestForSuggestCategory(SuggestCategoryModel suggestCategoryModel) {
		ViewManager.getInstance().showPleaseWaitDialog(mActivity);

		ModuleWebservice module = new ModuleWebservice(mActivity);
		ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
			@Override
			public void onDataReceive(String response, boolean isCache) {
				try {
					JSONObject jResponse = new JSONObject(response);
					String result = jResponse.getString("result");
					if (result.equals("SUCCESS")) {
						Toast.makeText(mActivity, mLanguage.getText("propose_category_sent_successfully"), Toast.LENGTH_SHORT).show();
						ViewManager.getInstance().hidePleaseWaitDialog();
						mDialog.dismiss();
					} else {
						// A non-SUCCESS result is sent to onFail, so that one block handles the
						// wait-dialog cleanup and the error message.
						onFail(new Exception());
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure, such as a missing "result" key, takes the same onFail path.
					onFail(e);
				}
			}

			@Override
			public void onFail(Exception x) {
				ViewManager.getInstance().hidePleaseWaitDialog();
				ViewManager.getInstance().showMessageErrorForTimeout(etCategoryName);
			}
		};

		// The request carries one form parameter, "data", whose value is a JSON object built by
		// Gson from the map below.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("suggesterUserUuid", suggestCategoryModel.userUuid);
		paramsMap.put("suggestionBox", "ANDROID_APP_SUGGEST_NEW_CATEGORY");
		paramsMap.put("type", "2");

		// The root category travels as a key=value string. For example, a category id of 12 gives
		// "ROOT_CATEGORY=12".
		String metaData = "ROOT_CATEGORY=" + suggestCategoryModel.categoryId;
		paramsMap.put("metaData", metaData);

		paramsMap.put("message", suggestCategoryModel.suggestedCategory);

		Gson gson = new Gson();
		String jsonData = gson.toJson(paramsMap);
		// Writes the full outgoing JSON, including the user's uuid and message, to the log under
		// the tag LOG.
		Log.i("LOG", jsonData);
		params.add(new BasicNameValuePair("data", jsonData));

		module.url(G.BASE_URL_MOBILE_API_v1 + "sendSuggestion");
		module.inputArguments(params);
		module.setOnModuleWebserviceListener(listener);
		module.cacheDir(G.DIR_CACHE);
		module.enableCache(false);
		module.cacheExpireTimeInMinutes(30);
		module.connectionTimeout(30);
		module.socketTimeout(30 * 1000);
		module.request();
	}

	@SuppressWarnings("unused")
	private static class SuggestCategoryModel {
		public String suggestedCategory;
		public long categoryId;
		public String userUuid;
		public String explain;
	}

}
