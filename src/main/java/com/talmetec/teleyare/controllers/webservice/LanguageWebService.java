/*
 * Fetches the server's language list, filters it, and hands it to a listener. Two fluent setters
 * store options in fields. cachable is read when a request is built and justActivatedLanguages
 * when its reply arrives, so both should be set before a request method is called. The update
 * variant also drops languages that the Language singleton reports as already downloaded, while
 * the all-languages variant keeps them.
 */
package com.talmetec.teleyare.controllers.webservice;

import android.content.Context;
import android.util.Log;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.util.List;

import org.json.JSONException;

public class LanguageWebService extends BaseWebService {
	private boolean cachable;
	private boolean justActivatedLanguages;


	public interface LanguageWebServiceListener{
		void onReceiveLanguages(List<LanguageModel> loadedLanguageModels);
	}

	public LanguageWebService(Context context) {
		super(context);

	}


	/**
	 * Requests only the languages that are not yet downloaded locally.
	 */
	public void makeRequestForUpdateAvailableLanguages(LanguageWebServiceListener languageWebServiceListener){
		makeRequestForUpdateAvailableLanguages(true, languageWebServiceListener);
	}

	public void makeRequestForAllLanguages(Context context, LanguageWebServiceListener languageWebServiceListener){
		makeRequestForUpdateAvailableLanguages(false, languageWebServiceListener);
	}

	private void makeRequestForUpdateAvailableLanguages(final boolean justNewUpdates, final LanguageWebServiceListener languageWebServiceListener){
		ModuleWebservice module = new ModuleWebservice(mContext);
		ModuleWebservice.ModuleWebserviceListener listener = new ModuleWebservice.ModuleWebserviceListener() {

			@Override
			public void onDataReceive(String data, boolean fromCache) {
				try {
					Log.i("LOG", data);
				List<LanguageModel> languageModels = LanguageModel.fromJSON(data);
				if(justActivatedLanguages){
					// After remove(i), the next item shifts into slot i, so i-- makes the loop
					// check that slot again. With inactive entries at 0 and 1, both are removed.
					for (int i = 0; i < languageModels.size(); i++){
						if(!languageModels.get(i).isActivated()){
							languageModels.remove(i);
							i-- ;
						}
					}
				}
				if(justNewUpdates){
					// The singleton filters languageModels in place, and the listener receives
					// that filtered list.
					Language.getInstance(mContext).removeAlreadyDownloadedLanguageOf(languageModels);
				}

				languageWebServiceListener.onReceiveLanguages(languageModels);
				} catch (JSONException e) {
					onFail(e);
				}
			}


			@Override
			public void onFail(Exception error) {
                // Failures, including JSON errors from fromJSON, are only printed, and the
                // listener is not called.
                error.printStackTrace();
            }

        };


		module.url(G.BASE_URL_MOBILE_API_v1 + "getNewLanguage");
		module.setOnModuleWebserviceListener(listener);
		module.cacheDir(G.DIR_CACHE);
		module.enableCache(cachable);
		module.setMethod(ModuleWebservice.METHOD_GET);
		module.cacheExpireTimeInMinutes(30);
		module.connectionTimeout(30);
		module.socketTimeout(30 * 1000);
		module.request();
	}

	public LanguageWebService setCatchable(boolean catchable) {
		cachable = catchable;
		return this;
	}

	public LanguageWebService setJustActivatedLanguage(boolean justActivatedLanguages) {
		this.justActivatedLanguages = justActivatedLanguages;
		return this;
	}
}
