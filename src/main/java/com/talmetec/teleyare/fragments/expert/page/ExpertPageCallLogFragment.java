/*
 * Fetches the expert call log for the base call-log page and shows it in the base class's list,
 * which it shrinks and grows while the parent pager scrolls. m_makeRequest builds a GET request
 * with the uuid, parses the reply into call log models and hands them to the listener it was
 * given. A parse or network failure hides the refresh state and shows a timeout message. The
 * profile listener callbacks are accepted but do nothing.
 */
package com.talmetec.teleyare.fragments.expert.page;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.webservice.ExpertProfileWebService;
import com.talmetec.teleyare.fragments.CallLogFragment;
import com.talmetec.teleyare.models.CallLogModel;
import com.talmetec.teleyare.models.ExpertCallLogModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class ExpertPageCallLogFragment extends CallLogFragment implements ExpertProfileWebService.OnWebServiceExpertListener {

	@Override
	protected void onSelectCallLog(CallLogModel cl) {
	}

	@Override
	protected void m_makeRequest(String userUuid, final OnWebServiceCallLogListener callLogListener) {
		ModuleWebservice module = new ModuleWebservice(getActivity());
		ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {
			@Override
			public void onDataReceive(String callLogJson, boolean isFromCache) {
				try {
					List<CallLogModel> callLogList = (ArrayList<CallLogModel>) ExpertCallLogModel.fromJson(callLogJson);

					// The cast above holds only if fromJson returns an ArrayList; only JSONException
					// is caught below.
					callLogListener.onReceiveCallLogs(callLogList);

				} catch (JSONException e) {
					e.printStackTrace();
					// Inside the anonymous listener this unqualified call resolves to the
					// listener's own onFail below, not the fragment's empty one, so a parse error
					// also hides the refresh and shows the error message.
					onFail(e);
				}
			}

			@Override
			public void onFail(Exception exp) {
				hideRefresh();
				ViewManager.getInstance().showMessageErrorForTimeout(getView());
			}
		};
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The uuid is sent twice: as an input argument here and in the query string of the URL
		// below.
		params.add(new BasicNameValuePair("uuid", userUuid));
		module.url(G.BASE_URL_MOBILE_API_v1 + "getExpertCallLog" + "?uuid=" + userUuid);
		module.inputArguments(params);
		module.setOnModuleWebserviceListener(listener);
		module.cacheDir(G.DIR_CACHE);
		module.setMethod(ModuleWebservice.METHOD_GET);
		module.enableCache(false);
		module.cacheExpireTimeInMinutes(30L);
		module.connectionTimeout(30);
		module.socketTimeout(30000);
		module.request();
	}

	public static ExpertPageCallLogFragment newInstance(String title) {
		ExpertPageCallLogFragment fragment = new ExpertPageCallLogFragment();
		// The title is also stored in the arguments, which the framework restores when the
		// fragment is re-created, while mTitle lives only in this instance.
		fragment.mTitle = title;

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onReceiveUserProfile(UserModel expertProfile) {

	}

	@Override
	public void onNotFoundExpert() {

	}

	@Override
	public void onFail(Exception exp) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels, boolean isFromRight) {
		// The parent pager passes 1 - offset for the page being left and offset for the page
		// coming in; both scales come from getRatio with bounds 0.8 and 1.
		listView.setScaleX(ViewManager.getRatio(positionOffset, 0.8f, 1));
		listView.setScaleY(ViewManager.getRatio(positionOffset, 0.8f, 1));
	}

	public static ExpertPageCallLogFragment attach(FragmentManager fm, int frameContentResId, String title) {
		// The lookup tag is the base class's simple name.
		String FRAGMENT_TAG = CallLogFragment.class.getSimpleName();
		ExpertPageCallLogFragment fragment = (ExpertPageCallLogFragment) fm.findFragmentByTag(FRAGMENT_TAG);

		// A fragment is created only when none is found; commit is scheduled, so a new fragment is
		// returned before it is attached.
		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			fragment = ExpertPageCallLogFragment.newInstance(title);
			ft.replace(frameContentResId, fragment, FRAGMENT_TAG);
			ft.commit();
		}

		return fragment;
	}
}
