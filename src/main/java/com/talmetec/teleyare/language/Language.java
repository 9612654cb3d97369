/*
 * Loads a language's key-to-text translations from a JSON ".lng" file in G.DIR_LANG into a map,
 * switches the app's default locale to match, and answers text lookups that fall back to the key
 * itself. The map is filled lazily from the language chosen in Social the first time a lookup
 * finds it empty. Downloaded languages are tracked as rows of a SQLite "language" table.
 * updateDownloadedLanguages fetches the remote list, downloads again each language whose
 * abbreviation already has a local row, then on each finished download updates that row and
 * reloads the default language. One shared instance comes from getInstance, which rebinds its
 * Context on every call.
 */
package com.talmetec.teleyare.language;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.InflateException;
import android.widget.Toast;

import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.controllers.download.DownloadController;
import com.talmetec.teleyare.controllers.download.DownloadListener;
import com.talmetec.teleyare.controllers.webservice.LanguageWebService;
import com.talmetec.teleyare.models.LanguageModel;
import com.talmetec.teleyare.module.ModuleWebservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Language
{
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static Language mInstance;
    private Context mContext;
    /**
     * Translation map for the current language; while null or empty, getLang reloads it on every
     * lookup.
     */
    private HashMap<String,String> lang;
    
    public Language(Context context)
    {
	    mContext = context;
    }

    /**
     * Returns the key itself when no translation exists, e.g. getText("format_language_updated")
     * yields that same string if the file lacks the entry.
     */
    public String getText ( String key ) {
	    String value = getLang().get(key);
	    return value != null ? value : key;
    }
    
    /**
     * Builds the file name "<abbr>.lng", reads it whole, parses {"language": {key: text, ...}} and
     * copies every member into a fresh map. IO and JSON errors are only printed, leaving the map
     * empty or partly filled.
     */
    public void setLanguage ( String abbr ) 
    {
	    String langFile = abbr+".lng";
	    // A new map is created before reading, so the previous language's entries are dropped even
	    // when loading fails.
	    lang = new HashMap<String, String>();
	
	    // The locale is switched before the file is read, so it changes even if the file is
	    // missing.
	    initLocale(langFile);
	
	    File f = new File(G.DIR_LANG, langFile);
	    
	    try
	    {
		StringBuilder text = new StringBuilder();
	        BufferedReader br = new BufferedReader(new FileReader(f));
	        String line;
	        
		    while ((line = br.readLine()) != null) 
		    {
		    	// Line breaks are dropped while joining; JSON treats them only as whitespace
		    	// between tokens.
		    	text.append(line);
		    }
		    br.close();
		    
		    
		    JSONObject obj = new JSONObject(""+text);
		    JSONObject lng = obj.getJSONObject("language");
		    
		    Iterator<?> keys = lng.keys();
		    while(keys.hasNext())
		    {
			    String id = (String) keys.next();
			    String name = lng.getString(id);
			    
			    lang.put(id, name);
		    }
	    } 
	    catch (IOException e) 
	    {
			e.printStackTrace();
	    }
	    catch (InflateException e) 
	    {
			e.printStackTrace();
	    }
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
    }

    /**
     * Same loading path as setLanguage(String), with the abbreviation taken from the model.
     */
    public void setLanguage ( LanguageModel languageModel )
    {
        String langFile = languageModel.getAbbreviation()+".lng";
        lang = new HashMap<String, String>();

        initLocale(langFile);

        File f = new File(G.DIR_LANG, langFile);

        try
        {
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            while ((line = br.readLine()) != null)
            {
                text.append(line);
            }


            JSONObject obj = new JSONObject(""+text);
            JSONObject lng = obj.getJSONObject("language");

            Iterator<?> keys = lng.keys();
            while(keys.hasNext())
            {
                String id = (String) keys.next();
                String name = lng.getString(id);

                lang.put(id, name);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InflateException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads whichever language Social currently reports as selected.
     */
    public void setDefaultLanguage()
    {
        setLanguage(Social.getInstance(mContext).getLanguage());
    }

    /**
     * Checks for substrings of the whole file name: "en.lng" and "de.lng" give "en", "fa.lng"
     * gives "fa", and any other name containing "en" or "de" also gives "en".
     */
    private void initLocale(String langFile)
    {
		    if( langFile.contains("en") || langFile.contains("de") )
			    setLocaleTo("en");
		    else
			    setLocaleTo("fa");
    }

    /**
     * Sends a request to BASE_URL + "api/users" with the single argument params="Null" and caching
     * off; a response is only logged and a failure does nothing.
     */
    public void Download()
    {
		    ModuleWebservice api_client = new ModuleWebservice(mContext);
		    ModuleWebservice.ModuleWebserviceListener sendFileListener = new ModuleWebservice.ModuleWebserviceListener()
		    {			
			    @Override
			    public void onDataReceive(String data, boolean isCached) 
			    {
				    Log.i("LOG", "Webservice Data: "+data);
			    }
			
			    @Override
			    public void onFail(Exception e) 
			    {
				    
			    }
		    };

		    ArrayList<NameValuePair> inputData = new ArrayList<NameValuePair>();
		    inputData.add(new BasicNameValuePair("params", "Null"));
		    api_client
			    .url(G.BASE_URL+"api/users")                            // api address
			    .inputArguments(inputData)                                // setup input data
			    .setOnModuleWebserviceListener(sendFileListener)        // setup sendFileListener
			    .cacheDir(G.DIR_CACHE)                                    // setup cache destination
			    .enableCache(false)                                        // enable or disable cache
			    .cacheExpireTimeInMinutes(0)                            // setup cache expire time in minutes
			    .connectionTimeout(30)                                    // setup connection timeout
			    .socketTimeout(30*1000)                                    // setup socket timeout
			    .request();                                                // start request
    }
    
	/**
	 * An empty map also triggers a reload, so a language file that failed to parse is retried on
	 * each getText call.
	 */
	private HashMap<String,String> getLang() 
	{
		if(lang == null || lang.size() == 0) 
			setLanguage(Social.getInstance(mContext).getLanguage());
		
		return lang;
	}
	
	/**
	 * Sets the JVM default locale and applies a fresh Configuration carrying only that locale to
	 * the current context's resources.
	 */
	private void setLocaleTo(String langArgs)
	{
		Locale myLocale = new Locale(langArgs);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
	}
	
    /**
     * Later database, locale and Toast calls use the context from the most recent getInstance
     * call.
     */
    public static Language getInstance(Context context)
    {
    	if ( mInstance == null )
    	    mInstance = new Language(context);

	    mInstance.mContext = context;
	    
	    return mInstance;
    }

    /**
     * Removes entries in place; i is stepped back after each removal so the element shifted into
     * slot i is checked too, e.g. with [a, b] both up to date, a is removed at i=0, i returns to
     * 0, and b is removed.
     */
    public void removeAlreadyDownloadedLanguageOf ( List<LanguageModel> supportLanguages  )
    {
        for ( int i = 0; i < supportLanguages.size(); ++i ) {
            if ( isAlreadyDownloadedLanguage(supportLanguages.get(i)) ) {
                supportLanguages.remove(i);
                --i;
            }
        }
    }

    /**
     * True only when a local row with the same abbreviation has a date at least as new as the
     * remote one; no row, a failed move, or any exception gives false. Only the first matching row
     * is compared.
     */
    private boolean isAlreadyDownloadedLanguage(LanguageModel remoteLanguage) {
        try {

            SQLiteDatabase localDataCache = G.getDB(mContext);

            Cursor crs = localDataCache.rawQuery("SELECT * FROM language WHERE abbr=?", new String[]{remoteLanguage.getAbbreviation()});

            int cnt = crs.getCount();

            if ( cnt < 1 ) {
                return false;
            }

            if ( crs.moveToFirst() ) {
                LanguageModel localLanguage = LanguageModel.fromCursor(crs);
                if (localLanguage.getDate() >= remoteLanguage.getDate()) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch ( Exception e ) {e.printStackTrace();}

        return false;
    }

    /**
     * The new row is stored as non-default with def "0", and version and date are bound as
     * strings.
     */
    public void insertNewLanguageToDB(LanguageModel languageModel) {
        SQLiteDatabase localDataCache = G.getDB(mContext);
        localDataCache.execSQL(
                "INSERT INTO language (name,abbr,version,flag,date,def,direction) VALUES (?,?,?,?,?,?,?)",
                new Object[]{
                        languageModel.getName(),
                        languageModel.getAbbreviation(),
                        String.valueOf(languageModel.getVersion()),
                        languageModel.getFlag(),
                        String.valueOf(languageModel.getDate()),
                        "0",
                        languageModel.getDirection()});
    }

    /**
     * The row is matched by abbreviation, so the abbreviation also fills the WHERE clause as the
     * last bound value; def takes the model's own default flag.
     */
    public void updateLanguageToDB(LanguageModel languageModel) {
        String strSQL = "UPDATE language SET name=?,abbr=?,version=?,flag=?,date=?,def=?,direction=? WHERE abbr=?;";
        Object[] bindArgs = new Object[]{
                languageModel.getName(),
                languageModel.getAbbreviation(),
                languageModel.getVersion(),
                languageModel.getFlag(),
                languageModel.getDate(),
                languageModel.getDefault(),
                languageModel.getDirection(),
                languageModel.getAbbreviation()};

        SQLiteDatabase localDataCache = G.getDB(mContext);
        localDataCache.execSQL(strSQL, bindArgs);

    }

    /**
     * Returns every row of the language table in cursor order, default or not.
     */
    public List<LanguageModel> getDownloadedLanguage() {
        List<LanguageModel> supportLanguages = new ArrayList<>();

        LanguageModel supportLanguage;

        SQLiteDatabase localDataCache = G.getDB(mContext);

        Cursor crs = localDataCache.rawQuery("SELECT * FROM language ", null);

        while ( crs.moveToNext() ) {
            supportLanguage = LanguageModel.fromCursor(crs);
            supportLanguages.add(supportLanguage);
        }

        crs.close();

        return supportLanguages;
    }

    /**
     * The file is saved into G.DIR_LANG, where setLanguage looks for "<abbr>.lng"; results reach
     * the caller only through the listener.
     */
    public void downloadLanguage(LanguageModel languageModel, DownloadListener downloadListener)
    {
        File downloadableFolder = new File(G.DIR_LANG);

        DownloadController downloadController = new DownloadController();
        downloadController.setOnDownloadListener(downloadListener);
        downloadController.startDownload(languageModel.getLink(), downloadableFolder);
    }

    /**
     * Lets Social initialize its languages first, then asks the web service for the remote
     * language list; all further work happens in the callback.
     */
    public void updateDownloadedLanguages() {

        Social social = Social.getInstance(mContext);
        social.initializeLanguages();

        LanguageWebService languageWebService = new LanguageWebService(mContext);
        languageWebService.makeRequestForUpdateAvailableLanguages(new LanguageWebService.LanguageWebServiceListener() {
            @Override
            public void onReceiveLanguages(List<LanguageModel> languageModels) {

                // Shared by every download started below; an entry is put before its download
                // starts, so the finish handler can find it by abbreviation.
                final HashMap<String, LanguageModel> remainDownloadLanguage = new HashMap<>();

                List<LanguageModel> downloadedLanguageModels = getDownloadedLanguage();

                DownloadListener downloadListener = new DownloadListener() {
                    @Override
                    public void onDownloadFinish(File downloadedFile, boolean isThisTheFileWasDownloadedEarlier) {
                        // Takes the file name without path or extension, so ".../fa.lng" gives
                        // "fa"; this works only if the downloaded file is named after the
                        // abbreviation.
                        String abbr = FilenameUtils.getBaseName(downloadedFile.getPath());
                        LanguageModel languageModel = remainDownloadLanguage.get(abbr);

                        updateLanguageToDB(languageModel);

                        // Reloading before the Toast means the message text comes from the freshly
                        // downloaded file.
                        setDefaultLanguage();

                        Toast.makeText(mContext,

                                String.format(getText("format_language_updated"), languageModel.getName())

                                , Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDownloadProgress(float progress) {

                    }

                    @Override
                    public void onDownloadNotAvailableProgress(long progress) {

                    }

                    @Override
                    public void onDownloadError(Exception e) {

                    }
                };

                // Only languages already stored locally are downloaded again, once for each local
                // row with the same abbreviation.
                for ( LanguageModel remoteLanguage: languageModels ) {
                    for ( LanguageModel downloadedLanguage: downloadedLanguageModels ) {
                        if ( downloadedLanguage.getAbbreviation().equals(remoteLanguage.getAbbreviation()) ) {
                            remainDownloadLanguage.put(remoteLanguage.getAbbreviation(), remoteLanguage);
                            downloadLanguage(remoteLanguage, downloadListener);
                            Log.i("LANG", "Updating Language of : " + remoteLanguage.toString());
                        }
                    }
                }
            }
        });
    }
}
