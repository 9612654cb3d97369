/*
 * Shows a dialog for reporting an expert and sends the report to the server. show() first wires
 * the buttons, then fills in the expert's name and today's date, loads the violation-type spinner
 * and binds the message field, and only then displays the dialog. Pressing Report reads the
 * selected type's code and the typed message, packs them with both user uuids into one JSON string
 * and posts it to the sendViolationReport endpoint. A please-wait dialog is opened before the
 * request and closed in every listener path. A SUCCESS result shows a confirmation and closes the
 * dialog.
 */
package com.talmetec.teleyare.dialogs;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.push.notification.PushNotificationController;
import com.talmetec.teleyare.helper.Helper;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportExpertDialog extends BaseDialog{
	/**
	 * Numeric codes sent to the server as the violationType field; the spinner offers only the
	 * first two.
	 */
	private final int VIOLATION_TYPE_INVALID_EXPERT_QUALIFICATIONS = 1;
	private final int VIOLATION_TYPE_CONSULTING_VIOLATION = 2;
	private final int VIOLATION_TYPE_HARASSING_PHONE_CALLS = 3;
	private final int VIOLATION_TYPE_COMMENT_VIOLATION = 4;
	
	/**
	 * The reported user: shown by full name in the dialog, and its uuid is sent as the violator.
	 */
	private final UserModel mExpert;
	
	private Spinner spinnerViolationType;
	private EditText etMessage;
	
	/**
	 * Supplies the current user's uuid, which is sent as the reporter.
	 */
	private Social mSocial;
	
	/**
	 * Backs the spinner adapter, so spinner positions match the order of this list.
	 */
	private ArrayList<ViolationType> mViolationTypeList;
	
	public ReportExpertDialog(BaseActivity activity, UserModel expert){
		super(activity);
		
		mSocial = Social.getInstance(activity);
		mExpert = expert;
	}

	@Override
	public void show() {
		// Registering listeners before etMessage is bound is fine, because the handlers read
		// etMessage only on a click, and clicks can only come after mDialog.show() below.
		m_init_btnReport();
		
		((TextView)mDialog.findViewById(R.id.tvConsulate)).setText(mExpert.getFullName());
		((TextView)mDialog.findViewById(R.id.tvDate)).setText(Helper.getStringDate(new Date(), "%02d/%02d/%02d"));
		
		m_init_spinnerViolationType();
		
		etMessage = ((EditText)mDialog.findViewById(R.id.etMessage));
		
		mDialog.show();
	}
	
	/**
	 * Builds the list with two entries, each pairing a code with its localized title. Android's
	 * ArrayAdapter calls toString() to label each row.
	 */
	private void m_init_spinnerViolationType() {
		spinnerViolationType = ((Spinner)mDialog.findViewById(R.id.spinnerViolationType));
		
		mViolationTypeList = new ArrayList<>();
		mViolationTypeList.add(new ViolationType(VIOLATION_TYPE_INVALID_EXPERT_QUALIFICATIONS, mLanguage.getText("invalid_expert_qualifications")));
		mViolationTypeList.add(new ViolationType(VIOLATION_TYPE_CONSULTING_VIOLATION, mLanguage.getText("consulting_violation")));
		
		spinnerViolationType.setAdapter(new ArrayAdapter<ViolationType>(mActivity, android.R.layout.simple_spinner_item, mViolationTypeList));
	}

	@Override
	public int getContentLayoutResId() {
		return R.layout.dialog_report;
	}
	
	
	
	private void m_init_btnReport() {
		Button btnReport = ((Button)mDialog.findViewById(R.id.btnReport));
		btnReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The adapter holds only ViolationType objects, so the cast holds. A spinner with
				// a non-empty adapter starts with its first item selected, so this reads code 1
				// unless the user picks another.
				int violationType = ((ViolationType)spinnerViolationType.getSelectedItem()).violationType;
				
				m_makeRequestForReport(mSocial.getUserUuid(), mExpert.uuid, violationType, etMessage.getText().toString());
			}
		});
		
		// A long press on the title fills the message field with a fixed text and reveals a push
		// button wired to m_push_toAll. Returning false leaves the long click unconsumed.
		mDialog.findViewById(R.id.tvTitle).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				etMessage.setText("پیام مهم");
				PushNotificationController pushNotificationController = PushNotificationController.getInstance(mActivity);
				
				View btnPush = mDialog.findViewById(R.id.btnPushNotification);
				btnPush.setVisibility(View.VISIBLE);
				btnPush.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						m_push_toAll(etMessage.getText().toString());
					}
				});
				return false;
			}
		});
	}
	
	
	
	
	/**
	 * Sends the fixed command name "showCommandAndRateDialog" to the id returned by
	 * getRegistrationId(), through PushNotificationController.
	 */
	private void m_push_toAll(String msg) {
		String data = "{\n"+
			    "    \"command\": \"notification\",\n"+
			    "    \"message\": \"" + msg + "\",\n"+
			    "    \"title\": \"\"\n"+
			    "}";
		
		PushNotificationController pushNotificationController = PushNotificationController.getInstance(mActivity);
		pushNotificationController.sendTo(pushNotificationController.getRegistrationId(), "showCommandAndRateDialog");
	}
	
	/**
	 * Builds a fixed JSON payload with the command showRateAndCommentDialog and a sample call log.
	 * It sends the payload to the id from getRegistrationId().
	 */
	private void m_push_commentAndRateExpert() {
		String data = "{\n"+
			    "    \"command\": \"showRateAndCommentDialog\",\n"+
			    "    \"message\": \"مشاوره با کاربر نمونه چطور بود؟  امتیاز بده نظرت رو هم بگو...\",\n"+ 
			    "    \"title\": \"\",\n"+
			    "    \"callLog\": {\n"+ 
			    "        \"id\": \"157\",\n"+ 
			    "        \"fullname\": \"کاربر نمونه\",\n"+             
			    "        \"avatar\": \"http://media.example/assets/users/115/img/1457706980479688.jpg\",\n"+             
			    "        \"title\": \"رتبه 7 کشوری کنکور سراسری \",\n"+ 
			    "        \"rate\": \"0\",\n"+ 
			    "        \"callLogID\": \"739\",\n"+ 
			    "        \"uuid\": \"c0b97f14-dba5-11e5-a\",\n"+ 
			    "        \"date\": 1462449693,\n"+  
			    "        \"cost\": \"533\",\n"+ 
			    "        \"duration\": \"64\"\n"+             
			    "    }\n"+
			    "}";
		
		PushNotificationController pushNotificationController = PushNotificationController.getInstance(mActivity);
		pushNotificationController.sendTo(pushNotificationController.getRegistrationId(), data);
	}
	
	/**
	 * Opens the please-wait dialog, serializes the four fields with Gson into a single "data" form
	 * parameter, and starts the request. The listener then closes the wait dialog.
	 */
	private void m_makeRequestForReport(String reporterUuid, String violatorUserUuid, int violationType, String reporterMessage) {
		ViewManager.getInstance().showPleaseWaitDialog(mActivity);

		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("reporterUserUuid", reporterUuid);
		paramsMap.put("violatorUserUuid", violatorUserUuid);
		// Every map value must be a String. For example, code 2 becomes "2", and Gson then writes
		// "violationType":"2".
		paramsMap.put("violationType", "" + violationType);
		paramsMap.put("reporterMessage", reporterMessage);
		Gson gsonData = new Gson();
		String jsonData = gsonData.toJson(paramsMap);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", jsonData));

		ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
			@Override
			public void onDataReceive(String response, boolean isCache) {
				try {
					JSONObject jResponse = new JSONObject(response);
					String result = jResponse.getString("result");

					// Any result other than SUCCESS keeps the dialog open and passes the spinner
					// as the view argument to the error helper.
					if(result.equals("SUCCESS")){
						ViewManager.getInstance().showSuccessSubmit(mActivity);
						mDialog.dismiss();
					} else {
						ViewManager.getInstance().showMessageErrorForTimeout(spinnerViolationType);
					}
					ViewManager.getInstance().hidePleaseWaitDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					ViewManager.getInstance().hidePleaseWaitDialog();
				}
			}

			@Override
			public void onFail(Exception x) {
				ViewManager.getInstance().hidePleaseWaitDialog();
			}
		};

		ModuleWebservice module = new ModuleWebservice(mActivity);
		module.url(G.BASE_URL_MOBILE_API_v0 + "sendViolationReport");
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
	 * Pairs a violation code with its display title. The -1 and "" defaults are always replaced by
	 * the constructor.
	 */
	private class ViolationType {
		public int violationType = -1;
		public String violationTitle = "";
		
		public ViolationType(int violationType, String violationTitle) {
			this.violationType = violationType;
			this.violationTitle = violationTitle;
		}
		
		/**
		 * The spinner shows this string, so each row shows the localized title and not the code.
		 */
		public String toString() {
			return violationTitle;
		}
	}

}
